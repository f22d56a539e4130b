/*
 * Launch screen that loads the saved session from the "data" preferences into the static fields of
 * MySolution and HttpConnection, then opens MainActivity. The profile fields and the token are
 * assigned only when a non-empty token was saved, so the saved user id and profile values are not
 * restored for a logged-out user.
 */
package com.dravonor.activity.home;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.dravonor.R;

import com.dravonor.http.HttpConnection;
import com.dravonor.mine.MySolution;

/**
 * Launcher: restores the session that the login screen saved in the "data" preferences, then
 * opens MainActivity.
 */
public class StartActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_start);

		SharedPreferences preferences = getSharedPreferences("data", MODE_PRIVATE);
		MySolution.account = preferences.getString("account", null);
		MySolution.pwRemember = preferences.getBoolean("remember", false);
		String password = preferences.getString("password", "");
		// The stored password is passed through convertMD5 before it is kept in memory; an empty
		// one is skipped.
		if (!password.equals(""))
			MySolution.password = MySolution.convertMD5(password);
		// 空token表示已退出登录
		String token = preferences.getString("token", "");
		if (!token.equals("")) {
			HttpConnection.userid = preferences.getString("userid", null);
			HttpConnection.token = token;
			MySolution.name = preferences.getString("name", null);
			MySolution.coupon = preferences.getString("coupon", null);
			MySolution.school = preferences.getString("school", null);
			MySolution.dormity = preferences.getString("dormity", null);
		}

		startActivity(new Intent(this, MainActivity.class));
		// Finishing keeps this screen off the back stack, so Back from MainActivity does not
		// return here.
		finish();
	}
}
