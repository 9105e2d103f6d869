/*
 * Binds each entry of the shared Config.meters list to a row with name, icon, power reading, NFC
 * mark, update button and power switch, greyed out when the device is not connected. User actions
 * are only passed on: clicks set Config.flagItem or fill a Message and post codes to the given
 * handler, while the power switch and the rename build device packets that go to Config.sendMsg
 * with WRITE_BLE_DATA and the row index. While binding, a row still holding the old default name
 * is renamed on the device and the list saved through Config.writeList.
 */
package com.belrifen.meter.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.quarato.meterplug.R;
import com.belrifen.meter.actions.Config;
import com.belrifen.meter.utils.SharedPreferencesUtil;
import com.belrifen.meter.utils.StaticUtil;

import java.util.ArrayList;

public class MainListAdapter extends BaseAdapter {

	private Context context;
	private Handler	handler;
	private ViewHolder holder;
	/**
	 * The meter list argument is not kept; every method reads Config.meters directly.
	 */
	public MainListAdapter(Context	context, ArrayList<Config.meter>	meter, Handler	handler){
		this.context = context;
		this.handler = handler;
	}	
	@Override
	public int getCount() {
		return Config.meters.size();
	}

	@Override
	public Object getItem(int position) {
		return Config.meters.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint({ "ResourceAsColor", "NewApi" })
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_main, null);

			holder = new ViewHolder();
			
			holder.photoIv		=	(ImageView) convertView.findViewById(R.id.main_item_photo);
			holder.updateBt		=	(Button) convertView.findViewById(R.id.main_item_update);
			holder.nameTv		=	(TextView) convertView.findViewById(R.id.main_item_name);
			holder.powerTv		=	(TextView) convertView.findViewById(R.id.main_item_power);
			holder.nfcIv		=	(ImageView) convertView.findViewById(R.id.main_item_nfc);
			holder.powerTb		=	(ToggleButton) convertView.findViewById(R.id.main_item_switch);
			holder.itemll		=	(RelativeLayout)convertView.findViewById(R.id.main_item_rl);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Rename devices still carrying the old default name
		if (Config.meters.get(position).isName && Config.meters.get(position).name != null && Config.meters.get(position).name.indexOf("MeterPlug") != -1)
		{
			// replace swaps every occurrence, and the result no longer contains the searched text,
			// so once SetName stores it this branch does not run again for that device.
			String adaplug	=	Config.meters.get(position).name.replace("MeterPlug", "Quarato Plug");
			SetName(adaplug, position);
		}
		if( Config.meters.get(position).name	==	null)
			holder.nameTv.setText("Quarato Plug");
		else
			holder.nameTv.setText(Config.meters.get(position).name);
		
		// The icon name is refreshed from SharedPreferences on every bind, keyed by the device
		// address plus "name", with ic_appliance0 when nothing is stored.
		Config.meters.get(position).iconName = (String) SharedPreferencesUtil.getData(context, Config.meters.get(position).address+"name", "ic_appliance0");
		
		int	iconId	=	StaticUtil.getIdByName(context, "drawable", Config.meters.get(position).iconName);
		holder.photoIv.setImageResource(iconId);
		
		// Any connectionState other than CONNECTED shows the row greyed and disabled, with power, NFC and
		// update hidden.
		if(Config.meters.get(position).connectionState !=	Config.CONNECTED){
			holder.nameTv.setTextColor(context.getResources().getColor(R.color.graytextcolor));
			// (byte)0x66 is 102, about 40% opacity; the connected branch restores full 0xFF.
			holder.photoIv.setImageAlpha((byte)0x66);
			holder.powerTb.setEnabled(false);
			holder.powerTb.setBackgroundResource(R.drawable.ic_main_switch_notclick);
			
			
			holder.powerTv.setVisibility(View.GONE);
			holder.nfcIv.setVisibility(View.GONE);
			holder.updateBt.setVisibility(View.GONE);
			
		}else{		
			holder.nameTv.setTextColor(Color.BLACK);

			
			// Every property is set in both branches because the view may be recycled from a row
			// in the other state.
			holder.powerTb.setChecked(Config.meters.get(position).isOn);
			holder.powerTb.setBackgroundResource(R.drawable.main_switch_select);
			
			holder.photoIv.setImageAlpha(0xFF);
			holder.powerTb.setEnabled(true);
			
			if(Config.meters.get(position).isOn){
				// Two decimals in the default locale, so a power of 5.5 shows as "5.50W"; the
				// reading appears only while the relay is on.
				holder.powerTv.setText(String.format("%.2fW", Config.meters.get(position).power));
				holder.powerTv.setVisibility(View.VISIBLE);
			}else{
				holder.powerTv.setVisibility(View.GONE);
			}
			
			if(Config.meters.get(position).isNfc){
				holder.nfcIv.setVisibility(View.VISIBLE);
			}else{
				holder.nfcIv.setVisibility(View.GONE);
			}
			
			
			if(Config.meters.get(position).isNewVer){
				holder.updateBt.setVisibility(View.VISIBLE);
			}else{
				holder.updateBt.setVisibility(View.GONE);
			}		
		}	
		
		// Listeners are reattached on every bind so a recycled view acts on its current position;
		// arg1 carries the row index.
		holder.updateBt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Message	msg	=	new Message();
				msg.arg1 = position;
				msg.what = Config.UPDATA_FIRMWARE_HINT;
				handler.sendMessage(msg);
			}
		});
		
		holder.powerTb.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// isOn is flipped before the packet is built, so data[4] carries the new state: 1
				// for on, 0 for off.
				Config.meters.get(position).isOn =	!Config.meters.get(position).isOn;
				
				// Relay on/off command
				byte[]	data	=	new byte[10];
				data[0] = 15;
				data[1] = 6;
				data[2] = 3;
				data[3] = 0x00;
				
				data[4] = (byte) (Config.meters.get(position).isOn	?	1:0);
				data[5] = (byte) 0x00;
				data[6] = (byte) 0x00;
				data[7] = (byte) 0x00;
				
				
				data[8] = (byte) 0xFF;
				data[9] = (byte) 0xFF;
				
				// Checksum is 1 plus bytes 2 to 6, low 8 bits, replacing the zero in data[7]:
				// switching on gives 1+3+0+1+0+0 = 5, switching off gives 4.
				int	count = 1;
				for(int i = 2; i < 7; i++)
					count +=	data[i];
				data[7] = (byte) (count & 0xFF);
				
				Config.sendMsg(handler, Config.WRITE_BLE_DATA, position, data); 
				handler.sendEmptyMessage(Config.UPDATA_LIST);
			}
		});
		
		holder.itemll.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				// flagItem is set before posting so the code handling CLICKMAINITEM can read which
				// row was tapped; the long click does the same and returns true to consume the
				// event.
				Config.flagItem =	position;				
				handler.sendEmptyMessage(Config.CLICKMAINITEM);
			}
		});
		holder.itemll.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				Config.flagItem =	position;				
				handler.sendEmptyMessage(Config.LONGCLICKMAINITEM);
				return true;
			}
		});
	
		return convertView;
	}

	// Sends the new name to the device in two packets: the first 20 bytes, then the remaining 7
	private void SetName(String name, int position)
	{
		// 27 bytes: 3-byte header, a zero at index 3, 20 name bytes at 4 to 23, checksum at 24,
		// and 0xFF at 25 and 26.
		byte[] bytesData	=	{15, 23, 2, 
					0x00,
					0x00, 0x00, 0x00, 0x00,
					0x00, 0x00, 0x00, 0x00,
					0x00, 0x00, 0x00, 0x00,
					0x00, 0x00, 0x00, 0x00,
					0x00, 0x00, 0x00, 0x00, 0x00,
					(byte)0xFF, (byte)0xFF};
		// getBytes uses the platform default charset; a name over 20 bytes keeps its first 20, and
		// a shorter one leaves the rest of the field zero.
		byte[]	bytesName	=	name.getBytes();
		
		byte[]	nameData	=	new byte[bytesName.length <= 20 ? bytesName.length : 20];
		System.arraycopy(bytesName, 0, nameData, 0, nameData.length);
		
		for(int j = 0; j < nameData.length; ++j)
		{
			bytesData[j+4]	=	nameData[j];
		}
		// For a name "AB" the checksum is 1+2+0+65+66 = 134, stored as (byte)0x86; bytes above
		// 0x7F add as negatives, but the mask still gives the low byte of the sum.
		int	count = 1;
		for(int m = 2; m < 24; m++)
			count +=	bytesData[m];
		bytesData[24] = (byte) (count & 0xFF);
		
		byte[]	sendData	=	new byte[20];
		System.arraycopy(bytesData, 0, sendData, 0, sendData.length);
		
		Config.sendMsg(handler, Config.WRITE_BLE_DATA, position, sendData);
		
		// The calling thread pauses 50 ms between the first packet (indices 0 to 19) and the
		// second (20 to 26); an interrupt only prints the trace and the second packet still goes
		// out.
		try {
			Thread.sleep(50L);
		} catch (InterruptedException e) {							
			e.printStackTrace();
		}	
		
		sendData	=	new byte[7];
		System.arraycopy(bytesData, 20, sendData, 0, sendData.length);
		
		Config.sendMsg(handler, Config.WRITE_BLE_DATA, position, sendData);
		
		// Storing the new name here keeps the rename branch in getView from firing again.
		Config.meters.get(position).name = name;
		Config.writeList();
	}
	
	private class ViewHolder {
		private TextView nameTv;
		private TextView	powerTv;
		private RelativeLayout itemll;
		private ImageView	nfcIv;
		private ImageView	photoIv;
		private Button		updateBt;
		private ToggleButton	powerTb;
	}

}
