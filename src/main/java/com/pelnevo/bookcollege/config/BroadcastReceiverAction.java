/*
 * Collects the action strings that the app's broadcasts are sent and filtered by, one per event.
 * Each field is static but not final, so senders and receivers match only while both read the same
 * current value, and any code may reassign it.
 */
package com.pelnevo.bookcollege.config;

public class BroadcastReceiverAction {

	/** 更新UI **/
	public static String ACTION_UPDATE_USERUI = "com.pelnevo.bookcollege.action.update_user_ui";

	/** 书籍收藏更新 **/
	public static String ACTION_UPDATE_COLLECTION = "com.pelnevo.bookcollege.action.update_collection";
	/** 退出 **/
	public static String ACTION_EXIT = "com.pelnevo.bookcollege.action.exit";

	/** 阅读 **/
	public static String ACTION_READ = "com.pelnevo.bookcollege.action.read";

	/** 下载 **/
	public static String ACTION_DOWNLOAD = "com.pelnevo.bookcollege.action.download";

	/** 书城购物车更新 **/
	public static String ACTION_UPDATE_SHOPPING_CART = "com.pelnevo.bookcollege.action.update_shopping_cart";

	/** 退出 **/
	public static String ACTION_DETAIL_EXIT = "com.pelnevo.bookcollege.action.bookdetail";

	/** 购买 **/
	public static String ACTION_BUY = "com.pelnevo.bookcollege.action.buy";

}
