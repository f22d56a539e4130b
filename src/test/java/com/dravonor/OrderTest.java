package com.dravonor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;
import android.widget.Spinner;

import com.dravonor.activity.home.MainActivity;
import com.dravonor.activity.home.MidTab;
import com.dravonor.activity.home.PickSchool;
import com.dravonor.activity.user.AddManActivity;
import com.dravonor.activity.user.ContactList;
import com.dravonor.activity.user.EndActivity;
import com.dravonor.activity.user.RevConfirm;
import com.dravonor.activity.user.RevInfo;
import com.dravonor.activity.user.SendCompany;
import com.dravonor.activity.user.SendConfirm;
import com.dravonor.activity.user.SendPerson;
import com.dravonor.http.HttpConnection;
import com.dravonor.mine.DBHistory;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.List;
import java.util.Map;

/** A pickup order, a send order, and the receivers. */
public class OrderTest extends AppTest {

	@Test
	public void pickupOrderFromTheMiddleTab() throws Exception {
		savedUser();
		MainActivity main = launch();
		click(main, R.id.lay2);
		MidTab mid = follow();
		click(mid, R.id.btn_dailing);
		RevConfirm confirm = follow();

		click(confirm, R.id.rl_info);
		RevInfo info = follow();
		type(info, R.id.info_name, "王五");
		click(info, R.id.btn_info);
		waitUntil(info::isFinishing);
		returnTo(confirm, info);
		assertEquals("王五", text(confirm, R.id.r_name));

		touch(confirm, R.id.rl_getdate);
		pickDate(1);
		click(confirm, R.id.rev_radio1);
		type(confirm, R.id.dailing_message, "取件码 8-2-1103");
		click(confirm, R.id.info_company);
		PickSchool pick = follow();
		ListView list = pick.findViewById(R.id.list_school);
		waitUntil(() -> list.getCount() > 0);
		list.performItemClick(null, 0, 0);
		waitUntil(pick::isFinishing);
		returnTo(confirm, pick);
		click(confirm, R.id.thirdnextpage);
		waitUntil(confirm::isFinishing);

		EndActivity end = follow();
		click(end, R.id.back);
		assertTrue(end.isFinishing());
		waitUntil(() -> homeRows(main) == 1);
		Map<String, Object> order = only("expresses");
		assertEquals(1, order.get("status"));
		assertEquals("顺丰速运", order.get("express_company"));
		assertTrue(((String) order.get("express_time_bond")).endsWith("下午"));
	}

	@Test
	public void sendOrderThroughCompanyPersonAndConfirm() throws Exception {
		savedUser();
		MainActivity main = launch();
		addContact("赵六");
		click(main, R.id.lay2);
		MidTab mid = follow();
		click(mid, R.id.btn_daiji);
		SendCompany company = follow();
		ListView companies = company.findViewById(R.id.express_list);
		waitUntil(() -> companies.getCount() > 0);
		companies.performItemClick(null, 2, 0);
		SendPerson person = follow();

		click(person, R.id.r_person);
		ContactList closed = follow();
		click(closed, R.id.title_back);
		returnTo(person, closed);
		click(person, R.id.btn_send_next);
		assertEquals(app.getString(R.string.send_dialog), toast());

		click(person, R.id.r_person);
		ContactList contacts = follow();
		ListView rows = contacts.findViewById(R.id.send_man_list);
		waitUntil(() -> rows.getCount() > 0);
		longPress(rows, 0);
		assertFalse(contacts.isFinishing());
		ShadowAlertDialog.getLatestDialog().dismiss();
		rows.performItemClick(null, 0, 0);
		returnTo(person, contacts);
		assertEquals("赵六", text(person, R.id.r_name));
		click(person, R.id.btn_plus);
		click(person, R.id.btn_plus);
		click(person, R.id.btn_send_next);

		SendConfirm confirm = follow();
		touch(confirm, R.id.con_my_date);
		pickDate(0);
		click(confirm, R.id.edt_ly_2);
		click(confirm, R.id.btn_confirm);
		waitUntil(confirm::isFinishing);

		assertTrue(company.isFinishing() && person.isFinishing());
		waitUntil(() -> homeRows(main) == 1);
		Map<String, Object> order = only("sends");
		assertEquals("中通快递", order.get("send_express_company"));
		assertEquals("3", order.get("send_weight"));
		assertEquals("&" + app.getString(R.string.special_1), order.get("send_note"));
		assertEquals("赵六", new DBHistory(app).select().get(0).getContactName());
	}

	@Test
	public void receiverAddedWithSpinnersThenDeletedByLongPress() throws Exception {
		savedUser();
		MainActivity main = launch();
		click(main, R.id.rl_contact);
		ContactList contacts = follow();
		assertTrue(contacts.getIntent().getBooleanExtra("flag", false));
		click(contacts, R.id.btn_add);
		AddManActivity add = follow();
		type(add, R.id.add_edt_name, "钱七");
		type(add, R.id.add_edt_phone, "13812345678");
		select(add, R.id.address_spinner_1, 10);
		select(add, R.id.address_spinner_2, 9);
		select(add, R.id.address_spinner_3, 1);
		type(add, R.id.add_edt_address, "学院路1号");
		click(add, R.id.btn_add_store);
		waitUntil(add::isFinishing);
		assertEquals(AddManActivity.RESULT_CODE, shadowOf(add).getResultCode());
		Intent result = shadowOf(add).getResultIntent();
		String district = app.getResources().getStringArray(R.array.zejiang_taizhou_city_item)[1];
		assertEquals("浙江台州" + district + "学院路1号", result.getStringExtra("address"));
		Map<String, Object> contact = only("contacts");
		assertEquals(contact.get("id"), result.getStringExtra("id"));
		assertEquals(district, contact.get("contactDesPlace"));

		returnTo(contacts, add);
		resume(contacts);
		ListView rows = contacts.findViewById(R.id.send_man_list);
		waitUntil(() -> rows.getCount() == 1);
		rows.getOnItemLongClickListener().onItemLongClick(rows, null, 0, 0);
		confirmDialog();
		waitUntil(() -> rows.getCount() == 0);
		assertNull(row("contacts", "id", contact.get("id")));
	}

	@Test
	public void weightCounterStopsOneStepPastEachEnd() throws Exception {
		SendPerson person = open(SendPerson.class);
		for (int i = 0; i < 12; i++)
			click(person, R.id.btn_plus);
		assertEquals(">10", text(person, R.id.text_wight));
		click(person, R.id.btn_minus);
		assertEquals("10", text(person, R.id.text_wight));
		for (int i = 0; i < 12; i++)
			click(person, R.id.btn_minus);
		assertEquals("<1", text(person, R.id.text_wight));
		click(person, R.id.btn_plus);
		assertEquals("1", text(person, R.id.text_wight));
	}

	@Test
	public void historyKeepsTheLastTwoReceiversOfEachUser() {
		DBHistory db = new DBHistory(app);
		for (String name : new String[] { "a", "b", "c" }) {
			com.dravonor.mine.ItemHistory h = new com.dravonor.mine.ItemHistory();
			h.setUserid("7");
			h.setSendid("7");
			h.setContactid("1");
			h.setContactName(name);
			db.insert(h);
		}
		HttpConnection.userid = "8";
		assertTrue(db.select().isEmpty());
		HttpConnection.userid = "7";
		List<com.dravonor.mine.ItemHistory> rows = db.select();
		assertEquals(2, rows.size());
		assertEquals("c", rows.get(0).getContactName());
		assertEquals("b", rows.get(1).getContactName());
		db.close();

		SendPerson person = open(SendPerson.class);
		assertEquals(View.VISIBLE, person.findViewById(R.id.text_history2).getVisibility());
		click(person, R.id.text_history2);
		assertEquals("b", text(person, R.id.r_name));
	}

	@Test
	public void confirmScreensRefusePastOrUnreadableDates() throws Exception {
		savedUser();
		launch();
		RevConfirm rev = open(RevConfirm.class);
		type(rev, R.id.dailing_message, "m");
		touch(rev, R.id.rl_getdate);
		pickDate(-1);
		click(rev, R.id.thirdnextpage);
		assertEquals(app.getString(R.string.date_before), toast());
		type(rev, R.id.et_start_time, "明天");
		click(rev, R.id.thirdnextpage);
		assertEquals(app.getString(R.string.date_before), toast());
		type(rev, R.id.dailing_message, " ");
		click(rev, R.id.thirdnextpage);
		assertEquals(app.getString(R.string.add_dialog), toast());

		SendConfirm send = open(SendConfirm.class);
		click(send, R.id.btn_confirm);
		assertEquals(app.getString(R.string.date_null), toast());
		touch(send, R.id.con_my_date);
		pickDate(-3);
		click(send, R.id.btn_confirm);
		assertEquals(app.getString(R.string.date_before), toast());
	}

	@Test
	public void addingAReceiverRefusesEmptyFieldsAndBadPhones() {
		AddManActivity add = open(AddManActivity.class);
		type(add, R.id.add_edt_name, "钱七");
		type(add, R.id.add_edt_address, "学院路1号");
		click(add, R.id.btn_add_store);
		assertEquals(app.getString(R.string.add_dialog), toast());
		type(add, R.id.add_edt_phone, "0571123456");
		click(add, R.id.btn_add_store);
		assertEquals(app.getString(R.string.number_error), toast());
		assertFalse(add.isFinishing());
	}

	private int homeRows(MainActivity main) {
		ListView list = ((PullToRefreshListView) main.findViewById(R.id.order_list)).getRefreshableView();
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/** A user's long press on a row: down, held past the long-press timeout, then up. */
	private void longPress(ListView list, int position) {
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(
				ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 100));
		list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		settle();
	}

	private void select(AddManActivity add, int id, int position) {
		Spinner spinner = add.findViewById(id);
		spinner.setSelection(position);
		settle();
	}

	private void addContact(String name) throws Exception {
		new HttpConnection().getResultContactAdd("13700000000", name, "上海", "上海", "黄浦区", "南京路1号");
	}

	private Map<String, Object> only(String table) {
		Map<String, Object> found = null;
		for (Map<String, Object> row : rows(table)) {
			if (row.get("userId").equals(HttpConnection.userid)) {
				assertNull(found);
				found = row;
			}
		}
		assertNotNull(found);
		return found;
	}
}
