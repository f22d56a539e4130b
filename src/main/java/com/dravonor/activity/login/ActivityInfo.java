/*
 * Lets a signed-in user edit their name, school and dormitory, then saves them to the server and
 * locally. onCreate fills the fields from the MySolution statics. The school and dormitory come
 * back from PickSchool through onActivityResult into the school and dormity fields. The next
 * button checks the token and the inputs, then posts the update on a worker thread. The raw reply
 * goes to mHandler, which on success writes the values into MySolution and the "data" preferences
 * before closing.
 */
package com.dravonor.activity.login;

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
import com.dravonor.activity.home.PickSchool;
import com.dravonor.http.HttpConnection;
import com.dravonor.http.HttpResult;
import com.dravonor.mine.MySolution;

public class ActivityInfo extends Activity{

	/**
	 * Request codes passed to startActivityForResult, so onActivityResult can tell a school pick
	 * from a dormitory pick.
	 */
	private static final int INFO_SCHOOL = 2;
	private static final int INFO_DORMITY = 3;
	
	private EditText edtName = null;
	private Button btnNext = null;
	private TextView txtPhone;
	private TextView txtSkip = null;
	private TextView txtSchool = null;
	private TextView txtDormity = null;
	/**
	 * Last picked values. Each stays null until a pick or a saved MySolution value arrives, and
	 * the next button refuses to submit while either is null.
	 */
	private String school = null;
	private String dormity = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_information);
		setTitle();
		
		edtName = (EditText) findViewById(R.id.info_name);
		// Prefill from the values loaded at login or by an earlier save.
		if(MySolution.name != null)
			edtName.setText(MySolution.name);
		
		txtPhone = (TextView) findViewById(R.id.txt_myphone);
		txtPhone.setText(MySolution.account);
		// The phone shown is the login account; tapping it only explains that it cannot be
		// changed.
		txtPhone.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Toast.makeText(ActivityInfo.this, R.string.cannot_change, 
						Toast.LENGTH_SHORT).show();
			}
		});
		
		// Skipping closes the screen without sending or saving anything.
		txtSkip = (TextView) findViewById(R.id.info_skip);
		txtSkip.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		btnNext = (Button) findViewById(R.id.btn_info);
		btnNext.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// A null token means no login has stored one, so the user is sent to ActivityLogin
				// instead of making a request.
				if(HttpConnection.token != null) {
					final String name = edtName.getText().toString().trim();
					// trim never returns null, so this accepts any non-blank name once both school
					// and dormity have been set.
					if(name != null && !name.equals("") &&
							school != null && dormity != null) {
						// 需要组装Http请求，然后开启线程
						new Thread(new Runnable() {
							public void run() {
								HttpConnection connection = new HttpConnection();
								// The request sends the text shown in the school and dormitory
								// views, not the school and dormity fields; they hold the same
								// values after each pick or prefill.
								String httpResult = connection.getResultInfoUpdate(name, 
										txtSchool.getText().toString(),
										txtDormity.getText().toString());
								
								// The reply travels back as a Bundle string under "http" so
								// mHandler can read it on the main thread.
								Message msg = new Message();
								Bundle data = new Bundle();
								data.putString("http", httpResult);
								msg.setData(data);
								mHandler.sendMessage(msg);
							}
						}).start();
					} else {
						Toast.makeText(ActivityInfo.this, R.string.add_dialog, 
								Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(ActivityInfo.this, R.string.login_first, 
							Toast.LENGTH_SHORT).show();
					startActivity(new Intent(ActivityInfo.this, ActivityLogin.class));
				}
			}
		});
		
		// LIST_SCHOOL asks PickSchool for a school list, and the result comes back under INFO_SCHOOL.
		txtSchool = (TextView) findViewById(R.id.info_school);
		txtSchool.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				Bundle data = new Bundle();
				data.putInt("type", PickSchool.LIST_SCHOOL);
				intent.putExtras(data);
				intent.setClass(ActivityInfo.this, PickSchool.class);
				startActivityForResult(intent, INFO_SCHOOL);
			}
		});
		// A saved school also unlocks the dormitory picker without a new pick.
		if(MySolution.school != null) {
			school = MySolution.school;
			txtSchool.setText(school);
		}
		
		txtDormity = (TextView) findViewById(R.id.info_dormity);
		txtDormity.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Dormitory choices depend on the chosen school, so the school is sent with
				// LIST_DORMITY. The picker is refused until a school is set.
				if(school != null) {
					Intent intent = new Intent();
					Bundle data = new Bundle();
					data.putInt("type", PickSchool.LIST_DORMITY);
					data.putString("school", school);
					intent.putExtras(data);
					intent.setClass(ActivityInfo.this, PickSchool.class);
					startActivityForResult(intent, INFO_DORMITY);
				}
				else {
					Toast.makeText(ActivityInfo.this, R.string.school_first, 
							Toast.LENGTH_SHORT).show();
				}
			}
		});
		if(MySolution.dormity != null) {
			dormity = MySolution.dormity;
			txtDormity.setText(dormity);
		}
	}
	
	private void setTitle() {
		ImageView imageBack = (ImageView) findViewById(R.id.title_back);
		imageBack.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		TextView textTitle = (TextView) findViewById(R.id.title_text);
		textTitle.setText(getString(R.string.title_information));
	}
	
	// Handler更新UI一定要放在主线程中
	private Handler mHandler = new Handler() {
		// Built while the activity is constructed on the main thread, so messages posted from the
		// worker are handled there and may touch views. If the reply is not successful, nothing
		// here changes and the screen stays open.
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			HttpResult mResult = new HttpResult(ActivityInfo.this,
					msg.getData().getString("http"));
			
			if(mResult.isSuccessful()) {
				Toast.makeText(ActivityInfo.this, R.string.change_success,
						Toast.LENGTH_SHORT).show();
				
				// On success the values are re-read from the views and trimmed. They are committed
				// under the same keys ActivityLogin writes, so they survive a restart.
				MySolution.name = edtName.getText().toString().trim();
				MySolution.school = txtSchool.getText().toString().trim();
				MySolution.dormity = txtDormity.getText().toString().trim();
				SharedPreferences preferences = getSharedPreferences("data", MODE_PRIVATE);
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString("name", MySolution.name);
				editor.putString("school", MySolution.school);
				editor.putString("dormity", MySolution.dormity);
				editor.commit();
				finish();
			}
		}
	};

	// PickSchool是Result返回，本方法接收回参数返回
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only PickSchool.PICK_RESULT is accepted. Any other result, such as backing out of the
		// picker, keeps the previous choice.
		if(resultCode == PickSchool.PICK_RESULT) {
			// A null extra leaves the view text unchanged but still clears the matching field, so
			// a missing school blocks the dormitory picker again.
			if(requestCode == INFO_SCHOOL) {
				school = data.getStringExtra("school");
				if(school != null)
					txtSchool.setText(school);
			} else if(requestCode == INFO_DORMITY) {
				dormity = data.getStringExtra("dormity");
				if(dormity != null)
					txtDormity.setText(dormity);
			}
		}
	}
}
