package com.dravonor.mine;

/** One row of an order list: company, pickup time, address and order id. */
public class ItemOrder {
	private String company, time, address, orderid;

	/**
	 * Stored as given, with no checks. There are no setters, so an item keeps these values for its
	 * lifetime.
	 */
	public ItemOrder(String company, String time, String address, String orderid) {
		this.company = company;
		this.time = time;
		this.address = address;
		this.orderid = orderid;
	}

	public String getCompany() {
		return company;
	}

	public String getTime() {
		return time;
	}

	public String getAddress() {
		return address;
	}

	public String getOrderid() {
		return orderid;
	}
}
