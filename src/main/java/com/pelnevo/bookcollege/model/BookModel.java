/*
 * Mutable book record with getter and setter pairs; fields stay 0, false or null until set.
 * isOverdue has a setter only.
 */
package com.pelnevo.bookcollege.model;

/**
 * 书籍
 */
public class BookModel {
	private int ID;
	private String bookName;
	private String cover;
	private String bookAuthor;
	private String bookSummary;
	/**
	 * HotBookAdapter compares this exactly with priceNew and shows "免费" when priceNew is 0.
	 */
	private double pricOld;
	private double priceNew;
	/**
	 * Carried only; this class applies no logic to it.
	 */
	private boolean check;
	// "1" = 已收藏
	private String collect;
	private String ADShopId;
	private String isOverdue;

	public int getID() {
		return ID;
	}

	public void setID(int iD) {
		ID = iD;
	}

	public String getBookName() {
		return bookName;
	}

	public void setBookName(String bookName) {
		this.bookName = bookName;
	}

	public String getCover() {
		return cover;
	}

	public void setCover(String cover) {
		this.cover = cover;
	}

	public String getBookAuthor() {
		return bookAuthor;
	}

	public void setBookAuthor(String bookAuthor) {
		this.bookAuthor = bookAuthor;
	}

	public String getBookSummary() {
		return bookSummary;
	}

	public void setBookSummary(String bookSummary) {
		this.bookSummary = bookSummary;
	}

	public double getPricOld() {
		return pricOld;
	}

	public void setPricOld(double pricOld) {
		this.pricOld = pricOld;
	}

	public double getPriceNew() {
		return priceNew;
	}

	public void setPriceNew(double priceNew) {
		this.priceNew = priceNew;
	}

	public boolean isCheck() {
		return check;
	}

	public void setCheck(boolean check) {
		this.check = check;
	}

	/**
	 * Returns the raw string despite the is- prefix, so callers compare text, for example against
	 * "1".
	 */
	public String isCollect() {
		return collect;
	}

	public void setCollect(String collect) {
		this.collect = collect;
	}

	public String getADShopId() {
		return ADShopId;
	}

	public void setADShopId(String aDShopId) {
		ADShopId = aDShopId;
	}

	public void setIsOverdue(String isOverdue) {
		this.isOverdue = isOverdue;
	}
}
