package com.pingplusplus.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for the Ping++ payment screen (billing can't be had here). It takes the charge and
 * answers unpaid: pay_result "fail" with error_msg and extra_msg. Only a test's own call to
 * setPaid(true) makes it answer "success".
 */
public class PaymentActivity extends Activity {
	private static boolean paid = false;

	public static void setPaid(boolean answerPaid) {
		paid = answerPaid;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent result = new Intent();
		result.putExtra("pay_result", paid ? "success" : "fail");
		result.putExtra("error_msg", paid ? "" : "payment unavailable");
		result.putExtra("extra_msg",
				getIntent().getStringExtra("com.pingplusplus.android.PaymentActivity.CHARGE"));
		setResult(RESULT_OK, result);
		finish();
	}
}
