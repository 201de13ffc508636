/*
 * Downloads one URL into a local file on a thread of its own and reports progress, completion or
 * failure to a listener. download() resumes from the current file length when the server answers
 * 206, starts over on 200, then streams 8 KB chunks. post() hands each result to the main thread,
 * where the fields the getters read are updated. pause() and delete() only set volatile flags,
 * which the loop and the posted runnables check, so a stop takes effect once the current read
 * returns.
 */
package com.pelnevo.bookcollege.offline;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * 在后台线程把 url 下载到 path + 文件名；已有的部分文件用 Range 续传。
 * 回调在主线程执行，getter 给出最近一次回调时的数值；暂停或删除之后不再回调。
 */
public class DownloadTask {
	private static final String TAG = "DownloadTask";
	/**
	 * Message kinds that post() sends to the main thread. Only PROGRESS and FINISH change the size
	 * fields.
	 */
	private static final int PROGRESS = 0, FINISH = 1, ERROR = 2;

	public interface DownloadTaskListener {
		void updateProgress(DownloadTask task);

		void finishDownload(DownloadTask task);

		void errorDownload(DownloadTask task, Throwable error);
	}

	private final String url;
	private final URL httpUrl;
	private final File file;
	private final DownloadTaskListener listener;
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * These are volatile because they are set from the caller's thread and read by the download
	 * thread.
	 */
	private volatile boolean paused, deleted;
	/**
	 * These are written only inside runnables on the main thread, so the getters are meant to be
	 * read there.
	 */
	private long totalSize, downloadSize, downloadSpeed;

	public DownloadTask(Context context, String url, String path, DownloadTaskListener listener)
			throws MalformedURLException {
		this.url = url;
		this.httpUrl = new URL(url);
		// The path is joined to the file name directly, so path must end with a separator, as
		// StorageUtils.FILE_ROOT does.
		this.file = new File(path + NetworkUtils.getFileNameFromUrl(url));
		this.listener = listener;
	}

	/**
	 * Each call starts a new thread. Calling it twice would run two downloads into the same file.
	 */
	public void execute() {
		new Thread("download " + url) {
			@Override
			public void run() {
				download();
			}
		}.start();
	}

	private void download() {
		HttpURLConnection conn = null;
		InputStream in = null;
		FileOutputStream out = null;
		try {
			// The length of the partial file is the resume offset; a file that does not exist
			// gives 0, so no Range header is sent.
			long start = file.length();
			conn = (HttpURLConnection) httpUrl.openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			if (start > 0) {
				conn.setRequestProperty("Range", "bytes=" + start + "-");
			}
			int code = conn.getResponseCode();
			// 暂停时文件已下完：续传的 Range 得到 416，文件是完整的
			if (code == 416 && ("bytes */" + start).equals(conn.getHeaderField("Content-Range"))) {
				post(FINISH, null, start, start, 0);
				return;
			}
			if (code == HttpURLConnection.HTTP_OK) {
				// The server ignored the Range and sent the whole body, so the offset goes back to
				// 0 and the file is overwritten rather than appended.
				start = 0;
			} else if (code != HttpURLConnection.HTTP_PARTIAL) {
				throw new DownloadException(StatusCode.ERROR_URL);
			}
			long length = conn.getContentLength();
			// Example: 1000 bytes on disk and a Content-Length of 4000 give a total of 5000. A
			// missing length gives -1, meaning the size is unknown.
			long total = length < 0 ? -1 : start + length, done = start;
			file.getParentFile().mkdirs();
			// Only the bytes still to come are compared with the free space, not the full file
			// size.
			if (length > file.getParentFile().getUsableSpace()) {
				throw new DownloadException(StatusCode.ERROR_NOMEMORY);
			}
			in = conn.getInputStream();
			// The file is appended only when resuming. With start 0 it is truncated.
			out = new FileOutputStream(file, start > 0);
			byte[] buffer = new byte[8192];
			long begin = System.currentTimeMillis(), lastTime = 0, lastPercent = -1;
			int n;
			// 读完一块后先看是否已暂停/删除，再写文件，免得续传的新任务与本线程同时写
			while ((n = in.read(buffer)) != -1 && !paused && !deleted) {
				out.write(buffer, 0, n);
				done += n;
				long now = System.currentTimeMillis();
				// With a total of 5000 and 2500 bytes done, this gives 50. An unknown or zero
				// total always reports 0.
				long percent = total > 0 ? done * 100 / total : 0;
				// A callback is posted only when the percent changes or a second has passed, so
				// the main thread is not flooded.
				if (percent != lastPercent || now - lastTime >= 1000) {
					lastPercent = percent;
					lastTime = now;
					// Speed is in bytes per millisecond over this session. For example, 512000 new
					// bytes in 2000 ms gives 256. Math.max avoids dividing by zero in the first
					// millisecond.
					post(PROGRESS, null, total, done, (done - start) / Math.max(1, now - begin));
				}
			}
			// A stopped download leaves without any callback; the finally block still closes
			// streams and removes a deleted file.
			if (paused || deleted) {
				return;
			}
			// Ending the stream short of the announced length counts as an interruption, not a
			// finish.
			if (total >= 0 && done != total) {
				throw new DownloadException(StatusCode.ERROR_DOWNLOAD_INTERRUPT);
			}
			// The stream is closed before FINISH so the listener sees a fully flushed file. The
			// second close in finally has no effect.
			out.close();
			// Reporting done as the total means an unknown length still finishes with a total
			// equal to the bytes written.
			post(FINISH, null, done, done, 0);
		} catch (DownloadException e) {
			// Error messages carry zeros, but the ERROR branch leaves the size fields unchanged,
			// so the getters keep their last values.
			post(ERROR, e, 0, 0, 0);
		} catch (IOException e) {
			Log.e(TAG, url, e);
			// Network and file errors are logged and then reported to the listener as an
			// interrupted download.
			post(ERROR, new DownloadException(StatusCode.ERROR_DOWNLOAD_INTERRUPT), 0, 0, 0);
		} finally {
			try {
				if (out != null) {
					out.close();
				}
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
				Log.e(TAG, url, e);
			}
			if (conn != null) {
				conn.disconnect();
			}
			if (deleted) {
				// The file is removed only after the streams are closed above.
				file.delete();
			}
		}
	}

	private void post(final int what, final Throwable error, final long total, final long done, final long speed) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Messages queued before a pause or delete are dropped here, on the main thread.
				if (paused || deleted) {
					return;
				}
				if (what == PROGRESS) {
					totalSize = total;
					downloadSize = done;
					downloadSpeed = speed;
					listener.updateProgress(DownloadTask.this);
				} else if (what == FINISH) {
					totalSize = total;
					downloadSize = done;
					listener.finishDownload(DownloadTask.this);
				} else {
					listener.errorDownload(DownloadTask.this, error);
				}
			}
		});
	}

	/** 停止下载，保留已下载的部分文件 */
	public void pause() {
		paused = true;
	}

	/** 停止下载并删除文件 */
	public void delete() {
		deleted = true;
	}

	public String getUrl() {
		return url;
	}

	public long getTotalSize() {
		return totalSize;
	}

	public long getDownloadSize() {
		return downloadSize;
	}

	/** 字节/毫秒 */
	public long getDownloadSpeed() {
		return downloadSpeed;
	}

	public long getDownloadPercent() {
		// Example: 2048 of 4096 bytes gives 50. An unknown total, -1 or 0, gives 0.
		return totalSize > 0 ? downloadSize * 100 / totalSize : 0;
	}
}
