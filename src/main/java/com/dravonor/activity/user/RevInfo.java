/*
 * Edits the user's name, school and dormitory, prefilled from the MySolution globals, and shows
 * the account as the phone number. School and dormitory are chosen by launching PickSchool for a
 * result, and the dormitory list needs a school picked on this screen first. Submitting sends
 * name, school and dormitory on a worker thread and passes the reply to mHandler on the main
 * thread. On success mHandler copies the fields into MySolution and the "data" preferences,
 * returns RESULT_CODE and finishes.
 */
package com.dravonor.activity.user;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dravonor.R;
import com.dravonor.activity.home.PickSchool;
import com.dravonor.http.HttpConnection;
import com.dravonor.http.HttpResult;
import com.dravonor.mine.MySolution;

/**
 * 修改收件人/寄件人信息的界面
 */
public class RevInfo extends Activity {

	/**
	 * The handler reads edtName after the network thread returns; this activity holds it until
	 * then.
	 */
	private EditText edtName = null;
	private EditText edtPhone = null;
	private TextView txtSchool = null;
	private TextView txtDormity = null;
	/**
	 * Set only from a PickSchool result, so it stays null even when txtSchool was prefilled from
	 * MySolution.school; it gates the dormitory picker and is sent with that request.
	 */
	private String school = null;

	private Button btn = null;

	/**
	 * Request codes that let onActivityResult tell the school pick from the dormitory pick.
	 */
	private static final int INFO_SCHOOL = 11;
	private static final int INFO_DORMITY = 12;

	public static final int RESULT_CODE = 14;

	/**
	 * Created with the activity on the main thread, so handleMessage runs there and may touch the
	 * views; the worker thread only posts the raw reply text under key "http".
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			HttpResult mResult = new HttpResult(RevInfo.this, msg.getData()
					.getString("http"));
			if (mResult.isSuccessful()) {
				Toast.makeText(RevInfo.this, R.string.change_success,
						Toast.LENGTH_SHORT).show();
				// 更新全局变量
				MySolution.name = edtName.getText().toString().trim();
				MySolution.school = txtSchool.getText().toString().trim();
				MySolution.dormity = txtDormity.getText().toString().trim();
				// 更新存储的数据
				SharedPreferences preferences = getSharedPreferences("data",
						MODE_PRIVATE);
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString("name", MySolution.name);
				editor.putString("school", MySolution.school);
				editor.putString("dormity", MySolution.dormity);
				// commit writes synchronously, so the new values are on disk before the screen
				// closes.
				editor.commit();
				// 结束activity
				setResult(RESULT_CODE, new Intent());
				finish();
			}
		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rev_address);
		setTitle();

		edtName = (EditText) findViewById(R.id.info_name);
		edtName.setText(MySolution.name);

		edtPhone = (EditText) findViewById(R.id.info_phone);
		edtPhone.setText(MySolution.account);
		// The phone field shows MySolution.account and its value is never part of the update
		// request; a click only shows the cannot_change toast.
		edtPhone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Toast.makeText(RevInfo.this, R.string.cannot_change,
						Toast.LENGTH_SHORT).show();
			}
		});

		txtSchool = (TextView) findViewById(R.id.info_school);
		txtSchool.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putInt("type", PickSchool.LIST_SCHOOL);
				intent.putExtras(bundle);
				intent.setClass(RevInfo.this, PickSchool.class);
				startActivityForResult(intent, INFO_SCHOOL);
			}
		});
		// A null global leaves the layout's own text in place.
		if (MySolution.school != null) {
			txtSchool.setText(MySolution.school);
		}

		txtDormity = (TextView) findViewById(R.id.info_dormity);
		txtDormity.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// For example, opening the screen with a saved school and tapping the dormitory
				// first shows school_first, because school is still null.
				if (school != null) {
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putInt("type", PickSchool.LIST_DORMITY);
					bundle.putString("school", school);
					intent.putExtras(bundle);
					intent.setClass(RevInfo.this, PickSchool.class);
					startActivityForResult(intent, INFO_DORMITY);
				} else {
					Toast.makeText(RevInfo.this, R.string.school_first,
							Toast.LENGTH_SHORT).show();
				}
			}
		});
		if (MySolution.dormity != null) {
			txtDormity.setText(MySolution.dormity);
		}

		btn = (Button) findViewById(R.id.btn_info);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String name = edtName.getText().toString().trim();
				String phone = edtPhone.getText().toString().trim();
				// A blank name or phone does nothing, with no message; "  " trims to "" and is
				// skipped.
				if ((name != null) && (!name.equals(""))) {
					if ((phone != null) && (!phone.equals(""))) {
						new Thread(new Runnable() {
							public void run() {
								// School and dormitory go out as the displayed text, untrimmed,
								// while the handler stores trimmed copies.
								String result = new HttpConnection()
										.getResultInfoUpdate(name,
												txtSchool.getText().toString(),
												txtDormity.getText().toString());
								Message msg = new Message();
								Bundle mBundle = new Bundle();
								mBundle.putString("http", result);
								msg.setData(mBundle);
								mHandler.sendMessage(msg);
							}
						}).start();
					}
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// PickSchool must return PickSchool.PICK_RESULT with a "school" or "dormity" extra; any
		// other code leaves the text unchanged.
		if ((resultCode == PickSchool.PICK_RESULT) && (requestCode == INFO_SCHOOL)) {
			school = data.getStringExtra("school");
			if (school != null) {
				txtSchool.setText(school);
			}
		}
		if ((resultCode == PickSchool.PICK_RESULT) && (requestCode == INFO_DORMITY)) {
			String dormity = data.getStringExtra("dormity");
			if (dormity != null) {
				txtDormity.setText(dormity);
			}
		}
	}

	private void setTitle() {
		ImageView imageBack = (ImageView) findViewById(R.id.title_back);
		imageBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TextView textTitle = (TextView) findViewById(R.id.title_text);
		// The "isSend" extra picks the sender title; without it the default false gives the
		// receiver title.
		boolean isSend = getIntent().getBooleanExtra("isSend", false);
		if (isSend) {
			textTitle.setText(getString(R.string.send_man_title));
		} else {
			textTitle.setText(getString(R.string.rev_man));
		}
	}

}
