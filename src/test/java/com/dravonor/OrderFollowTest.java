/*
 * Tests the order flows from the home list to payment and review. Orders are created by calling
 * HttpConnection directly as the saved user, server.courier moves them to a status (and for sends
 * sets a price and a logistics number), and the detail screens are opened with the order id as the
 * "id" extra. The assertions pin the status codes the screens produce: 5 after a cancel, 4 after a
 * confirmed pickup, 6 after a review, 7 after a paid send, and 8 kept when payment fails.
 */
package com.dravonor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RatingBar;

import com.dravonor.activity.home.MainActivity;
import com.dravonor.activity.home.OrderFinished;
import com.dravonor.activity.user.OrderPay;
import com.dravonor.activity.user.OrderRevInfo;
import com.dravonor.activity.user.OrderSendInfo;
import com.dravonor.activity.user.ReviewActivity;
import com.dravonor.http.HttpConnection;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.pingplusplus.android.PaymentActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

/** The home lists, order details with their state gates, payment, review, finished list. */
public class OrderFollowTest extends AppTest {

	@Test
	public void homeListRefreshesOnPullAndPickupIsCancelledInStateOne() throws Exception {
		savedUser();
		MainActivity main = launch();
		PullToRefreshListView pull = main.findViewById(R.id.order_list);
		ListView list = pull.getRefreshableView();
		// Waits out the load started with the screen; with no orders none_order is shown.
		waitUntil(() -> !pull.isRefreshing());
		assertEquals(View.VISIBLE, main.findViewById(R.id.none_order).getVisibility());

		new HttpConnection().getResultExpressAdd(HttpConnection.userid, "m", "2030-01-01  上午", "韵达快递");
		// The new order appears only after a pull; the count leaves out header and footer views.
		pull(pull);
		waitUntil(() -> list.getAdapter().getCount() - list.getHeaderViewsCount()
				- list.getFooterViewsCount() == 1);
		assertEquals(View.INVISIBLE, main.findViewById(R.id.none_order).getVisibility());

		// Position 1, not 0, because item positions include the header views the count above
		// subtracts.
		list.performItemClick(null, 1, 0);
		OrderRevInfo info = follow();
		String id = lastPickupId();
		waitUntil(() -> text(info, R.id.order_rev_state).equals(app.getString(R.string.state_1)));
		assertEquals("韵达快递", text(info, R.id.order_rev_company));
		// In state 1 confirming is refused with comfirm_failed while cancelling succeeds and sets
		// status 5.
		click(info, R.id.btn_confirm_rev);
		assertEquals(app.getString(R.string.comfirm_failed), toast());
		click(info, R.id.rev_order_cancel);
		waitUntil(info::isFinishing);
		assertEquals(app.getString(R.string.cancel_success), toast());
		assertEquals(5, row("expresses", id).get("status"));
	}

	@Test
	public void deliveredPickupIsConfirmedThenReviewed() throws Exception {
		savedUser();
		launch();
		new HttpConnection().getResultExpressAdd(HttpConnection.userid, "m", "2030-01-01  上午", "韵达快递");
		String id = lastPickupId();
		server.courier("express", id, 2, null, null);
		OrderRevInfo info = detail(OrderRevInfo.class, id);
		waitUntil(() -> text(info, R.id.order_rev_state).equals(app.getString(R.string.state_2)));
		// In state 2 cancelling is refused.
		click(info, R.id.rev_order_cancel);
		assertEquals(app.getString(R.string.cancel_failed), toast());

		server.courier("express", id, 3, null, null);
		OrderRevInfo delivered = detail(OrderRevInfo.class, id);
		waitUntil(() -> text(delivered, R.id.order_rev_state).equals(app.getString(R.string.state_3)));
		// In state 3 confirming sets status 4 and opens the review screen.
		click(delivered, R.id.btn_confirm_rev);
		waitUntil(delivered::isFinishing);
		assertEquals(4, row("expresses", id).get("status"));

		ReviewActivity review = follow();
		((RatingBar) review.findViewById(R.id.ratingBar1)).setRating(4);
		type(review, R.id.edt_score, "很快");
		click(review, R.id.btn_review);
		waitUntil(review::isFinishing);
		assertEquals(6, row("expresses", id).get("status"));
		// A rating of 4 is stored as the string "4" and the order moves to status 6.
		assertEquals("4", row("expresses", id).get("score"));
	}

	@Test
	public void pricedSendIsPaidOnlyWhenThePaymentSucceeds() throws Exception {
		savedUser();
		launch();
		String id = pricedSend();
		OrderSendInfo info = detail(OrderSendInfo.class, id);
		waitUntil(() -> info.findViewById(R.id.btn_pay).getVisibility() == View.VISIBLE);
		// server.courier set 1500 and the screen shows ¥15.0, so the price is divided by 100;
		// cancel is refused at status 8.
		assertEquals("¥15.0", text(info, R.id.order_info_price));
		assertEquals("YT1001", text(info, R.id.order_send_logistics));
		click(info, R.id.send_order_cancel);
		assertEquals(app.getString(R.string.cancel_failed), toast());
		click(info, R.id.btn_pay);
		OrderPay pay = follow();

		click(pay, R.id.pay_weixin);
		// With setPaid(false) the payment screen returns a failure: pay_fail is toasted and the
		// status stays 8.
		PaymentActivity unpaid = waitForPayment();
		returnTo(pay, unpaid);
		assertEquals(app.getString(R.string.pay_fail), toast());
		assertEquals(8, row("sends", id).get("status"));

		PaymentActivity.setPaid(true);
		click(pay, R.id.pay_zhifubao);
		PaymentActivity paid = waitForPayment();
		// The zhifubao row hands PaymentActivity a charge whose channel is alipay.
		assertEquals("alipay", new JSONObject(paid.getIntent().getStringExtra(
				"com.pingplusplus.android.PaymentActivity.CHARGE")).getString("channel"));
		returnTo(pay, paid);
		assertEquals(app.getString(R.string.pay_success), toast());
		waitUntil(() -> row("sends", id).get("status").equals(7));
		// A successful payment sets status 7, closes both the pay and detail screens and starts
		// ReviewActivity.
		assertTrue(pay.isFinishing() && info.isFinishing());
		assertEquals(ReviewActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void unpricedSendRefusesPaymentAndFinishedOrdersAreListed() throws Exception {
		savedUser();
		launch();
		String send = pricedSend();
		server.courier("send", send, 1, null, null);
		OrderSendInfo info = detail(OrderSendInfo.class, send);
		waitUntil(() -> text(info, R.id.order_send_state).equals(app.getString(R.string.state_1)));
		click(info, R.id.btn_pay);
		// At status 1 payment is refused with pay_failed.
		assertEquals(app.getString(R.string.pay_failed), toast());

		server.courier("send", send, 7, null, null);
		OrderFinished finished = open(OrderFinished.class);
		ListView list = finished.findViewById(R.id.list_order_finished);
		// A status-7 send is absent from the first tab and listed on the one behind
		// order_finish_li2.
		waitUntil(() -> list.getCount() == 0);
		click(finished, R.id.order_finish_li2);
		waitUntil(() -> list.getCount() == 1);
		list.performItemClick(null, 0, 0);
		OrderSendInfo done = follow();
		// Opened from the finished list, the detail hides its cancel button.
		assertEquals(View.INVISIBLE, done.findViewById(R.id.send_order_cancel).getVisibility());
		waitUntil(() -> text(done, R.id.order_send_state).equals(app.getString(R.string.state_7)));

		finished.finish();
		// A new list screen shows the same order again.
		OrderFinished reopened = open(OrderFinished.class);
		ListView again = reopened.findViewById(R.id.list_order_finished);
		click(reopened, R.id.order_finish_li2);
		waitUntil(() -> again.getCount() == 1);
	}

	private String pricedSend() throws Exception {
		JSONObject contact = new JSONObject(new HttpConnection().getResultContactAdd("13700000000",
				"赵六", "上海", "上海", "黄浦区", "南京路1号")).getJSONObject("obj");
		new HttpConnection().getResultSendAdd(HttpConnection.userid, contact.getString("id"), "",
				"2030-01-01  上午", "2", "圆通速递");
		// The first row of the send list is taken as the new order; server.courier then gives it
		// status 8, price 1500 and logistics number YT1001.
		String id = new JSONObject(new HttpConnection().getResultSendList()).getJSONArray("array")
				.getJSONObject(0).getString("id");
		server.courier("send", id, 8, 1500, "YT1001");
		return id;
	}

	private PaymentActivity waitForPayment() {
		// The payment screen is started after a delay, so peekNextStartedActivity watches without
		// taking the intent, which follow then opens.
		waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		return follow();
	}

	private <T extends android.app.Activity> T detail(Class<T> cls, String id) {
		Intent intent = new Intent(app, cls);
		intent.putExtra("id", id);
		return open(cls, intent);
	}

	/** A user's pull down on the list, released past the header. */
	private void pull(View view) {
		// Down at y 20, moves every 40 px to 600 and up at 600, about 580 px in all; the
		// timestamps rise with the distance and end 700 ms after the press.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 20, 0));
		for (int y = 40; y <= 600; y += 40)
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, 100, 600, 0));
	}

	/** The id of this user's newest open pickup order. */
	private String lastPickupId() throws Exception {
		JSONArray rows = new JSONObject(new HttpConnection().getResultRevList()).getJSONArray("array");
		// Takes the last row of the pickup list as the newest.
		return rows.getJSONObject(rows.length() - 1).getString("id");
	}

	private Map<String, Object> row(String table, String id) {
		return row(table, "id", id);
	}
}
