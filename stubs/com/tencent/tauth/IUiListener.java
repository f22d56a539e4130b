package com.tencent.tauth;

/** Stand-in for the QQ SDK's listener: QQ can't be had here. */
public interface IUiListener {
	void onComplete(Object response);

	void onError(UiError e);

	void onCancel();
}
