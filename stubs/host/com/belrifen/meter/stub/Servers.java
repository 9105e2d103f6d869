package com.belrifen.meter.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the two servers the app asks (not part of the app), which cannot be had here: the
 * firmware update server (upgrade.vendor.example: /version and the image downloads) and the
 * app-version server (server.meterplug.example: /services/ajax.html, cmd 602), per PROTOCOL.md.
 * It answers from the data it holds in stubs/data: the firmware images (firmware/*.bin, byte 0
 * major, byte 1 minor) and the release list (releases.json, package to newest version code).
 * One HttpServer on 127.0.0.1:80; the hosts file stubs/hosts sends both names there.
 */
public class Servers {

	private static final String HOST = "http://upgrade.vendor.example";
	private static final File DATA = new File("stubs/data");

	/** A run sets it to send each download with its last byte changed (the sum then differs). */
	public static volatile boolean corruptDownload;
	/** A run sets it to keep the /version answers back until it clears it (a slow network). */
	public static volatile boolean holdVersion;
	/** The path and query of each request, in order. */
	public static final List<String> asked = Collections.synchronizedList(new ArrayList<String>());

	private static HttpServer server;

	public static synchronized void start() throws IOException {
		stop();
		corruptDownload = holdVersion = false;
		asked.clear();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/version", new HttpHandler() {
			public void handle(HttpExchange x) throws IOException {
				try {
					while (holdVersion)
						Thread.sleep(5);
				} catch (InterruptedException e) {
					throw new IOException(e);
				}
				String code = query(x, "code");
				String model = code == null || code.length() < 22 ? "" : ascii(code.substring(0, 22));
				File image = newest(model);
				JSONArray list = new JSONArray();
				if (image != null) {
					byte[] b = Files.readAllBytes(image.toPath());
					int sum = 0;
					for (byte v : b)
						sum += v & 0xff;
					list.put(json("version", (b[0] & 0xff) + "." + (b[1] & 0xff), "checksum", sum,
							"download_url", HOST + "/firmware/" + image.getName()));
				}
				send(x, "application/json", list.toString().getBytes(StandardCharsets.UTF_8));
			}
		});
		server.createContext("/firmware/", new HttpHandler() {
			public void handle(HttpExchange x) throws IOException {
				File f = new File(DATA, "firmware/" + new File(x.getRequestURI().getPath()).getName());
				if (!f.isFile()) {
					x.sendResponseHeaders(404, -1);
					x.close();
					return;
				}
				byte[] b = Files.readAllBytes(f.toPath());
				if (corruptDownload)
					b[b.length - 1]++;
				send(x, "application/octet-stream", b);
			}
		});
		server.createContext("/services/ajax.html", new HttpHandler() {
			public void handle(HttpExchange x) throws IOException {
				JSONObject reply = json("code", 404);
				try {
					if ("602".equals(query(x, "cmd"))) {
						String pkg = new JSONObject(query(x, "json")).optString("package");
						JSONObject releases = new JSONObject(new String(
								Files.readAllBytes(new File(DATA, "releases.json").toPath()), StandardCharsets.UTF_8));
						// a package it holds no release of has no newer one
						reply = releases.has(pkg) ? json("code", 200, "version_code", releases.getInt(pkg))
								: json("code", 400);
					}
				} catch (JSONException e) {
					reply = json("code", 500);
				}
				send(x, "application/json", reply.toString().getBytes(StandardCharsets.UTF_8));
			}
		});
		server.start();
	}

	public static synchronized void stop() {
		if (server != null)
			server.stop(0);
		server = null;
	}

	/** The image of the highest version among firmware/<model>*.bin, or null. */
	private static File newest(String model) throws IOException {
		File best = null;
		int bestVer = -1;
		File[] files = new File(DATA, "firmware").listFiles();
		for (int i = 0; model.length() > 0 && files != null && i < files.length; i++) {
			if (!files[i].getName().startsWith(model) || !files[i].getName().endsWith(".bin"))
				continue;
			byte[] b = Files.readAllBytes(files[i].toPath());
			int ver = b.length < 2 ? -1 : (b[0] & 0xff) * 256 + (b[1] & 0xff);
			if (ver > bestVer) {
				best = files[i];
				bestVer = ver;
			}
		}
		return best;
	}

	private static String ascii(String hex) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i + 1 < hex.length(); i += 2) {
			char c = (char) Integer.parseInt(hex.substring(i, i + 2), 16);
			if (c != 0)
				sb.append(c);
		}
		return sb.toString();
	}

	private static String query(HttpExchange x, String name) throws IOException {
		String q = x.getRequestURI().getRawQuery();
		for (String p : q == null ? new String[0] : q.split("&"))
			if (p.startsWith(name + "="))
				return URLDecoder.decode(p.substring(name.length() + 1), "UTF-8");
		return null;
	}

	private static JSONObject json(Object... kv) {
		JSONObject o = new JSONObject();
		try {
			for (int i = 0; i < kv.length; i += 2)
				o.put((String) kv[i], kv[i + 1]);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return o;
	}

	private static void send(HttpExchange x, String type, byte[] body) throws IOException {
		asked.add(x.getRequestURI().toString());
		x.getRequestBody().close();
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(200, body.length);
		OutputStream out = x.getResponseBody();
		out.write(body);
		out.close();
	}
}
