/*
 * Collects a pickup request and submits it. The contact lines come from MySolution fields and
 * refresh when RevInfo returns, and the company comes back from PickSchool. The date is picked in
 * a dialog opened by touching mDate, and the time period comes from a radio group. The submit
 * button checks that date and message are filled and that the date is not in the past, then posts
 * the request from a background thread. mHandler handles the reply on the main thread and opens
 * EndActivity on success.
 */
package com.dravonor.activity.user;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dravonor.R;
import com.dravonor.activity.home.PickSchool;
import com.dravonor.frament.FragmentHome;
import com.dravonor.http.HttpConnection;
import com.dravonor.http.HttpResult;
import com.dravonor.mine.MySolution;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 代取快递确认页面
 */
public class RevConfirm extends Activity implements OnTouchListener {

  private Button finish;

  private RelativeLayout mDate;

  private TextView txtCompany;

  private EditText edtMsg;
  private TextView etStartTime;
  private TextView name, phone, address;
  /**
   * Text of the checked radio button. It starts as send_radio0 and is appended to the date when
   * the request is built.
   */
  private String timePeriod;

  /**
   * Shared by the RevInfo and PickSchool launches. onActivityResult tells them apart by result
   * code.
   */
  private static final int REQUEST_CODE = 201;// 修改资料或选择快递公司

  /**
   * Cleared when a submit thread starts and set again by mHandler on any reply, successful or not,
   * so only one submit is pending at a time.
   */
  private boolean isEnable = true;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_rev_confirm);
    setTitle();
    name = (TextView) findViewById(R.id.r_name);
    name.setText(MySolution.name);
    phone = (TextView) findViewById(R.id.r_phone);
    phone.setText(MySolution.account);
    address = (TextView) findViewById(R.id.r_address);
    address.setText(MySolution.school + MySolution.dormity);
    edtMsg = (EditText) findViewById(R.id.dailing_message);
    etStartTime = (TextView) findViewById(R.id.et_start_time);
    mDate = (RelativeLayout) findViewById(R.id.rl_getdate);
    mDate.setOnTouchListener(this);
    finish = (Button) findViewById(R.id.thirdnextpage);
    finish.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // Both fields must hold non-blank text. The date holds whatever the date dialog wrote,
        // including its two trailing spaces.
        final String date = etStartTime.getText().toString();
        final String message = edtMsg.getText().toString();
        if (date != null && !date.trim().equals("") && message != null &&
            !message.trim().equals("")) {
          // dateCompare returns true for a past date and also for text it cannot parse, so either
          // case stops here with date_before.
          if (dateCompare(date)) {
            Toast.makeText(RevConfirm.this, R.string.date_before,
                Toast.LENGTH_SHORT).show();
            return;
          }
          if (isEnable) {
            isEnable = false;
            new Thread(new Runnable() {
              @Override
              public void run() {
                // The date text ends in two spaces, so the sent time is the date, two spaces, then
                // the period label.
                String http =
                    (new HttpConnection()).getResultExpressAdd(HttpConnection.userid,
                        message, date + timePeriod, txtCompany.getText().toString());
                Message msg = new Message();
                Bundle data = new Bundle();
                data.putString("http", http);
                msg.setData(data);
                mHandler.sendMessage(msg);
              }

            }).start();
          }
        } else {
          Toast.makeText(RevConfirm.this, R.string.add_dialog, Toast.LENGTH_SHORT)
              .show();
        }
      }
    });
    // Default period until the user checks a radio button.
    timePeriod = getString(R.string.send_radio0);
    RadioGroup group = (RadioGroup) this.findViewById(R.id.rev_radioGroup);
    group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(RadioGroup group, int checkedId) {
        int radioButtonId = group.getCheckedRadioButtonId();
        // 根据ID获取RadioButton的实例
        RadioButton rb = (RadioButton) findViewById(radioButtonId);
        // The checked button's label, not its id, becomes timePeriod.
        timePeriod = rb.getText().toString();
      }
    });
    RelativeLayout rlRev = (RelativeLayout) findViewById(R.id.rl_info);
    rlRev.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent();
        intent.setClass(RevConfirm.this, RevInfo.class);
        startActivityForResult(intent, REQUEST_CODE);
      }
    });

    txtCompany = (TextView) findViewById(R.id.info_company);
    txtCompany.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putInt("type", PickSchool.LIST_COMPANY);
        intent.putExtras(bundle);
        intent.setClass(RevConfirm.this, PickSchool.class);
        startActivityForResult(intent, REQUEST_CODE);
      }
    });

  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == REQUEST_CODE) {
      // RevInfo.RESULT_CODE means RevInfo changed the profile, so the values are re-read from
      // MySolution. PickSchool.PICK_RESULT means PickSchool returned a company.
      if (resultCode == RevInfo.RESULT_CODE) {// 修改资料
        name.setText(MySolution.name);
        phone.setText(MySolution.account);
        address.setText(MySolution.school + MySolution.dormity);
      } else if (resultCode == PickSchool.PICK_RESULT) {// 选择快递公司
        // data is used without a null check, so PICK_RESULT assumes an Intent was returned.
        String company = data.getStringExtra("company");
        // A missing extra leaves the previous company text in place.
        if (company != null) {
          txtCompany.setText(company);
        }
      }
    }
  }

  @SuppressLint("HandlerLeak")
  private Handler mHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      super.handleMessage(msg);
      // Reset first so the button works again after a failed reply.
      isEnable = true;
      HttpResult result = new HttpResult(RevConfirm.this, msg.getData().getString("http"));
      if (result.isSuccessful()) {
        // On success, FragmentHome.flag is set and setThread is called before moving to
        // EndActivity and closing this page.
        FragmentHome.flag = true;
        FragmentHome.setThread();
        Intent intent = new Intent(RevConfirm.this, EndActivity.class);
        startActivity(intent);
        RevConfirm.this.finish();
      }
    }
  };

  private void setTitle() {
    ImageView imageBack = (ImageView) findViewById(R.id.title_back);
    imageBack.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {
        RevConfirm.this.finish();
      }
    });
    TextView textTitle = (TextView) findViewById(R.id.title_text);
    textTitle.setText(getString(R.string.get_express));
  }

  /**
   * Returns true when the date must not be used for a new request. Parsing with yyyy-MM-dd ignores
   * the trailing spaces. A parsed day is at midnight, so today would test as before now; the match
   * against today's formatted string turns that case back to false. A future day gives false, a
   * past day gives true, and unparseable text keeps the default true.
   */
  private boolean dateCompare(String date) {
    boolean result = true;
    Date nowdate = new Date();
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
    Date d = null;
    try {
      d = sdf.parse(date);
    } catch (ParseException e) {
      e.printStackTrace();
    }
    if (d != null) {
      result = d.before(nowdate);
      String str = sdf.format(new Date());
      if (str.equals(date.trim())) {
        result = false;
      }
    }
    return result;
  }

  /**
   * Registered only on mDate. Every touch returns true and is consumed, but the dialog opens on
   * ACTION_DOWN only.
   */
  @Override
  public boolean onTouch(View v, MotionEvent event) {
    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:
        AlertDialog.Builder builder = new AlertDialog.Builder(RevConfirm.this);
        View view = View.inflate(this, R.layout.dialog_date, null);
        final DatePicker datePicker =
            (DatePicker) view.findViewById(R.id.date_picker);
        builder.setView(view);
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        // The picker starts at today's date from the system clock.
        datePicker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
            cal.get(Calendar.DAY_OF_MONTH), null);
        switch (v.getId()) {
          case R.id.rl_getdate:
            builder.setTitle(getString(R.string.get_time));
            builder.setPositiveButton(getString(R.string.confirm),
                new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    StringBuffer sb = new StringBuffer();
                    // DatePicker months are 0-based, hence the +1. %02d pads single digits, so
                    // month index 4 gives "05", matching the yyyy-MM-dd pattern that dateCompare
                    // parses.
                    sb.append(String.format("%d-%02d-%02d", datePicker.getYear(),
                        datePicker.getMonth() + 1, datePicker.getDayOfMonth()));
                    sb.append("  ");
                    etStartTime.setText(sb);
                    dialog.cancel();
                  }
                });
            break;
        }
        Dialog dialog = builder.create();
        dialog.show();
        break;
      default:
        break;
    }
    return true;
  }
}
