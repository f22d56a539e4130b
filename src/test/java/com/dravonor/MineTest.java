/*
 * Tests the Mine page and the screens it leads to, a pushed message, and how HttpResult reacts to
 * each reply shape. Screens that are only checked for being started are read with nextStarted,
 * which takes one started intent off the queue, while screens that are worked with are opened with
 * follow.
 */
package com.dravonor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import cn.jpush.android.api.JPushInterface;

import com.dravonor.activity.home.CouponActivity;
import com.dravonor.activity.home.MainActivity;
import com.dravonor.activity.home.MessageActivity;
import com.dravonor.activity.home.OrderFinished;
import com.dravonor.activity.home.SuggestActivity;
import com.dravonor.activity.login.ActivityLogin;
import com.dravonor.http.HttpConnection;
import com.dravonor.http.HttpResult;
import com.dravonor.mine.MySolution;

import org.junit.Test;

import java.util.List;
import java.util.Map;

/** The Mine page, coupons, suggestions, messages; and HttpResult's rules. */
public class MineTest extends AppTest {

	@Test
	public void minePageShowsTheUserAndOpensItsRows() throws Exception {
		String[] user = savedUser();
		MainActivity main = launch();
		// Name and phone come from what savedUser stored, and the version row shows 1.0.
		assertEquals("张三", text(main, R.id.mine_name));
		assertEquals(user[0], text(main, R.id.mine_phone));
		assertEquals("1.0", text(main, R.id.version));
		click(main, R.id.ll_order);
		// Each nextStarted takes one started intent off the queue, so every click is matched to
		// its own intent.
		assertEquals(OrderFinished.class.getName(), nextStarted().getComponent().getClassName());
		click(main, R.id.rl_suggestion);
		assertEquals(SuggestActivity.class.getName(), nextStarted().getComponent().getClassName());
		click(main, R.id.rl_about);
		// The about row opens the homepage as an ACTION_VIEW intent rather than an app screen.
		Intent about = nextStarted();
		assertEquals(Intent.ACTION_VIEW, about.getAction());
		assertEquals(HttpConnection.homepage, about.getDataString());
	}

	@Test
	public void couponRedeemsAFriendsCodeCopiesAndShares() throws Exception {
		savedUser();
		// A friend code is read from the first users row; the second savedUser is the one that
		// launches and redeems it.
		String friendCode = (String) rows("users").get(0).get("userFriendCode");
		savedUser();
		MainActivity main = launch();
		// The coupon is set after launch; the long-click below must copy exactly this value.
		MySolution.coupon = "MINE01";
		click(main, R.id.rl_coupon);
		CouponActivity coupon = follow();
		type(coupon, R.id.youhuima, friendCode);
		click(coupon, R.id.putyouhuima);
		waitUntil(coupon::isFinishing);
		assertEquals("兑换成功", toast());

		CouponActivity again = open(CouponActivity.class);
		again.findViewById(R.id.my_coupon).performLongClick();
		ClipboardManager clip = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("MINE01", clip.getText().toString());
		// The share buttons are only required to handle a click without failing.
		click(again, R.id.share_weixin_friend);
		click(again, R.id.share_qq);
	}

	@Test
	public void suggestionIsSentOnlyWhenLoggedInAndNotBlank() throws Exception {
		SuggestActivity logout = open(SuggestActivity.class);
		type(logout, R.id.sug_edt, "好");
		click(logout, R.id.sug_btn);
		assertEquals(app.getString(R.string.login_first), toast());
		// Signed out, sending is refused and the login screen is started.
		assertEquals(ActivityLogin.class.getName(), nextStarted().getComponent().getClassName());

		savedUser();
		launch();
		SuggestActivity suggest = open(SuggestActivity.class);
		// Two spaces count as blank and get add_dialog.
		type(suggest, R.id.sug_edt, "  ");
		click(suggest, R.id.sug_btn);
		assertEquals(app.getString(R.string.add_dialog), toast());
		type(suggest, R.id.sug_edt, "希望晚上也能取件");
		click(suggest, R.id.sug_btn);
		waitUntil(suggest::isFinishing);
		assertEquals(app.getString(R.string.suggest_success), toast());
		// The text must reach the server's chats table unchanged.
		assertTrue(((List<?>) server.table("chats")).contains("希望晚上也能取件"));
	}

	@Test
	public void pushMarksTheEnvelopeAndMessagesAreListedThenCleared() throws Exception {
		savedUser();
		MainActivity main = launch();
		Intent push = new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED);
		// The broadcast carries the JPush message action with category com.dravonor; once it is
		// handled the app must toast new_message and switch the envelope to envelope_msg.
		push.addCategory("com.dravonor");
		push.putExtra(JPushInterface.EXTRA_MESSAGE, "订单已送达");
		app.sendBroadcast(push);
		settle();
		assertEquals(app.getString(R.string.new_message), toast());
		assertEquals(R.drawable.envelope_msg,
				shadowOf(main.findViewById(R.id.envelope).getBackground()).getCreatedFromResId());

		new HttpConnection().getResultExpressAdd(HttpConnection.userid, "m", "2030-01-01  上午", "EMS");
		List<Map<String, Object>> expresses = rows("expresses");
		String id = (String) expresses.get(expresses.size() - 1).get("id");
		// Status 2 set by server.courier makes one message whose text is 订单, the order id, a
		// full-width colon and the state_2 string.
		server.courier("express", id, 2, null, null);
		click(main, R.id.envelope);
		MessageActivity messages = follow();
		// Opening the messages puts the envelope back to its plain drawable.
		assertEquals(R.drawable.envelope,
				shadowOf(main.findViewById(R.id.envelope).getBackground()).getCreatedFromResId());
		ListView list = messages.findViewById(R.id.msg_list);
		waitUntil(() -> list.getCount() == 1);
		assertEquals("订单" + id + "：" + app.getString(R.string.state_2),
				((android.widget.TextView) list.getAdapter().getView(0, null, list)
						.findViewById(R.id.msg_txt)).getText().toString());
		click(messages, R.id.clear);
		confirmDialog();
		waitUntil(() -> list.getCount() == 0);
		assertEquals(app.getString(R.string.message_null), text(messages, R.id.msg_tip));
		MessageActivity reopened = open(MessageActivity.class);
		// The reopened screen also shows message_null, so the clear was kept and not only removed
		// from the list.
		waitUntil(() -> app.getString(R.string.message_null).equals(text(reopened, R.id.msg_tip)));
	}

	@Test
	public void httpResultAcceptsSuccessAndReportsEachKindOfFailure() {
		MainActivity main = launch();
		// Result S counts as success; F toasts its message, and F whose message is the not_login
		// string also starts the login screen; any other result toasts unknown_error, and a null
		// reply toasts net_failed and is not successful.
		assertTrue(new HttpResult(main, "{\"result\":\"S\",\"obj\":{\"id\":\"3\"}}").isSuccessful());

		HttpResult failed = new HttpResult(main, "{\"result\":\"F\",\"message\":\"余额不足\"}");
		assertFalse(failed.isSuccessful());
		assertEquals("余额不足", toast());

		// Takes any pending started intent off the queue first so the read below sees the one this
		// reply starts.
		nextStarted();
		new HttpResult(main, "{\"result\":\"F\",\"message\":\"" + app.getString(R.string.not_login) + "\"}");
		assertEquals(ActivityLogin.class.getName(), nextStarted().getComponent().getClassName());

		new HttpResult(main, "{\"result\":\"X\"}");
		assertEquals(app.getString(R.string.unknown_error), toast());
		assertFalse(new HttpResult(main, null).isSuccessful());
		assertEquals(app.getString(R.string.net_failed), toast());
	}
}
