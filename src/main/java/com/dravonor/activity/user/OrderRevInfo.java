/*
 * Shows one pickup order and keeps it current. onCreate fills the views from the OrderDetail
 * passed in, and myThread then fetches the order by id every 10 seconds and posts each reply to
 * mHandler. mHandler runs on the main thread and rewrites the views and the state field. The
 * cancel and confirm actions both read that state, and each sends its request from a short-lived
 * thread whose reply also comes back through mHandler as MSG_CANCEL or MSG_CONFIRM. onDestroy
 * interrupts the polling thread.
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
 * 代取订单详情页面，每10秒刷新一次订单信息
 */
public class OrderRevInfo extends Activity {

  /**
   * Message codes that tell mHandler which reply it has. Each sender puts its response text in the
   * Bundle under a matching key: "cancel", "confirm" or "info".
   */
  private static final int MSG_CANCEL = 1;
  private static final int MSG_CONFIRM = 2;
  private static final int MSG_INFO = 3;

  private OrderDetail orderDetail = null;

  private TextView orderTime, name, school, dormity;

  private TextView company, date, time;

  private TextView txtState;

  private boolean isfinished;

  /**
   * Holds the last status read from the server. It starts at 2, which neither the cancel check
   * (needs 1) nor the confirm check (needs 3) accepts, so both actions are refused until the first
   * poll reply arrives.
   */
  private int state = 2;
  private boolean isEnable = true;

  private myThread mThread = new myThread();

  private class myThread extends Thread {

    @Override
    public void run() {
      super.run();
      try {
        // Loops until interrupted. An interrupt during sleep throws InterruptedException and ends
        // run. One that arrives during the HTTP call leaves the interrupt flag set, so the next
        // sleep throws at once.
        while (true) {
          String strInfo =
              (new HttpConnection()).getResultRevExpress(orderDetail.getOrderId());
          Message msg = new Message();
          Bundle data = new Bundle();
          data.putString("info", strInfo);
          msg.setData(data);
          msg.what = MSG_INFO;
          // The response is handed to mHandler rather than applied here, because views may only be
          // touched on the main thread.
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
      switch (msg.what) {
        case MSG_CANCEL:// 取消
          HttpResult result1 = new HttpResult(OrderRevInfo.this, msg.getData().getString("cancel"));
          if (result1.isSuccessful()) {
            Toast.makeText(OrderRevInfo.this, R.string.cancel_success, Toast.LENGTH_SHORT).show();
            OrderRevInfo.this.finish();
          }
          break;
        case MSG_CONFIRM:// 确认收货
          // Re-enabled before the result is checked, so a failed confirm can be retried from the
          // button.
          isEnable = true;
          HttpResult result2 =
              new HttpResult(OrderRevInfo.this, msg.getData().getString("confirm"));
          if (result2.isSuccessful()) {
            Toast
                .makeText(OrderRevInfo.this, result2.getResult("message"), Toast.LENGTH_SHORT)
                .show();
            Intent intent = new Intent(OrderRevInfo.this, ReviewActivity.class);
            intent.putExtra("isRev", true);
            startActivity(intent);
            OrderRevInfo.this.finish();
          }
          break;
        case MSG_INFO:// 获取信息
          HttpResult result3 = new HttpResult(OrderRevInfo.this, msg.getData().getString("info"));
          if (result3.isSuccessful()) {
            // Order fields are read with getArrayResult from the value returned for "obj".
            // Customer fields come from its nested "member" value.
            String obj = result3.getResult("obj");
            state =
                getInteger(result3.getArrayResult(obj, "express_status"));
            txtState.setText(MySolution.getText(state));
            company.setText(result3.getArrayResult(obj, "express_company"));
            orderTime.setText(result3.getArrayResult(obj, "naddtime"));
            time.setText(result3.getArrayResult(obj, "express_time_bond"));
            String obj2 = result3.getArrayResult(obj, "member");
            school.setText(result3.getArrayResult(obj2, "userSchool"));
            name.setText(result3.getArrayResult(obj2, "userRealName"));
            dormity.setText(result3.getArrayResult(obj2, "userDormity"));
          }
          break;
      }
    }
  };

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_order_rev);
    isfinished = getIntent().getBooleanExtra("finished", false);
    // With no OrderDetail extra, an empty one is built from the "id" extra, which is also stored
    // in FragmentHome.expressId. The first poll then fills the views.
    orderDetail = (OrderDetail) getIntent().getSerializableExtra("order");
    if (orderDetail == null) {
      orderDetail = new OrderDetail();
      FragmentHome.expressId = getIntent().getStringExtra("id");
      orderDetail.setOrderId(FragmentHome.expressId);
    }
    // Views must be looked up before mThread starts, since the first poll reply writes to them
    // through mHandler, and orderDetail must already be set because the thread reads its id.
    setText();
    setBtn();
    mThread.start();
  }

  @Override
  protected void onDestroy() {
    // Interrupting ends the poll loop, as described in run.
    mThread.interrupt();
    // FragmentHome.setThread is called only when the page was opened for an unfinished order.
    if (!isfinished) {
      FragmentHome.setThread();
    }
    super.onDestroy();
  }

  private void setBtn() {
    ImageView imageBack = (ImageView) findViewById(R.id.order_title_back);
    imageBack.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        OrderRevInfo.this.finish();
      }
    });
    Button btnConfirm = (Button) findViewById(R.id.btn_confirm_rev);
    btnConfirm.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        if (state == 3) {// 确认收货
          // isEnable blocks a second confirm request until the handler gets its reply.
          if (isEnable) {
            isEnable = false;
            new Thread(new Runnable() {
              @Override
              public void run() {
                String http =
                    (new HttpConnection()).getResultOrderConfirm(orderDetail.getOrderId());
                Message msg = new Message();
                Bundle data = new Bundle();
                data.putString("confirm", http);
                msg.what = MSG_CONFIRM;
                msg.setData(data);
                mHandler.sendMessage(msg);
              }
            }).start();
          }
        } else {
          Toast.makeText(OrderRevInfo.this, R.string.comfirm_failed,
              Toast.LENGTH_SHORT).show();
        }
      }
    });
    // For finished orders the confirm and cancel controls are hidden. INVISIBLE keeps their layout
    // space.
    if (isfinished) {
      btnConfirm.setVisibility(View.INVISIBLE);
    }
    TextView cancel = (TextView) findViewById(R.id.rev_order_cancel);
    cancel.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {
        // Cancel is sent only while state is 1. A success reply closes the page in mHandler.
        if (state == 1) {// 取消
          Toast.makeText(OrderRevInfo.this, R.string.canceling, Toast.LENGTH_SHORT).show();
          new Thread(new Runnable() {
            @Override
            public void run() {
              String http =
                  (new HttpConnection()).getResultExpressCancel(orderDetail.getOrderId());
              Message msg = new Message();
              Bundle data = new Bundle();
              data.putString("cancel", http);
              msg.what = MSG_CANCEL;
              msg.setData(data);
              mHandler.sendMessage(msg);
            }
          }).start();
        } else {
          Toast.makeText(OrderRevInfo.this, R.string.cancel_failed, Toast.LENGTH_SHORT)
              .show();
        }
      }
    });
    if (isfinished) {
      cancel.setVisibility(View.INVISIBLE);
    }
  }

  /**
   * Turns the express_status text into a number. Null or empty gives 2, matching the initial
   * state, and "3" gives 3.
   */
  private int getInteger(String result) {
    if (result == null || result.equals("")) {
      return 2;
    }
    return Integer.parseInt(result);
  }

  /**
   * Binds the views and shows the passed-in order before any server reply. txtState stays empty
   * until the first poll sets it.
   */
  private void setText() {
    orderTime = (TextView) findViewById(R.id.order_rev_time);
    orderTime.setText(orderDetail.getTimeOrder());
    company = (TextView) findViewById(R.id.order_rev_company);
    company.setText(orderDetail.getCompany());
    school = (TextView) findViewById(R.id.order_rev_address1);
    school.setText(orderDetail.getSchool());
    dormity = (TextView) findViewById(R.id.order_rev_address2);
    dormity.setText(orderDetail.getDormity());
    date = (TextView) findViewById(R.id.order_rev_time1);

    time = (TextView) findViewById(R.id.order_rev_time2);
    time.setText(orderDetail.getTimeRev());
    name = (TextView) findViewById(R.id.order_info_name);
    name.setText(orderDetail.getName());
    txtState = (TextView) findViewById(R.id.order_rev_state);
  }
}
