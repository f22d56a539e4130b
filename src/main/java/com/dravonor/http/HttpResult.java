/*
 * The constructor parses the JSON reply, marks success only when its result field is S, and
 * otherwise shows a toast, opening the login screen when the message equals the not_login string;
 * getResult then reads fields from that object.
 */
package com.dravonor.http;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.dravonor.R;
import com.dravonor.activity.login.ActivityLogin;

import org.json.JSONException;
import org.json.JSONObject;

/** 验证网络传输结果是否合法，处理错误的方式 */

public class HttpResult {
	private JSONObject orgData = null;
	private boolean result = false;

	public HttpResult(Context context, String data) {
		try {
			if (data != null) {
				Log.d("http-result", data);
				orgData = new JSONObject(data);
				// A missing result key throws here and ends in the unknown_error toast.
				String res = orgData.getString("result");
				if (res.equals("S")) {
					result = true;
				} else if (res.equals("F")) {
					String message = orgData.optString("message");
					if (message != null && !message.equals("")) {
						Toast.makeText(context, message, Toast.LENGTH_SHORT)
								.show();
						// Matching is exact text against the localized string, so only that
						// message triggers the redirect.
						if (message.equals(context
								.getString(R.string.not_login))) {
							Intent intent = new Intent(context,
									ActivityLogin.class);
							context.startActivity(intent);
						}
					} else {
						Toast.makeText(context, "ERROR", Toast.LENGTH_SHORT)
								.show();
					}
				} else {
					Toast.makeText(context, R.string.unknown_error,
							Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(context, R.string.net_failed, Toast.LENGTH_SHORT)
						.show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Toast.makeText(context, R.string.unknown_error, Toast.LENGTH_SHORT).show();
		}
	}

	public boolean isSuccessful() {
		return result;
	}

	/**
	 * Returns null when parsing failed or the key is absent.
	 */
	public String getResult(String key) {
		String resultStr = null;
		try {
			if (orgData != null) {
				resultStr = orgData.getString(key);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return resultStr;
	}

	/**
	 * Parses its own json argument, independent of orgData; optString gives an empty string for a
	 * missing key.
	 */
	public String getArrayResult(String json, String key) {
		String data = null;
		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(json);
			if (jsonObject != null) {
				data = jsonObject.optString(key);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return data;
	}
}
