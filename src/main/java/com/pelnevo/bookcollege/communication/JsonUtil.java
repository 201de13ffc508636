package com.pelnevo.bookcollege.communication;

/**
 * 清理 JSONObject.getString 读出的值：JSON null（文本 "null"）或 null 返回 ""
 */
public class JsonUtil {

	public static String getString(String value) {
		if (value == null || value.equals("null")) {
			return "";
		}
		return value;
	}
}
