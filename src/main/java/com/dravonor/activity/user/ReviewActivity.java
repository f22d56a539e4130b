/*
 * Rates a delivery with a star bar and a comment and sends both for FragmentHome.expressId on a
 * worker thread. The "isRev" extra chooses the receiver-side or the sender-side score request. The
 * reply is posted to mHandler, which closes the screen only on success.
 */
package com.dravonor.activity.user;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;

import com.dravonor.R;
import com.dravonor.frament.FragmentHome;
import com.dravonor.http.HttpConnection;
import com.dravonor.http.HttpResult;

/**
 * 快递评价界面
 */
public class ReviewActivity extends Activity {
	private RatingBar rb;
	private EditText edt;
	private Button review;
	private boolean flag;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_review);

		flag = getIntent().getBooleanExtra("isRev", false);

		rb = (RatingBar) findViewById(R.id.ratingBar1);
		edt = (EditText) findViewById(R.id.edt_score);
		review = (Button) findViewById(R.id.btn_review);

		review.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new Thread(new Runnable() {
					public void run() {
						String result;
						// The rating is cut to a whole number and sent as text, so 3.5 stars
						// becomes "3".
						int score = (int) rb.getRating();
						if (flag) {
							result = new HttpConnection().getResultRevScore(
									FragmentHome.expressId, score + "",
									edt.getText().toString());
						} else {
							result = new HttpConnection().getResultSendScore(
									FragmentHome.expressId, score + "",
									edt.getText().toString());
						}

						Message msg = new Message();
						Bundle mBundle = new Bundle();
						mBundle.putString("http", result);
						msg.setData(mBundle);
						mHandler.sendMessage(msg);
					}
				}).start();
			}
		});

	}

	/**
	 * On a failed reply the screen stays open, so the user can press the button again.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			HttpResult mResult = new HttpResult(ReviewActivity.this,
					msg.getData().getString("http"));
			if (mResult.isSuccessful()) {
				finish();
			}
		}
	};

}
