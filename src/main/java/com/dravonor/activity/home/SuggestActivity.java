/*
 * Sends a feedback text to the server. A tap first needs HttpConnection.token to be set; otherwise
 * it shows a toast and opens the login screen. Blank text only shows a prompt. Otherwise a
 * background thread posts the text and hands the reply to mHandler, which on success shows a toast
 * and closes the screen.
 */
package com.dravonor.activity.home;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dravonor.R;
import com.dravonor.activity.login.ActivityLogin;
import com.dravonor.http.HttpConnection;
import com.dravonor.http.HttpResult;

public class SuggestActivity extends Activity{
	
	private EditText edt;
	private Button btn;
	
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_suggestion);
		setTitle();
		
		edt = (EditText)findViewById(R.id.sug_edt);
		btn = (Button)findViewById(R.id.sug_btn);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(HttpConnection.token != null){
					// Read on the main thread and kept final so the worker thread can capture it.
					final String str = edt.getText().toString();
					// Trimming makes whitespace-only input such as "   " count as empty.
					if(str!=null && !str.trim().equals("")){
						new Thread( new Runnable(){
							public void run(){
								String result = new HttpConnection().getResultAddChat(str);
								Message msg = new Message();
								Bundle bundle = new Bundle();
								bundle.putString("http", result);
								msg.setData(bundle);
								Log.d("ActivitySuggest",result);
								// No `what` is set, so the handler treats every message as this
								// reply.
								mHandler.sendMessage(msg);
							}
						}).start();
					}else{
						Toast.makeText(SuggestActivity.this, R.string.add_dialog,
								Toast.LENGTH_SHORT).show();
					}
				}else{
					Toast.makeText(SuggestActivity.this, R.string.login_first,
							Toast.LENGTH_SHORT).show();
					Intent intent = new Intent(SuggestActivity.this, ActivityLogin.class);
					startActivity(intent);
				}
			}
		});
	}
	
	private Handler mHandler = new Handler(){
		public void handleMessage(Message msg){
			super.handleMessage(msg);
			HttpResult mResult = new HttpResult(SuggestActivity.this, 
					msg.getData().getString("http"));
			// On failure nothing more happens here and the screen stays open with the text, so the
			// user can send it again.
			if(mResult.isSuccessful()){
				Toast.makeText(SuggestActivity.this, R.string.suggest_success,
						Toast.LENGTH_SHORT).show();
				SuggestActivity.this.finish();
			}
		}
	};
	
	private void setTitle(){
		ImageView imageBack = (ImageView)findViewById(R.id.title_back);
		imageBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		TextView textTitle = (TextView)findViewById(R.id.title_text);
		textTitle.setText(getString(R.string.title_comment));
	}
}
