/*
 * Drives the account screens as a user would and checks the outcome in three places: the
 * ParcelServer users row found by phone, the "data" shared preferences, and the static fields of
 * HttpConnection and MySolution. Every test begins signed out, and each registration takes a fresh
 * number from newPhone.
 */
package com.dravonor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.dravonor.activity.home.MainActivity;
import com.dravonor.activity.home.PickSchool;
import com.dravonor.activity.login.ActivityInfo;
import com.dravonor.activity.login.ActivityLogin;
import com.dravonor.activity.login.ActivityRegister;
import com.dravonor.activity.login.PasswordGet;
import com.dravonor.http.HttpConnection;
import com.dravonor.mine.MySolution;

import org.junit.Test;

import java.util.Map;

/** Login, registration with the SMS code and profile, password recovery, pickers. */
public class AccountTest extends AppTest {

	@Test
	public void loginRemembersPassword() throws Exception {
		String[] user = savedUser();
		// Clearing the preferences savedUser filled means the app finds no stored login, so
		// everything checked below comes from this login.
		data().edit().clear().commit();
		MainActivity main = launch();
		click(main, R.id.mine_login);
		ActivityLogin login = follow();
		type(login, R.id.edt_account, user[0]);
		type(login, R.id.edt_password, user[1]);
		click(login, R.id.password_remember);
		click(login, R.id.btn_login);
		waitUntil(login::isFinishing);
		assertEquals(app.getString(R.string.login_success), toast());
		assertEquals(user(user[0]).get("token"), HttpConnection.token);
		assertEquals(HttpConnection.token, data().getString("token", null));
		// The preference holds convertMD5 of the password, and applying convertMD5 to it again
		// must give the typed password back.
		assertEquals(user[1], MySolution.convertMD5(data().getString("password", null)));
		assertTrue(data().getBoolean("remember", false));
		assertEquals("张三", MySolution.name);
	}

	@Test
	public void registerWithSmsCodeThenProfile() {
		MainActivity main = launch();
		click(main, R.id.mine_register);
		ActivityRegister register = follow();
		String phone = newPhone();
		type(register, R.id.reg_phone, phone);
		click(register, R.id.btn_validate);
		// The toast shows the code request was answered, so server.smsCode can then read the code
		// issued for this phone.
		waitForToast(R.string.validate_success);
		type(register, R.id.reg_validate, server.smsCode(phone));
		type(register, R.id.reg_password1, "secret1");
		type(register, R.id.reg_password2, "secret1");
		click(register, R.id.btn_get_login);
		waitUntil(register::isFinishing);

		ActivityInfo info = follow();
		type(info, R.id.info_name, "李四");
		click(info, R.id.info_school);
		PickSchool schools = follow();
		// Row 0 of the schools and row 2 of the dorms are expected to be 东华大学 and 西区5号楼, which
		// depends on the order the server lists them in.
		pickRow(schools, 0);
		// The picker's result is handed back explicitly; without it the info screen never sees the
		// choice.
		returnTo(info, schools);
		click(info, R.id.info_dormity);
		PickSchool dorms = follow();
		pickRow(dorms, 2);
		returnTo(info, dorms);
		click(info, R.id.btn_info);
		waitUntil(info::isFinishing);

		Map<String, Object> user = user(phone);
		assertEquals("李四", user.get("userRealName"));
		assertEquals("东华大学", user.get("userSchool"));
		assertEquals("西区5号楼", user.get("userDormity"));
		assertEquals("西区5号楼", data().getString("dormity", null));
	}

	@Test
	public void passwordRecoveryBySmsCode() throws Exception {
		String[] user = savedUser();
		ActivityLogin login = open(ActivityLogin.class);
		click(login, R.id.txt_get_password);
		PasswordGet get = follow();
		type(get, R.id.edt_get_account, user[0]);
		click(get, R.id.btn_get_validate);
		waitForToast(R.string.validate_success);
		type(get, R.id.edt_get_validate, server.smsCode(user[0]));
		type(get, R.id.edt_get_password, "newpass9");
		click(get, R.id.btn_get_login);
		waitUntil(get::isFinishing);
		assertEquals(app.getString(R.string.change_password_success), toast());
		assertEquals("newpass9", user(user[0]).get("password"));
	}

	@Test
	public void loginRegisterAndRecoveryRefuseEmptyFieldsAndBadPhones() {
		ActivityLogin login = open(ActivityLogin.class);
		click(login, R.id.btn_login);
		// An empty form is refused with add_dialog before the phone is looked at; the 11-digit
		// account then fails the phone check with number_error.
		assertEquals(app.getString(R.string.add_dialog), toast());
		type(login, R.id.edt_account, "12345678901");
		type(login, R.id.edt_password, "x");
		click(login, R.id.btn_login);
		assertEquals(app.getString(R.string.number_error), toast());

		ActivityRegister register = open(ActivityRegister.class);
		click(register, R.id.btn_validate);
		assertEquals(app.getString(R.string.phone_null), toast());
		type(register, R.id.reg_phone, "1390000");
		click(register, R.id.btn_validate);
		assertEquals(app.getString(R.string.number_error), toast());
		type(register, R.id.reg_phone, newPhone());
		type(register, R.id.reg_validate, "123456");
		type(register, R.id.reg_password1, "a1");
		type(register, R.id.reg_password2, "a2");
		click(register, R.id.btn_get_login);
		assertEquals(app.getString(R.string.dif_password), toast());
		// With password1 "a1" and password2 now empty the toast is add_dialog, not dif_password,
		// so the empty-field check runs before the match check.
		type(register, R.id.reg_password2, "");
		click(register, R.id.btn_get_login);
		assertEquals(app.getString(R.string.add_dialog), toast());

		PasswordGet get = open(PasswordGet.class);
		click(get, R.id.btn_get_login);
		assertEquals(app.getString(R.string.add_dialog), toast());
		type(get, R.id.edt_get_account, "23900000000");
		type(get, R.id.edt_get_validate, "1");
		type(get, R.id.edt_get_password, "p");
		click(get, R.id.btn_get_login);
		assertEquals(app.getString(R.string.number_error), toast());
		// A refused form keeps the screen open.
		assertFalse(get.isFinishing());
	}

	@Test
	public void dormPickerWithoutDormsGoesBackWithNone() {
		// The school given to server.school is the one MySolution.school names, so the dorm picker
		// below lists dorms for it.
		server.school("新校区");
		MySolution.school = "新校区";
		ActivityInfo info = open(ActivityInfo.class);
		click(info, R.id.info_dormity);
		PickSchool dorms = follow();
		// Backing out happens only once school_tip is INVISIBLE; title_back must then finish the
		// picker and, after the result returns, leave MySolution.dormity null.
		waitUntil(() -> dorms.findViewById(R.id.school_tip).getVisibility() == View.INVISIBLE);
		click(dorms, R.id.title_back);
		assertTrue(dorms.isFinishing());
		returnTo(info, dorms);
		assertNull(MySolution.dormity);
	}

	private void pickRow(PickSchool pick, int row) {
		ListView list = pick.findViewById(R.id.list_school);
		// The list fills from a server answer, so it waits until it holds more than row entries;
		// the click passes a null view and the picker must then finish.
		waitUntil(() -> list.getCount() > row);
		list.performItemClick(null, row, 0);
		waitUntil(pick::isFinishing);
	}

	private Map<String, Object> user(String phone) {
		// Users are found by their phone column, the account they registered with.
		return row("users", "phone", phone);
	}
}
