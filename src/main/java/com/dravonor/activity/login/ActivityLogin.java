/*
 * Signs a user in with a phone number and password and keeps the session. setView prefills the
 * account and, when remembering is on, the password from MySolution, and ties the checkbox to
 * MySolution.pwRemember. The login button validates input, runs getResultClientLogin on a worker
 * thread and posts the reply to mHandler. On success mHandler calls getJson to copy the returned
 * user id, token and profile into HttpConnection and MySolution and persist them in the "data"
 * preferences, then calls FragmentHome.setThread and closes.
 */
package com.dravonor.activity.login;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dravonor.R;
import com.dravonor.frament.FragmentHome;
import com.dravonor.http.HttpConnection;
import com.dravonor.http.HttpResult;
import com.dravonor.mine.MySolution;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityLogin extends Activity{

	private Button btnLogin = null;
	private EditText edtAccount;
	private EditText edtPassword;
	private CheckBox cbRemember;
	/**
	 * Blocks a second login request while one is pending. onClick clears it before the thread
	 * starts, and mHandler sets it back when any reply arrives.
	 */
	private boolean isEnable = true;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		setTitle();
		setView();
	}
	
	private void setView() {
		edtAccount = (EditText) findViewById(R.id.edt_account);
		edtPassword = (EditText) findViewById(R.id.edt_password);
		if(MySolution.account != null)
			edtAccount.setText(MySolution.account);
		if(MySolution.pwRemember && MySolution.password != null)
			edtPassword.setText(MySolution.password);
		
		cbRemember = (CheckBox) findViewById(R.id.password_remember);
		cbRemember.setChecked(MySolution.pwRemember);
		cbRemember.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Takes effect at once for the whole app, not only after a successful login;
				// getJson later stores it under "remember".
				MySolution.pwRemember = isChecked;
			}
		});
		
		btnLogin = (Button) findViewById(R.id.btn_login);
		btnLogin.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				final String account = edtAccount.getText().toString().trim();
				final String password = edtPassword.getText().toString().trim();
				
				if(account != null && !account.equals("") && 
						password != null && !password.equals("")){
					if(MySolution.isMobileNO(account))
					{
						// Taps while a request is pending are ignored without a message.
						if(isEnable)
						{
							isEnable = false;
							new Thread(new Runnable() {
								public void run() {
									HttpConnection connection = new HttpConnection();
									String httpResult = connection.getResultClientLogin(account, 
											password, "member");
									
									Message msg = new Message();
									Bundle data = new Bundle();
									data.putString("http", httpResult);
									msg.setData(data);
									mHandler.sendMessage(msg);
								}
							}).start();
						}
					} 
					else
						Toast.makeText(ActivityLogin.this, R.string.number_error, 
								Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(ActivityLogin.this, R.string.add_dialog, 
							Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		TextView btnRegister = (TextView) findViewById(R.id.txt_register);
		btnRegister.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(ActivityLogin.this, ActivityRegister.class);
				startActivity(intent);
				// The login screen closes when registration opens; ActivityRegister goes on to
				// ActivityInfo after success instead of returning here.
				finish();
			}
		});
		
		TextView getPassword = (TextView) findViewById(R.id.txt_get_password);
		getPassword.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(ActivityLogin.this, PasswordGet.class);
				// Unlike registration, this keeps the login screen on the stack.
				startActivity(intent);
			}
		});
	}
	
	private void setTitle() {
		ImageView imageBack = (ImageView) findViewById(R.id.title_back);
		imageBack.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		TextView textTitle = (TextView) findViewById(R.id.title_text);
		textTitle.setText(getString(R.string.title_login));
	}
	
	/**
	 * Built while the activity is constructed on the main thread, so replies posted by the worker
	 * are handled there.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Reset before the result check so a failed login lets the user try again.
			isEnable = true;
			// 把获得的数据交给HttpResult处理，如果成功则执行操作
			HttpResult mResult = new HttpResult(ActivityLogin.this,
					msg.getData().getString("http"));
			
			if(mResult.isSuccessful()) {
				// The "obj" value of the reply holds the user JSON that getJson parses.
				getJson(mResult.getResult("obj"));
				Toast.makeText(ActivityLogin.this, R.string.login_success,
						Toast.LENGTH_SHORT).show();
				FragmentHome.setThread();
				finish();
			}
		}
	};
	
	private void getJson(String str) {	
		// Account and password are read back from the fields, trimmed as they were in the request.
		MySolution.account = edtAccount.getText().toString().trim();
		MySolution.password = edtPassword.getText().toString().trim();
		
		try {
			JSONObject orgData = new JSONObject(str);
			// optString yields "" for missing keys, so an absent token is stored as an empty
			// string, not null.
			HttpConnection.userid = orgData.optString("id");
			HttpConnection.token = orgData.optString("token");
			
			MySolution.name = orgData.optString("userRealName");
			MySolution.coupon = orgData.optString("userFriendCode");
			MySolution.school = orgData.optString("userSchool");
			MySolution.dormity = orgData.optString("userDormity");
			
			// A real name that is blank or only repeats the account is replaced by the "---"
			// placeholder.
			if(MySolution.name.equals("") || MySolution.name.equals(MySolution.account))
				MySolution.name = "---";
		} catch (JSONException e) {
			// If parsing fails, the statics keep their earlier values, and those are still written
			// below.
			e.printStackTrace();
		}
		
		// 登录成功记录数据
		SharedPreferences preferences = getSharedPreferences("data", MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		
		editor.putString("userid", HttpConnection.userid);
		editor.putString("token", HttpConnection.token);
		editor.putString("account", MySolution.account);
		// The password is saved through MySolution.convertMD5, not as typed; MySolution.password
		// keeps the plain value in memory.
		editor.putString("password", MySolution.convertMD5(MySolution.password));
		editor.putBoolean("remember", MySolution.pwRemember);
		
		editor.putString("name", MySolution.name);
		editor.putString("coupon", MySolution.coupon);
		editor.putString("school", MySolution.school);
		editor.putString("dormity", MySolution.dormity);
		
		// commit writes synchronously, so the values are stored before mHandler finishes the
		// activity.
		editor.commit();
	}
}
