/*
 * Middle step of the send flow: it shows the sender from MySolution and lets the user choose a
 * receiver and a weight before moving to SendConfirm. A receiver can come from one of the two
 * newest DBHistory rows or from ContactList through onActivityResult. Each of these paths fills
 * the receiver rows, hides the tip row, records contactid and sets revSelected. Next refuses to
 * continue until revSelected is true, then passes the receiver text, weight label, company and
 * contact id as extras. The sender block can be edited through RevInfo and is refreshed from
 * MySolution when that screen returns.
 */
package com.dravonor.activity.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dravonor.R;
import com.dravonor.mine.DBHistory;
import com.dravonor.mine.ItemHistory;
import com.dravonor.mine.MySolution;

import java.util.ArrayList;

public class SendPerson extends Activity {
	private static final int REQUEST_CODE = 1;
	/**
	 * Public so SendConfirm can finish this screen after a successful send.
	 */
	public static SendPerson instance = null;
	private TextView txtWeight;
	/**
	 * Weight counter shown in txtWeight; it is held between 0 and 11, and those two ends display
	 * as "<1" and ">10".
	 */
	private int iWeight = 1;
	/**
	 * Stays false until a receiver is picked, even though setText pre-fills the receiver rows with
	 * the sender's own details.
	 */
	private boolean revSelected = false;
	private TextView[] txtRev = null;
	private TextView[] txtSend = null;
	private TextView[] txtHistory = null;
	private ArrayList<ItemHistory> listHistory = null;
	
	private String company, contactid, sendid;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_send);
		instance = this;
		setButton();
		setTitle();
		setText();
		setHistory();
		
		// Read after the listeners are set up, which works because the next button reads company
		// only when it is clicked.
		company = getIntent().getStringExtra("company");
	}

	private void setText() {
		txtSend = new TextView[3];
		txtSend[0] = (TextView) findViewById(R.id.s_name);
		txtSend[1] = (TextView) findViewById(R.id.s_phone);
		txtSend[2] = (TextView) findViewById(R.id.s_address);
		txtSend[0].setText(MySolution.name);
		txtSend[1].setText(MySolution.account);
		txtSend[2].setText(MySolution.school + " " + MySolution.dormity);

		// The fourth receiver view is a tip shown until a receiver is chosen; choosing one hides
		// it and shows the first three.
		txtRev = new TextView[4];
		txtRev[0] = (TextView) findViewById(R.id.r_name);
		txtRev[1] = (TextView) findViewById(R.id.r_phone);
		txtRev[2] = (TextView) findViewById(R.id.r_address);
		txtRev[3] = (TextView) findViewById(R.id.r_tips);
		txtRev[0].setText(MySolution.name);
		txtRev[1].setText(MySolution.account);
		txtRev[2].setText(MySolution.school + MySolution.dormity);

	}

	private void setHistory() {
		txtHistory = new TextView[2];
		txtHistory[0] = (TextView) findViewById(R.id.text_history1);
		txtHistory[1] = (TextView) findViewById(R.id.text_history2);
		ItemHistory history1 = null, history2 = null;
		DBHistory mHd = new DBHistory(this);
		// Only the first two entries returned by select are offered; missing ones are made
		// INVISIBLE so the layout keeps their space.
		listHistory = mHd.select();
		mHd.close();
		if (listHistory.size() > 0) {
			history1 = listHistory.get(0);
			if (listHistory.size() > 1) {
				history2 = listHistory.get(1);
			} else {
				txtHistory[1].setVisibility(View.INVISIBLE);
			}
		} else {
			txtHistory[0].setVisibility(View.INVISIBLE);
			txtHistory[1].setVisibility(View.INVISIBLE);
		}
		if (history1 != null) {
			// Copied into finals so the click listener keeps this entry's receiver after
			// setHistory returns.
			final String cName = history1.getContactName();
			final String cPhone = history1.getContactPhone();
			final String cAddress = history1.getContactAddress();
			final String id = history1.getContactid();
			txtHistory[0].setText(MySolution.name + "  ->  " + cName);
			txtHistory[0].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (txtRev[3].getVisibility() == View.VISIBLE) {
						txtRev[0].setVisibility(View.VISIBLE);
						txtRev[1].setVisibility(View.VISIBLE);
						txtRev[2].setVisibility(View.VISIBLE);
						txtRev[3].setVisibility(View.INVISIBLE);
					}
					txtRev[0].setText(cName);
					txtRev[1].setText(cPhone);
					txtRev[2].setText(cAddress);
					contactid = id;
					revSelected = true;
				}
			});
		}
		if (history2 != null) {
			final String cName = history2.getContactName();
			final String cPhone = history2.getContactPhone();
			final String cAddress = history2.getContactAddress();
			final String id = history2.getContactid();
			txtHistory[1].setText(MySolution.name + " -> " + cName);
			txtHistory[1].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (txtRev[3].getVisibility() == View.VISIBLE) {
						txtRev[0].setVisibility(View.VISIBLE);
						txtRev[1].setVisibility(View.VISIBLE);
						txtRev[2].setVisibility(View.VISIBLE);
						txtRev[3].setVisibility(View.INVISIBLE);
					}
					txtRev[0].setText(cName);
					txtRev[1].setText(cPhone);
					txtRev[2].setText(cAddress);
					contactid = id;
					revSelected = true;
				}
			});
		}
	}

	private void setButton() {
		txtWeight = (TextView) findViewById(R.id.text_wight);

		Button btn = (Button) findViewById(R.id.btn_send_next);
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (revSelected) {
					Intent intent = new Intent(SendPerson.this, SendConfirm.class);
					Bundle bundle = new Bundle();
					bundle.putString("revName", txtRev[0].getText().toString());
					bundle.putString("revPhone", txtRev[1].getText().toString());
					bundle.putString("revAddress", txtRev[2].getText().toString());
					// Sends the shown weight text, so it can be "<1" or ">10" as well as a number.
					bundle.putString("weight", txtWeight.getText().toString());
					bundle.putString("company", company);
					bundle.putString("userid", sendid);
					bundle.putString("contactid", contactid);
					intent.putExtras(bundle);
					startActivity(intent);
				} else {
					Toast.makeText(SendPerson.this, R.string.send_dialog, Toast.LENGTH_SHORT).show();
				}
			}
		});

		RelativeLayout rlSend = (RelativeLayout) findViewById(R.id.s_person);
		rlSend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(SendPerson.this, RevInfo.class);
				intent.putExtra("isSend", true);
				// Both pickers share REQUEST_CODE; onActivityResult tells them apart by result
				// code instead.
				MySolution.setRev(false);
				startActivityForResult(intent, REQUEST_CODE);
			}
		});
		RelativeLayout rlRev = (RelativeLayout) findViewById(R.id.r_person);
		rlRev.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(SendPerson.this, ContactList.class);
				MySolution.setRev(true);
				startActivityForResult(intent, REQUEST_CODE);
			}
		});
		Button btnPlus = (Button) findViewById(R.id.btn_plus);
		btnPlus.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Example: at 10 a tap makes 11 and shows ">10"; another tap makes 12, which is
				// stepped back to 11, so a single minus tap returns to 10.
				iWeight++;
				if (iWeight <= 10) {
					txtWeight.setText(String.valueOf(iWeight));
				} else {
					if (iWeight > 11)
						iWeight--;
					txtWeight.setText(">10");
				}
			}
		});
		Button btnMinus = (Button) findViewById(R.id.btn_minus);
		btnMinus.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Mirror of plus: from 1 a tap gives 0 and shows "<1"; a further tap gives -1,
				// stepped back to 0, so the next plus tap shows 1.
				iWeight--;
				if (iWeight >= 1) {
					txtWeight.setText(String.valueOf(iWeight));
				} else {
					if (iWeight < 0)
						iWeight++;
					txtWeight.setText("<1");
				}
			}
		});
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
		textTitle.setText(getString(R.string.send_title));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE) {
			// ContactList.RESULT_CODE is the result for a contact chosen from the list; the extras
			// carry id, name, phone and address.
			if (resultCode == ContactList.RESULT_CODE) {
				// Same switch from the tip to the receiver rows as the history entries use.
				if (txtRev[3].getVisibility() == View.VISIBLE) {
					txtRev[0].setVisibility(View.VISIBLE);
					txtRev[1].setVisibility(View.VISIBLE);
					txtRev[2].setVisibility(View.VISIBLE);
					txtRev[3].setVisibility(View.INVISIBLE);
				}
				
				contactid = data.getStringExtra("id");
				revSelected = true;

				txtRev[0].setText(data.getStringExtra("name"));
				txtRev[1].setText(data.getStringExtra("phone"));
				txtRev[2].setText(data.getStringExtra("address"));
			}
			// RevInfo.RESULT_CODE is the result after the sender's details change; they are read
			// again from MySolution.
			if (resultCode == RevInfo.RESULT_CODE) {
				txtSend[0].setText(MySolution.name);
				txtSend[1].setText(MySolution.account);
				txtSend[2].setText(MySolution.school + " " + MySolution.dormity);
			}
		}
	}
}
