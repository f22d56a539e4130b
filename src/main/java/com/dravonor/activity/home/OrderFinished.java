/*
 * Shows the user's finished orders under two tabs, pickups ("rev") and sends. onCreate starts two
 * background threads, and each fetches one list over HTTP and posts the raw reply to mHandler on
 * the main thread. The handler parses a successful reply with getJson into revList or sendList and
 * marks that side done. Once both sides are done, adapterChange points the shared `list` field at
 * the selected tab's data. The adapter and the item click listener both read `list`, so swapping
 * that reference and calling notifyDataSetChanged redraws the screen. Tab taps swap it the same
 * way, and item taps open the matching detail screen with the order id and "finished" set to true.
 */
package com.dravonor.activity.home;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dravonor.R;
import com.dravonor.activity.user.OrderRevInfo;
import com.dravonor.activity.user.OrderSendInfo;
import com.dravonor.http.HttpConnection;
import com.dravonor.http.HttpResult;
import com.dravonor.mine.CompLogo;
import com.dravonor.mine.ItemOrder;
import com.dravonor.mine.MySolution;
import com.dravonor.mine.OrderDetail;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderFinished extends Activity{
	
	/**
	 * Index 0 is the pickup tab and index 1 the send tab, in both arrays; both are filled by
	 * setTitle.
	 */
	private LinearLayout[] lyTitle = null;
	private TextView[] mTitleText = null;
	
	private ListView listview = null;
	private MyAdapter myadapter = null;
	/**
	 * Starts as an empty list so getCount works before any reply arrives. It is later replaced by
	 * revList or sendList itself, not a copy.
	 */
	private List<ItemOrder> list = null;
	/**
	 * Stays null until a successful reply arrives or adapterChange creates an empty list for that
	 * tab.
	 */
	private List<ItemOrder> revList = null;
	private List<ItemOrder> sendList = null;
	/**
	 * Set by the handler whether or not the reply succeeded, so one failed request still lets the
	 * list show.
	 */
	private boolean revDone = false;
	private boolean sendDone = false;
	/**
	 * The selected tab, true for pickups; it starts at true on every instance of this screen.
	 */
	private boolean flag = true;
	
	private static final int MSG_SEND = 1;
	private static final int MSG_REV = 2;
	
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_finish);
		
		// Must come before setAdapter, because the adapter's getCount reads list.size().
		list = new ArrayList<ItemOrder>();
		setTitle();
		
		listview = (ListView)findViewById(R.id.list_order_finished);
		myadapter = new MyAdapter(OrderFinished.this);
		listview.setAdapter(myadapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// After adapterChange, `list` always holds the tab named by `flag`, so `position`
				// indexes an order of the screen being opened.
				if(flag){
					Intent intent = new Intent(OrderFinished.this, OrderRevInfo.class);
					intent.putExtra("finished", true);	
					intent.putExtra("id", list.get(position).getOrderid());
					startActivity(intent);
				}else{
					Intent intent = new Intent(OrderFinished.this, OrderSendInfo.class);
					intent.putExtra("finished", true);	
					intent.putExtra("id", list.get(position).getOrderid());
					startActivity(intent);
				}
			}
		});
		
		// The two requests run in parallel and may return in either order, which is why each side
		// has its own done flag.
		new Thread( new Runnable(){
			@Override
			public void run() {
				String str = new HttpConnection().getResultSuccessfulSend();
				Message msg = new Message();
				Bundle bundle = new Bundle();
				bundle.putString("send", str);
				msg.setData(bundle);
				msg.what = MSG_SEND;
				mHandler.sendMessage(msg);
			}
		}).start();
		new Thread( new Runnable(){
			@Override
			public void run() {
				String str = new HttpConnection().getResultSuccessfulRev();
				Message msg = new Message();
				Bundle bundle = new Bundle();
				bundle.putString("rev", str);
				msg.setData(bundle);
				msg.what = MSG_REV;
				mHandler.sendMessage(msg);
			}
		}).start();
	}
	
	/**
	 * On a JSONException, the items parsed before the bad element are still returned, because each
	 * one is added as it is built. Name, school and dorm come from the shared MySolution profile,
	 * not from the reply.
	 */
	private List<ItemOrder> getJson(String result){
		List<ItemOrder> myList = new ArrayList<ItemOrder>();
		
		try{
			JSONArray jsonArray = new JSONArray(result);
			if(jsonArray!=null){
				for(int i = 0 ; i < jsonArray.length() ; i++){
					JSONObject obj = jsonArray.getJSONObject(i);
					OrderDetail order = new OrderDetail();
					order.setUserid(HttpConnection.userid);
					String company = obj.optString("express_company");
					// Falls back to the send field and then to "Unkown". For example, an empty
					// express_company with send_express_company "X" yields "X".
					if(company==null || company.equals("")){
						String sendCompany = obj.optString("send_express_company");
						if(sendCompany==null || sendCompany.equals("")){
							company = "Unkown";
						}else{
							company = sendCompany;
						}
					}
					order.setCompany(company);
					order.setName(MySolution.name);
					order.setSchool(MySolution.school);
					order.setDormity(MySolution.dormity);
					order.setOrderId(obj.optString("id"));
					String time = obj.optString("express_time_bond");
					if(time==null || time.equals("")){
						String sendTime = obj.optString("send_time_period");
						if(sendTime==null || sendTime.equals("")){
							time = "Unkown";
						}else{
							time = sendTime;
						}
					}
					order.setTimeRev(time);
					order.setTimeOrder(obj.optString("naddtime"));
					myList.add(order.getItem());
				}
				return myList; 
			}
		}catch(JSONException e){
			e.printStackTrace();
		}
		return myList;
	}
	
	private void setTitle(){
		ImageView imageBack = (ImageView)findViewById(R.id.title_back);
		imageBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		mTitleText = new TextView[2];
		mTitleText[0] = (TextView)findViewById(R.id.order_finish_text1);
		mTitleText[1] = (TextView)findViewById(R.id.order_finish_text2);
		lyTitle = new LinearLayout[2];
		lyTitle[0] = (LinearLayout)findViewById(R.id.order_finish_li1);
		lyTitle[1] = (LinearLayout)findViewById(R.id.order_finish_li2);
		
		lyTitle[0].setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The colours change on every tap, but the list is swapped only when the user
				// comes from the other tab.
				lyTitle[0].setBackgroundResource(R.drawable.home_title_left_full);
				mTitleText[0].setTextColor(Color.WHITE);
				lyTitle[1].setBackgroundResource(R.drawable.home_title_right_empty);
				mTitleText[1].setTextColor(0xff4a4a4a);
				
				if(!flag){
					adapterChange(true);
				}
			}
		});		
		lyTitle[1].setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				lyTitle[0].setBackgroundResource(R.drawable.home_title_left_empty);
				mTitleText[0].setTextColor(0xff4a4a4a);
				lyTitle[1].setBackgroundResource(R.drawable.home_title_right_full);
				mTitleText[1].setTextColor(Color.WHITE);
				
				if(flag){
					adapterChange(false);
				}
			}
		});
	}
	
	/**
	 * Before a reply has arrived, or if it failed, the tab's list is null, so an empty one is
	 * created and the screen shows no rows.
	 */
	private void adapterChange(boolean rev){
		if (rev){
			if (revList == null)
				revList = new ArrayList<ItemOrder>();
			list = revList;
		}else{
			if (sendList == null)
				sendList = new ArrayList<ItemOrder>();		
			list = sendList;
		}
		// Set together with `list`, so the click listener opens the screen that matches the rows
		// shown.
		flag = rev;
		myadapter.notifyDataSetChanged();
	}
	
	private final class ViewHolder{
		public View		txtHead = null;
		public TextView txtCompany = null;
		public TextView txtTime = null;
		public TextView txtAddress = null;
	}
	
	private class MyAdapter extends BaseAdapter{
		private LayoutInflater mInflater;
		private CompLogo logo = null;
		
		public MyAdapter(Context context){
			this.mInflater = LayoutInflater.from(context);
			logo = new CompLogo(context);
		}
		
		@Override
		public int getCount() {
			return list.size();
		}
		
		@Override
		public Object getItem(int position) {
			return null;
		}
		
		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Rows are recycled. The ViewHolder stored in the tag saves repeated findViewById
			// calls on reused views.
			if(convertView == null){
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.list_order, null);
				holder.txtHead = convertView.findViewById(R.id.order_list_head);
				holder.txtCompany = (TextView)convertView.findViewById(R.id.order_list_name);
				holder.txtTime = (TextView)convertView.findViewById(R.id.order_list_time);
				holder.txtAddress = (TextView)convertView.findViewById(R.id.order_list_address);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder)convertView.getTag();
			}
			
			// CompLogo turns the company name into a drawable resource id; the "Unkown" fallback
			// goes through it too.
			holder.txtHead.setBackgroundResource(logo.getDrawable(list.get(position).getCompany()));
			holder.txtCompany.setText(list.get(position).getCompany());
			holder.txtTime.setText(list.get(position).getTime());
			holder.txtAddress.setText(list.get(position).getAddress());
			
			return convertView;
		}
	}
	
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			HttpResult mResult = null;
			
			switch (msg.what) {
			case MSG_SEND:
				mResult = new HttpResult(OrderFinished.this, 
						msg.getData().getString("send"));
				// A failed reply leaves sendList as it was: null, or the empty list a tab tap
				// created.
				if(mResult.isSuccessful())
					sendList = getJson( mResult.getResult("array") );
				sendDone = true;
				break;
			case MSG_REV:
				mResult = new HttpResult(OrderFinished.this, 
						msg.getData().getString("rev"));
				if(mResult.isSuccessful())
					revList = getJson( mResult.getResult("array") );
				revDone = true;
				break;
			}
			
			// Exactly two messages arrive, so this runs once, when the second reply is handled,
			// and keeps whichever tab is selected.
			if(revDone && sendDone){
				adapterChange(flag);
			}
		}
	};
}
