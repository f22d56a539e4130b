package cn.jpush.android.api;

import android.content.Context;

import java.util.Set;

/**
 * Stand-in for the JPush push service, which can't be had here. There is no push server: it answers
 * the alias the app registers at once. Messages reach the app as JPush's own
 * broadcast (ACTION_MESSAGE_RECEIVED with EXTRA_MESSAGE and EXTRA_EXTRA), which a test sends.
 */
public class JPushInterface {
	public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
	public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";
	public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";

	public static void init(Context context) {
	}

	public static void resumePush(Context context) {
	}

	public static void stopPush(Context context) {
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void setAliasAndTags(Context context, String newAlias, Set<String> tags,
			TagAliasCallback callback) {
		if (callback != null)
			callback.gotResult(0, newAlias, tags);
	}
}
