/*
 * Integer result codes for the staged check in NetManager.isNetworkUser: 0 means every stage
 * passed, and 1, 2 and 3 name the first stage that failed.
 */
package com.pelnevo.bookcollege.util;

public class Common {
	/**
	 * 返回网络状态值（2）
	 */
	public static final int UNAVAILABLE_HOST				= 2;

	/**
	 * 返回网络状态值（3）
	 */
	public static final int UNAVAILABLE_HOST_AND_PORT	= 3;
	/**
	 * 网络不可用（1）
	 */
	public static final int UNAVAILABLE_NETWORK			= 1;
	/**
	 * 连接网络成功（0）
	 */
	public static final int CHECK_NET_SUCCESS		= 0;

	
}
