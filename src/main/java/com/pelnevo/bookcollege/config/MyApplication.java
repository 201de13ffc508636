/*
 * Runs once per process start. It gets the offline ServiceManager instance, initializes ShareSDK,
 * chooses an image cache folder, configures the shared ImageLoader with that folder and builds
 * four DisplayImageOptions sets. Other code reads those sets through static fields, which stay
 * null until onCreate has finished, so they are only usable after the application object is
 * created.
 */
package com.pelnevo.bookcollege.config;

import android.app.Application;
import android.content.Context;
import android.os.Environment;
import android.util.Log;

import cn.sharesdk.framework.ShareSDK;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.pelnevo.bookcollege.R;
import com.pelnevo.bookcollege.offline.ServiceManager;

import java.io.File;

public class MyApplication extends Application {
	private Context context;

	public MyApplication() {
		super();
		// Stores the application itself as the Context handed to ServiceManager and ShareSDK; it
		// is only used in onCreate, after the framework has attached the base context.
		this.context = this;
	}

	private File cacheImageDir;
	public static final String SdCardPath = Environment.getExternalStorageDirectory().getAbsolutePath()
			+ "/Android/data/com.pelnevo.bookcollege/cache/Image";

	public final String PICTURE_PATH = "/Image";

	private DisplayImageOptions option;

	public static DisplayImageOptions storeImageOptions, bookImageOptions, recommandImageOptions, commentImageOptions;

	@Override
	public void onCreate() {
		super.onCreate();
		Log.e("@@@", "application create");
		ServiceManager.getInstance(context);

		// 分享
		ShareSDK.initSDK(context);

		// sdcard
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			cacheImageDir = new File(SdCardPath);
		} else {
			cacheImageDir = new File(getApplicationContext().getFilesDir().getPath() + PICTURE_PATH);
		}
		// Create global configuration and initialize ImageLoader with this
		// configuration
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
				.threadPriority(Thread.NORM_PRIORITY - 2).denyCacheImageMultipleSizesInMemory()
				.discCacheFileNameGenerator(new Md5FileNameGenerator()).tasksProcessingOrder(QueueProcessingType.LIFO)
				.writeDebugLogs().discCache(new UnlimitedDiscCache(cacheImageDir)).build();

		// Must run before any ImageLoader display call that uses the options below.
		ImageLoader.getInstance().init(config);

		// Each options set uses one placeholder drawable while loading, on failure and for an
		// empty URI, and caches results in memory and on disk.
		storeImageOptions = new DisplayImageOptions.Builder().showStubImage(R.drawable.store_shopimage)
				.showImageOnFail(R.drawable.store_shopimage).showImageForEmptyUri(R.drawable.store_shopimage)
				.cacheInMemory(true).cacheOnDisc(true).build();

		bookImageOptions = new DisplayImageOptions.Builder().showStubImage(R.drawable.user_bookimage)
				.showImageOnFail(R.drawable.user_bookimage).showImageForEmptyUri(R.drawable.user_bookimage)
				.cacheInMemory(true).cacheOnDisc(true).build();

		recommandImageOptions = new DisplayImageOptions.Builder().showStubImage(R.drawable.gg_image_recommand_default)
				.showImageOnFail(R.drawable.gg_image_recommand_default)
				.showImageForEmptyUri(R.drawable.gg_image_recommand_default).cacheInMemory(true).cacheOnDisc(true)
				.build();

		commentImageOptions = new DisplayImageOptions.Builder().showStubImage(R.drawable.pad_store_comment_image1)
				.showImageOnFail(R.drawable.pad_store_comment_image1)
				.showImageForEmptyUri(R.drawable.pad_store_comment_image1).cacheInMemory(true).cacheOnDisc(true)
				.build();
	}

}
