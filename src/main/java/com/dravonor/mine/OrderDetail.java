/*
 * Holds one order's fields as strings and is Serializable, so a whole order can be put in an
 * Intent extra and read back on the next screen; getItem condenses it into an ItemOrder. userid
 * can be set but has no getter here, and name and timeOrder are not part of the ItemOrder.
 */
package com.dravonor.mine;

import java.io.Serializable;

/** An order as the lists and detail screens hold it; passed between screens as an extra. */
public class OrderDetail implements Serializable {
	private static final long serialVersionUID = 1L;
	private String userid, company, name, school, dormity, orderId, timeRev, timeOrder;

	public ItemOrder getItem() {
		// The address is school and dormity joined by one space, e.g. "A" and "B" give "A B"; a
		// null field is concatenated as the text "null".
		return new ItemOrder(company, timeRev, school + " " + dormity, orderId);
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public String getCompany() {
		return company;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSchool() {
		return school;
	}

	public void setSchool(String school) {
		this.school = school;
	}

	public String getDormity() {
		return dormity;
	}

	public void setDormity(String dormity) {
		this.dormity = dormity;
	}

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public String getTimeRev() {
		return timeRev;
	}

	public void setTimeRev(String timeRev) {
		this.timeRev = timeRev;
	}

	public String getTimeOrder() {
		return timeOrder;
	}

	public void setTimeOrder(String timeOrder) {
		this.timeOrder = timeOrder;
	}
}
