/*
 * Shows one send order with its prices and status and keeps it current. onCreate fills the views
 * from the OrderDetail extra, or builds one from the "id" extra, then starts myThread, which
 * fetches the order every 10 seconds and posts each reply to mHandler on the main thread. mHandler
 * rewrites the views and the state field and decides whether the pay button shows. Cancel runs on
 * its own thread, and its reply also returns through mHandler. The static instance field points at
 * the most recently created page and is used to finish it.
 */
package com.dravonor.activity.user;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dravonor.R;
import com.dravonor.frament.FragmentHome;
import com.dravonor.http.HttpConnection;
import com.dravonor.http.HttpResult;
import com.dravonor.mine.MySolution;
import com.dravonor.mine.OrderDetail;

/**
 * 寄件订单详情页面，每10秒刷新一次订单信息
 */
public class OrderSendInfo extends Activity {

  /**
   * Set in onCreate to the most recently created OrderSendInfo. The back button and a successful
   * cancel both call finish through it.
   */
  public static OrderSendInfo instance = null;

  /**
   * Codes that tell mHandler whether the Bundle holds a "cancel" or an "info" response.
   */
  private static final int MSG_CANCEL = 0;
  private static final int MSG_INFO = 1;

  private OrderDetail orderDetail = null;

  private TextView orderTime, name, school, dormity;

  private TextView yuguPrice, realPrice;
  private TextView company, date, time;
  private TextView txtState, logi;

  private Button btnPay;

  private boolean isFinished;
  /**
   * Starts at 2, so cancel (needs 1) and pay (needs 8) are refused until the first poll reply sets
   * the real status.
   */
  private int state = 2;

  private myThread mThread = new myThread();

  private class myThread extends Thread {
    @Override
    public void run() {
      super.run();
      try {
        // Runs until interrupted. An interrupt raised during the HTTP call keeps the flag set, so
        // the next sleep throws and ends the loop.
        while (true) {
          String strInfo =
              (new HttpConnection()).getResultSendExpress(orderDetail.getOrderId());
          Message msg = new Message();
          Bundle data = new Bundle();
          data.putString("info", strInfo);
          msg.setData(data);
          msg.what = MSG_INFO;
          mHandler.sendMessage(msg);
          Thread.sleep(10000);
        }
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
  }

  @SuppressLint("HandlerLeak")
  private Handler mHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      super.handleMessage(msg);
      HttpResult result;
      switch (msg.what) {
        case MSG_CANCEL:// 取消
          result = new HttpResult(OrderSendInfo.this, msg.getData().getString("cancel"));
          if (result.isSuccessful()) {
            Toast.makeText(OrderSendInfo.this, R.string.cancel_success,
                Toast.LENGTH_SHORT).show();
            FragmentHome.setThread();
            instance.finish();

          }
          break;


        case MSG_INFO:// 获取信息
          result = new HttpResult(OrderSendInfo.this, msg.getData().getString("info"));
          if (result.isSuccessful()) {
            String obj = result.getResult("obj");
            // Both prices go through getMoney, which divides by 100, and each is prefixed with the
            // renmenbi string.
            yuguPrice.setText(getString(R.string.renmenbi) + getMoney(result
                    .getArrayResult(obj, "send_price")));
            realPrice.setText(getString(R.string.renmenbi) + getMoney(result
                .getArrayResult(obj, "send_real_price")));
            state =
                getInteger(result.getArrayResult(obj, "send_status"));
            txtState.setText(MySolution.getText(state));
            // Each poll resets the pay button's visibility from state alone: VISIBLE only at 8,
            // INVISIBLE for every other value.
            if (state == 8) {
              btnPay.setVisibility(View.VISIBLE);
            } else {
              btnPay.setVisibility(View.INVISIBLE);
            }
            company.setText(result.getArrayResult(obj, "send_express_company"));
            logi.setText(result.getArrayResult(obj, "send_odd_number"));
            orderTime.setText(result.getArrayResult(obj, "naddtime"));
            time.setText(result.getArrayResult(obj, "send_time_period"));
            // Customer fields are read from the nested "send_contact" value rather than from obj
            // directly.
            String member = result.getArrayResult(obj, "send_contact");
            school.setText(result.getArrayResult(member, "userSchool"));
            name.setText(result.getArrayResult(member, "userRealName"));
            dormity.setText(result.getArrayResult(member, "userDormity"));
          }
          break;
      }
    }
  };

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_order_send);
    // instance must be set before setBtn runs, because the back button and mHandler's cancel
    // branch both use it.
    instance = this;
    isFinished = getIntent().getBooleanExtra("finished", false);
    // Without an "order" extra, an empty OrderDetail carries only the id from the "id" extra,
    // which is also stored in FragmentHome.expressId.
    orderDetail = (OrderDetail) getIntent().getSerializableExtra("order");
    if (orderDetail == null) {
      orderDetail = new OrderDetail();
      FragmentHome.expressId = getIntent().getStringExtra("id");
      orderDetail.setOrderId(FragmentHome.expressId);
    }
    // setText and setBtn assign the views and btnPay that mHandler writes to, so they must run
    // before mThread starts.
    setText();
    setBtn();
    mThread.start();
  }

  @Override
  protected void onDestroy() {
    mThread.interrupt();
    if (!isFinished) {
      FragmentHome.setThread();
    }
    super.onDestroy();
  }

  private void setBtn() {
    ImageView imageBack = (ImageView) findViewById(R.id.order_title_back);
    imageBack.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {
        instance.finish();
      }
    });
    btnPay = (Button) findViewById(R.id.btn_pay);
    btnPay.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // Pay opens OrderPay only at state 8, and the intent carries no order data.
        if (state == 8) {// 支付
          Intent intent = new Intent(OrderSendInfo.this, OrderPay.class);
          startActivity(intent);
        } else {
          Toast.makeText(OrderSendInfo.this, R.string.pay_failed,
              Toast.LENGTH_SHORT).show();
        }
      }
    });
    if (isFinished) {
      btnPay.setVisibility(View.INVISIBLE);
    }
    TextView cancel = (TextView) findViewById(R.id.send_order_cancel);
    cancel.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {
        // Cancel is sent only at state 1. Other states show cancel_failed.
        if (state == 1) {
          Toast
              .makeText(OrderSendInfo.this, R.string.canceling, Toast.LENGTH_SHORT).show();
          new Thread(new Runnable() {
            @Override
            public void run() {
              String http =
                  (new HttpConnection()).getResultSendCancel(orderDetail.getOrderId());
              Message msg = new Message();
              Bundle data = new Bundle();
              data.putString("cancel", http);
              msg.setData(data);
              msg.what = MSG_CANCEL;
              mHandler.sendMessage(msg);
            }
          }).start();
        } else {
          Toast.makeText(OrderSendInfo.this, R.string.cancel_failed,
              Toast.LENGTH_SHORT).show();
        }
      }
    });
    if (isFinished) {
      cancel.setVisibility(View.INVISIBLE);
    }
  }

  /**
   * Any text that Integer.parseInt rejects, including null and "", leaves the default 2. For
   * example, "8" gives 8.
   */
  private int getInteger(String result) {
    int param = 2;
    try {
      param = Integer.parseInt(result);
    } catch (NumberFormatException e) {
      // 解析失败时保持默认值
    }
    return param;
  }

  /**
   * Parses the amount, divides it by 100 and returns the double as text. For example, "1250" gives
   * "12.5" and "100" gives "1.0". Null or non-numeric text gives "0.0".
   */
  private String getMoney(String result) {
    double i = 0;
    try {
      i = Double.parseDouble(result);
    } catch (NumberFormatException | NullPointerException e) {
      // 解析失败时按0处理
    }
    i = i / 100;
    return i + "";
  }

  /**
   * Binds the views and shows the passed-in order. Prices, status and logistics stay empty until
   * the first poll reply.
   */
  private void setText() {
    orderTime = (TextView) findViewById(R.id.order_time);
    orderTime.setText(orderDetail.getTimeOrder());
    company = (TextView) findViewById(R.id.order_send_company);
    company.setText(orderDetail.getCompany());
    school = (TextView) findViewById(R.id.order_send_address1);
    school.setText(orderDetail.getSchool());
    dormity = (TextView) findViewById(R.id.order_send_address2);
    dormity.setText(orderDetail.getDormity());
    date = (TextView) findViewById(R.id.order_send_time1);
    time = (TextView) findViewById(R.id.order_send_time2);
    time.setText(orderDetail.getTimeRev());
    name = (TextView) findViewById(R.id.order_send_name);
    name.setText(orderDetail.getName());
    yuguPrice = (TextView) findViewById(R.id.order_send_yugu);
    realPrice = (TextView) findViewById(R.id.order_info_price);
    txtState = (TextView) findViewById(R.id.order_send_state);
    logi = (TextView) findViewById(R.id.order_send_logistics);
  }
}
