/*
 * Mutable comment record of four strings, all null until set. BookCommentAdapter loads headUrl
 * through ImageLoader and shows the other three as text.
 */
package com.pelnevo.bookcollege.model;

/**
 * 书籍评论
 */
public class UserCommentInfo {
	private String username;
	private String headUrl;
	private String time;
	private String content;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getHeadUrl() {
		return headUrl;
	}

	public void setHeadUrl(String headUrl) {
		this.headUrl = headUrl;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
