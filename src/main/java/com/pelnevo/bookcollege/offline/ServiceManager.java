/*
 * Keeps one download front end per application context and forwards every add, pause, continue and
 * delete call, keyed by URL, to a DownloadControl it owns.
 */
package com.pelnevo.bookcollege.offline;

import android.content.Context;

/**
 * 应用内唯一的下载管理入口，把任务交给 DownloadControl。
 */
public class ServiceManager {
	private static ServiceManager instance;
	private final Context context;
	private final DownloadControl control;

	private ServiceManager(Context context) {
		this.context = context;
		this.control = new DownloadControl(context);
	}

	/**
	 * Synchronized so that two threads calling at once cannot each build a DownloadControl.
	 */
	public static synchronized ServiceManager getInstance(Context context) {
		// The application context is compared by identity. A different Application object replaces
		// the instance along with its DownloadControl.
		Context app = context.getApplicationContext();
		// 每个 Application 一个（MyApplication 启动时创建，同时恢复未完成的下载）
		if (instance == null || instance.context != app) {
			instance = new ServiceManager(app);
		}
		return instance;
	}

	/**
	 * Each task method passes the URL through unchanged; DownloadControl decides what happens.
	 */
	public void addTask(String url) {
		control.addTask(url);
	}

	public void pauseTask(String url) {
		control.pauseTask(url);
	}

	public void continueTask(String url) {
		control.continueTask(url);
	}

	public void deleteTask(String url) {
		control.deleteTask(url);
	}
}
