/*
 * Opens a book by unpacking its zip into the "pathTemp" directory on a background thread and
 * searching there for the directory holding document.st. The result is posted to the UI thread's
 * showBook, which either warns and finishes or adds a full-size MTopLayout to main_frame and
 * starts the content. onResume, onPause and onDestroy are forwarded to topLayout once it exists,
 * and the destroyed flag stops showBook from acting after the activity is gone.
 */
package com.pelnevo.bookcollege.dreambook;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.pelnevo.bookcollege.R;
import com.pelnevo.bookcollege.ui.NewToast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kr.co.welrirex.playercore.MTopLayout;

/**
 * 阅读器：把书的 zip（extra "path"，带或不带 ".zip"）解压到 extra "pathTemp"，
 * 再从含 document.st 的目录启动 MTopLayout。
 */
public class DreambookActivity extends Activity {
	private static final String TAG = "DreambookActivity";
	private MTopLayout topLayout;
	private boolean destroyed;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dreambook);
		String path = getIntent().getStringExtra("path");
		// Appends ".zip" when missing: "book" becomes "book.zip", and "book.zip" is unchanged.
		final File zip = new File(path.endsWith(".zip") ? path : path + ".zip");
		final File temp = new File(getIntent().getStringExtra("pathTemp"));
		new Thread() {
			@Override
			public void run() {
				// A failed unzip yields null without searching.
				final File contentDir = unzip(zip, temp) ? findContentDir(temp) : null;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showBook(contentDir);
					}
				});
			}
		}.start();
	}

	private void showBook(File contentDir) {
		// The worker may finish after the activity is destroyed. Both the flag write in onDestroy
		// and this read run on the UI thread.
		if (destroyed) {
			return;
		}
		findViewById(R.id.progress_dream).setVisibility(View.GONE);
		if (contentDir == null) {
			NewToast.makeText(this, R.drawable.warning, getString(R.string.contents_not_found_error),
					Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		// Assigned only here, so lifecycle calls made before loading finishes skip topLayout.
		topLayout = new MTopLayout(this);
		((FrameLayout) findViewById(R.id.main_frame)).addView(topLayout, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		topLayout.startContent(contentDir.getAbsolutePath(), false);
	}

	private static boolean unzip(File zip, File dir) {
		// A missing path or a directory returns false instead of throwing.
		if (!zip.isFile()) {
			return false;
		}
		ZipInputStream in = null;
		try {
			in = new ZipInputStream(new BufferedInputStream(new FileInputStream(zip)));
			// The trailing separator makes the prefix test exact, so an entry resolving into a
			// sibling such as "temp2" next to "temp" fails the check.
			String root = dir.getCanonicalPath() + File.separator;
			byte[] buffer = new byte[8192];
			ZipEntry entry;
			while ((entry = in.getNextEntry()) != null) {
				File out = new File(dir, entry.getName());
				// Entries whose resolved path leaves the directory, such as "../x", are skipped
				// and not written.
				if (!out.getCanonicalPath().startsWith(root)) {
					continue; // 不写到 pathTemp 之外
				}
				if (entry.isDirectory()) {
					out.mkdirs();
					continue;
				}
				// Parent directories are created here because a file entry may arrive without its
				// directory entry.
				out.getParentFile().mkdirs();
				FileOutputStream fos = new FileOutputStream(out);
				try {
					int n;
					// read returns -1 at the end of the current entry, not the end of the archive.
					while ((n = in.read(buffer)) != -1) {
						fos.write(buffer, 0, n);
					}
				} finally {
					fos.close();
				}
			}
			// Also true for an archive with no entries; findContentDir then decides whether
			// content exists.
			return true;
		} catch (IOException e) {
			// Files written before the error stay in the directory.
			Log.e(TAG, "unzip " + zip, e);
			return false;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					Log.e(TAG, "unzip " + zip, e);
				}
			}
		}
	}

	/** 含 document.st 的目录：pathTemp 本身或其下的子目录 */
	private static File findContentDir(File dir) {
		// Searches depth-first, checking the directory itself before its children, and returns the
		// first match. Children are visited in listFiles order, and listFiles gives null for an
		// unreadable directory.
		if (new File(dir, "document.st").isFile()) {
			return dir;
		}
		File[] children = dir.listFiles();
		if (children != null) {
			for (File child : children) {
				if (child.isDirectory()) {
					File found = findContentDir(child);
					if (found != null) {
						return found;
					}
				}
			}
		}
		return null;
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (topLayout != null) {
			topLayout.onResume();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (topLayout != null) {
			topLayout.onPause();
		}
	}

	@Override
	protected void onDestroy() {
		// Set first, so a pending showBook sees it and returns.
		destroyed = true;
		if (topLayout != null) {
			topLayout.onDestroy();
		}
		super.onDestroy();
	}
}
