/*
 * Lets a user reset a forgotten password using a phone number, a validation code requested for
 * that number, and a new password. Each network call runs on its own worker thread and posts its
 * raw response as a Message to mHandler on the main thread, which parses it with HttpResult and
 * updates the UI. Asking for a code disables the code button and starts MyThread, a countdown that
 * posts one tick per second. The button comes back when the countdown reaches zero or the code
 * request fails, and a successful reset closes the screen.
 */
package com.dravonor.activity.login;

import android.annotation.SuppressLint;
import android.app.Activity;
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
import com.dravonor.http.HttpConnection;
import com.dravonor.http.HttpResult;
import com.dravonor.mine.MySolution;

//取回密码
public class PasswordGet extends Activity{
	private EditText edtAccount;
	private EditText edtPassword;
	private EditText edtValidate;
	private Button btnValidate;
	private Button btnLogin;
	/**
	 * Countdown thread for the code button, kept so onDestroy and a failed code request can
	 * interrupt it; it stays null until the first code request.
	 */
	private MyThread myThread=null;
	/**
	 * Message.what codes shared by the worker threads and mHandler; each code's payload sits in
	 * the Bundle under its own key ("second", "relogin", "validate").
	 */
	private static final int MSG_DELAY=3;
	private static final int MSG_RELOGIN=1;
	private static final int MSG_VALIDATE=2;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {  
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_get_password);
		setTitle();
		edtAccount=(EditText) findViewById(R.id.edt_get_account);
		edtPassword=(EditText) findViewById(R.id.edt_get_password);
		edtValidate=(EditText) findViewById(R.id.edt_get_validate);
		btnLogin=(Button) findViewById(R.id.btn_get_login);
		btnLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				final String account=edtAccount.getText().toString().trim();
				final String validate=edtValidate.getText().toString().trim();
				final String password=edtPassword.getText().toString().trim();
				// The trimmed values are checked here and sent by the request thread below.
				//判断是否有空数据
				if(getChecked(account, validate, password))
				{
					//手机号的判断
					if(MySolution.isMobileNO(account))
					{
						// The request runs off the main thread; only the response string crosses
						// back, under the "relogin" key, and all UI work waits for mHandler.
						new Thread(new Runnable() {
							@Override
							public void run() {
								HttpConnection httpConnection=new HttpConnection();
								String response=httpConnection.getResultGetbackPassword(account, 
										validate, password);
								Message msg=new Message();
								Bundle data=new Bundle();
								data.putString("relogin", response);
								msg.what=MSG_RELOGIN;
								msg.setData(data);
								mHandler.sendMessage(msg);
							}
						}).start();
					}
					else
						Toast.makeText(PasswordGet.this, R.string.number_error, Toast.LENGTH_SHORT).show();
				}
				else
				{
					Toast.makeText(PasswordGet.this, R.string.add_dialog, Toast.LENGTH_SHORT).show();
				}
				
			}
		});
		btnValidate=(Button) findViewById(R.id.btn_get_validate);
		btnValidate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//获取验证码
				final String phone=edtAccount.getText().toString().trim();
				// An empty field shows phone_null; a non-empty value that fails the mobile-number
				// check shows number_error instead.
				if(!phone.equals("")&&phone!=null)
				{
					if(MySolution.isMobileNO(phone))
					{
						// The button is disabled before the request is sent, so repeat taps can't
						// start a second countdown or request; the countdown starts at once, not
						// when the server answers.
						btnValidate.setEnabled(false);
						btnValidate.setBackgroundResource(R.drawable.btn_disable);
						myThread=new MyThread();
						myThread.start();
						new Thread(new Runnable() {
							@Override
							public void run() {
								HttpConnection httpConnection=new HttpConnection();
								String result=httpConnection.getResultValidateForPassword(phone);
								Message msg=new Message();
								Bundle data=new Bundle();
								data.putString("validate", result);
								msg.what=MSG_VALIDATE;
								msg.setData(data);
								mHandler.sendMessage(msg);
							}
						}).start();
					}
					else
					{
						Toast.makeText(PasswordGet.this, R.string.number_error, Toast.LENGTH_SHORT).show();
					}
				}
				else
				{
					Toast.makeText(PasswordGet.this, R.string.phone_null, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		// 结束倒计时线程
		if(myThread!=null)
			myThread.interrupt();
		super.onDestroy();
	}
	//判断是否有空数据
	private boolean getChecked(String account,String validate,String password)
	{
		// Returns true only when all three values are non-null and non-empty; callers trim first,
		// so whitespace-only input counts as empty.
		if(account==null||validate==null||password==null)
			return false;
		if(account.equals("")||validate.equals("")||password.equals(""))
			return false;
		return true;
	}
	
	/**
	 * The title bar's back arrow just finishes this screen, and the title text is
	 * title_repassword.
	 */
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
	    textTitle.setText(getString(R.string.title_repassword));
	}
	
	private class MyThread extends Thread
	{
		@Override
		public void run() {
			super.run();
			// Counts from 60 down to 0 inclusive, so up to 61 MSG_DELAY messages go out about one
			// second apart; only the final tick with 0 re-enables the button.
			int i=60;
			while(i>=0)
			{
				try {
					Message msg=new Message();
					Bundle data=new Bundle();
					data.putInt("second", i);
					msg.what=MSG_DELAY;
					msg.setData(data);
					mHandler.sendMessage(msg);
					Thread.sleep(1000);
					i--;
				} catch (InterruptedException e) {
					// An interrupt during sleep ends the loop without sending the 0 tick, so
					// whoever interrupts must restore the button itself, as the MSG_VALIDATE
					// failure branch does.
					e.printStackTrace();
					break;
				}
			}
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
			case MSG_RELOGIN:
				// Only success is acted on here: a toast, then the screen closes. On failure the
				// user stays on the filled form and can retry.
				HttpResult mResult=new HttpResult(PasswordGet.this, msg.getData().getString("relogin"));
				if(mResult.isSuccessful())
				{
					Toast.makeText(PasswordGet.this, R.string.change_password_success, Toast.LENGTH_SHORT).show();
					finish();
				}
				break;
			case MSG_VALIDATE:
				HttpResult mResult2=new HttpResult(PasswordGet.this,msg.getData().getString("validate"));
				if(mResult2.isSuccessful())
					Toast.makeText(PasswordGet.this, R.string.validate_success, Toast.LENGTH_SHORT).show();
				else
				{
					// A failed code request stops the countdown early and restores the button's
					// label, look and clickability so the user can ask again right away.
					myThread.interrupt();
					btnValidate.setEnabled(true);
					btnValidate.setText(R.string.get_validate);
					btnValidate.setBackgroundResource(R.drawable.btn_background);
				}
				break;
			case MSG_DELAY:
				int i=msg.getData().getInt("second");
				// Example: second=42 shows "42" followed by the validate_delay text; second=0
				// restores the normal label and background and makes the button clickable again.
				if(i>0)
				{
					String s=getString(R.string.validate_delay);
					btnValidate.setText(""+i+s);
				}
				else
				{
					btnValidate.setEnabled(true);
					btnValidate.setText(R.string.get_validate);
					btnValidate.setBackgroundResource(R.drawable.btn_background);
				}
				break;
			}
		}
    };
    
}
