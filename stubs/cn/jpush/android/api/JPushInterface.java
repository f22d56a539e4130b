package cn.jpush.android.api;

import android.content.Context;

import java.util.Set;

/**
 * Stand-in for the JPush push service, which can't be had here. There is no push server: it keeps
 * the alias the app registers and answers it at once. Messages reach the app as JPush's own
 * broadcast (ACTION_MESSAGE_RECEIVED with EXTRA_MESSAGE and EXTRA_EXTRA), which a test sends.
 */
public class JPushInterface {
	public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
	public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";
	public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";

	private static String alias = null;
	private static boolean stopped = false;

	public static void init(Context context) {
	}

	public static void resumePush(Context context) {
		stopped = false;
	}

	public static void stopPush(Context context) {
		stopped = true;
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void setAliasAndTags(Context context, String newAlias, Set<String> tags,
			TagAliasCallback callback) {
		alias = newAlias;
		if (callback != null)
			callback.gotResult(0, alias, tags);
	}
}
