/*
 * Shared base of the screen tests. One ParcelServer is started when the class loads and serves
 * every test; @Before clears the session the app keeps in static fields, screens opened through
 * open or follow are recorded so @After can tear them down, and helpers read the server's tables
 * directly. Server answers arrive on other threads, so waitUntil pumps the main looper with real
 * sleeps until a condition holds instead of a single idle.
 */
package com.dravonor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.DatePicker;
import android.widget.TextView;

import com.dravonor.activity.home.MainActivity;
import com.dravonor.activity.home.StartActivity;
import com.dravonor.frament.FragmentHome;
import com.dravonor.http.HttpConnection;
import com.dravonor.mine.MySolution;
import com.pingplusplus.android.PaymentActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import server.ParcelServer;

/** Drives the app's screens the way a user does, against the in-process server stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected static final ParcelServer server;
	/**
	 * Seeded from nanoTime modulo 10,000,000 so separate runs start newPhone at different numbers.
	 */
	private static int phones = (int) (System.nanoTime() % 10000000);

	static {
		try {
			server = ParcelServer.start();
		} catch (Exception e) {
			// A failed start makes class initialization fail, so no test runs without a server.
			throw new IllegalStateException(e);
		}
	}

	private final List<ActivityController<?>> opened = new ArrayList<>();
	protected final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void signedOut() {
		// The app keeps its session in static fields, so they are cleared here and each test
		// starts signed out whatever the previous one left.
		HttpConnection.token = null;
		HttpConnection.userid = null;
		MySolution.account = MySolution.password = MySolution.name = MySolution.coupon = null;
		MySolution.school = MySolution.dormity = null;
		MySolution.pwRemember = false;
		FragmentHome.flag = true;
		// Payments fail unless a test calls setPaid(true), and the server announces version 1.0
		// again.
		PaymentActivity.setPaid(false);
		server.setVersion("1.0");
	}

	@After
	public void closeScreens() throws InterruptedException {
		// Torn down newest first; a screen the app already finished may throw, which is ignored.
		for (int i = opened.size() - 1; i >= 0; i--) {
			try {
				opened.get(i).pause().stop().destroy();
			} catch (RuntimeException e) {
				// already finished by the app
			}
		}
		// The pause and final idle let answers still in flight land before the next test starts.
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected <T extends Activity> T open(Class<T> cls, Intent intent) {
		// setup takes the screen through create, start and resume; settle then runs what that
		// queued on the main looper.
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
		opened.add(controller);
		settle();
		return controller.get();
	}

	protected <T extends Activity> T open(Class<T> cls) {
		return open(cls, new Intent(app, cls));
	}

	/** Opens the screen that the app started last, as Android would. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T follow() {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		ActivityInfo info = intent.resolveActivityInfo(app.getPackageManager(), 0);
		// targetActivity is set when the intent names an activity alias, so the real class is the
		// one loaded.
		String name = info.targetActivity != null ? info.targetActivity : info.name;
		try {
			return open((Class<T>) Class.forName(name), intent);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** The screen comes back to the front, as after the one above it closes. */
	protected void resume(Activity screen) {
		// Pausing then resuming the matching controller brings the screen back to the front.
		for (ActivityController<?> controller : opened)
			if (controller.get() == screen)
				controller.pause().resume();
		settle();
	}

	protected Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Hands the result of a finished screen back to the screen that asked for it. */
	protected void returnTo(Activity caller, Activity callee) {
		// Results are not passed back on their own here; this gives the caller the callee's
		// starting intent, result code and result data.
		shadowOf(caller).receiveResult(callee.getIntent(), shadowOf(callee).getResultCode(),
				shadowOf(callee).getResultIntent());
		settle();
	}

	/** Runs the main thread until the condition holds, while requests are answered. */
	protected void waitUntil(BooleanSupplier condition) {
		// Each round advances the main looper by 10 ms of its clock, checks the condition, then
		// sleeps 10 ms of real time for worker threads; after 10 s without the condition an
		// AssertionError ends the test.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	protected void settle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected void waitForToast(int text) {
		String wanted = app.getString(text);
		waitUntil(() -> wanted.equals(ShadowToast.getTextOfLatestToast()));
	}

	protected String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	protected void click(Activity screen, int id) {
		screen.findViewById(id).performClick();
		settle();
	}

	protected void type(Activity screen, int id, String text) {
		((TextView) screen.findViewById(id)).setText(text);
	}

	protected String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	protected void touch(Activity screen, int id) {
		// Only an ACTION_DOWN at (0, 0) is sent, with no matching ACTION_UP.
		screen.findViewById(id).dispatchTouchEvent(
				MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		settle();
	}

	/** Picks a date in the open date dialog, days from today, and confirms it. */
	protected void pickDate(int days) {
		// Expects the newest dialog to be an AlertDialog holding R.id.date_picker; days 1 selects
		// tomorrow, and Calendar's zero-based month is what DatePicker.updateDate takes.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, days);
		DatePicker picker = dialog.findViewById(R.id.date_picker);
		picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH),
				day.get(Calendar.DAY_OF_MONTH));
		confirmDialog();
	}

	protected void confirmDialog() {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE)
				.performClick();
		settle();
	}

	protected String newPhone() {
		// 13900000000 plus the counter modulo 100,000,000 stays between 13900000000 and
		// 13999999999; a counter of 1234567 gives 13901234567.
		return String.valueOf(13900000000L + (phones++ % 100000000));
	}

	/** A registered user with a profile, saved as the login screen saves it: {phone, password}. */
	protected String[] savedUser() throws Exception {
		String phone = newPhone();
		// An SMS code must be requested before registering with it; the returned id and token are
		// set statically so the profile update is made as this user.
		new HttpConnection().getResultValidateSmS(phone);
		JSONObject obj = new JSONObject(new HttpConnection().getResultClientRegister(phone,
				server.smsCode(phone), "pass123", "member")).getJSONObject("obj");
		HttpConnection.userid = obj.getString("id");
		HttpConnection.token = obj.getString("token");
		new HttpConnection().getResultInfoUpdate("张三", "东华大学", "东区1号楼");
		app.getSharedPreferences("data", Context.MODE_PRIVATE).edit()
				.putString("userid", HttpConnection.userid).putString("token", HttpConnection.token)
				.putString("account", phone).putString("password", MySolution.convertMD5("pass123"))
				.putBoolean("remember", true).putString("name", "张三").putString("coupon", "")
				.putString("school", "东华大学").putString("dormity", "东区1号楼").commit();
		// The static session is cleared again, so the app starts signed out but finds the saved
		// login in preferences.
		HttpConnection.userid = HttpConnection.token = null;
		return new String[] { phone, "pass123" };
	}

	/** Starts the app from its launcher and returns the main screen it opens. */
	protected MainActivity launch() {
		// StartActivity starts the main screen itself; follow opens that intent.
		open(StartActivity.class);
		return follow();
	}

	/** The rows that the server holds in a table. */
	@SuppressWarnings("unchecked")
	protected List<Map<String, Object>> rows(String table) {
		return (List<Map<String, Object>>) server.table(table);
	}

	/** The server's row whose key holds the value, or null. */
	protected Map<String, Object> row(String table, String key, Object value) {
		// A linear scan returning the first match; equals means the value's type must match the
		// stored one, so an Integer status differs from the string "5".
		for (Map<String, Object> row : rows(table))
			if (row.get(key).equals(value))
				return row;
		return null;
	}

	protected SharedPreferences data() {
		return app.getSharedPreferences("data", Context.MODE_PRIVATE);
	}
}
