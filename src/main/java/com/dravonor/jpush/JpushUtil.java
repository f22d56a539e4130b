/*
 * True for null, empty or whitespace-only strings.
 */
package com.dravonor.jpush;

public class JpushUtil {
	/** null or blank */
	public static boolean isEmpty(String s) {
		return s == null || s.trim().length() == 0;
	}
}
