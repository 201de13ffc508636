/*
 * Shows a dialog with four targets (WeChat Moments, Qzone, Sina Weibo and Renren) and shares a
 * book's name, detail text and cover through ShareSDK. The WeChat and Qzone paths call ShareSDK at
 * once and pass the cover only as a URL. The Sina and Renren paths first download the cover on a
 * new worker thread and save it as a JPEG. They then post either the saved path (what=1) or
 * nothing (what=0) to their own Handler, which starts the share on the thread that built the
 * dialog. Each share listener reports to the caller's handler with 0 for error, 1 for complete and
 * 2 for cancel, then dismisses the dialog.
 */
package com.pelnevo.bookcollege.activity.store;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.renren.Renren;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.pelnevo.bookcollege.R;
import com.pelnevo.bookcollege.offline.StorageUtils;
import com.pelnevo.bookcollege.util.FileUtil;
import com.pelnevo.bookcollege.util.SDCardUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class ShareDialog implements View.OnClickListener,DialogInterface.OnDismissListener{

	private AlertDialog dialog;
	private ImageView wechat_img,renren_img,qzone_img,sina_img;
	private Handler handler;
	/**
	 * cover_url has three uses: the Qzone and WeChat image URL, the download source for Sina and
	 * Renren, and the source of the saved file's name.
	 */
	private String bookName,book_detail,cover_url;
	/**
	 * Shared by both download runnables and set only when a download returns HTTP 200; nothing in
	 * this class sets it back to null.
	 */
	private Bitmap bitmap;
	private Context context;
	
	/**
	 * The dialog must be shown before its window content is replaced, and the views can only be
	 * found after R.layout.share_dialog is installed; if the lookups came earlier they would
	 * return null and the setOnClickListener calls would throw.
	 */
	public ShareDialog(Context context,String bookName,String book_detail,String cover_url,Handler handler) {
		super();
		dialog = new AlertDialog.Builder(context).create();
		dialog.show();
		dialog.getWindow().setContentView(R.layout.share_dialog);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(true);
		wechat_img = (ImageView) dialog.findViewById(R.id.wechat_img);
		sina_img = (ImageView) dialog.findViewById(R.id.sina_img);
		qzone_img = (ImageView) dialog.findViewById(R.id.qzone_img);
		renren_img = (ImageView) dialog.findViewById(R.id.renren_img);
		wechat_img.setOnClickListener(this);
		renren_img.setOnClickListener(this);
		qzone_img.setOnClickListener(this);
		sina_img.setOnClickListener(this);
		this.bookName = bookName;
		this.book_detail = book_detail;
		this.cover_url = cover_url;
		this.context = context;
		this.handler = handler;
		// Sets BypassApproval to true for WechatMoments on every construction, so it is in place
		// before any shareWechat call.
		HashMap<String, Object> map=new HashMap<>();
		map.put("BypassApproval", true);
		ShareSDK.setPlatformDevInfo(WechatMoments.NAME, map);
	}
	
	
	
	
	/**
	 * Created with no Looper argument while the dialog is built, so it runs on the constructing
	 * thread's looper; shareSina therefore runs there, not on the download thread. An empty path
	 * means share without an image.
	 */
	private Handler SinaHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
	        case 0:
	        	shareSina("");
	            break;
	        case 1:
	        	
	        	String filepath = (String)msg.obj;
	        	shareSina(filepath);
	            break;
			}
		}
	};
	/**
	 * Same protocol as SinaHandler, but it drives shareRenRen: what 0 shares text only, and what 1
	 * carries the saved image path in msg.obj.
	 */
	private Handler RenRenHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
	        case 0:
	        	shareRenRen("");
	            break;
	        case 1:
	        	
	        	String filepath = (String)msg.obj;
	        	shareRenRen(filepath);
	            break;
			}
		}
	};
	
	/**
	 * Started on a fresh Thread for each Renren tap because the HTTP GET below blocks. The inner
	 * catches swallow network errors, so a failed request only leaves bitmap unset.
	 */
	private Runnable saveRenRenFileRunnable = new Runnable() {
		
		@Override
		public void run() {
			try {
				Log.e("@@@","saveFileRunnable");
				HttpGet httpRequest = new HttpGet(cover_url); //取得资源对象    
				HttpClient httpclient = new DefaultHttpClient(); 
				try {    
				    HttpResponse httpResponse = httpclient.execute(httpRequest); //发起请求并等待响应
				    if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {       //判断是否请求成功
				        HttpEntity httpEntity = httpResponse.getEntity();                  //获取相应实体  
				        InputStream is = httpEntity.getContent();  
				        System.out.println(is.available());  
				        System.out.println("Get, Yes!");  
				        // Decodes straight from the response stream; decodeStream returns null for
				        // data it cannot decode, which the check below treats as a failed
				        // download.
				        bitmap = BitmapFactory.decodeStream(is);  //使用BitmapFactory将它转换成Bitmap   
				        is.close();  
				    }  
				} catch (ClientProtocolException e) {    
				    e.printStackTrace();  
				} catch (IOException e) {    
				    e.printStackTrace();  
				}  
				// Reached on a non-200 status, a network exception or an undecodable image; the
				// share still goes ahead without a picture.
				if (bitmap == null) {
					//图片获取失败，不带图片分享
					RenRenHandler.sendEmptyMessage(0);
					return;
				}
				SDCardUtil sdUtil = new SDCardUtil(context);
				if(sdUtil.isExistSDcard()) {
					Log.e("@@@","isExistSDcard");
		    		String fileName = cover_url.substring(cover_url.lastIndexOf("/"), cover_url.length());
		    		String filepathString = saveFile(bitmap,fileName);
		    		Log.e("@@@","isExistSDcard:"+filepathString);
		    		Message msgMessage = new Message();
		    		msgMessage.obj = filepathString;
		    		msgMessage.what = 1;
		    		RenRenHandler.sendMessage(msgMessage);
		    	}else {
		    		String fileName = cover_url.substring(cover_url.lastIndexOf("/"), cover_url.length());
		    		String filepathString = saveFileWithoutSDCard(bitmap,fileName);
		    		Message msgMessage = new Message();
		    		msgMessage.obj = filepathString;
		    		msgMessage.what = 1;
		    		RenRenHandler.sendMessage(msgMessage);
		    	}
			} catch (IOException e) {
				Log.e("@@@","IOException");
				RenRenHandler.sendEmptyMessage(0);
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Same steps as saveRenRenFileRunnable; only the target handler differs, so a fix in one body
	 * must be copied into the other.
	 */
	private Runnable saveSinaFileRunnable = new Runnable() {
			
			@Override
			public void run() {
				try {
					Log.e("@@@","saveFileRunnable");
					HttpGet httpRequest = new HttpGet(cover_url); //取得资源对象    
					HttpClient httpclient = new DefaultHttpClient(); 
					try {    
					    HttpResponse httpResponse = httpclient.execute(httpRequest); //发起请求并等待响应
					    if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {       //判断是否请求成功
					        HttpEntity httpEntity = httpResponse.getEntity();                  //获取相应实体  
					        InputStream is = httpEntity.getContent();  
					        System.out.println(is.available());  
					        System.out.println("Get, Yes!");  
					        bitmap = BitmapFactory.decodeStream(is);  //使用BitmapFactory将它转换成Bitmap   
					        is.close();  
					    }  
					} catch (ClientProtocolException e) {    
					    e.printStackTrace();  
					} catch (IOException e) {    
					    e.printStackTrace();  
					}  
					if (bitmap == null) {
						//图片获取失败，不带图片分享
						SinaHandler.sendEmptyMessage(0);
						return;
					}
					SDCardUtil sdUtil = new SDCardUtil(context);
					if(sdUtil.isExistSDcard()) {
						Log.e("@@@","isExistSDcard");
			    		String fileName = cover_url.substring(cover_url.lastIndexOf("/"), cover_url.length());
			    		String filepathString = saveFile(bitmap,fileName);
			    		Log.e("@@@","isExistSDcard:"+filepathString);
			    		Message msgMessage = new Message();
			    		msgMessage.obj = filepathString;
			    		msgMessage.what = 1;
			    		SinaHandler.sendMessage(msgMessage);
			    	}else {
			    		String fileName = cover_url.substring(cover_url.lastIndexOf("/"), cover_url.length());
			    		String filepathString = saveFileWithoutSDCard(bitmap,fileName);
			    		Message msgMessage = new Message();
			    		msgMessage.obj = filepathString;
			    		msgMessage.what = 1;
			    		SinaHandler.sendMessage(msgMessage);
			    	}
				} catch (IOException e) {
					Log.e("@@@","IOException");
					SinaHandler.sendEmptyMessage(0);
					e.printStackTrace();
				}
			}
		};
		

	@Override
	public void onDismiss(DialogInterface dialog) {
		
	}

	/**
	 * WeChat and Qzone share directly on the click thread. Sina and Renren start a new download
	 * thread on every tap, so repeated taps start parallel downloads that all write the shared
	 * bitmap field.
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.wechat_img:
			shareWechat();
			break;
		case R.id.qzone_img:
			shareQzone();
			break;
		case R.id.sina_img:
			try {
				new Thread(saveSinaFileRunnable).start();
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case R.id.renren_img:
			new Thread(saveRenRenFileRunnable).start();
			break;

		}
	}
	
	//QQ空间分享
	private void shareQzone() {
		QZone.ShareParams sp = new QZone.ShareParams();
		sp.setTitle(bookName);     //必须要              分享的标题
		sp.setText(book_detail);                                          //分享的文字   
		sp.setShareType(2);   
		sp.setImageUrl(cover_url);
		sp.setUrl(cover_url);
		Platform qzone = ShareSDK.getPlatform(QZone.NAME);
		// All three callbacks send their status code and dismiss the dialog only when the caller
		// passed a non-null handler; with a null handler the dialog stays open.
		qzone.setPlatformActionListener(new PlatformActionListener() {             //回调信息，可以在这里获取详细的分享信息
			
			@Override
			public void onError(Platform platform, int action, Throwable throwable) {
				
				if (handler!=null) {
					handler.sendEmptyMessage(0);
					if (dialog!=null) {
						dialog.dismiss();
					}
				}
			}
			
			@Override
			public void onComplete(Platform platform, int action, HashMap<String, Object> result) {
				
				if (handler!=null) {
					handler.sendEmptyMessage(1);
					if (dialog!=null) {
						dialog.dismiss();
					}
				}
			}
			
			@Override
			public void onCancel(Platform platform, int action) {
				
				if (handler!=null) {
					handler.sendEmptyMessage(2);
					if (dialog!=null) {
						dialog.dismiss();
					}
				}
			}
		});
		qzone.share(sp);                             //执行图文分享
	}

	
	//新浪微博分享
	private void shareSina(String filepath) {
		
		SinaWeibo.ShareParams sp = new SinaWeibo.ShareParams();
		sp.setText(book_detail);           									 //分享文本
		sp.setTitle(bookName);
		if (!filepath.equals("")) {
			sp.setImagePath(filepath);
		}
		Platform sinaWeibo = ShareSDK.getPlatform(SinaWeibo.NAME);
		sinaWeibo.setPlatformActionListener(new PlatformActionListener() {             //回调信息，可以在这里获取详细的分享信息
			
			@Override
			public void onError(Platform platform, int action, Throwable throwable) {
				Log.e("@@@","onError:"+throwable.getMessage().toString());
				if (handler!=null) {
					handler.sendEmptyMessage(0);
					if (dialog!=null) {
						dialog.dismiss();
					}
				}
			}
			
			@Override
			public void onComplete(Platform platform, int action, HashMap<String, Object> result) {
				
				if (handler!=null) {
					// The temp image is deleted only after a completed share; on error or cancel
					// it stays on disk. A later share of the same cover then reuses it, because
					// saveFile skips writing when the file exists.
					if (!filepath.equals("")) {
						//将图片删除保证合理利用空间
						FileUtil.deleteFile(new File(filepath));
					}
					
					handler.sendEmptyMessage(1);
					if (dialog!=null) {
						dialog.dismiss();
					}
				}
			}
			
			@Override
			public void onCancel(Platform platform, int action) {
				
				if (handler!=null) {
					handler.sendEmptyMessage(2);
					if (dialog!=null) {
						dialog.dismiss();
					}
				}
			}
		});
		sinaWeibo.share(sp);
	}
	//人人网分享
		private void shareRenRen(String filepath) {
			
			Renren.ShareParams sp = new Renren.ShareParams();
			sp.setText(book_detail);           									 //分享文本
			sp.setTitle(bookName);
			if (!filepath.equals("")) {
				sp.setImagePath(filepath);
			}
			sp.setComment("");
			Platform renren = ShareSDK.getPlatform(Renren.NAME);
			renren.setPlatformActionListener(new PlatformActionListener() {             //回调信息，可以在这里获取详细的分享信息
				
				@Override
				public void onError(Platform platform, int action, Throwable throwable) {
					
					if (handler!=null) {
						handler.sendEmptyMessage(0);
						if (dialog!=null) {
							dialog.dismiss();
						}
					}
				}
				
				@Override
				public void onComplete(Platform platform, int action, HashMap<String, Object> result) {
					
					if (handler!=null) {
						if (!filepath.equals("")) {
							//将图片删除保证合理利用空间
							FileUtil.deleteFile(new File(filepath));
						}
						
						
						handler.sendEmptyMessage(1);
						if (dialog!=null) {
							dialog.dismiss();
						}
					}
				}
				
				@Override
				public void onCancel(Platform platform, int action) {
					
					if (handler!=null) {
						handler.sendEmptyMessage(2);
						if (dialog!=null) {
							dialog.dismiss();
						}
					}
				}
			});
			renren.share(sp);
		}
	
		//微信分享
		private void shareWechat() {
			
			Platform.ShareParams sp = new Platform.ShareParams();
			sp.setTitle(bookName);
			sp.setText(book_detail);
			sp.setShareType(2);
			sp.setImageUrl(cover_url);
			Platform plat = ShareSDK.getPlatform(WechatMoments.NAME);
			plat.setPlatformActionListener(new PlatformActionListener() {
				
				@Override
				public void onError(Platform platform, int action, Throwable throwable) {
					if (handler!=null) {
						handler.sendEmptyMessage(0);
						if (dialog!=null) {
							dialog.dismiss();
						}
					}
				}
				
				@Override
				public void onComplete(Platform platform, int action, HashMap<String, Object> result) {
					if (handler!=null) {
						handler.sendEmptyMessage(1);
						if (dialog!=null) {
							dialog.dismiss();
						}
					}
				}
				
				@Override
				public void onCancel(Platform platform, int action) {
					if (handler!=null) {
						handler.sendEmptyMessage(2);
						if (dialog!=null) {
							dialog.dismiss();
						}
					}
				}
			});
			plat.share(sp);
		}
		
		/**
		* 保存图片到本地
		* @param bm
		* @param fileName
		* @throws IOException
		 */
		public String saveFile(Bitmap bm,String fileName) throws IOException {
			File dirFile = new File(StorageUtils.FILE_ROOT+"shareImg");  //目录转化成文件夹
			if (!dirFile.exists()) {              //如果不存在，那就建立这个文件夹
			dirFile.mkdir();
			}                                     //文件夹有啦，就可以保存图片啦
			File myCaptureFile = new File(StorageUtils.FILE_ROOT+"shareImg" + fileName);//在SD卡下建立文件        
			if (!myCaptureFile.exists()) {
			BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(myCaptureFile));
			try {
			bm.compress(Bitmap.CompressFormat.JPEG, 80, bos);//把数据写入文件
			bos.flush();
			} finally {
			bos.close();            //记得要保存、关闭文件流啊，不然可能会出错
			}
			}
			return myCaptureFile.getAbsolutePath();
		}
		/**
		 * Creates a directory under a relative data path, but builds the image path from
		 * StorageUtils.FILE_ROOT exactly as saveFile does, so the file location and returned path
		 * match saveFile's.
		 */
		public String saveFileWithoutSDCard(Bitmap bm,String fileName) throws IOException {
			File dirFile = new File("data/data/com.pelnevo.bookcollege/"+"shareImg");  //目录转化成文件夹
			if (!dirFile.exists()) {              //如果不存在，那就建立这个文件夹
				dirFile.mkdir();
			}                                     //文件夹有啦，就可以保存图片啦
			File myCaptureFile = new File(StorageUtils.FILE_ROOT+"shareImg" + fileName);
			if (!myCaptureFile.exists()) {
				BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(myCaptureFile));
				try {
					bm.compress(Bitmap.CompressFormat.JPEG, 80, bos);//把数据写入文件
					bos.flush();
				} finally {
					bos.close();            //记得要保存、关闭文件流啊，不然可能会出错
				}
			}
			return myCaptureFile.getAbsolutePath();
		}
		
		/** 
		* 获取网络图片，
		* @param path
		* @return
		* @throws Exception
		 */
		public InputStream getImageStream(String path) throws Exception { 
	        URL url = new URL(path); 
	        HttpURLConnection conn = (HttpURLConnection) url.openConnection(); 
	        conn.setConnectTimeout(20 * 1000); 
	        conn.setRequestMethod("POST"); 
	        if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) { 
	                return conn.getInputStream(); 
	        } 
	        return null; 
		} 
}
