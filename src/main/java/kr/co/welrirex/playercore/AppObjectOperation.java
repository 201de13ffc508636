package kr.co.welrirex.playercore;

/**
 * Add (type 1) or remove of an app object: an image (appObjectType 0) or a web view.
 */
class AppObjectOperation {
	long id;
	int type;
	int appObjectType;
	int mode;
	String stringData;
}
