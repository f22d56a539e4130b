/*
 * Shows the signed-in user's contacts, reloads them from the server each time the screen resumes,
 * and lets the user add, delete, or, in pick mode, choose one. Worker threads send each request
 * and hand the raw response to mHandler on the main thread. The handler parses it with HttpResult,
 * rebuilds or trims the static personList, and tells MyAdapter to redraw. MyAdapter reads
 * personList directly, so every change to that list is followed by notifyDataSetChanged on the
 * main thread. A picked or newly added contact goes back to the caller under RESULT_CODE.
 */
package com.dravonor.activity.user;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dravonor.R;
import com.dravonor.http.HttpConnection;
import com.dravonor.http.HttpResult;
import com.dravonor.mine.ItemPerson;
import com.dravonor.mine.MySolution;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//联系人列表
public class ContactList extends Activity{
	private static final int REQUEST_CODE=3;
	/**
	 * Result code the caller checks for. A picked row's Intent carries "id", "name", "phone" and a
	 * joined "address"; after an add in pick mode, AddManActivity's own result data is passed on
	 * instead.
	 */
	public static final int RESULT_CODE=112;
    /**
     * Static, so it outlives this activity and is shared by every instance; getJson swaps in a new
     * list rather than clearing this one, and the adapter always reads whatever the field
     * currently holds.
     */
    private static List<ItemPerson> personList = new ArrayList<ItemPerson>();
    private MyAdapter myadapter=null;
    /**
     * Taken from the "flag" extra, false when absent. False means pick mode, where tapping a row
     * returns it; when true, row taps do nothing and only long-press delete acts.
     */
    private boolean flag=false;
    private static final int MSG_GET=0;
    private static final int MSG_DELETE=1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {  
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_man_list);
		setTitle();
		setList();
		Intent intent=getIntent();
		flag=intent.getBooleanExtra("flag", false);
		Button btnAdd=(Button) findViewById(R.id.btn_add);
		btnAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent=new Intent();
				intent.setClass(ContactList.this, AddManActivity.class);
				startActivityForResult(intent, REQUEST_CODE);
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// With no user id no request is sent and the list keeps whatever personList already holds.
		// Since onResume runs again after returning from AddManActivity, the list is refetched
		// then too.
		if(HttpConnection.userid==null)
			Toast.makeText(this, R.string.login_first, Toast.LENGTH_SHORT).show();
		else
		{
	        new Thread(new Runnable() {
				@Override
				public void run() {
					HttpConnection httpConnection=new HttpConnection();
					String response=httpConnection.getResultContact();
					Message msg=new Message();
					Bundle data=new Bundle();
					data.putString("get", response);
					msg.what=MSG_GET;
					msg.setData(data);
					mHandler.sendMessage(msg);
				}
			}).start();
		}
	} 
	
	private void setList()
	{
		ListView listview=(ListView) findViewById(R.id.send_man_list);
		myadapter=new MyAdapter(getApplicationContext());
		listview.setAdapter(myadapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if(!flag)
				{
					Intent intent=new Intent();
					intent.putExtra("id", personList.get(position).getContactid());
					intent.putExtra("name", personList.get(position).getName());
					intent.putExtra("phone", personList.get(position).getPhone());
					// Province, city, county and street are joined in that order with no
					// separator, the same way getView shows them on the row.
					intent.putExtra("address", ""+personList.get(position).getProvince()+
							personList.get(position).getCity()+personList.get(position).getCounty()+
							personList.get(position).getAddress());
					ContactList.this.setResult(RESULT_CODE, intent);
					finish();
				}
			}
		});
		listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The delete request takes this row's contact with it, and MSG_DELETE removes that
				// contact, whatever the list holds by then.
				final ItemPerson person=personList.get(position);
				AlertDialog.Builder builder=new AlertDialog.Builder(ContactList.this);
				builder.setMessage(getString(R.string.list_del));
				builder.setTitle(getString(R.string.add_warn));
				builder.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
				        new Thread(new Runnable() {
							@Override
							public void run() {
								HttpConnection httpConnection=new HttpConnection();
								// The server call uses the captured contact's id, not the row
								// position, so the delete targets the row that was long-pressed
								// even if the list changed while the dialog was open.
								String response=httpConnection.getResultDelete(person.getContactid());
								Message msg=new Message();
								Bundle data=new Bundle();
								data.putString("delete", response);
								msg.what=MSG_DELETE;
								// Because msg.obj is typed Object, personList.remove(msg.obj)
								// picks the remove(Object) overload, which matches by equals
								// rather than removing by index.
								msg.obj=person;
								msg.setData(data);
								mHandler.sendMessage(msg);
							}
						}).start();
					}
				});
				builder.setNegativeButton(getString(R.string.cancel),null);
				builder.create().show();
				// Returning true consumes the long-press, so no item click follows it.
				return true;
			}
		});
		
	}
	
	private void setTitle()
	{
	    ImageView imageBack = (ImageView) findViewById(R.id.title_back);  
	    imageBack.setOnClickListener(new  View.OnClickListener() {  
	        @Override
			public void onClick(View  v) { 
	        	 finish();  
	        }  
	    });  
	    TextView textTitle = (TextView) findViewById(R.id.title_text); 
	    textTitle.setText(getString(R.string.contact_list));
	}
	
	 @Override
    protected void onActivityResult(int requestCode,int resultCode,Intent data)
    {
		 // AddManActivity.RESULT_CODE means a contact was added. In pick mode the new
		 // contact's data is passed straight back to our caller.
		 if(requestCode==REQUEST_CODE&&resultCode==AddManActivity.RESULT_CODE)
		 {
			 // Outside pick mode the adapter is only redrawn here; the new contact itself appears
			 // once onResume refetches the list from the server.
			 if(flag)
				 myadapter.notifyDataSetChanged();
			 else
			 {
				 setResult(RESULT_CODE, data);
				 finish();
			 }
		 }
    }
	 
	 /**
	  * The row count is personList.size() and each row's texts are read straight from
	  * personList.get(position), so the list must not change without a following redraw.
	  */
	 private class MyAdapter extends BaseAdapter
	{		
		private LayoutInflater mInflater;
		
		public MyAdapter(Context context)
		{
			this.mInflater=LayoutInflater.from(context);
		}
		@Override
		public int getCount() {

			return personList.size();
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
				ViewHolder holder=null;
				// Rows are recycled: a row is inflated and its four TextViews cached in a
				// ViewHolder tag only when convertView is null. Otherwise the cached holder is
				// reused, and all four texts are overwritten each time, so no stale text survives.
				if(convertView==null)
				{
					holder=new ViewHolder();
					convertView=mInflater.inflate(R.layout.list_contact, null);
					holder.txtHead=(TextView) convertView.findViewById(R.id.rev_list_head);
					holder.txtName=(TextView) convertView.findViewById(R.id.rev_list_name);
					holder.txtPhone=(TextView) convertView.findViewById(R.id.rev_list_phone);
					holder.txtAddress=(TextView) convertView.findViewById(R.id.rev_list_address);
					convertView.setTag(holder);
				}
				else
				{
					holder=(ViewHolder) convertView.getTag();
				}
				// The head badge shows whatever MySolution.getFirstLetter returns for the
				// contact's name.
				String s=MySolution.getFirstLetter(personList.get(position).getName());
				holder.txtHead.setText(s);
				holder.txtName.setText(personList.get(position).getName());
				holder.txtPhone.setText(personList.get(position).getPhone());
				holder.txtAddress.setText(""+personList.get(position).getProvince()+
						personList.get(position).getCity()+personList.get(position).getCounty()+
						personList.get(position).getAddress());
				return convertView;
		}
	}
	
	private final class ViewHolder 
	{
		public TextView txtHead=null;
		public TextView txtName=null;
		public TextView txtAddress=null;
		public TextView txtPhone=null;
	}
    
    private void getJson(String result)
    {
    	try {
    		// A new list is made before parsing. A response that isn't a JSON array leaves
    		// personList empty, and an error partway through keeps only the contacts read before
    		// the bad entry.
    		personList=new ArrayList<ItemPerson>();
    		JSONArray jsonArray=new JSONArray(result);
    		if (jsonArray!=null) 
    		{
				for(int i=0;i<jsonArray.length();i++)
				{
					JSONObject obj=jsonArray.getJSONObject(i);
					ItemPerson item=new ItemPerson();
					// Each contact is tagged with the current user id; optString returns "" for a
					// missing key, so an absent field shows as empty text rather than stopping the
					// parse.
					item.setUserid(HttpConnection.userid);
					item.setName(obj.optString("contactConsigneeName"));
					item.setPhone(obj.optString("contactTel1"));
					item.setProvince(obj.optString("contactDesProvince"));
					item.setCity(obj.optString("contactDesCity"));
					item.setCounty(obj.optString("contactDesPlace"));
					item.setAddress(obj.optString("contactDesAddress"));
					item.setContactid(obj.optString("id"));
					personList.add(item);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }
    
    @SuppressLint("HandlerLeak")
	private Handler mHandler=new Handler()
    {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what)
			{
			case MSG_GET:
				HttpResult mResult=new HttpResult(ContactList.this, msg.getData().getString("get"));
				if(mResult.isSuccessful())
				{
					// The response's "array" value is parsed into a new personList before the
					// redraw; an empty result still redraws, which clears the old rows, and then
					// shows contact_null.
					getJson(mResult.getResult("array"));
					myadapter.notifyDataSetChanged();
					if(personList.size()==0)
						Toast.makeText(ContactList.this, R.string.contact_null, Toast.LENGTH_SHORT).show();
				}
				break;
			case MSG_DELETE:
				HttpResult mResult2=new HttpResult(ContactList.this, msg.getData().getString("delete"));
				// If the delete fails nothing changes locally; on success the toast shows the
				// server's own "message" value.
				if(mResult2.isSuccessful())
				{
					Toast.makeText(ContactList.this, mResult2.getResult("message"), Toast.LENGTH_SHORT).show();
					// The deleted contact's row is removed only after the server confirms the delete.
					personList.remove(msg.obj);
					myadapter.notifyDataSetChanged();
				}
				break;
			}
		}
    };
    
}
