/*
 * Mutable store record with a getter and a setter for each of its four fields; all values stay at
 * their defaults until set.
 */
package com.pelnevo.bookcollege.model;

/**
 * 书店；storeId 为 -1 表示"等待入住"
 */
public class Store {
	/**
	 * A new instance holds 0, not -1; the waiting marker must be set explicitly.
	 */
	private int storeId;
	private String storeFront;
	private String storeName;
	private String storeDescription;

	public int getStoreId() {
		return storeId;
	}

	public void setStoreId(int storeId) {
		this.storeId = storeId;
	}

	public String getStoreFront() {
		return storeFront;
	}

	public void setStoreFront(String storeFront) {
		this.storeFront = storeFront;
	}

	public String getStoreName() {
		return storeName;
	}

	public void setStoreName(String storeName) {
		this.storeName = storeName;
	}

	public String getStoreDescription() {
		return storeDescription;
	}

	public void setStoreDescription(String storeDescription) {
		this.storeDescription = storeDescription;
	}
}
