/*
 * Holds one book download record as mutable fields (user and book identifiers, name, source,
 * cover, author, version, last time, URL, progress, download and cart status, and a delete flag),
 * each read and written through a plain getter and setter that stores the value as given.
 */
package com.pelnevo.bookcollege.model;

public class DownloadModel {

	private String author;
	/**
	 * Like every int field here, this is 0 until its setter is called.
	 */
	private int cartStatus;
	private int Uid;
	private int BookId;
	private String BookName;
	private String BookFrom;
	private String BookCover;
	private int BookVersion;   //book version, default is 0
	/**
	 * Kept as text with no format enforced, so any reader must parse it itself.
	 */
	private String LastTime;
	private String Url;
	/**
	 * No range is checked, so any int, including a negative one, is stored.
	 */
	private int Progress;
	private int DownloadStatus;   //default status is 0
	private boolean isShowDelete; 
	
	
	
	public String getAuthor() {
		return author;
	}
	public void setAuthor(String author) {
		this.author = author;
	}
	public int getCartStatus() {
		return cartStatus;
	}
	public void setCartStatus(int cartStatus) {
		this.cartStatus = cartStatus;
	}
	public int getUid() {
		return Uid;
	}
	public void setUid(int uid) {
		Uid = uid;
	}
	public int getBookId() {
		return BookId;
	}
	public void setBookId(int bookId) {
		BookId = bookId;
	}
	public String getBookName() {
		return BookName;
	}
	public void setBookName(String bookName) {
		BookName = bookName;
	}
	public String getBookFrom() {
		return BookFrom;
	}
	public void setBookFrom(String bookFrom) {
		BookFrom = bookFrom;
	}
	public String getBookCover() {
		return BookCover;
	}
	public void setBookCover(String bookCover) {
		this.BookCover = bookCover;
	}
	public int getBookVersion() {
		return BookVersion;
	}
	public void setBookVersion(int bookVersion) {
		BookVersion = bookVersion;
	}
	public String getLastTime() {
		return LastTime;
	}
	public void setLastTime(String lastTime) {
		LastTime = lastTime;
	}
	public String getUrl() {
		return Url;
	}
	public void setUrl(String url) {
		this.Url = url;
	}
	public int getProgress() {
		return Progress;
	}
	public void setProgress(int progress) {
		this.Progress = progress;
	}
	public int getDownloadStatus() {
		return DownloadStatus;
	}
	public void setDownloadStatus(int downloadStatus) {
		this.DownloadStatus = downloadStatus;
	}
	/**
	 * Under JavaBeans naming, isShowDelete and setShowDelete expose this flag as the property
	 * showDelete, which is false until set.
	 */
	public boolean isShowDelete() {
		return isShowDelete;
	}
	public void setShowDelete(boolean isShowDelete) {
		this.isShowDelete = isShowDelete;
	}
	
	
	
}
