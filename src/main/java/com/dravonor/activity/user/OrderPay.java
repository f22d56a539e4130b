/*
 * Takes payment for the current order, identified by the static FragmentHome.expressId. Each of
 * the two payment buttons asks the server, on a worker thread, for a charge object under its own
 * channel code. mHandler receives that response and, on success, starts an in-package payment
 * entry activity with the charge, for a result. onActivityResult reads "pay_result" and shows a
 * matching message. On "success" it notifies the server in the background, opens ReviewActivity,
 * and closes both this screen and the OrderSendInfo screen.
 */
package com.dravonor.activity.user;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.dravonor.R;
import com.dravonor.frament.FragmentHome;
import com.dravonor.http.HttpConnection;
import com.dravonor.http.HttpResult;

//支付页面
public class OrderPay extends Activity 
{
	private static final int REQUEST_CODE_PAYMENT=1;
	/**
	 * Blocks a second charge request while one is in flight, across both buttons; mHandler sets it
	 * back to true when any response arrives, successful or not.
	 */
	private boolean isEnable=true;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {  
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pay);
		View view=findViewById(R.id.v_finish);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		LinearLayout btnWeixin=(LinearLayout) findViewById(R.id.pay_weixin);
		btnWeixin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(isEnable)
				{
					isEnable=false;
					Toast.makeText(OrderPay.this, R.string.paying, Toast.LENGTH_SHORT).show();
					new Thread(new Runnable() {
						@Override
						public void run() {
							HttpConnection httpConnection=new HttpConnection();
							// The channel code passed here is the only difference between the two
							// buttons' requests.
							String response=httpConnection.getResultCharge(FragmentHome.expressId, "wx");
							Message msg=new Message();
							Bundle data=new Bundle();
							data.putString("http", response);
							msg.setData(data);
							// No what code is set, because mHandler treats every message it gets
							// as a charge response.
							mHandler.sendMessage(msg);
						}
					}).start();
				}
			}
		});
		//支付宝支付
		LinearLayout btnAlipay=(LinearLayout) findViewById(R.id.pay_zhifubao);
		btnAlipay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(isEnable)
				{
					isEnable=false;
					Toast.makeText(OrderPay.this, R.string.paying, Toast.LENGTH_SHORT).show();
					new Thread(new Runnable() {
						@Override
						public void run() {
							HttpConnection httpConnection=new HttpConnection();
							String response=httpConnection.getResultCharge(FragmentHome.expressId, "alipay");
							Message msg=new Message();
							Bundle data=new Bundle();
							data.putString("http", response);
							msg.setData(data);
							mHandler.sendMessage(msg);
						}
					}).start();
				}
			}
		});
	}
	
	 @Override
	 protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	 {
		 if (requestCode == REQUEST_CODE_PAYMENT) 
		 {
			 if (resultCode == Activity.RESULT_OK) 
			 {
				 // Read only when the result code is RESULT_OK; any other result code is ignored.
				 String result = data.getExtras().getString("pay_result");
				 /* 处理返回值  
				 * "success" - 支付成功  
				 * "fail"    - 支付失败  
				 * "cancel"  - 取消支付
				 * "invalid" - 支付无效
				 * */  
				 String errorMsg = data.getExtras().getString("error_msg"); // 错误信息
				 String extraMsg = data.getExtras().getString("extra_msg"); // 额外信息
				 Log.d("pay-result",result);  
				 Log.d("pay-error_msg",errorMsg);  
				 Log.d("pay-extra_msg",extraMsg);
				 Toast.makeText(this, getMes(result), Toast.LENGTH_SHORT).show();
				 if(result.equals("success"))
				 {
					 new Thread(new Runnable() {
						@Override
						public void run() {
							HttpConnection httpConnection=new HttpConnection();
							// The response to this call is not read; the screens change at once
							// without waiting for it.
							httpConnection.getResultChargSuccessful(FragmentHome.expressId);
						}
					}).start();
					 Intent intent=new Intent(this,ReviewActivity.class);
					 startActivity(intent);
					 // Closes the order form through its static instance field, so neither it nor
					 // this screen stays on the back stack under ReviewActivity.
					 OrderSendInfo.instance.finish();
					 finish();
				 }
			 }
		 }
	 }
	 
	 private String getMes(String payResult)
	 {
		 // Maps a pay_result string to a message. For example "cancel" gives pay_cancel, while
		 // null or any unlisted value keeps "Unknown!".
		 String result="Unknown!";
		 if(payResult!=null)
		 { 
			 if(payResult.equals("success"))
				 result=this.getString(R.string.pay_success);
			 else if(payResult.equals("fail"))
				 result=getString(R.string.pay_fail);
			 if(payResult.equals("cancel"))
				 result=getString(R.string.pay_cancel);
			 if(payResult.equals("invalid"))
				 result=getString(R.string.pay_invalid);
		 }
  		 return result;
	 }
	 
	 @SuppressLint("HandlerLeak")
	private Handler mHandler=new Handler()
    {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			isEnable=true;
			HttpResult mResult=new HttpResult(OrderPay.this, msg.getData().getString("http"));
			if(mResult.isSuccessful())
			{
				Intent intent = new Intent();        
				String packageName = OrderPay.this.getPackageName();        
				// The target activity is named by a string built from this app's package name, not
				// by a class reference.
				ComponentName componentName = new ComponentName(packageName, packageName + ".wxapi.WXPayEntryActivity");        
				intent.setComponent(componentName);  
				//获取charge对象
				intent.putExtra("com.pingplusplus.android.PaymentActivity.CHARGE",mResult.getResult("charge"));        
				// Started for REQUEST_CODE_PAYMENT, so its outcome comes back through
				// onActivityResult; the response's "charge" value rides along in the extra set
				// just above.
				startActivityForResult(intent, REQUEST_CODE_PAYMENT); 
			}
		}
    };
}
