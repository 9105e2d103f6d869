/*
 * Binds each rule in Config.rules to a row with its number, on/off action, time, weekday letters
 * and an enable switch; enabled rows are white with active days in black, disabled rows grey. A
 * weekday mask of 0 marks a one-time rule, shown with a full date and no weekday row. Pressing the
 * switch builds a 19-byte rule packet for the device at Config.flagItem, and a one-time rule being
 * re-enabled after its time gets a new date first. The handler field and toggledPosition are
 * shared by all rows, so they reflect the latest bind and the latest click.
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.quarato.meterplug.R;
import com.belrifen.meter.actions.Config;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Rows come from Config.rules. Toggling a rule sends a rule command, and isEnable is flipped
 * later, on message RULE_START.
 */
@SuppressLint({ "DefaultLocale", "HandlerLeak", "ResourceAsColor" })
public class RuleListAdapter extends BaseAdapter {

	private Context context;
	private Handler	handler;
	private ViewHolder holder;
	
	// Index of the rule last toggled, read when RULE_START is handled.
	private int	toggledPosition;
	
	// The rule list argument is not kept; every method reads Config.rules directly.
	public RuleListAdapter(Context	context, ArrayList<Config.rule>	rule, Handler	handler){
		this.context = context;
		this.handler = handler;
	}
	@Override
	public int getCount() {
		return Config.rules.size();
	}

	@Override
	public Object getItem(int position) {
		return Config.rules.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_schedulle, null);

			holder = new ViewHolder();
			
			holder.idTv			=	(TextView) convertView.findViewById(R.id.schedulle_item_id);
			holder.statusTv		=	(TextView) convertView.findViewById(R.id.schedulle_item_status);
			holder.timeTv		=	(TextView) convertView.findViewById(R.id.schedulle_item_time);
			holder.sunTv		=	(TextView) convertView.findViewById(R.id.schedulle_item_week_sun);
			holder.monTv		=	(TextView) convertView.findViewById(R.id.schedulle_item_week_mon);
			holder.tueTv		=	(TextView) convertView.findViewById(R.id.schedulle_item_week_tue);
			holder.wedTv		=	(TextView) convertView.findViewById(R.id.schedulle_item_week_wed);
			holder.thuTv		=	(TextView) convertView.findViewById(R.id.schedulle_item_week_thu);
			holder.friTv		=	(TextView) convertView.findViewById(R.id.schedulle_item_week_fri);
			holder.satTv		=	(TextView) convertView.findViewById(R.id.schedulle_item_week_sat);
			holder.enableTb		=	(ToggleButton) convertView.findViewById(
																		R.id.schedulle_item_enable_switch);
			holder.weekLy		=	(LinearLayout) convertView.findViewById(R.id.schedulle_item_week_ly);
			holder.itemRl		=	(RelativeLayout) convertView.findViewById(R.id.schedulle_item_rl);


			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Colours follow isEnable through the switch's checked state, which must be set before
		// isChecked is read.
		holder.enableTb.setChecked(Config.rules.get(position).isEnable);
		
		if(holder.enableTb.isChecked()){
			holder.itemRl.setBackgroundResource(R.color.white);
			holder.statusTv.setTextColor(Color.BLACK);
			holder.timeTv.setTextColor(context.getResources().getColor(R.color.red_button_normal));
			// All weekday labels are reset to grey before the loop blackens set bits, because a
			// recycled row may carry another rule's colours.
			holder.sunTv.setTextColor(context.getResources().getColor(R.color.graytextcolor));
			holder.monTv.setTextColor(context.getResources().getColor(R.color.graytextcolor));
			holder.tueTv.setTextColor(context.getResources().getColor(R.color.graytextcolor));
			holder.friTv.setTextColor(context.getResources().getColor(R.color.graytextcolor));
			holder.satTv.setTextColor(context.getResources().getColor(R.color.graytextcolor));
			holder.wedTv.setTextColor(context.getResources().getColor(R.color.graytextcolor));
			holder.thuTv.setTextColor(context.getResources().getColor(R.color.graytextcolor));
			
			// Bit 0 is Sunday up to bit 6 for Saturday: a mask of 0x41 (65) turns only the Sunday
			// and Saturday labels black.
			for(int i = 0; i < 7; i++){
				if((Config.rules.get(position).weekday & (1 <<i)) != 0)
					switch (i) {
					case 0:
						holder.sunTv.setTextColor(Color.BLACK);
						break;
					case 1:
						holder.monTv.setTextColor(Color.BLACK);
						break;
					case 2:
						holder.tueTv.setTextColor(Color.BLACK);
						break;
					case 3:
						holder.wedTv.setTextColor(Color.BLACK);
						break;
					case 4:
						holder.thuTv.setTextColor(Color.BLACK);
						break;
					case 5:
						holder.friTv.setTextColor(Color.BLACK);
						break;
					case 6:
						holder.satTv.setTextColor(Color.BLACK);
						break;
					default:
						break;
					}			
			}		
		}else{			
			holder.itemRl.setBackgroundResource(R.color.backgroundcolor);
			holder.statusTv.setTextColor(context.getResources().getColor(R.color.graytextcolor));
			holder.timeTv.setTextColor(context.getResources().getColor(R.color.graytextcolor));
			holder.sunTv.setTextColor(context.getResources().getColor(R.color.graytextcolor));
			holder.monTv.setTextColor(context.getResources().getColor(R.color.graytextcolor));
			holder.tueTv.setTextColor(context.getResources().getColor(R.color.graytextcolor));
			holder.friTv.setTextColor(context.getResources().getColor(R.color.graytextcolor));
			holder.satTv.setTextColor(context.getResources().getColor(R.color.graytextcolor));
			holder.wedTv.setTextColor(context.getResources().getColor(R.color.graytextcolor));
			holder.thuTv.setTextColor(context.getResources().getColor(R.color.graytextcolor));
		}

		
		holder.statusTv.setText(Config.rules.get(position).isOpen ?	R.string.on	:	R.string.off);
		
		// One-digit numbers get a space on each side: position 0 shows " 1 ", position 9 shows
		// "10".
		if(position <=8)
			holder.idTv.setText(" "+Integer.toString(position + 1) + " ");
		else
			holder.idTv.setText(Integer.toString(position + 1));
		
		// date[0] holds the year minus 2000 and date[1] the month counted from 1; time {7, 9}
		// shows as 07:09.
		if(Config.rules.get(position).weekday == 0){
			String	time	=	String.format("%04d/%02d/%02d %02d:%02d",
							Config.rules.get(position).date[0] + 2000, Config.rules.get(position).date[1],
							Config.rules.get(position).date[2], Config.rules.get(position).time[0],
							Config.rules.get(position).time[1]);
			holder.timeTv.setText(time);
			holder.weekLy.setVisibility(View.GONE);
		}else{
			String	time	=	String.format("%02d:%02d",  Config.rules.get(position).time[0], 
										Config.rules.get(position).time[1]);
			holder.timeTv.setText(time);
			holder.weekLy.setVisibility(View.VISIBLE);
		}
		
		holder.enableTb.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {	
				// The handler field stored here is, after any bind, the RULE_START Handler built
				// at the end of getView.
				RuleListAdapter.this.toggledPosition = position;
				Config.ruleListAdapterHandler = handler;
				
				// Layout: header at 0 to 2, fixed 0 and 1 at 3 and 4, rule id at 5, enable at 6,
				// isOpen at 7, weekday at 8, date at 9 to 11, hour and minute at 12 and 13,
				// checksum at 16, 0xFF at 17 and 18; placeholders are overwritten below.
				byte[]	data	=	{15, 15, 19,
										0x00, 0x01, 0x00,
									(byte) 0x01, (byte) 0x00,
									(byte) 0x00, (byte) 0x00,
									(byte) 0x00, (byte) 0x00,
									(byte) 0x00, (byte) 0x00,
									(byte) 0x00, (byte) 0x00,
									(byte) 0x00,
									(byte) 0xFF, (byte) 0xFF};
				
				data[5] = (byte) Config.rules.get(position).id;
				// Byte 6 carries the inverse of isEnable, because the flag itself is flipped only
				// when RULE_START arrives.
				data[6] = (byte) (Config.rules.get(position).isEnable	?	0:1);
				data[7] = (byte) (Config.rules.get(position).isOpen	?	1 : 0);
				data[8] = (byte) Config.rules.get(position).weekday;
				
				if(Config.rules.get(position).weekday == 0){
					
					Calendar	curTime	=	Calendar.getInstance();
					Calendar	ruleTime =	Calendar.getInstance();
					// Calendar months count from 0, so the month is lowered by 1 here and raised
					// by 1 when written back; seconds keep their current value.
					ruleTime.set(Config.rules.get(position).date[0]+2000, Config.rules.get(position).date[1]-1, 
								Config.rules.get(position).date[2], Config.rules.get(position).time[0],
								Config.rules.get(position).time[1]);
 					
					// A one-time rule being enabled after its time has passed is moved to the next occurrence
					if((!Config.rules.get(position).isEnable) && (!curTime.before(ruleTime))){
						// At 14:30, a past 09:00 or 14:30 rule gets tomorrow's date, while a past
						// 16:00 rule gets today's; adding 0 leaves the date unchanged.
						if(Config.rules.get(position).time[0] < curTime.get(Calendar.HOUR_OF_DAY)){
							curTime.add(Calendar.DATE, 1);
						}else if(Config.rules.get(position).time[0] == curTime.get(Calendar.HOUR_OF_DAY)){
							if(Config.rules.get(position).time[1] < curTime.get(Calendar.MINUTE) || 
								Config.rules.get(position).time[1] == curTime.get(Calendar.MINUTE)){	
								curTime.add(Calendar.DATE, 1);
							}else
								curTime.add(Calendar.DATE, 0);							
						}
						
						// The new date is written into the rule itself, so it stays in
						// Config.rules even though isEnable flips only later.
						Config.rules.get(position).date[0] = curTime.get(Calendar.YEAR) - 2000;
						Config.rules.get(position).date[1] = curTime.get(Calendar.MONTH) + 1;
						Config.rules.get(position).date[2] = curTime.get(Calendar.DATE);
						
						data[9] = (byte) Config.rules.get(position).date[0];
						data[10] = (byte) Config.rules.get(position).date[1];
						data[11] = (byte) Config.rules.get(position).date[2];
					}else{
						// A rule being disabled, or a one-time rule still in the future, keeps its
						// stored date.
						data[9] = (byte) Config.rules.get(position).date[0];
						data[10] = (byte) Config.rules.get(position).date[1];
						data[11] = (byte) Config.rules.get(position).date[2];	
					}
					
					System.out.printf("set data = %d %d %d\n", data[9], data[10] ,data[11]);
				}else{
					data[9] = (byte) Config.rules.get(position).date[0];
					data[10] = (byte) Config.rules.get(position).date[1];
					data[11] = (byte) Config.rules.get(position).date[2];
				}
				
				
				
				
				data[12] = (byte) Config.rules.get(position).time[0];
				data[13] = (byte) Config.rules.get(position).time[1];
				
				// Checksum is 1 plus bytes 2 to 15, low 8 bits: enabling rule id 2 with isOpen
				// true, weekday 3, zero date bytes and time 8:30 gives
				// 1+19+0+1+2+1+1+3+0+0+0+8+30+0+0 = 66.
				int	count = 1;
				for(int i = 2; i < 16; i++)
					count +=	data[i];
				data[16] = (byte) (count & 0xFF);

				// The device index is Config.flagItem, the main-list row last clicked in
				// MainListAdapter, not this rule's position.
				Config.sendMsg(handler, Config.WRITE_BLE_DATA, Config.flagItem, data);	
					
				// The delayed RULE_START goes to Config.schedulleHandler, not to this adapter's handler.
				Config.schedulleHandler.sendEmptyMessageDelayed(Config.RULE_START, 100);
			}
		});
		
		// A new Handler replaces the field on every bind. Its only action, on RULE_START, flips isEnable
		// of the rule at toggledPosition.
		handler =	new	Handler(){
			public void handleMessage(Message	msg){
				super.handleMessage(msg);
				switch (msg.what) {
				case Config.RULE_START:					
						// toggledPosition is the last switch clicked in any row, not necessarily
						// the row whose bind created this Handler.
						if(Config.rules.get(toggledPosition).isEnable	==	true){
							Config.rules.get(toggledPosition).isEnable	=	false;
						}else{
							Config.rules.get(toggledPosition).isEnable	=	true;
						}			
					break;
				default:
					break;
				}
			}
		};	
	
		return convertView;
	}
	
	private class ViewHolder {
		private TextView idTv;
		private TextView statusTv;
		private TextView timeTv;
		private TextView sunTv;
		private TextView monTv;
		private TextView tueTv;
		private TextView wedTv;
		private TextView thuTv;
		private TextView friTv;
		private TextView satTv;
		private ToggleButton	enableTb;
		private LinearLayout weekLy;
		private RelativeLayout itemRl;
	}

}
