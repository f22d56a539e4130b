package com.tencent.mm.sdk.modelmsg;

/** Stand-in for the WeChat SDK's text object: WeChat can't be had here. */
public class WXTextObject {
	public String text;
}
