/*
 * Plain holder for one past send order: the sender's id, name, phone and address, the receiver's
 * id, name, phone and address, and a user id. It has no constructor arguments and no checks, so
 * each field stays null until its setter is called.
 */
package com.dravonor.mine;

/** A sender and receiver pair of an earlier send order, kept by DBHistory. */
public class ItemHistory {
	/**
	 * The fields are filled only one at a time through the setters, and every getter returns
	 * exactly what was last set.
	 */
	private String userid, sendid, sendName, sendPhone, sendAddress, contactid, contactName,
			contactPhone, contactAddress;

	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public String getSendid() {
		return sendid;
	}

	public void setSendid(String sendid) {
		this.sendid = sendid;
	}

	public String getSendName() {
		return sendName;
	}

	public void setSendName(String sendName) {
		this.sendName = sendName;
	}

	public String getSendPhone() {
		return sendPhone;
	}

	public void setSendPhone(String sendPhone) {
		this.sendPhone = sendPhone;
	}

	public String getSendAddress() {
		return sendAddress;
	}

	public void setSendAddress(String sendAddress) {
		this.sendAddress = sendAddress;
	}

	public String getContactid() {
		return contactid;
	}

	public void setContactid(String contactid) {
		this.contactid = contactid;
	}

	public String getContactName() {
		return contactName;
	}

	public void setContactName(String contactName) {
		this.contactName = contactName;
	}

	public String getContactPhone() {
		return contactPhone;
	}

	public void setContactPhone(String contactPhone) {
		this.contactPhone = contactPhone;
	}

	public String getContactAddress() {
		return contactAddress;
	}

	public void setContactAddress(String contactAddress) {
		this.contactAddress = contactAddress;
	}
}
