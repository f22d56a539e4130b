/*
 * A picker for a school, a dorm or an express company, chosen by the intent's "type" extra. Dorms
 * are fetched for the "school" extra. onCreate fetches the entries on a background thread and
 * posts the raw reply to mHandler, and setListView parses it and installs the adapter. Tapping a
 * row moves the dot highlight, and 300 ms later goBack returns that entry to the caller. The back
 * button also goes through goBack.
 */
package com.dravonor.activity.home;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dravonor.R;
import com.dravonor.http.HttpConnection;
import com.dravonor.http.HttpResult;
import com.dravonor.mine.MySolution;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class PickSchool extends Activity{
	
	/**
	 * goBack uses this code for every outcome, so callers tell a real pick from a cancel by the
	 * extras present.
	 */
	public static final int PICK_RESULT = 1;
	
	/**
	 * Expected values of the "type" extra. A missing extra reads as 0, which shows an error toast
	 * and loads nothing.
	 */
	public static final int LIST_SCHOOL = 1;
	public static final int LIST_DORMITY = 2;
	public static final int LIST_COMPANY = 3;
	
	private static final int MSG_HTTP = 1;
	private static final int MSG_DELAY = 2;
	
	private MyAdapter myadapter = null;
	private List<String> scList = null;
	/**
	 * Starts at 0, so once a list loads the first entry is already highlighted and is what back
	 * returns.
	 */
	private int dotPosition = 0;
	private ListView listview = null;
	private TextView txtTip = null;
	private View view = null;
	
	//根据type来决定显示什么
	private int type = 0;
	//根据school来决定显示哪个宿舍
	private String school = null;
	
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_school_pick);
		school = this.getIntent().getStringExtra("school");
		type = this.getIntent().getIntExtra("type", 0);
		setTitle();
		
		txtTip = (TextView)findViewById(R.id.school_tip);
		view = findViewById(R.id.View1);
		listview = (ListView)findViewById(R.id.list_school);
		
		
		//读取网络资料设置列表
		if(type!=0){
			// `type` and `school` are set before the thread starts. A nonzero type outside 1 to 3
			// leaves `str` null and still posts the message.
			new Thread( new Runnable(){
				@Override
				public void run() {
					String str = null;
					if(type == LIST_SCHOOL){
						str = new HttpConnection().getResultAllSchool();
					}else if(type == LIST_DORMITY){
						str = new HttpConnection().getResultDormity(school);
					}else if(type == LIST_COMPANY){
						str = new HttpConnection().getResultExpressCompany();
					}
					Message msg = new Message();
					Bundle bundle = new Bundle();
					bundle.putString("http", str);
					msg.setData(bundle);
					msg.what = MSG_HTTP;
					mHandler.sendMessage(msg);
				}
			}).start();
		}else{
			Toast.makeText(this, "type-error", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Runs on the main thread. A successful reply replaces `scList` and installs a fresh adapter.
	 * A failed or unreadable reply shows the failure tip.
	 */
	private void setListView(String result){
		HttpResult mResult = new HttpResult(this, result);
		if(mResult.isSuccessful()){
			try{
				// Companies arrive as objects with a "name" field, for example [{"name":"A"}],
				// while schools and dorms arrive as plain strings, such as ["A"].
				JSONArray jsonArray = new JSONArray(mResult.getResult("list"));
				if(jsonArray!=null){
					scList = new ArrayList<String>();
					for(int i = 0 ; i < jsonArray.length() ; i++){
						String item;
						if(type==LIST_COMPANY){
							item = jsonArray.getJSONObject(i).optString("name");
						}else{
							item = jsonArray.getString(i);
						}						
						scList.add(item);						
					}
					
					//显示
					view.setVisibility(View.VISIBLE);
					// A fresh adapter is installed on each successful reply; getCount is safe
					// because scList is already set here.
					myadapter = new MyAdapter(getApplicationContext());
					listview.setAdapter(myadapter);
					listview.setOnItemClickListener(new AdapterView.OnItemClickListener(){
						@Override
						public void onItemClick(AdapterView<?> parent, View view,
								int position, long id) {
							dotPosition = position;
							myadapter.notifyDataSetChanged();
							// The delay lets the user see the dot move before the screen closes.
							mHandler.sendEmptyMessageDelayed(MSG_DELAY, 300);
						}
					});
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// The return skips hiding the tip, so the failure text stays visible.
				txtTip.setText(R.string.school_failed);
				return;
			}
			txtTip.setVisibility(View.INVISIBLE);
		}else{
			txtTip.setText(R.string.school_failed);
		}		
	}
	
	private Handler mHandler = new Handler(){
 		public void handleMessage(Message msg){
 			super.handleMessage(msg);
 			switch(msg.what){
 			case MSG_HTTP:
 				setListView(msg.getData().getString("http"));
 				break;
 			case MSG_DELAY:
 				goBack();
 				break;
 			}
		}
	};
	
	private void setTitle(){
		ImageView imageBack = (ImageView)findViewById(R.id.title_back);
		imageBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goBack();
			}
		});
		
		TextView textTitle = (TextView)findViewById(R.id.title_text);
		textTitle.setText( getString(R.string.change_school) );
		if(type==LIST_SCHOOL){
			textTitle.setText( getString(R.string.change_school) );
		}else if(type==LIST_DORMITY){
			textTitle.setText( getString(R.string.change_dormity) );
		}else if(type==LIST_COMPANY){
			textTitle.setText( getString(R.string.express_company) );
		}
	}
	
	/**
	 * Returns the highlighted entry as the result and also stores a school or dorm in the shared
	 * profile. With no list loaded, for example on back before the reply arrives, or an empty one,
	 * it finishes with an empty intent. Either way the result code is always `PICK_RESULT`.
	 */
	private void goBack(){
		Intent intent = new Intent();
		if(scList!=null && !scList.isEmpty()){
			if(type==LIST_SCHOOL){
				intent.putExtra("school", scList.get(dotPosition));
				// Also written to the shared profile, which OrderFinished.getJson later reads for
				// each order. Company picks are only returned, not stored.
				MySolution.school = scList.get(dotPosition);
			}else if(type==LIST_DORMITY){
				intent.putExtra("dormity", scList.get(dotPosition));
				MySolution.dormity = scList.get(dotPosition);
			}else if(type==LIST_COMPANY){
				intent.putExtra("company", scList.get(dotPosition));
			}
		}
		setResult(PICK_RESULT, intent);
		finish();
	}
	
	private final class ViewHolder{
		public TextView txtName = null;
		public View vDot = null;
	}
	
	private class MyAdapter extends BaseAdapter{
		private LayoutInflater mInflater;
		private Context context;
		
		public MyAdapter(Context context){
			this.context = context;
			this.mInflater = LayoutInflater.from(context);
		}
		
		@Override
		public int getCount() {
			return scList.size();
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
			if(convertView==null){
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.list_school, null);
				holder.txtName = (TextView)convertView.findViewById(R.id.text_school);
				holder.vDot = convertView.findViewById(R.id.list_dot);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder)convertView.getTag();
			}
			
			// Both branches set the visibility and colour, because a recycled row may still carry
			// the highlight from another position.
			if(position==dotPosition){
				holder.vDot.setVisibility(View.VISIBLE);
				holder.txtName.setTextColor( context.getResources().getColor(R.color.word_head_color) );
			}else{
				holder.vDot.setVisibility(View.INVISIBLE);
				holder.txtName.setTextColor( context.getResources().getColor(R.color.order_text_color) );
			}
			
			holder.txtName.setText( scList.get(position) );
			return convertView;
		}
	}
}
