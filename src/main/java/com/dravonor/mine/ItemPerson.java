/*
 * Mutable holder for one contact: name, phone, province, city, county, street address, contact id
 * and a user id. Each field starts null and is filled through its setter. userid has a setter but
 * no getter, so it can be stored but not read back through this class.
 */
package com.dravonor.mine;

/** A receiver from the user's contact list. */
public class ItemPerson {
	private String userid, name, phone, province, city, county, address, contactid;

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getProvince() {
		return province;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getCounty() {
		return county;
	}

	public void setCounty(String county) {
		this.county = county;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getContactid() {
		return contactid;
	}

	public void setContactid(String contactid) {
		this.contactid = contactid;
	}
}
