/*
 * Runs one worker thread that hands queued download tasks to DownloadTask while fewer than ten are
 * running, and tracks each task as waiting, running or paused. Callers on other threads add,
 * pause, continue and delete tasks by URL; the worker polls the queue and records each task as
 * running before executing it. Each task's listener turns progress, completion and errors into
 * broadcasts on RECEIVER_ACTION, limited to this app, and progress also saves the downloaded size
 * through DownloadDao. The constructor restores unfinished records of the current user, and the
 * thread starts when the first task is queued.
 */
package com.pelnevo.bookcollege.offline;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.pelnevo.bookcollege.database.DownloadDB;
import com.pelnevo.bookcollege.model.DownloadModel;
import com.pelnevo.bookcollege.sp.UserSP;
import com.pelnevo.bookcollege.util.SDCardUtil;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class DownloadControl extends Thread {
	private static final String TAG = DownloadControl.class.getSimpleName();

	/**
	 * poll hands out a task only while fewer than this many are in mDownloadingTasks.
	 */
	private final static int MAX_DOWNLOAD_THREAD_COUNT = 10;
	/**
	 * addTask refuses a new URL with a "taskerror" broadcast once waiting, running and paused
	 * tasks together reach this count.
	 */
	private final static int MAX_TASK_COUNT = 100;

	/**
	 * FIFO of tasks waiting for a download slot. get and remove(int) reach into it by index as a
	 * LinkedList. The worker thread polls it while the main thread offers and removes, so each
	 * access holds its lock.
	 */
	class TaskQueue {
		private Queue<DownloadTask> taskQueue;

		public TaskQueue() {
			super();
			taskQueue = new LinkedList<DownloadTask>();
		}

		// Blocks until a download slot is free and a task is queued.
		public DownloadTask poll() {
			while (true) {
				synchronized (this) {
					// The running count is read under this queue's lock; only the worker's run
					// adds to that list, so between this check and its add the count can only
					// fall.
					if (mDownloadingTasks.size() < MAX_DOWNLOAD_THREAD_COUNT) {
						DownloadTask task = taskQueue.poll();
						if (task != null) {
							return task;
						}
					}
				}

				// The lock is released before sleeping, so offer and remove from other threads can
				// go ahead during the one-second wait; an interrupt is only printed and polling
				// carries on.
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		public synchronized void offer(DownloadTask task) {
			taskQueue.offer(task);
		}

		/**
		 * An index at or past the end gives null; a negative one makes LinkedList.get throw.
		 */
		public synchronized DownloadTask get(int i) {
			if (i >= size()) {
				return null;
			}
			return ((LinkedList<DownloadTask>) taskQueue).get(i);
		}

		public synchronized int size() {
			return taskQueue.size();
		}

		/**
		 * Removes by position through get, so an index past the end becomes remove(null).
		 */
		public synchronized boolean remove(int i) {
			DownloadTask task = get(i);
			return taskQueue.remove(task);
		}

		public synchronized boolean remove(DownloadTask task) {
			return taskQueue.remove(task);
		}
	}
	
	
	/**
	 * Tasks handed to execute and not yet finished, failed, deleted or paused; the worker and
	 * other threads both change it, hence the synchronized wrapper.
	 */
	private List<DownloadTask> mDownloadingTasks;
	private TaskQueue mTaskQueue;
	private List<DownloadTask> mPausedTasks;
	private Context mContext;
	private DownloadDao mDao;
	/**
	 * Set true just before start and never set false in this class, so run keeps looping.
	 */
	private boolean isRunning = false;
	private DownloadDB db ;
	public DownloadControl(Context context) {
		this.mContext = context;
		mDao = new DownloadDao(context);
		mTaskQueue = new TaskQueue();
		mDownloadingTasks = Collections.synchronizedList(new ArrayList<DownloadTask>());
		mPausedTasks = new ArrayList<DownloadTask>();

		// Restoring tasks may already start the worker through addTask; a failed mkdir is only
		// printed.
		initTask();
		try {
			StorageUtils.mkdir();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void run() {
		super.run();
		// Each pass blocks in poll until a slot and a task are both free, and adds the task to the
		// running list before execute so the next slot check counts it.
		while (isRunning) {
			DownloadTask task = mTaskQueue.poll();
			mDownloadingTasks.add(task);
			task.execute();
		}
	}

	/**
	 * An empty user ID skips the lookup; a non-numeric one makes Integer.valueOf throw
	 * NumberFormatException.
	 */
	private void initTask() {
		db = DownloadDB.getInstance(mContext);
		String uid =new UserSP(mContext).getUserID();
		ArrayList<DownloadModel> models =null;
		if(!uid.equals("")){
			models = db.getDownloadModels(Integer.valueOf(uid));
		}
		
		if(models!= null&& models.size()> 0){
			for (int i = 0; i < models.size(); i++) {
				try {
					// Status 1 records are queued again. Status 2 records go straight to the
					// paused list, so continueTask can resume them.
					if(models.get(i).getDownloadStatus() ==DownloadConstants.STATUS_DOWNLOADING){
						DownloadTask task = newDownloadTask(models.get(i).getUrl());
						addTask(task);
					}
					if(models.get(i).getDownloadStatus() ==2){
						mPausedTasks.add(newDownloadTask(models.get(i).getUrl()));
					}
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private DownloadTask newDownloadTask(String url)
			throws MalformedURLException {
		// Each task gets its own listener, which reports back into this controller's lists and
		// broadcasts.
		DownloadTask.DownloadTaskListener taskListener = new DownloadTask.DownloadTaskListener() {
			@Override
			public void updateProgress(DownloadTask task) {
				Intent nofityIntent = new Intent(
						DownloadConstants.RECEIVER_ACTION);
				nofityIntent.putExtra("type", 0);

				long total = task.getTotalSize();
				long download = task.getDownloadSize();
				long speed = task.getDownloadSpeed();
				long percent = task.getDownloadPercent();
				// The downloaded byte count is saved on every progress report, before the
				// broadcast is sent.
				mDao.updateCurrentSizeByUrl(task.getUrl(), download);

				// -1 stands for unknown when speed is 0. Example: total 5,000,000, download
				// 1,000,000, speed 2,000 gives 4,000,000 / 2,000 / 1000 = 2, in integer division.
				int time = -1;
				if (speed != 0) {
					time = (int) ((total - download) / speed / 1000);
				}
				
				Log.e("download","total/download/speed/time/progress\\"+total+"/"+download+"/"+speed+"/"+time+"/"+percent);
				nofityIntent.putExtra("process_total", total);
				nofityIntent.putExtra("process_download", download);
				nofityIntent.putExtra("process_speed", speed);
				nofityIntent.putExtra("process_time", time);
				// Sent as a String; the receiver parses it with Integer.valueOf.
				nofityIntent.putExtra("process_progress", String.valueOf(percent));
				nofityIntent.putExtra("url", task.getUrl());
				sendDownloadBroadcast(nofityIntent);
				Log.e("download", "send broadcast");
			}

			@Override
			public void finishDownload(DownloadTask task) {
				// completeTask broadcasts type 1 only if the task is still in the running list.
				completeTask(task, 1);
			}

			@Override
			public void errorDownload(DownloadTask task, Throwable error) {
				errorTask(task, error);
			}
		};
		DownloadTask task = new DownloadTask(mContext, url,
				StorageUtils.FILE_ROOT, taskListener);
		return task;
	}

	public void addTask(String url) {
		Log.d("download", "add task");
		Log.d("download", "url " + url);
		// If isSDCardPresent is false, SDCardUtil is asked as well. Only when both report no card
		// is type 6 sent, with error_info "sderror".
		if (StorageUtils.isSDCardPresent()) {
		} else {
			SDCardUtil sdCardUtil = new SDCardUtil(mContext);
			boolean existSDCard = sdCardUtil.isExistSDcard();
			if (!existSDCard) {
				Intent nofityIntent = new Intent(
						DownloadConstants.RECEIVER_ACTION);
				nofityIntent.putExtra("type", 6);
				nofityIntent.putExtra("error_info", "sderror");
				nofityIntent.putExtra("url", url);
				sendDownloadBroadcast(nofityIntent);
				return;
			}
		}
		// Writability is checked even when SDCardUtil found a card that StorageUtils did not.
		if (!StorageUtils.isSdCardWrittenable()) {
			Intent nofityIntent = new Intent(DownloadConstants.RECEIVER_ACTION);
			nofityIntent.putExtra("type", 6);
			nofityIntent.putExtra("error_info", "sderror");
			nofityIntent.putExtra("url", url);
			sendDownloadBroadcast(nofityIntent);
		} else if (getTotalTaskCount() >= MAX_TASK_COUNT) {
			Intent nofityIntent = new Intent(DownloadConstants.RECEIVER_ACTION);
			nofityIntent.putExtra("type", 6);
			nofityIntent.putExtra("error_info", "taskerror");
			nofityIntent.putExtra("url", url);
			sendDownloadBroadcast(nofityIntent);
		} else {
			DownloadTask task;
			try {
				task = newDownloadTask(url);
				addTask(task);
			} catch (MalformedURLException e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}
	}

	/**
	 * Broadcasts type 5 for the waiting task, queues it, and starts the thread on first use, since
	 * a Thread may be started only once.
	 */
	private void addTask(DownloadTask task) {
		waitTask(task);
		mTaskQueue.offer(task);
		if (!isAlive()) {
			isRunning = true;
			start();
		}
	}

	/**
	 * Only a running task can be paused; a URL still queued or already paused is ignored.
	 */
	public void pauseTask(String url) {
		for (int i = 0; i < mDownloadingTasks.size(); i++) {
			DownloadTask task = mDownloadingTasks.get(i);
			if (task != null && task.getUrl().equals(url)) {
				pauseTask(task);
				break;
			}
		}
	}

	/**
	 * The stopped task is dropped and a new task for the same URL is kept, so continueTask queues
	 * a fresh DownloadTask.
	 */
	private void pauseTask(DownloadTask task) {
		if (task != null) {
			task.pause();
			String url = task.getUrl();
			try {
				mDownloadingTasks.remove(task);
				task = newDownloadTask(url);
				mPausedTasks.add(task);
			} catch (MalformedURLException e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}
	}

	/**
	 * Looks in the running list, the queue and the paused list in turn, removing the first match
	 * in each.
	 */
	public void deleteTask(String url) {
		for (int i = 0; i < mDownloadingTasks.size(); i++) {
			DownloadTask task = mDownloadingTasks.get(i);
			if (task != null && task.getUrl().equals(url)) {
				String filePath = StorageUtils.FILE_ROOT
						+ NetworkUtils.getFileNameFromUrl(task.getUrl());
				File file = new File(filePath);
				if (file.exists())
					file.delete();
				task.delete();
				// completeTask removes the task from the running list and broadcasts type 3, since
				// it is still listed there.
				completeTask(task, 3);
				break;
			}
		}

		// TaskQueue's methods lock this same object, so holding it across the loop keeps size, get
		// and remove consistent against the worker's poll.
		synchronized (mTaskQueue) {
			for (int i = 0; i < mTaskQueue.size(); i++) {
				DownloadTask task = mTaskQueue.get(i);
				if (task != null && task.getUrl().equals(url)) {
					mTaskQueue.remove(task);
					break;
				}
			}
		}

		// A paused task is removed silently, with no broadcast.
		for (int i = 0; i < mPausedTasks.size(); i++) {
			DownloadTask task = mPausedTasks.get(i);
			if (task != null && task.getUrl().equals(url)) {
				mPausedTasks.remove(task);
				break;
			}
		}
	}

	private void waitTask(DownloadTask task) {
		Intent nofityIntent = new Intent(DownloadConstants.RECEIVER_ACTION);
		nofityIntent.putExtra("type", 5);
		nofityIntent.putExtra("url", task.getUrl());
		sendDownloadBroadcast(nofityIntent);
	}

	/**
	 * A callback for a task no longer running, such as one already paused, deleted or failed,
	 * sends nothing.
	 */
	private void completeTask(DownloadTask task, int type) {
		if (mDownloadingTasks.contains(task)) {
			mDownloadingTasks.remove(task);
			Intent nofityIntent = new Intent(DownloadConstants.RECEIVER_ACTION);
			nofityIntent.putExtra("type", type);
			nofityIntent.putExtra("url", task.getUrl());
			sendDownloadBroadcast(nofityIntent);
		}
	}

	/**
	 * Type 6 carries the Throwable itself as the Serializable error_code extra and its message as
	 * error_info.
	 */
	private void errorTask(DownloadTask task, Throwable error) {
		if (mDownloadingTasks.contains(task)) {
			Log.e("download", "ERROR " + error.toString());
			mDownloadingTasks.remove(task);
			Intent nofityIntent = new Intent(DownloadConstants.RECEIVER_ACTION);
			nofityIntent.putExtra("type", 6);
			if (error != null) {
				nofityIntent.putExtra("error_code", error);
				nofityIntent.putExtra("error_info", error.getMessage());
			}
			nofityIntent.putExtra("url", task.getUrl());
			sendDownloadBroadcast(nofityIntent);
		}
	}

	public void continueTask(String url) {
		if (mPausedTasks != null) {
			Log.e("download", "mPausedTasks size:" + mPausedTasks.size());
		}
		// The bound j is read once; the loop ends at the first matching URL, right after the list
		// changes.
		for (int i = 0, j = mPausedTasks.size(); i < j; i++) {
			Log.e("download", "mPausedTasks.size():" + mPausedTasks.size());
			DownloadTask task = mPausedTasks.get(i);
			if (task == null) {
				Log.e("download", "task == null");
			}
			if (task != null && task.getUrl().equals(url)) {
				Log.e("download", "control continueTask(task)");
				continueTask(task);
				break;
			}
		}
	}

	private void continueTask(DownloadTask task) {
		if (task != null) {
			Log.e("download", "mTaskQueue.offer(task):" + mTaskQueue.size());
			// The task leaves the paused list before joining the queue, so getTotalTaskCount does
			// not count it twice.
			mPausedTasks.remove(task);
			mTaskQueue.offer(task);
			// A paused task restored at start-up may come before any addTask started the worker.
			if (!isAlive()) {
				isRunning = true;
				start();
			}
		}
	}

	private void sendDownloadBroadcast(Intent intent) {
		// setPackage limits delivery to receivers inside this app.
		intent.setPackage(mContext.getPackageName());
		mContext.sendBroadcast(intent);
	}

	/**
	 * Sum of waiting, running and paused tasks, compared with MAX_TASK_COUNT in addTask.
	 */
	private int getTotalTaskCount() {
		return mTaskQueue.size() + mDownloadingTasks.size()
				+ mPausedTasks.size();
	}
}
