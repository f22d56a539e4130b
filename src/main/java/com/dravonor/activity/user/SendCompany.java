/*
 * Loads the courier company list once per creation on a worker thread and hands the reply to
 * mHandler on the main thread. The handler turns each object of the "list" array into a Company,
 * fills the shared list and binds MyAdapter to the ListView. Tapping a row opens SendPerson with
 * that company's name. txtTip shows company_failed when the request fails or the reply cannot be
 * parsed, and is hidden once the list is shown.
 */
package com.dravonor.activity.user;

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

import com.dravonor.R;
import com.dravonor.http.HttpConnection;
import com.dravonor.http.HttpResult;
import com.dravonor.mine.MySolution;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 快递公司列表界面
 */
public class SendCompany extends Activity {
	public static final int RESULT_CODE = 321;
	private MyAdapter myadapter = null;
	private TextView txtTip = null;
	private ListView listview = null;
	/**
	 * Filled only by the handler and read by position in both the adapter and the item click
	 * listener, so its order is the row order.
	 */
	private List<Company> list = new ArrayList<Company>();
	/**
	 * Set in onCreate, so that SendConfirm can finish this screen; it keeps pointing at the last
	 * created instance.
	 */
	public static SendCompany instance = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_send_list);
		instance = this;
		setTitle();
		txtTip = (TextView) findViewById(R.id.company_tip);
		listview = (ListView) findViewById(R.id.express_list);

		new Thread(new Runnable() {
			public void run() {
				String result = new HttpConnection().getResultExpressCompany();
				Message msg = new Message();
				Bundle mBundle = new Bundle();
				mBundle.putString("http", result);
				msg.setData(mBundle);
				mHandler.sendMessage(msg);
			}
		}).start();
	}

	/**
	 * Runs on the main thread, where the views may be changed; the reply text arrives under key
	 * "http".
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			HttpResult mResult = new HttpResult(SendCompany.this, msg
					.getData().getString("http"));
			if (!mResult.isSuccessful()) {
				txtTip.setText(R.string.company_failed);
			} else {
				try {
					JSONArray jsonArray = new JSONArray(
							mResult.getResult("list"));
					if (jsonArray != null) {
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject obj = jsonArray.getJSONObject(i);
							Company company = new Company();
							// optString yields "" for a missing key, so a company without "first"
							// or "out" shows empty tips rather than failing.
							company.setComp(obj.optString("name"));
							company.setFirst(obj.optString("first"));
							company.setOut(obj.optString("out"));
							list.add(company);
						}
						// The adapter is attached only after the whole array parses; if an object
						// fails midway, the items already added stay in list but are never shown.
						myadapter = new MyAdapter(SendCompany.this);
						listview.setAdapter(myadapter);
						listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent,
									View view, int position, long id) {
								Intent intent = new Intent(
										SendCompany.this, SendPerson.class);
								Bundle bdl = new Bundle();
								// Reads list directly because getItem returns null in this
								// adapter.
								bdl.putString("company", list.get(
										position).getComp());
								intent.putExtras(bdl);
								startActivity(intent);
							}
						});
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// A reply that can't be read keeps the tip, showing the error text.
					txtTip.setText(R.string.company_failed);
					return;
				}
				txtTip.setVisibility(View.INVISIBLE);
			}
		}
	};

	private void setTitle() {
		ImageView imageBack = (ImageView) findViewById(R.id.title_back);
		imageBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TextView textTitle = (TextView) findViewById(R.id.title_text);
		textTitle.setText(getString(R.string.express_company));
	}

	/**
	 * Caches a row's four TextViews in the row's tag so recycled rows skip the findViewById
	 * lookups.
	 */
	private final class ViewHolder {
		public TextView txtHead = null;
		public TextView txtName = null;
		public TextView txtTip1 = null;
		public TextView txtTip2 = null;
	}

	private class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public MyAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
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
			// A null convertView means a new row must be inflated; otherwise the recycled row's
			// holder is reused and only the texts are replaced.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.list_express, null);
				holder.txtHead = (TextView) convertView
						.findViewById(R.id.express_list_head);
				holder.txtName = (TextView) convertView
						.findViewById(R.id.express_list_name);
				holder.txtTip1 = (TextView) convertView
						.findViewById(R.id.express_list_tip_1);
				holder.txtTip2 = (TextView) convertView
						.findViewById(R.id.express_list_tip_2);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.txtName.setText(list.get(position).getComp());
			holder.txtTip1.setText(list.get(position).getFirst());
			holder.txtTip2.setText(list.get(position).getOut());
			// The head text is MySolution.getFirstLetter applied to the company name.
			holder.txtHead.setText(MySolution.getFirstLetter(list
					.get(position).getComp()));
			return convertView;
		}
	}

	/**
	 * Holds the three string fields read from each JSON object: "name" into comp, "first" and
	 * "out".
	 */
	private class Company {
		String comp = null;
		String first = null;
		String out = null;

		public String getFirst() {
			return first;
		}

		public void setFirst(String first) {
			this.first = first;
		}

		public String getOut() {
			return out;
		}

		public void setOut(String out) {
			this.out = out;
		}

		public String getComp() {
			return comp;
		}

		public void setComp(String comp) {
			this.comp = comp;
		}

	}

}
