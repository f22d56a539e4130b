package com.tencent.mm.sdk.modelmsg;

/** Stand-in for the WeChat SDK's shared message: WeChat can't be had here. */
public class WXMediaMessage {
	public WXTextObject mediaObject;
	public String description;
}
