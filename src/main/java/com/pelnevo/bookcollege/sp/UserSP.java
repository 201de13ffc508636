/*
 * Keeps the user's id, name, external user name, photo, unread message count and AcceptMessage
 * value as strings in the app's default SharedPreferences. Each setter writes one key and commits
 * synchronously, so the value is stored when it returns. When a key is absent, getters give "" for
 * the text fields and "0" for the count and AcceptMessage. The methods spell out their key strings
 * inline rather than reading the key fields.
 */
package com.pelnevo.bookcollege.sp;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;

/***
 * UserSP 设置UserSharedPreferences
 */
public class UserSP {

	/** 1.定义key常量 */
	private String userID = "userID";
	private String userName = "userName";
	private String exterlUsername = "exterlUsername";
	private String userPhoto = "userPhoto";
	private String noReadMessageCount = "noreadmessagecount";
	private String AcceptMessage = "acceptmessage";
	private SharedPreferences prefs;

	/** 2.初始化，并且得到存储空间 构造函数 */
	public UserSP(Context context) {
		// Every instance reads the same default file, so objects built from different Contexts
		// share all values.
		this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * 3.把value存储到存储空间 键值对
	 * 
	 * userID
	 */
	public String getUserID() {
		return prefs.getString("userID", "");
	}

	public void setUserID(String strUserID) {
		Editor unEditor = prefs.edit();
		unEditor.putString("userID", strUserID);
		unEditor.commit();
	}

	public String getUserName() {
		return prefs.getString("userName", "");
	}

	public void setUserName(String strUserName) {
		Editor unEditor = prefs.edit();
		unEditor.putString("userName", strUserName);
		unEditor.commit();
	}

	public String getExterlUsername() {
		return prefs.getString("exterlUsername", "");
	}

	public void setExterlUsername(String exterlUsername) {
		Editor unEditor = prefs.edit();
		unEditor.putString("exterlUsername", exterlUsername);
		unEditor.commit();
	}

	public String getUserPhoto() {
		return prefs.getString("userPhoto", "");
	}

	public void setUserPhoto(String userPhoto) {
		Editor unEditor = prefs.edit();
		unEditor.putString("userPhoto", userPhoto);
		unEditor.commit();
	}

	public String getNoReadMessageCount() {
		return prefs.getString("noreadmessagecount", "0");
	}

	public void setNoReadMessageCount(String MessageCount) {
		Editor unEditor = prefs.edit();
		unEditor.putString("noreadmessagecount", MessageCount);
		unEditor.commit();
	}
	
	public String getAcceptMessage() {
		// PushService fetches messages unless this holds "1".
		return prefs.getString("acceptmessage", "0");
	}
	
	public void setAcceptMessage(String Accept) {
		Editor unEditor = prefs.edit();
		unEditor.putString("acceptmessage", Accept);
		unEditor.commit();
	}

}
