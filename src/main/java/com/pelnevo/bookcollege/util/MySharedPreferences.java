/*
 * Reads and writes a fixed set of user profile fields and settings through PreferenceUtils, with
 * one getter and one setter per string key. Each getter reloads the stored value and caches it in
 * a field. Each setter writes the store first and then the field. The fields only mirror the last
 * read or write, and the preference store stays the source of truth.
 */
package com.pelnevo.bookcollege.util;

import android.content.Context;

public class MySharedPreferences {
	/**
	 * Every PreferenceUtils call goes through this context, so it must stay usable for as long as
	 * this object is used.
	 */
	private Context context;
	private boolean isFirst;
	private boolean ispush;
	
	//uid  uname realName company head birth phoneNumber email signature
	private int uid;
	private int tid;
	private String uname = "";
	private String realName = "";
	private String company = "";
	private String head = "";
	private String birth = "";
	private String phoneNumber = "";
	private String email = "";
	private String signature = "";
	private boolean allow3G;
	public MySharedPreferences(Context context) {
		this.context = context;
	}
	
	public boolean getIsFirst() {
		// A key that was never written reads as true.
		this.isFirst = PreferenceUtils.getPrefBoolean(this.context, "isFirst", true);
		return this.isFirst;
	}
	
	public void setIsFirst(boolean isFirst) {
		PreferenceUtils.setPrefBoolean(this.context, "isFirst", isFirst);
		this.isFirst = isFirst;
	}
	
	public boolean getIsPush() {
		// As with isFirst, a missing key reads as true.
		this.ispush = PreferenceUtils.getPrefBoolean(this.context, "ispush", true);
		return this.ispush;
	}
	
	public void setIsPush(boolean ispush) {
		PreferenceUtils.setPrefBoolean(this.context, "ispush", ispush);
		this.ispush = ispush;
	}
	
	public int getUid() {
		// A missing key reads as 0, so callers see 0 until setUid has been called.
		this.uid = PreferenceUtils.getPrefInt(this.context, "uid", 0);
		return this.uid;
	}

	public void setUid(int uid) {
		PreferenceUtils.setPrefInt(this.context, "uid", uid);
		this.uid = uid;
	}
	
	public int getTid() {
		// Same rule as uid: a missing key reads as 0.
		this.tid = PreferenceUtils.getPrefInt(this.context, "tid", 0);
		return this.tid;
	}

	public void setTid(int tid) {
		PreferenceUtils.setPrefInt(this.context, "tid", tid);
		this.tid = tid;
	}
	
	
	public String getUname() {
		// The fallback is the cached field, so a missing key returns whatever this instance last
		// read or set, starting from "". The other string getters below follow the same pattern.
		this.uname = PreferenceUtils.getPrefString(this.context, "uname", this.uname);
		return this.uname;
	}

	public void setUname(String uname) {
		PreferenceUtils.setPrefString(this.context, "uname", uname);
		this.uname = uname;
	}
	
	public String getRealName() {
		this.realName = PreferenceUtils.getPrefString(this.context, "realName", this.realName);
		return this.realName;
	}

	public void setRealName(String realName) {
		PreferenceUtils.setPrefString(this.context, "realName", realName);
		this.realName = realName;
	}
	
	public String getCompany() {
		this.company = PreferenceUtils.getPrefString(this.context, "company", this.company);
		return this.company;
	}

	public void setCompany(String company) {
		PreferenceUtils.setPrefString(this.context, "company", company);
		this.company = company;
	}
	
	public String getHead() {
		this.head = PreferenceUtils.getPrefString(this.context, "head", this.head);
		return this.head;
	}

	public void setHead(String head) {
		PreferenceUtils.setPrefString(this.context, "head", head);
		this.head = head;
	}
	
	public String getBirth() {
		this.birth = PreferenceUtils.getPrefString(this.context, "birth", this.birth);
		return this.birth;
	}

	public void setBirth(String birth) {
		PreferenceUtils.setPrefString(this.context, "birth", birth);
		this.birth = birth;
	}
	
	
	public String getPhoneNumber() {
		this.phoneNumber = PreferenceUtils.getPrefString(this.context, "phoneNumber", this.phoneNumber);
		return this.phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		PreferenceUtils.setPrefString(this.context, "phoneNumber", phoneNumber);
		this.phoneNumber = phoneNumber;
	}
	
	public String getEmail() {
		this.email = PreferenceUtils.getPrefString(this.context, "email", this.email);
		return this.email;
	}

	public void setEmail(String email) {
		PreferenceUtils.setPrefString(this.context, "email", email);
		this.email = email;
	}
	
	public String getSignature() {
		this.signature = PreferenceUtils.getPrefString(this.context, "signature", this.signature);
		return this.signature;
	}

	public void setSignature(String signature) {
		PreferenceUtils.setPrefString(this.context, "signature", signature);
		this.signature = signature;
	}
	
	/**
	 * Stored under the key "3G", which differs from the field name, so getAllow3G must use the
	 * same key.
	 */
	public void setAllow3G( boolean traffic) {
		PreferenceUtils.setPrefBoolean(this.context, "3G", traffic);
		this.allow3G = traffic;
	}
	
	public boolean getAllow3G() {
		// The fallback is the cached field, which starts false, so a missing key reads as false on
		// a new instance.
		this.allow3G = PreferenceUtils.getPrefBoolean(this.context, "3G", this.allow3G);
		return this.allow3G;
	}
}
