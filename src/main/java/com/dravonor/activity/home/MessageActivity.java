/*
 * Shows the user's pushed messages and lets them clear all of them on the server. Both the first
 * load and the clear run an HTTP call on a worker thread, which posts the raw response to mHandler
 * on the UI thread. The handler rebuilds msgList, and the adapter redraws from it. The new-message
 * mark on MainActivity is hidden as soon as the screen opens.
 */
package com.dravonor.activity.home;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dravonor.R;
import com.dravonor.http.HttpConnection;
import com.dravonor.http.HttpResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 推送消息列表，可清空
 */
public class MessageActivity extends Activity {
	/**
	 * Request codes. The worker thread copies them into Message.what so the handler knows whether
	 * to parse a list from the response.
	 */
	private static final int MSG_GET = 0;
	private static final int MSG_CLEAR = 1;

	private List<String[]> msgList = new ArrayList<String[]>();
	private MyAdapter myadapter = null;
	private TextView txtTip = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message);
		setTitle();
		// 打开消息页即视为已读
		MainActivity.setMesVisible(false);

		txtTip = (TextView) findViewById(R.id.msg_tip);
		ListView listview = (ListView) findViewById(R.id.msg_list);
		myadapter = new MyAdapter(this);
		listview.setAdapter(myadapter);

		findViewById(R.id.clear).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(MessageActivity.this);
				builder.setMessage(getString(R.string.msg_clear));
				builder.setTitle(getString(R.string.add_warn));
				builder.setPositiveButton(getString(R.string.confirm),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								request(MSG_CLEAR);
							}
						});
				builder.setNegativeButton(getString(R.string.cancel), null);
				builder.create().show();
			}
		});
		request(MSG_GET);
	}

	/**
	 * Runs the HTTP call off the UI thread and posts the response string under the key "http". It
	 * touches no views and leaves that to mHandler.
	 */
	private void request(final int what) {
		new Thread(new Runnable() {
			public void run() {
				HttpConnection connection = new HttpConnection();
				String result = what == MSG_GET ? connection.getResultMessage()
						: connection.getResultClear();
				Message msg = new Message();
				Bundle data = new Bundle();
				data.putString("http", result);
				msg.what = what;
				msg.setData(data);
				mHandler.sendMessage(msg);
			}
		}).start();
	}

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			HttpResult mResult = new HttpResult(MessageActivity.this,
					msg.getData().getString("http"));
			// On failure the old list stays on screen and only the tip text changes; the tip's
			// visibility is left as it was.
			if (!mResult.isSuccessful()) {
				txtTip.setText(R.string.message_failed);
				return;
			}
			// A fresh list is built for both codes. After MSG_CLEAR nothing is added, so the
			// screen empties without fetching again. After a JSON error during MSG_GET the list
			// also stays empty.
			msgList = new ArrayList<String[]>();
			if (msg.what == MSG_GET) {
				try {
					JSONArray jsonArray = new JSONArray(mResult.getResult("array"));
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject obj = jsonArray.getJSONObject(i);
						// Each row is {content, naddtime}. optString yields "" for a missing key,
						// so a row never holds null.
						msgList.add(new String[] { obj.optString("content"),
								obj.optString("naddtime") });
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			txtTip.setText(R.string.message_null);
			txtTip.setVisibility(msgList.isEmpty() ? View.VISIBLE : View.INVISIBLE);
			// This works because getCount and getView read the msgList field itself, so the newly
			// assigned list is picked up.
			myadapter.notifyDataSetChanged();
		}
	};

	private void setTitle() {
		ImageView imageBack = (ImageView) findViewById(R.id.title_back);
		imageBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		TextView textTitle = (TextView) findViewById(R.id.title_text);
		textTitle.setText(getString(R.string.title_message));
	}

	private class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public MyAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return msgList.size();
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
			// Reuses a recycled row and inflates a new one only when none is given.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.list_message, null);
			}
			((TextView) convertView.findViewById(R.id.msg_txt)).setText(msgList.get(position)[0]);
			((TextView) convertView.findViewById(R.id.txt_time)).setText(msgList.get(position)[1]);
			return convertView;
		}
	}
}
