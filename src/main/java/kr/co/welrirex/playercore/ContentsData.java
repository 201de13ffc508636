/*
 * Plain holder for one content item's name, thumbnail, file name, zip URL and icon, plus its
 * download status, progress and thumbnail flag. Setters store values exactly as given.
 */
package kr.co.welrirex.playercore;

public class ContentsData{

    /**
     * The string fields start as "" rather than null, so their getters return "" until a setter is
     * called.
     */
    private String name =""; 
    private String thumbnail = "";
    private String filename = "";
    private String zipurl = "";
    private String icon = "";

    private boolean downloadThumbnail;
    /**
     * Null until setDownloadStatus is called, because no default such as INIT is assigned.
     */
    private DOWNLOAD_STATUS downloadStatus;
	/**
	 * Stored without any range check, so the caller decides its scale.
	 */
	private int downloadProgress;
	
	public void setName(String name){
		this.name = name;
	}
	
	public String getName(){
		return this.name;
	}

	public void setThumbnail(String path){
		this.thumbnail = path;
	}
	
	public String getThumbnail(){
		return this.thumbnail;
	}

	public void setFilename(String filename){
		this.filename = filename;
	}
	
	public String getFilename(){
		return this.filename;
	}

	public void setZipurl(String zipurl){
		this.zipurl = zipurl;
	}
	
	public String getZipurl(){
		return this.zipurl;
	}

	public void setIcon(String icon){
		this.icon = icon;
	}
	
	public String getIcon(){
		return this.icon;
	}
	
	public void setDownloadThumbnail(boolean flag){
		this.downloadThumbnail = flag;
	}
	
	public boolean isDownloadThumbnail(){
		return this.downloadThumbnail;
	}
	
	public void setDownloadStatus(DOWNLOAD_STATUS status){
		this.downloadStatus = status;
	}
	
	public DOWNLOAD_STATUS getDownloadStatus(){
		return this.downloadStatus;
	}

	public void setDownloadProgress(int progress){
		this.downloadProgress = progress;
	}
	
	public int getDownloadProgress(){
		return this.downloadProgress;
	}

    /**
     * The four download states. Nothing in this class enforces an order between them.
     */
    public static enum DOWNLOAD_STATUS{
    	INIT, PROGRESS, FAIL, SUCCESS;
    }
}
