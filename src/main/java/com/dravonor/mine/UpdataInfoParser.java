/*
 * Reads an XML stream event by event and copies the text of every version, message and uri element
 * into one new UpdataInfo; other tags are passed over, and a tag that never appears leaves its
 * field null.
 */
package com.dravonor.mine;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;

/** 解析服务器上的version.xml：<info><version/><message/><uri/></info> */
public class UpdataInfoParser {
	public static UpdataInfo getUpdataInfo(InputStream is) throws Exception {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(is, "utf-8");
		UpdataInfo info = new UpdataInfo();
		int type = parser.getEventType();
		while (type != XmlPullParser.END_DOCUMENT) {
			if (type == XmlPullParser.START_TAG) {
				if ("version".equals(parser.getName())) {
					// nextText leaves the parser on the element's end tag, so the next() below
					// moves past it.
					info.setVersion(parser.nextText());
				} else if ("message".equals(parser.getName())) {
					info.setMessage(parser.nextText());
				} else if ("uri".equals(parser.getName())) {
					info.setUri(parser.nextText());
				}
			}
			type = parser.next();
		}
		return info;
	}
}
