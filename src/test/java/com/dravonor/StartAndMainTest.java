package com.dravonor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.dravonor.activity.home.MainActivity;
import com.dravonor.activity.home.PickSchool;
import com.dravonor.frament.FragmentHome;
import com.dravonor.http.HttpConnection;
import com.dravonor.mine.MySolution;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The launcher restores the session; the main screen's title, tabs and logout. */
public class StartAndMainTest extends AppTest {

	@Test
	public void launcherRestoresSavedSessionAndOpensMain() throws Exception {
		String[] user = savedUser();
		MainActivity main = launch();
		assertEquals(data().getString("token", null), HttpConnection.token);
		assertEquals(user[0], MySolution.account);
		assertEquals(user[1], MySolution.password);
		assertEquals("东华大学", text(main, R.id.home_title_school).substring(0, 4));
		assertEquals(View.VISIBLE, main.findViewById(R.id.mine_name).getVisibility());
	}

	@Test
	public void emptySavedTokenStartsLoggedOut() throws Exception {
		savedUser();
		data().edit().putString("token", "").commit();
		MainActivity main = launch();
		assertNull(HttpConnection.token);
		assertEquals(View.VISIBLE, main.findViewById(R.id.mine_login).getVisibility());
	}

	@Test
	public void updateDialogOnlyWhenServerNamesAnotherVersion() {
		launch();
		settleRequests();
		assertNull(ShadowAlertDialog.getLatestDialog());
		server.setVersion("2.0");
		launch();
		settleRequests();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(shadowOf(dialog).getMessage().toString().contains("2.0"));
	}

	@Test
	public void tabsTitleSchoolAndLogout() throws Exception {
		savedUser();
		MainActivity main = launch();
		ViewPager pager = main.findViewById(R.id.vpager2);

		click(main, R.id.lay3);
		assertEquals(1, pager.getCurrentItem());
		assertEquals(View.VISIBLE, main.findViewById(R.id.home_title_mine).getVisibility());
		click(main, R.id.lay1);
		assertEquals(0, pager.getCurrentItem());

		click(main, R.id.home_title_li2);
		assertEquals(false, FragmentHome.flag);

		click(main, R.id.home_title_school);
		PickSchool pick = follow();
		waitUntil(() -> ((android.widget.ListView) pick.findViewById(R.id.list_school)).getCount() > 0);
		((android.widget.ListView) pick.findViewById(R.id.list_school)).performItemClick(null, 1, 0);
		waitUntil(pick::isFinishing);
		returnTo(main, pick);
		assertEquals("复旦大学", text(main, R.id.home_title_school));

		main.onBackPressed();
		assertEquals(app.getString(R.string.quit_text), toast());

		click(main, R.id.lay3);
		click(main, R.id.login_out);
		confirmDialog();
		assertNull(HttpConnection.token);
		assertEquals("", data().getString("token", null));
		assertEquals(View.VISIBLE, main.findViewById(R.id.mine_login).getVisibility());
	}

	private void settleRequests() {
		long end = System.currentTimeMillis() + 1500;
		while (System.currentTimeMillis() < end)
			waitUntil(() -> true);
	}
}
