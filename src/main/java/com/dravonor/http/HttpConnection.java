/*
 * Builds request URLs for the server's action endpoints by appending an action name and query
 * parameters to the base address, then sends each one through httpConnectPost, which returns the
 * response body as one string or null. Session-bound calls read the static userid and token, so
 * those must be assigned before such calls; until then, string concatenation writes the text null
 * into the query. Free-text values go through getUtf for percent-encoding, while ids, phone
 * numbers and scores are appended as given. renew is separate: it fetches the update descriptor by
 * GET and hands the stream to UpdataInfoParser.
 */
package com.dravonor.http;

import android.util.Log;

import com.dravonor.mine.UpdataInfo;
import com.dravonor.mine.UpdataInfoParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;

/**
 * 此类用于发起http post连接，并返回服务器的结果
 * 
 */

public class HttpConnection {
	public static final String homepage = "http://www.homepage.example";
	// 服务器地址可由系统属性 dravonor.server 指定
	private static final String uriHead = System.getProperty("dravonor.server", "http://203.0.113.10/YLD/");
	/**
	 * Computed once at class load from uriHead, so changing the system property afterwards does
	 * not move the update check.
	 */
	private static final String updatePath = uriHead + "version.xml";
	/**
	 * Shared by all instances and assigned outside this class; each method that sends them reads
	 * the current values at call time.
	 */
	public static String token = null, userid = null;
	
	/**
	 * Only the password is percent-encoded here; name and role are appended verbatim.
	 */
	public String getResultClientLogin(String name, String pass,
			String userRole) {
		String uri = uriHead;
		uri += "loginAction!clientLogin?user.userName=" + name
				+ "&user.userPassword=" + getUtf(pass) + "&user.userRole=" + userRole;
		return httpConnectPost(uri);
	}

	public String getResultValidateSmS(String name) {
		String uri = uriHead;
		// The name argument is sent as telNum, unencoded, with no session parameters.
		uri += "loginAction!getValidateSmS?telNum=" + name;
		return httpConnectPost(uri);
	}

	public String getResultClientRegister(String name, String vali,
			String pass, String userRole) {
		String uri = uriHead;
		// The password is encoded, while telNum, validateNum and userRole are appended as given.
		uri += "loginAction!clientRegister?telNum=" + name + "&validateNum="
				+ vali + "&password=" + getUtf(pass) + "&userRole=" + userRole;
		return httpConnectPost(uri);
	}

	public String getResultPasswordChange(String oldpass, String newpass) {
		String uri = uriHead;
		// Both passwords are encoded; userid and token identify the session.
		uri += "loginAction!passwordChange?userid=" + userid + "&token="
				+ token + "&oldPassword=" + getUtf(oldpass) + "&newPassword="
				+ getUtf(newpass);
		return httpConnectPost(uri);
	}

	public String getResultExpressCompany() {
		String uri = uriHead;
		uri += "commonAction!getExpressCompany";
		return httpConnectPost(uri);
	}

	public String getResultAllSchool() {
		String uri = uriHead;
		// Sends a fixed userid of 0 and no token, unlike the session-bound calls.
		uri += "commonAction!getAllSchool?userid=0";
		return httpConnectPost(uri);
	}

	public String getResultMessage() {
		String uri = uriHead;
		uri += "pushMsgAction!getPushMsgSelf?userid=" + userid + "&token="
				+ token;
		return httpConnectPost(uri);
	}

	public String getResultDormity(String school) {
		String uri = uriHead;
		uri += "commonAction!getDormityBySchool?school=" + getUtf(school);
		return httpConnectPost(uri);
	}

	public String getResultExpressAdd(String contact, String message,
			String time, String comp) {
		String uri = uriHead;
		// The contact id goes in raw; message, time bond and company are encoded.
		uri += "expressAction!expressAdd?userid=" + userid + "&token=" + token
				+ "&contact=" + contact + "&express.express_msg_content="
				+ getUtf(message) + "&express.express_time_bond="
				+ getUtf(time) + "&express.express_company="
				+ getUtf(comp);
		return httpConnectPost(uri);
	}

	public String getResultSendAdd(String send_contact, String contact,
			String note, String send_time_period, String weight,
			String express_company) {
		String uri = uriHead;
		// Two contact ids are appended raw; note, time period, weight and company are encoded.
		uri += "sendAction!sendAdd?userid=" + userid + "&token=" + token
				+ "&sendContact=" + send_contact + "&contact=" + contact
				+ "&send.send_note=" + getUtf(note)
				+ "&send.send_time_period=" + getUtf(send_time_period)
				+ "&send.send_weight=" + getUtf(weight) + "&send.send_express_company="
				+ getUtf(express_company);
		return httpConnectPost(uri);
	}

	public String getResultContactAdd(String tel, String name, String province,
			String city, String place, String address) {
		String uri = uriHead;
		// The phone number is appended raw; the name and each address part are encoded.
		uri += "contactAction!contactAdd?userid=" + userid + "&token=" + token
				+ "&contact.contactTel1=" + tel
				+ "&contact.contactConsigneeName=" + getUtf(name)
				+ "&contact.contactDesProvince=" + getUtf(province)
				+ "&contact.contactDesCity=" + getUtf(city)
				+ "&contact.contactDesPlace=" + getUtf(place)
				+ "&contact.contactDesAddress=" + getUtf(address);
		return httpConnectPost(uri);
	}

	public String getResultSendContact() {
		String uri = uriHead;
		uri += "contactAction!getSendContact?userid=" + userid + "&token="
				+ token;
		return httpConnectPost(uri);
	}

	public String getResultSendExpress(String sendid) {
		String uri = uriHead;
		uri += "sendAction!getSendById?userid=" + userid + "&token=" + token
				+ "&sendid=" + sendid;
		return httpConnectPost(uri);
	}

	public String getResultRevExpress(String expressid) {
		String uri = uriHead;
		uri += "expressAction!getExpressById?userid=" + userid + "&token="
				+ token + "&expressid=" + expressid;
		return httpConnectPost(uri);
	}

	public String getResultRevList() {
		String uri = uriHead;
		uri += "expressAction!getExpressListMemberSelf?userid=" + userid
				+ "&token=" + token;
		return httpConnectPost(uri);
	}

	public String getResultSendList() {
		String uri = uriHead;
		uri += "sendAction!getSendListMemberSelf?userid=" + userid + "&token="
				+ token;
		return httpConnectPost(uri);
	}

	public String getResultSuccessfulSend() {
		String uri = uriHead;
		uri += "sendAction!getSuccessfulSendListMemberSelf?userid=" + userid
				+ "&token=" + token;
		return httpConnectPost(uri);
	}

	public String getResultSuccessfulRev() {
		String uri = uriHead;
		uri += "expressAction!getSuccessfulExpressListMemberSelf?userid="
				+ userid + "&token=" + token;
		return httpConnectPost(uri);
	}

	public String getResultContact() {
		String uri = uriHead;
		// Produces the same URL as getResultSendContact.
		uri += "contactAction!getSendContact?userid=" + userid + "&token="
				+ token;
		return httpConnectPost(uri);
	}

	public String getResultRevScore(String expressid, String score,
			String comment) {
		String uri = uriHead;
		uri += "expressAction!expressCommentByMember?userid=" + userid
				+ "&token=" + token + "&expressId=" + expressid
				+ "&express.express_score=" + score
				+ "&express.express_comment=" + getUtf(comment) + " ";
		return httpConnectPost(uri);
	}

	public String getResultSendScore(String sendid, String score, String comment) {
		String uri = uriHead;
		uri += "expressAction!sendCommentByMember?userid=" + userid + "&token="
				+ token + "&expressId=" + sendid + "&express.express_score="
				+ score + "&express.express_comment=" + getUtf(comment) + " ";
		return httpConnectPost(uri);
	}

	public String getResultExpressCancel(String expressid) {
		String uri = uriHead;
		uri += "expressAction!expressCancelByMember?userid=" + userid
				+ "&token=" + token + "&expressId=" + expressid;
		return httpConnectPost(uri);
	}

	public String getResultSendCancel(String sendid) {
		String uri = uriHead;
		uri += "sendAction!sendCancelByMember?userid="
				+ userid + "&token=" + token + "&sendId=" + sendid;
		return httpConnectPost(uri);
	}

	public String getResultExpressConfirm(final String expressId) {
		String uri = uriHead;
		// Builds the same request as getResultOrderConfirm.
		uri += "expressAction!expressConfirmByMember?" + "userid=" + userid
				+ "&token=" + token + "&expressId=" + expressId;
		return httpConnectPost(uri);

	}

	/**
	 * 把验证码发往特定用户
	 */
	public String getResultValidateForPassword(String name) {
		String uri = uriHead;
		uri += "loginAction!getValidateForPassword?telNum=" + name;
		return httpConnectPost(uri);
	}

	/**
	 * 把密码，验证码，电话发往特定服务器
	 */
	public String getResultGetbackPassword(String name, String validateNum,
			String pass) {
		String uri = uriHead;
		uri += "loginAction!getbackPassword?telNum=" + name + "&validateNum="
				+ validateNum + "&password=" + getUtf(pass);
		return httpConnectPost(uri);
	}

	/**
	 * 用户发送建议给服务器
	 */
	public String getResultAddChat(String chat) {
		String uri = uriHead;
		uri += "chatAction!addChat?userid=" + userid + "&token=" + token
				+ "&chat.chat_content=" + getUtf(chat);
		return httpConnectPost(uri);
	}

	/**
	 * 用户修改信息
	 */
	public String getResultInfoUpdate(String name, String school, String dorm) {
		String uri = uriHead;
		uri += "loginAction!userInfoUpdate?userid=" + userid + "&token=" + token
				+ "&user.userRealName=" + getUtf(name) + "&user.userSchool="
				+ getUtf(school) + "&user.userDormity=" + getUtf(dorm);
		return httpConnectPost(uri);
	}

	/**
	 * 获取charge凭证
	 */
	public String getResultCharge(String sendid, String channel) {
		// Built in one expression; sendid and channel are appended without encoding.
		String uri = uriHead + "sendAction!getCharge?userid=" + userid
				+ "&token=" + token + "&sendid=" + sendid + "&channel="
				+ channel;
		return httpConnectPost(uri);
	}

	/**
	 * 用户确认取件
	 */
	public String getResultOrderConfirm(final String expressId) {
		String uri = uriHead;
		uri += "expressAction!expressConfirmByMember?" + "userid=" + userid
				+ "&token=" + token + "&expressId=" + expressId;
		return httpConnectPost(uri);

	}

	/**
	 * 刷新优惠券
	 */

	public String getResultCoupon(String coupon) {
		String uri = uriHead;
		// The coupon value is sent as userFriendCode, unencoded.
		uri += "loginAction!toFriend?userid=" + userid + "&token=" + token
				+ "&userFriendCode=" + coupon;
		return httpConnectPost(uri);
	}

	public String getResultDelete(String contactid) {
		String uri = uriHead;
		uri += "contactAction!contactDelete?userid=" + userid + "&token="
				+ token + "&contactid=" + contactid;
		return httpConnectPost(uri);
	}

	/**
	 * 清空消息
	 */

	public String getResultClear() {
		String uri = uriHead;
		uri += "pushMsgAction!delPushMsgSelf?userid=" + userid + "&token="
				+ token;
		return httpConnectPost(uri);
	}

	/**
	 * Charge请求成功
	 */
	public String getResultChargSuccessful(String id) {
		String uri = uriHead;
		uri += "sendAction!chargSuccessful?userid=" + userid + "&token="
				+ token + "&send.id=" + id;
		return httpConnectPost(uri);
	}
	
	/**
	 * Uses form encoding, so spaces become + and reserved characters become %XX; for example, a
	 * b&c yields a+b%26c. UTF-8 is a charset every Java platform must support, so the catch is not
	 * expected to run; if it did, the raw value would be returned.
	 */
	private String getUtf(String value) {
		try {
			value = URLEncoder.encode(value, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return value;
	}
	
	/**
	 * Returns the parsed update info, or null when the server answers anything but 200 or when
	 * connecting, parsing or logging throws, since every exception is caught here.
	 */
	public UpdataInfo renew() {
		UpdataInfo p = null;
		URL url;
		HttpURLConnection conn = null;
		try {
			url = new URL(updatePath);
			conn = (HttpURLConnection) url.openConnection();
			// Only a 5 s connect timeout is set here; unlike httpConnectPost, no read timeout is
			// configured.
			conn.setConnectTimeout(5 * 1000);
			conn.setRequestMethod("GET");

			if (conn.getResponseCode() == 200) {
				InputStream inputStream = conn.getInputStream();
				p = UpdataInfoParser.getUpdataInfo(inputStream);
				Log.d("http", "version=" + p.getVersion());
				inputStream.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// 断开连接，同时关闭其输入流
			if (conn != null)
				conn.disconnect();
		}
		return p;
	}
	

	/**
	 * All parameters travel in the URL query and nothing is written to the output stream, so the
	 * request goes out when getResponseCode is called. Returns the body on 200, null on any other
	 * status, and null after printing any IO, protocol or URL exception, so callers see one null
	 * for every failure.
	 */
	private String httpConnectPost(String uriAPI) {

		// 只记录不含参数的地址，避免密码和token写入日志
		Log.d("url", uriAPI.split("\\?")[0] + " ");
		URL url;
		HttpURLConnection con = null;
		try {
			String result = "";
			url = new URL(uriAPI);
			con = (HttpURLConnection) url.openConnection();
			con.setDoOutput(true);
			con.setDoInput(true);
			con.setRequestMethod("POST");
			con.setUseCaches(false);
			con.setInstanceFollowRedirects(true);
			// Each phase fails after 5000 ms, surfacing as an IOException and a null result.
			con.setReadTimeout(5000);
			con.setConnectTimeout(5000);

			// A custom content type is declared even though no body is sent.
			con.setRequestProperty("Content-Type", "application/com.dravonor.user");

			if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
				// Decodes with the platform default charset, which is UTF-8 on Android.
				InputStreamReader in = new InputStreamReader(
						con.getInputStream());
				BufferedReader buffer = new BufferedReader(in);
				String inputLine = null;
				while ((inputLine = buffer.readLine()) != null) {
					// readLine strips line terminators, so a body split over lines ab and cd comes
					// back as abcd.
					result += inputLine;
				}
				in.close();
			} else {
				// A non-200 status gives the same null as a network failure, which HttpResult
				// reports as a failed connection.
				result = null;
			}
			Log.d("httpTest", "HttpURLConnection-POST");
			return result;
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (ProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Runs on every path, including after the return value is computed, releasing the
			// connection.
			con.disconnect();
		}
		return null;
	}

}
