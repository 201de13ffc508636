/*
 * Holds app-wide settings as public static fields without final: two check intervals and an
 * agreement address.
 */
package com.pelnevo.bookcollege.config;

public class AppConfig {

	public static int pushCheckTime = 5 * 60 * 1000;
	public static int orderCheckTime = 5 * 60 * 1000;
	public static String AgreementUrl = "http://www.baidu.com";
}
