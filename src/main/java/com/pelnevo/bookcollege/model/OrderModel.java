/*
 * Mutable order record with getter and setter pairs, except storeID, which has only a setter.
 * state and orderID follow the encodings in the existing comments.
 */
package com.pelnevo.bookcollege.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 订单；购物车中按书店分组时 orderID 存的是书店ID
 */
public class OrderModel {
	private int orderID;
	private String storeName;
	private String orderNo;
	private String time;
	// 0 未付款, 1 已付款, 2 过期/取消
	private int state;
	private double orderPrice;
	private int storeID;
	/**
	 * Starts as an empty list, so a new instance can be iterated without a null check.
	 */
	private List<BookModel> data = new ArrayList<BookModel>();
	private boolean check;

	public int getOrderID() {
		return orderID;
	}

	public void setOrderID(int orderID) {
		this.orderID = orderID;
	}

	public String getStoreName() {
		return storeName;
	}

	public void setStoreName(String storeName) {
		this.storeName = storeName;
	}

	public String getOrderNo() {
		return orderNo;
	}

	public void setOrderNo(String orderNo) {
		this.orderNo = orderNo;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public double getOrderPrice() {
		return orderPrice;
	}

	public void setOrderPrice(double orderPrice) {
		this.orderPrice = orderPrice;
	}

	public void setStoreID(int storeID) {
		this.storeID = storeID;
	}

	public List<BookModel> getData() {
		return data;
	}

	/**
	 * Stores the given list reference without copying.
	 */
	public void setData(List<BookModel> data) {
		this.data = data;
	}

	public boolean isCheck() {
		return check;
	}

	public void setCheck(boolean check) {
		this.check = check;
	}
}
