/*
 * Holds one in-site message as plain strings, with a getter and setter for each field and no
 * checking or conversion. Every value, the time and read flag included, is stored and returned
 * exactly as it was set.
 */
package com.pelnevo.bookcollege.model;

/**
 * 站内消息；image 为图片地址的 JSON 数组文本，read 为 "0"/"1"
 */
public class UserMessageInfo {
	private String id;
	private String title;
	private String time;
	private String image;
	private String content;
	private String read;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	/**
	 * Despite the is- prefix, this returns the stored text and not a boolean, so callers must
	 * compare strings.
	 */
	public String isRead() {
		return read;
	}

	public void setRead(String read) {
		this.read = read;
	}
}
