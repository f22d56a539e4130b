/*
 * Static holder for the signed-in user's profile and session values, shared by every screen. It
 * also has helpers for the phone check, the password storage conversion, the avatar letter and the
 * order-state text.
 */
package com.dravonor.mine;

import com.dravonor.R;

/**
 * The signed-in user's profile and session values shared by every screen, and the small checks
 * and conversions they use.
 */
public class MySolution {
	public static String account = null, password = null, name = null, coupon = null,
			school = null, dormity = null;
	public static boolean pwRemember = false;
	// 收件人(true)或寄件人(false)
	private static boolean isRev = false;

	public static void setRev(boolean rev) {
		isRev = rev;
	}

	/** 11位大陆手机号：1开头，第二位3-9 */
	public static boolean isMobileNO(String mobiles) {
		return mobiles != null && mobiles.matches("1[3-9]\\d{9}");
	}

	/** 保存密码用的可逆转换，两次转换得到原文 */
	public static String convertMD5(String inStr) {
		// XORs each char with 't' (0x74), so 'a' (0x61) becomes 0x15 and converting again gives
		// 'a'; the length never changes.
		char[] a = inStr.toCharArray();
		for (int i = 0; i < a.length; i++) {
			a[i] = (char) (a[i] ^ 't');
		}
		return new String(a);
	}

	/** 头像上显示的首字母 */
	public static String getFirstLetter(String str) {
		if (str == null || str.isEmpty())
			return "";
		return str.substring(0, 1).toUpperCase();
	}

	/** 订单状态对应的文字 */
	public static int getText(int state) {
		// States 1 to 8 map to their own strings; 0, negative numbers and anything above 8 give
		// R.string.unknown.
		switch (state) {
		case 1: return R.string.state_1;
		case 2: return R.string.state_2;
		case 3: return R.string.state_3;
		case 4: return R.string.state_4;
		case 5: return R.string.state_5;
		case 6: return R.string.state_6;
		case 7: return R.string.state_7;
		case 8: return R.string.state_8;
		default: return R.string.unknown;
		}
	}
}
