/*
 * Runs a looper thread that performs blocking HTTP calls with one shared Apache client configured
 * with 5-second connect and read timeouts. A POST_FEEDBACK message posts a feedback form. Every
 * other message is a GET of its url plus msg, and the body text is sent back to the Handler in obj
 * with the same what and arg1. The handler exists only after run has begun, so senders must wait
 * for the thread to start.
 */
package com.belrifen.meter.thread;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.belrifen.meter.actions.Config;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class NetThread extends Thread {

	private Handler handler=null;
	/**
	 * Hold the response and entity of the latest GET; each request overwrites them.
	 */
	HttpResponse httpResponse = null;
	HttpEntity httpEntity = null;

	DefaultHttpClient mHttpClient = null;
	BasicHttpContext mHttpContext = null;
	CookieStore mCookieStore = null;

	public NetThread(){
		mHttpClient = new DefaultHttpClient();
		mHttpContext = new BasicHttpContext();
		mCookieStore = new BasicCookieStore();

		//Set the cookie store
		mHttpContext.setAttribute(ClientContext.COOKIE_STORE, mCookieStore);

		//Set the timeout in milliseconds until a connection is established.
		int timeoutConnection = 5000;
		mHttpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, timeoutConnection);

		//Set the default socket timeout (SO_TIMEOUT)
		// in milliseconds which is the timeout for waiting for data.
		int timeoutSocket = 5000;
		mHttpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, timeoutSocket);
	}

	@Override
	public void run (){
		Looper.prepare();
        // Created after Looper.prepare, so it binds to this thread's looper and all requests run
        // here in order.
        handler = new Handler (){
			@Override
			public void handleMessage(Message msg) {
			 	if ( msg.what == Config.POST_FEEDBACK ){
			 		PostHttp(msg.getData().getString("url"), msg.getData().getString("param1"), msg.getData().getString("param2"));
			 	}
			 	else{
			 		// Senders of GET requests must put a Handler in obj; a null obj means no reply
			 		// is sent.
			 		GetHttp(msg.what, msg.getData().getString("msg"), msg.getData().getString("url"), msg.arg1, (Handler)msg.obj);
			 	}
			}
        };
        Looper.loop();
	}

	public Handler getHandler(){
		return handler;
	}

	public void setHandler( Handler handler ){
		this.handler = handler;
	}

	public void PostHttp (String url, String param1, String param2){
		List<NameValuePair> params = new ArrayList<NameValuePair> ();
		// Sends two form fields, contact and content, encoded as UTF-8.
		NameValuePair pair1 = new BasicNameValuePair("contact", param1);
		NameValuePair pair2 = new BasicNameValuePair("content", param2);
		params.add(pair1);
		params.add(pair2);

		try {
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params,HTTP.UTF_8);
			HttpPost postHttpRequest = new HttpPost(url);
			postHttpRequest.setEntity(entity);
			HttpResponse httpResponse = mHttpClient.execute(postHttpRequest);
			// On 200 the body is only printed. Otherwise the entity is consumed so the connection
			// can be reused. Nothing is reported back to the sender.
			if (httpResponse.getStatusLine().getStatusCode()== 200) {
			   
				String response = EntityUtils.toString(httpResponse.getEntity());
				System.out.println(response);
			} else {
				EntityUtils.consume(httpResponse.getEntity());
				System.out.println("");
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void GetHttp(int what, String msg, String url, int tag, Handler handler){

	  String getString;
	  String result = "";
	  // The parts are joined with no separator. For example, a url and "/version?code=3a01" become
	  // one request address.
	  String murl = String.format("%s%s", url,msg);
	  System.out.printf("net thread murl=[%s]\n", murl);
	  
      try
      {
    	  HttpGet httpGet = null;
    	  try{
    		  // An address HttpGet cannot parse ends here with the result "null", and no request
    		  // is made.
    		  httpGet = new HttpGet(murl);
    	  }
      	  catch ( Exception e ){
      		  e.printStackTrace();
      		  System.out.println("gethttp time out");
      		  result = "null";
      	  }
		  InputStream inputStream = null;
		  try {
			  if (httpGet != null) {
				  httpResponse = mHttpClient.execute(httpGet);
			
				  if(httpResponse.getStatusLine().getStatusCode()==200){
				      httpEntity=httpResponse.getEntity();
					  
					  inputStream=httpEntity.getContent();
					  BufferedReader bufferedReader = new BufferedReader(
		                        new InputStreamReader(inputStream));
					  // Lines are joined without their line breaks; a non-200 status leaves the
					  // result as an empty string.
					  while((getString=bufferedReader.readLine())!=null){
						   result+=getString;
					  }
				  }
				  else {
					  EntityUtils.consume(httpResponse.getEntity());
				  }
			  }
		  }catch (Exception e) {
		      e.printStackTrace();
			  System.out.println("gethttp time out");
			  // Any failure during the request, timeouts included, yields the text "null" instead
			  // of a body.
			  result = "null";
		  }finally{
			  try {
					if (inputStream != null)
						inputStream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
		  }
      }catch( Exception e ){
    	  e.printStackTrace();
		  System.out.println("gethttp time out");
		  result = "null";
      }
      
      // A reply is sent for every request, including failed ones, so the sender always gets back
      // its what and arg1.
      Message msgTmp = new Message();
      Bundle b = new Bundle();
      msgTmp.what = what;
      msgTmp.arg1 = tag;
      b.putString("response", result);
      msgTmp.setData(b);
      if ( handler != null ){
      	handler.sendMessage(msgTmp);
      }

	}
}
