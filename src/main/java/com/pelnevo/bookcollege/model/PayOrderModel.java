/*
 * Holds an order id, a pay type and a pay order number; the class provides setters only.
 */
package com.pelnevo.bookcollege.model;

/**
 * 本地保存的待支付订单（OrderDB）
 */
public class PayOrderModel {
	private String orderId;
	private int payType;
	private String payOrderNo;

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public void setPayType(int payType) {
		this.payType = payType;
	}

	public void setPayOrderNo(String payOrderNo) {
		this.payOrderNo = payOrderNo;
	}
}
