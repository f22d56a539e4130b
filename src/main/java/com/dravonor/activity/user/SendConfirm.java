/*
 * Final step of a send flow: it shows the receiver details passed in by the previous screen and
 * the sender's own details from MySolution, then collects a pickup date, a time period and a
 * comment with tag toggles, and submits the order. The confirm button checks the date first. A
 * background thread then calls HttpConnection.getResultSendAdd and posts the raw response to a
 * static Handler on the main thread. On success that handler stores an ItemHistory row, starts
 * EndActivity and closes the whole send flow. Order details are kept in static fields so the
 * static handler can reach them through the static instance.
 */
package com.dravonor.activity.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dravonor.R;
import com.dravonor.frament.FragmentHome;
import com.dravonor.http.HttpConnection;
import com.dravonor.http.HttpResult;
import com.dravonor.mine.DBHistory;
import com.dravonor.mine.ItemHistory;
import com.dravonor.mine.MySolution;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class SendConfirm extends Activity implements View.OnTouchListener {
	private RelativeLayout mDate;
	private static EditText edtComment;
	private static TextView txtTime;
	/**
	 * Time-period label added to the chosen date when submitting; it starts as the send_radio0
	 * string in onCreate and then follows the radio group.
	 */
	private static String timePeriod;
	private TextView[] txtRev, txtSend, txtSpecial;
	private static Button btn;
	/**
	 * Newest created screen; the handler uses it as the Context for toasts, parsing and the
	 * database, and finishes it on success.
	 */
	private static SendConfirm instance = null;

	/**
	 * Order details copied from the intent extras in setView; static so the static mHandler can
	 * build the history row from them after the request returns.
	 */
	private static String company, weight, contactid, revName, revPhone, revAddress;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_send_confirm);
		// Set before the views are wired so the listeners and the static handler always refer to
		// this screen.
		instance = this;
		timePeriod = getString(R.string.send_radio0);
		setTitle();
		setView();
		specialSelect();
	}

	/**
	 * Runs on the main thread and receives the response string under the key "http" from the
	 * submit thread. It re-enables submitting on every reply, so a failed request can be retried;
	 * only a successful HttpResult leads on.
	 */
	private static Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			isEnable = true;
			HttpResult mResult = new HttpResult(instance, msg.getData().getString("http"));
			if (mResult.isSuccessful()) {
				Toast.makeText(instance, R.string.send_success, Toast.LENGTH_SHORT).show();
				ItemHistory history = new ItemHistory();
				history.setUserid(HttpConnection.userid);
				history.setSendid(HttpConnection.userid);
				history.setSendName(MySolution.name);
				history.setSendPhone(MySolution.account);
				history.setSendAddress(MySolution.school + MySolution.dormity);
				
				history.setContactid(contactid);
				history.setContactName(revName);
				history.setContactPhone(revPhone);
				history.setContactAddress(revAddress);
				// The record is inserted and the database closed at once; SendPerson later reads
				// DBHistory rows to offer recent receivers.
				DBHistory mHd = new DBHistory(instance);
				mHd.insert(history);
				mHd.close();
				FragmentHome.flag = false;
				FragmentHome.setThread();
				// Starts EndActivity before finishing SendCompany.instance, SendPerson.instance
				// and this screen, so the user lands there with the send flow closed.
				Intent intent = new Intent(instance, EndActivity.class);
				instance.startActivity(intent);
				SendCompany.instance.finish();
				SendPerson.instance.finish();
				SendConfirm.instance.finish();
			}
			
		}

	};

	/**
	 * Submit guard: it is cleared when a request starts and set again when any reply reaches
	 * mHandler, so repeated taps while a request is in flight send nothing.
	 */
	private static boolean isEnable = true;

	// Returns true when the given date lies before today; today itself is allowed
	private boolean dateCompare(String date) {
		boolean result = true;

		Date nowdate = new Date();

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
		Date d = null;
		// parse reads a leading yyyy-MM-dd and ignores trailing text, such as the spaces the date
		// dialog adds. Text that fails to parse leaves d null, so the method returns true and the
		// date is rejected as past.
		try {
			d = sdf.parse(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		if (d != null) {
			// Today's date parses to midnight, which is already before now, so only the equality
			// check below lets today through.
			result = d.before(nowdate);
			String str = sdf.format(new Date());
			if (str.equals(date.trim()))
				result = false;
		}
		return result;
	}

	private void setView() {
		btn = (Button) findViewById(R.id.btn_confirm);
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The shown date ends in two spaces added by the dialog; trim removes them, so the
				// request gets the date followed directly by timePeriod.
				final String time = txtTime.getText().toString().trim();
				if (time == null || time.equals("")) {
					Toast.makeText(instance, R.string.date_null, Toast.LENGTH_SHORT).show();
				} else if (dateCompare(time)) {
					Toast.makeText(instance, R.string.date_before, Toast.LENGTH_SHORT).show();
				} else if (isEnable) {
					isEnable = false;
					// The network call runs off the main thread and hands its result to mHandler,
					// so the toasts and activity changes happen in handleMessage.
					new Thread(new Runnable() {
						@Override
						public void run() {
							HttpConnection conn = new HttpConnection();
							String str = conn.getResultSendAdd(HttpConnection.userid, contactid, edtComment
									.getText().toString().trim(), time + timePeriod, weight, company);
							Message msg = new Message();
							Bundle bundle = new Bundle();
							bundle.putString("http", str);
							msg.setData(bundle);
							mHandler.sendMessage(msg);
						}
					}).start();
				}
			}
		});
		RadioGroup group = (RadioGroup) findViewById(R.id.send_radioGroup);
		group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				int radioButtonId = group.getCheckedRadioButtonId();
				// Looks up the checked button to copy its label into timePeriod, so the period
				// text sent is exactly what the user saw.
				RadioButton rb = (RadioButton) findViewById(radioButtonId);
				timePeriod = rb.getText().toString();
			}
		});

		// Extras written by the next button in SendPerson; a missing extra comes back null.
		revName = getIntent().getStringExtra("revName");
		revPhone = getIntent().getStringExtra("revPhone");
		revAddress = getIntent().getStringExtra("revAddress");
		weight = getIntent().getStringExtra("weight");
		contactid = getIntent().getStringExtra("contactid");
		company = getIntent().getStringExtra("company");

		txtRev = new TextView[3];
		txtRev[0] = (TextView) findViewById(R.id.con_rev_name);
		txtRev[1] = (TextView) findViewById(R.id.con_rev_phone);
		txtRev[2] = (TextView) findViewById(R.id.con_rev_address);
		txtRev[0].setText(revName);
		txtRev[1].setText(revPhone);
		txtRev[2].setText(revAddress);
		txtSend = new TextView[3];
		txtSend[0] = (TextView) findViewById(R.id.con_send_name);
		txtSend[1] = (TextView) findViewById(R.id.con_send_phone);
		txtSend[2] = (TextView) findViewById(R.id.con_send_address);
		txtSend[0].setText(MySolution.name);
		txtSend[1].setText(MySolution.account);
		txtSend[2].setText(MySolution.school + " " + MySolution.dormity);
		txtTime = (TextView) findViewById(R.id.con_send_date);
		mDate = (RelativeLayout) findViewById(R.id.con_my_date);
		mDate.setOnTouchListener(this);
		edtComment = (EditText) findViewById(R.id.edt_comment);
		edtComment.clearFocus();
		txtSpecial = new TextView[4];
		txtSpecial[0] = (TextView) findViewById(R.id.edt_btn_1);
		txtSpecial[1] = (TextView) findViewById(R.id.edt_btn_2);
		txtSpecial[2] = (TextView) findViewById(R.id.edt_btn_3);
		txtSpecial[3] = (TextView) findViewById(R.id.edt_btn_4);
	}

	/**
	 * One selected flag per tag toggle, index-aligned with lySpecial and txtSpecial.
	 */
	private boolean[] iSpecial = new boolean[4];
	private LinearLayout[] lySpecial;

	/**
	 * Wires four tag toggles with the same logic: selecting one appends "&" plus its string to the
	 * comment and highlights its box, and deselecting restores the frame and colour and removes
	 * that text through minus. Must run after setView, which fills txtSpecial and edtComment.
	 */
	private void specialSelect() {
		lySpecial = new LinearLayout[4];
		lySpecial[0] = (LinearLayout) findViewById(R.id.edt_ly_1);
		lySpecial[0].setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String sp = "&" + getApplication().getString(R.string.special_0);
				if (!iSpecial[0]) {
					lySpecial[0].setBackgroundResource(R.drawable.edt_btn_frame_selected);
					txtSpecial[0].setTextColor(0xffffca28);
					iSpecial[0] = true;
					edtComment.append(sp);
				} else {
					lySpecial[0].setBackgroundResource(R.drawable.edit_btn_frame);
					txtSpecial[0].setTextColor(0xff9c9c9c);
					iSpecial[0] = false;
					edtComment.setText(minus(sp));
				}

			}
		});
		lySpecial[1] = (LinearLayout) findViewById(R.id.edt_ly_2);
		lySpecial[1].setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String sp = "&" + getApplication().getString(R.string.special_1);
				if (!iSpecial[1]) {
					lySpecial[1].setBackgroundResource(R.drawable.edt_btn_frame_selected);
					txtSpecial[1].setTextColor(0xffffca28);
					iSpecial[1] = true;
					edtComment.append(sp);
				} else {
					lySpecial[1].setBackgroundResource(R.drawable.edit_btn_frame);
					txtSpecial[1].setTextColor(0xff9c9c9c);
					iSpecial[1] = false;
					edtComment.setText(minus(sp));
				}
			}
		});
		lySpecial[2] = (LinearLayout) findViewById(R.id.edt_ly_3);
		lySpecial[2].setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String sp = "&" + getApplication().getString(R.string.special_2);
				if (!iSpecial[2]) {
					lySpecial[2].setBackgroundResource(R.drawable.edt_btn_frame_selected);
					txtSpecial[2].setTextColor(0xffffca28);
					iSpecial[2] = true;
					edtComment.append(sp);
				} else {
					lySpecial[2].setBackgroundResource(R.drawable.edit_btn_frame);
					txtSpecial[2].setTextColor(0xff9c9c9c);
					iSpecial[2] = false;
					edtComment.setText(minus(sp));
				}
			}
		});
		lySpecial[3] = (LinearLayout) findViewById(R.id.edt_ly_4);
		lySpecial[3].setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String sp = "&" + getApplication().getString(R.string.special_3);
				if (!iSpecial[3]) {
					lySpecial[3].setBackgroundResource(R.drawable.edt_btn_frame_selected);
					txtSpecial[3].setTextColor(0xffffca28);
					iSpecial[3] = true;
					edtComment.append(sp);
				} else {
					lySpecial[3].setBackgroundResource(R.drawable.edit_btn_frame);
					txtSpecial[3].setTextColor(0xff9c9c9c);
					iSpecial[3] = false;
					edtComment.setText(minus(sp));
				}
			}
		});
	}

	/**
	 * Returns the comment with the tag text stripped by replaceAll, which treats txt as a regular
	 * expression; if the tag is absent the text comes back unchanged. Text the user typed that
	 * matches the tag is removed too.
	 */
	private String minus(String txt) {
		String comment = edtComment.getText().toString();
		if (txt != null && comment != null && comment.contains(txt)) {
			comment = comment.replaceAll(txt, "");
			Log.d("minus", txt);
		}
		return comment;
	}

	private void setTitle() {
		ImageView imageBack = (ImageView) findViewById(R.id.title_back);
		imageBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TextView textTitle = (TextView) findViewById(R.id.title_text);
		textTitle.setText(getString(R.string.send_confirm));
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			final View view = View.inflate(this, R.layout.dialog_date, null);
			final DatePicker datePicker = (DatePicker) view.findViewById(R.id.date_picker);
			builder.setView(view);

			// The picker starts at the current date.
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(System.currentTimeMillis());
			datePicker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), null);

			// Only the date row is registered with this listener; for that row the dialog gets a
			// title and a confirm button.
			if (v.getId() == R.id.con_my_date) {
				builder.setTitle(getString(R.string.get_time));
				builder.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						StringBuffer sb = new StringBuffer();
						// DatePicker months count from zero, hence the plus one; month and day are
						// zero-padded to match the yyyy-MM-dd pattern that dateCompare parses.
						sb.append(String.format("%d-%02d-%02d", datePicker.getYear(), datePicker.getMonth() + 1,
								datePicker.getDayOfMonth()));
						sb.append("  ");
						txtTime.setText(sb);
						dialog.cancel();
					}
				});
			}
			Dialog dialog = builder.create();
			dialog.show();
		}
		return true;
	}

}
