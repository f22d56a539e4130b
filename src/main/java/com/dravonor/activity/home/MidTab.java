/*
 * Shows the chooser opened by MainActivity's middle tab. Tapping the background closes it, and
 * each button opens its screen only when a token is held, otherwise it sends the user to login.
 */
package com.dravonor.activity.home;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;

import com.dravonor.R;
import com.dravonor.activity.login.ActivityLogin;
import com.dravonor.activity.user.RevConfirm;
import com.dravonor.activity.user.SendCompany;
import com.dravonor.http.HttpConnection;

public class MidTab extends Activity{	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mid_tab);
		
		// Tapping the area around the buttons closes the chooser.
		LinearLayout ly = (LinearLayout) findViewById(R.id.ly_second);
		ly.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		Button btnSend = (Button) findViewById(R.id.btn_daiji);
		btnSend.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				// With a token it opens SendCompany and finishes, so back leads to MainActivity.
				// Without one it opens login and stays open, so back from login returns here.
				if (HttpConnection.token != null) {
					Intent intent = new Intent(MidTab.this, SendCompany.class);
					startActivity(intent);
					finish();
				} else {
					Intent intent = new Intent(MidTab.this, ActivityLogin.class);
					startActivity(intent);
				}
			}
		});		
		
		Button btnRev = (Button) findViewById(R.id.btn_dailing);
		btnRev.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Same token gate as the other button, leading to RevConfirm.
				if (HttpConnection.token != null) {
					Intent intent = new Intent(MidTab.this, RevConfirm.class);
					startActivity(intent);
					finish();
				} else {
					Intent intent = new Intent(MidTab.this, ActivityLogin.class);
					startActivity(intent);
				}
			}
		});		
	}	
	
}
