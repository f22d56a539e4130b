/*
 * Shows the user's coupon code, lets them copy it, redeem a code they type, and share their code
 * to WeChat or QQ. The coupon and login state come from the static fields MySolution.coupon and
 * HttpConnection.token, which decide whether each button acts or only shows a Toast. Redemption
 * runs on a worker thread through HttpConnection.getResultCoupon. The raw response goes back to
 * mHandler in a Message bundle under the "http" key, and mHandler parses it with HttpResult.
 * onCreate sets up the title bar, the views, the SDK instances and then the buttons. That order
 * matters because the share handlers use the api, mTencent and description fields created before
 * them.
 */
package com.dravonor.activity.home;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXTextObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.dravonor.R;
import com.dravonor.activity.login.ActivityLogin;
import com.dravonor.http.HttpConnection;
import com.dravonor.http.HttpResult;
import com.dravonor.mine.MySolution;

import org.json.JSONObject;

public class CouponActivity extends Activity  implements IWXAPIEventHandler{

	/**
	 * App IDs passed to the WeChat and QQ SDK factories in register; the WeChat one is also used
	 * to register the app.
	 */
	private static final String APPID_WEIXIN = "YOUR_WEIXIN_APP_ID";
	private static final String APPID_QQ = "YOUR_QQ_APP_ID";
	private EditText edt = null;
	private TextView txt = null;
	/**
	 * Share text built once in setBtn; used as the QQ summary and the WeChat message description.
	 */
	private String description;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_coupon);

		setTitle();
		edt = (EditText) findViewById(R.id.youhuima);
		txt = (TextView) findViewById(R.id.my_coupon);
		// The coupon is read only once, at creation; three dashes are shown when none is set.
		if (MySolution.coupon != null)
			txt.setText(MySolution.coupon);
		else
			txt.setText("---");
		txt.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				if (MySolution.coupon != null) {
					ClipboardManager cmb = (ClipboardManager) CouponActivity.this
							.getSystemService(Context.CLIPBOARD_SERVICE);
					cmb.setText(MySolution.coupon); // 将内容放入粘贴管理器,在别的地方长按选择"粘贴"即可
					Toast.makeText(CouponActivity.this, R.string.clipboard_success,
							Toast.LENGTH_SHORT).show();
				}
				// Returning false leaves the long press unconsumed, so other long-click handling
				// on the view still runs after the copy.
				return false;
			}
		});
		// Must run before the share buttons can be used, because it creates api and mTencent,
		// which wechatShare and doShareToQQ call.
		register();
		setBtn();

	}

	private IWXAPI api;
	private Tencent mTencent;

	private void register() {
		// 通过WXAPIFactory工厂，获取IWXAPI的实例
		api = WXAPIFactory.createWXAPI(this, APPID_WEIXIN, false);// 第三个参数：true->可以
																	// false->不可以
		// 将该app注册到微信
		api.registerApp(APPID_WEIXIN);

		// Tencent类是SDK的主要实现类，开发者可通过Tencent类访问腾讯开放的OpenAPI。
		// 其中APP_ID是分配给第三方应用的appid，类型为String。
		mTencent = Tencent.createInstance(APPID_QQ, getApplicationContext());
	}

	private void setBtn() {
		Button btnSend = (Button) findViewById(R.id.putyouhuima);
		btnSend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// A null token means the user is not logged in, so they are sent to the login
				// screen instead of redeeming.
				if (HttpConnection.token != null) {
					final String str = CouponActivity.this.edt.getText().toString()
							.trim();
					if (str == null || str.equals("")) {
						Toast.makeText(CouponActivity.this,
								R.string.add_dialog, Toast.LENGTH_SHORT).show();
					} else {
						// The network call runs off the UI thread; its response string reaches
						// mHandler, which handles it on the UI thread.
						new Thread(new Runnable() {

							@Override
							public void run() {
								String result = new HttpConnection()
										.getResultCoupon(str);
								Message msg = new Message();
								Bundle bundle = new Bundle();
								bundle.putString("http", result);
								msg.setData(bundle);
								mHandler.sendMessage(msg);
							}

						}).start();
					}

				} else {

					Toast.makeText(CouponActivity.this, R.string.login_first, Toast.LENGTH_SHORT)
							.show();
					startActivity(new Intent(CouponActivity.this,
							ActivityLogin.class));

				}

			}

		});
		Button btnwxFriend = (Button) findViewById(R.id.share_weixin_friend);
		btnwxFriend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Sharing works only when a coupon exists; flag 0 picks a WeChat chat session.
				if (MySolution.coupon != null)
					wechatShare(0);
				else
					Toast.makeText(CouponActivity.this, R.string.login_first, Toast.LENGTH_SHORT)
							.show();
			}
		});
		Button btnwxCircle = (Button) findViewById(R.id.share_weixin_circle);
		btnwxCircle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (MySolution.coupon != null)
					wechatShare(1);
				else
					Toast.makeText(CouponActivity.this, R.string.login_first, Toast.LENGTH_SHORT)
							.show();
			}
		});

		// Fixed at setup time, so it holds the coupon value current then: the share_description
		// text, a colon, then the code.
		description = this.getString(R.string.share_description) + ":"
				+ MySolution.coupon;
		Button btnQQ = (Button) findViewById(R.id.share_qq);
		btnQQ.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (MySolution.coupon != null) {
					Bundle bundle = new Bundle();
					bundle.putString("title", getApplication()
							.getString(R.string.app_name));
					bundle.putString("summary", description);
					bundle.putString("appName", "shareapp");
					bundle.putString("targetUrl",
							"http://www.coupon-share.example");
					doShareToQQ(bundle);
				} else
					Toast.makeText(CouponActivity.this, R.string.login_first, Toast.LENGTH_SHORT)
							.show();
			}
		});
	}

	/**
	 * Sends the text shown in txt as a WeChat text message. Flag 0 targets a chat session and any
	 * other value targets the timeline, e.g. 1 from the circle button.
	 */
	private void wechatShare(int flag) {
		WXTextObject obj = new WXTextObject();
		obj.text = this.txt.getText().toString();
		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = obj;
		msg.description = description;
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The current time in milliseconds, as a string, serves as this request's transaction id.
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.message = msg;
		req.scene = flag == 0 ? SendMessageToWX.Req.WXSceneSession
				: SendMessageToWX.Req.WXSceneTimeline;
		api.sendReq(req);
	}

	private void setTitle() {
		ImageView imageBack = (ImageView) findViewById(R.id.title_back);
		imageBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CouponActivity.this.finish();

			}
		});
		TextView textTitle = (TextView) findViewById(R.id.title_text);
		textTitle.setText(getString(R.string.title_coupon));

	}

	/**
	 * Created along with the activity on the UI thread, so handleMessage runs there and can show
	 * Toasts and call finish. On success it shows the server's "message" field and closes the
	 * screen; otherwise nothing further happens here.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			HttpResult mResult = new HttpResult(CouponActivity.this, msg
					.getData().getString("http"));

			if (mResult.isSuccessful()) {
				Toast.makeText(CouponActivity.this,
						mResult.getResult("message"), Toast.LENGTH_SHORT).show();
				CouponActivity.this.finish();

			}

		};

	};

	@Override
	public void onReq(BaseReq req) {

	}

	@Override
	public void onResp(BaseResp resp) {
		// Gives feedback only for success, user cancel and auth denied; any other error code shows
		// nothing.
		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_OK:
			Toast.makeText(this, R.string.share_success, Toast.LENGTH_SHORT).show();
			break;
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			Toast.makeText(this, R.string.share_cancel, Toast.LENGTH_SHORT).show();
			break;
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
			Toast.makeText(this, R.string.share_denied, Toast.LENGTH_SHORT).show();
			break;
		}
	}

	/**
	 * 分享到QQ
	 * 
	 * @param params
	 *            要分享的数据
	 */
	private void doShareToQQ(Bundle params) {
		// This anonymous subclass overrides onError and onCancel with its own Toasts, replacing
		// the BaseUiListener versions.
		mTencent.shareToQQ(this, params, new BaseUiListener() {
			protected void doComplete(JSONObject values) {
				Toast.makeText(CouponActivity.this, R.string.share_success, Toast.LENGTH_SHORT)
						.show();
			}

			@Override
			public void onError(UiError e) {
				Toast.makeText(CouponActivity.this,
						"error:" + e.errorMessage, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onCancel() {
				Toast.makeText(CouponActivity.this, R.string.share_cancel, Toast.LENGTH_SHORT)
						.show();
			}
		});
	}

	/**
	 * Base QQ UI listener that doShareToQQ extends anonymously; its own onComplete does nothing.
	 */
	private class BaseUiListener implements IUiListener {

		@Override
		public void onComplete(Object response) {

		}

		@Override
		public void onError(UiError e) {
			Toast.makeText(CouponActivity.this,
					"error:" + e.errorMessage + e.errorMessage,
					Toast.LENGTH_SHORT).show();

		}

		@Override
		public void onCancel() {
			Toast.makeText(CouponActivity.this, R.string.share_cancel, Toast.LENGTH_SHORT)
					.show();

		}
	}
}
