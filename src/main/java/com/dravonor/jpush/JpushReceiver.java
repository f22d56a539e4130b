package com.dravonor.jpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.jpush.android.api.JPushInterface;

import com.dravonor.activity.home.MainActivity;

/**
 * Receives JPush's custom messages and hands them to the main screen, which shows a toast and
 * the new-message mark while it is in front.
 */
public class JpushReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		// Only custom messages are handled, and only while the main screen is in front. Anything
		// else, including messages that arrive in the background, is dropped without setting the
		// mark.
		if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())
				&& MainActivity.isForeground) {
			Intent msgIntent = new Intent(MainActivity.MESSAGE_RECEIVED_ACTION);
			msgIntent.putExtra(MainActivity.KEY_MESSAGE,
					bundle.getString(JPushInterface.EXTRA_MESSAGE));
			String extras = bundle.getString(JPushInterface.EXTRA_EXTRA);
			// The extras key is left out when the extras are null or only blanks.
			if (!JpushUtil.isEmpty(extras)) {
				msgIntent.putExtra(MainActivity.KEY_EXTRAS, extras);
			}
			context.sendBroadcast(msgIntent);
			// Set after the broadcast. Opening MessageActivity clears it again.
			MainActivity.setMesVisible(true);
		}
	}
}
