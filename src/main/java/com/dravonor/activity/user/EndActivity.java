/*
 * Order-placed confirmation screen whose only action, the back view, finishes it and returns to
 * the screen that started it.
 */
package com.dravonor.activity.user;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.dravonor.R;

/**
 * 下单成功页面
 */
public class EndActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_end);
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
