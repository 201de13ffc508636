/*
 * Holds shared request settings and the endpoint URLs used by the communication classes. Every
 * endpoint is the host string plus a slash and an action name, all computed once when the class is
 * first loaded.
 */
package com.pelnevo.bookcollege.communication;

/**
 * 服务器端的操作
 *
 */
public class ServerAction {
	public static int DefaultPageSize = 12;
	public static int CollectionPageSize = 24;
	/**
	 * Timeouts are in milliseconds and are not final; both request classes read them on every run,
	 * so changing them affects later requests.
	 */
	public static int CONNECTION_TIMEOUT = 15 * 1000;// 链接超时
	public static int READ_TIMEOUT = 8*1000;// 读取超时

	//外网服务器
	public static String host = System.getProperty("bookcollege.host", "http://books.example/zh-CN/Mobile/Mobile/");
	
	/**
	 * The host comes from the bookcollege.host system property, with a built-in default. It must
	 * be set before this class loads, because these URLs are built from host only once and do not
	 * follow later changes to it.
	 */
	public static String Login = host+"/Login";
	public static String LoginExternal = host+"/LoginExternal";
	public static String ResetUserPassword = host+"/ResetUserPassword";
	public static String GetDynamicCode = host+"/GetDynamicCode";
	public static String Register = host+"/Register";
	public static String GetUserDetail = host+"/GetUserDetail";
	public static String SaveUserDetail = host+"/SaveUserDetail";
	public static String GetStationNews = host+"/GetStationNews";
	public static String DeleteStationNews = host+"/DeleteStationNews";
	public static String ChangeStationNewsStatus = host+"/ChangeStationNewsStatus";
	public static String GetNoReadMessageCount = host+"/GetNoReadMessageCount";
	public static String UploadUserPassword = host+"/UploadUserPassword";
	public static String SaveOpinion = host+"/SaveOpinion";
	public static String UserCollection = host+"/UserCollection";
	public static String DeleteCollectionBook = host+"/DeleteCollectionBook";
	public static String GetShopList = host+"/GetShopList";
	public static String GetShopDetail = host+"/GetShopDetail";

	/**
	 * Each field is a complete URL that can be passed directly as a request url argument.
	 */
	public static String GetBookList = host+"/GetBookList";
	public static String GetBookDetail = host+"/GetBookDetail";
	public static String ClickBook = host+"/ClickBook";
	public static String ShareBook = host+"/ShareBook";
	public static String ReadBook = host+"/ReadBook";
    public static String AddBookComment = host+"/AddBookComment";
    public static String CollectionBook = host+"/CollectionBook";
    public static String GetUserCart = host+"/GetUserCart";
    public static String GetUserOrderList = host+"/GetUserOrderList";
    public static String AddBookToCart = host+"/AddBookToCart";
    public static String DeleteUserCart = host+"/DeleteUserCart";
    public static String RemoveBookToCollect = host+"/RemoveBookToCollect";
    public static String CancelOrder = host+"/CancelOrder";
   
    public static String AcceptMessage = host+"/AcceptMessage";
   
	
    public static String VersionUpdate = host+"/VersionUpdate";
    public static String GetNewMessageList = host+"/GetNewMessageList";
    public static String DeleteMobileMessage = host+"/DeleteMobileMessage";
 
	
    public static String AddOrder = host+"/AddOrder";
    public static String DeleteOrder=host+ "/DeleteOrder";
    
    
}
