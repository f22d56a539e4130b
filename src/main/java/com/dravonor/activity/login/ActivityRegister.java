/*
 * Creates an account from a phone number, an SMS code and a password typed twice. The code button
 * starts MyThread, a 60-second countdown that posts MSG_DELAY ticks, plus a worker that requests
 * the SMS and posts MSG_VALIDATE. The register button validates input and posts MSG_REGISTER from
 * its own worker. mHandler handles all three on the main thread: it relabels or re-enables the
 * code button, stops the countdown if sending failed, and after a successful registration stores
 * the session through getJson and opens ActivityInfo. onDestroy interrupts the countdown so it
 * stops posting after the screen closes.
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dravonor.R;
import com.dravonor.http.HttpConnection;
import com.dravonor.http.HttpResult;
import com.dravonor.mine.MySolution;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityRegister extends Activity{

	/**
	 * Values of Message.what that tell mHandler which thread sent a message.
	 */
	private static final int MSG_REGISTER = 1;
	private static final int MSG_VALIDATE = 2;
	private static final int MSG_DELAY = 3;
	
	private Button btnRegister;
	private Button btnValidate;
	private EditText edtPhone;
	private EditText edtValidate;
	private EditText edtPassword1;
	private EditText edtPassword2;
	/**
	 * False while a registration request is in flight. Only the MSG_REGISTER case resets it, so
	 * SMS replies never affect it.
	 */
	private boolean isEnable = true;
	/**
	 * The running countdown, kept so a failed SMS request or onDestroy can interrupt it; each tap
	 * on the code button replaces it.
	 */
	private MyThread myThread = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		setTitle();
		
		edtPhone = (EditText) findViewById(R.id.reg_phone);
		edtValidate = (EditText) findViewById(R.id.reg_validate);
		edtPassword1 = (EditText) findViewById(R.id.reg_password1);
		edtPassword2 = (EditText) findViewById(R.id.reg_password2);
		
		btnRegister = (Button) findViewById(R.id.btn_get_login);
		btnRegister.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// Trimmed, like the account and password later saved in getJson.
				final String phone = edtPhone.getText().toString().trim();
				final String validate = edtValidate.getText().toString().trim();
				final String password1 = edtPassword1.getText().toString().trim();
				final String password2 = edtPassword2.getText().toString().trim();
				
				// Checks run in order: all fields filled, passwords equal, phone accepted by
				// isMobileNO. Each failure shows its own toast.
				if(getChecked(phone, validate, password1, password2)) {
					if(password1.equals(password2)) {
						if(MySolution.isMobileNO(phone)) {
							if(isEnable)
							{
								isEnable = false;
								new Thread(new Runnable() {
									public void run() {
										HttpConnection connection = new HttpConnection();
										// Only the first password is sent, since it equals the
										// second by this point.
										String httpResult = connection.getResultClientRegister(phone, validate, password1, "member");
										
										Message msg = new Message();
										Bundle data = new Bundle();
										data.putString("register", httpResult);
										msg.what = MSG_REGISTER;
										msg.setData(data);
										mHandler.sendMessage(msg);
									}
								}).start();
							} 
						} else {
							Toast.makeText(ActivityRegister.this, R.string.number_error, 
									Toast.LENGTH_SHORT).show();
						}
					} else {
						Toast.makeText(ActivityRegister.this, R.string.dif_password, 
							Toast.LENGTH_SHORT).show();
					}
				}
				else
					Toast.makeText(ActivityRegister.this, R.string.add_dialog, 
							Toast.LENGTH_SHORT).show();
			}
		});
		
		btnValidate = (Button) findViewById(R.id.btn_validate);
		btnValidate.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// Read without trimming, so isMobileNO sees the text as typed.
				final String phone = edtPhone.getText().toString();
				if(phone != null && !phone.equals("")) {
					if(MySolution.isMobileNO(phone)) {
						// 发送短信需要在客户端处理按钮属性并开启线程
						btnValidate.setEnabled(false);
						btnValidate.setBackgroundResource(R.drawable.btn_disable);
						myThread = new MyThread();
						myThread.start();
						
						// 调用线程
						new Thread(new Runnable() {
							public void run() {
								HttpConnection connection = new HttpConnection();
								String httpResult = connection.getResultValidateSmS(phone);
								
								Message msg = new Message();
								Bundle data = new Bundle();
								data.putString("validate", httpResult);
								msg.what = MSG_VALIDATE;
								msg.setData(data);
								mHandler.sendMessage(msg);
							}
						}).start();
					}
					else
						Toast.makeText(ActivityRegister.this, R.string.number_error, 
								Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(ActivityRegister.this, R.string.phone_null, 
							Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	
	// 判断填满
	private boolean getChecked(String phone, String validate,
			String password1, String password2) {
		// Returns true only when all four strings are non-null and non-empty. For example, "",
		// "1234", "a", "a" fails on the phone.
		if(phone != null && validate != null && password1 != null && password2 != null) {
			if(!phone.equals("") && !validate.equals("") && !password1.equals("") && 
					!password2.equals(""))
				return true;
		}
		return false;
	}

	private void setTitle() {
		ImageView imageBack = (ImageView) findViewById(R.id.title_back);
		imageBack.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		TextView textTitle = (TextView) findViewById(R.id.title_text);
		textTitle.setText(getString(R.string.title_register));
	}
	
	/**
	 * Created on the main thread during construction, so MyThread and the workers can post to it
	 * and it may update views.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {	
		public void handleMessage(Message msg) {
			HttpResult mResult;
			switch (msg.what) {
			case MSG_REGISTER:
				isEnable = true;
				mResult = new HttpResult(ActivityRegister.this,
						msg.getData().getString("register"));
				
				if(mResult.isSuccessful()) {
					getJson(mResult.getResult("obj"));
					Toast.makeText(ActivityRegister.this, R.string.register_success,
							Toast.LENGTH_SHORT).show();
					Intent intent = new Intent(ActivityRegister.this, ActivityInfo.class);
					startActivity(intent);
					finish();
				}
				break;
			case MSG_VALIDATE:
				mResult = new HttpResult(ActivityRegister.this, 
						msg.getData().getString("validate"));
				
				if(mResult.isSuccessful()) {
					Toast.makeText(ActivityRegister.this, R.string.validate_success,
							Toast.LENGTH_SHORT).show();
				} else {
					// Interrupting wakes MyThread so it stops ticking, and the button is restored
					// at once for a retry.
					myThread.interrupt();
					btnValidate.setEnabled(true);
					btnValidate.setText(R.string.get_validate);
					btnValidate.setBackgroundResource(R.drawable.btn_background);
				}
				break;
			case MSG_DELAY:
				int second = msg.getData().getInt("second");
				// second counts 60, 59 … 1, shown as the number followed by the validate_delay
				// text, for example 42 then that text. The tick with 0 restores the button.
				if(second > 0) {
					String delay = getString(R.string.validate_delay);
					btnValidate.setText(second + delay);
				}
				else {
					btnValidate.setEnabled(true);
					btnValidate.setText(R.string.get_validate);
					btnValidate.setBackgroundResource(R.drawable.btn_background);	
				}
				break;		
			}
			super.handleMessage(msg);

		}
	};

	@Override
	protected void onDestroy() {
		// 结束倒计时线程
		if(myThread != null)
			myThread.interrupt();
		super.onDestroy();
	}

	private class MyThread extends Thread {
		public void run() {
			super.run();
			// Sends 61 ticks, 60 down to 0, one second apart, so the last arrives about 60 seconds
			// after the first.
			for (int second = 60; second >= 0; second--) {
				try {
					Message msg = new Message();
					Bundle data = new Bundle();
					data.putInt("second", second);
					msg.what = MSG_DELAY;
					msg.setData(data);
					mHandler.sendMessage(msg);
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
					break;
				}
			}
		}
	}
	
	private void getJson(String str) {
		try {
			JSONObject orgData = new JSONObject(str);
			// optString gives "" for a missing id or token. If parsing fails, the previous static
			// values are stored instead.
			HttpConnection.userid = orgData.optString("id");
			HttpConnection.token = orgData.optString("token");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// The account is the trimmed phone number, as sent in the request.
		MySolution.account = edtPhone.getText().toString().trim();
		// Kept in memory only; unlike ActivityLogin.getJson, no password, name or profile fields
		// are written to preferences here.
		MySolution.password = edtPassword1.getText().toString().trim();
		// 注册账号本地存储
		SharedPreferences preferences = getSharedPreferences("data", MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		// Uses the same "data" keys as ActivityLogin, so the new session survives a restart and
		// ActivityInfo finds the token.
		editor.putString("userid", HttpConnection.userid);
		editor.putString("token", HttpConnection.token);
		editor.putString("account", MySolution.account);
		editor.commit();
	}
}
