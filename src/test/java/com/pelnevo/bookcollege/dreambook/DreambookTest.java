/*
 * Robolectric tests for the book reader. DreambookActivity unpacks a book zip into a temp folder
 * and hands that folder to MTopLayout's static content dir, which the tests poll to know the
 * unpacking is done. That static is cleared after each test and between books, so a wait on it is
 * never met by an earlier book. The other tests check that MTopLayout restores the canvas clip
 * after drawing an app object. They also check that AudioManager can record again after a failed
 * start, using a BusyMicrophone shadow.
 */
package com.pelnevo.bookcollege.dreambook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.MediaRecorder;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import com.pelnevo.bookcollege.R;
import com.pelnevo.bookcollege.TestServer;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import kr.co.welrirex.playercore.AudioManager;
import kr.co.welrirex.playercore.MTopLayout;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DreambookTest {

	@BeforeClass
	public static void server() {
		TestServer.start();
	}

	@After
	public void reset() {
		// Clearing the static makes a non-null content dir in the next test belong to that test's
		// book.
		MTopLayout.setContentDir(null);
	}

	/** A downloaded book as the bookshelf keeps it: <dir>/name.zip; returns the zip. */
	private static File book(String name, byte[] zip) throws Exception {
		// The zip is written into the app's external files dir as name.zip. Stripping ".zip" from
		// its path gives the folder form of the same book.
		File f = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), name + ".zip");
		Files.write(f.toPath(), zip);
		return f;
	}

	private static DreambookActivity open(String path, String pathTemp) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DreambookActivity.class);
		intent.putExtra("path", path).putExtra("pathTemp", pathTemp);
		return Robolectric.buildActivity(DreambookActivity.class, intent).setup().get();
	}

	@Test
	public void unpacksTheBookAndStartsItsContentForBothFormsOfPath() throws Exception {
		byte[] zip;
		// The served trial zip is fetched by turning the server's mobile base URL into its /files/
		// path.
		try (InputStream in = new URL(TestServer.start().replace("/zh-CN/Mobile/Mobile/", "/files/book101_trial.zip"))
				.openStream()) {
			zip = in.readAllBytes();
		}
		for (String name : new String[] { "withzip", "withoutzip" }) {
			File f = book(name, zip);
			// For example, <dir>/withoutzip.zip becomes <dir>/withoutzip, the path form given to
			// the reader without the extension.
			String base = f.getAbsolutePath().replace(".zip", "");
			String temp = base + "/temp";
			// "withzip" passes the zip's own path and "withoutzip" the bare base path. Both must
			// end with the same temp content dir.
			DreambookActivity reader = open(name.equals("withzip") ? f.getAbsolutePath() : base, temp);
			TestServer.await(() -> MTopLayout.getContentDir() != null);
			assertEquals(temp, MTopLayout.getContentDir());
			// The "(trial)" text shows that document.st came from the trial zip and was extracted
			// as written.
			assertTrue(new String(Files.readAllBytes(new File(temp, "document.st").toPath()), "UTF-8").contains("(trial)"));
			assertTrue(((FrameLayout) reader.findViewById(R.id.main_frame)).getChildAt(0) instanceof MTopLayout);
			assertEquals(View.GONE, reader.findViewById(R.id.progress_dream).getVisibility());
			// Cleared again so the next pass's await waits for the second book rather than the
			// first.
			MTopLayout.setContentDir(null);
		}
	}

	@Test
	public void findsTheContentInASubfolderAndRefusesABookWithoutIt() throws Exception {
		// zip() writes each entry with its own name as content. Here document.st sits inside book/
		// rather than at the top.
		File nested = book("nested", zip("book/document.st", "book/pages.bin"));
		String temp = nested.getAbsolutePath().replace(".zip", "/temp");
		open(nested.getAbsolutePath(), temp);
		TestServer.await(() -> MTopLayout.getContentDir() != null);
		// The content dir is the subfolder that holds document.st, here temp + "/book".
		assertEquals(temp + "/book", MTopLayout.getContentDir());
		MTopLayout.setContentDir(null);

		// A zip that has pages.bin but no document.st at all.
		File empty = book("nodoc", zip("pages.bin"));
		DreambookActivity reader = open(empty.getAbsolutePath(), empty.getAbsolutePath().replace(".zip", "/temp"));
		// With no content found, the reader finishes without ever setting a content dir.
		TestServer.await(() -> reader.isFinishing());
		assertNull(MTopLayout.getContentDir());
		assertEquals("找不到书籍内容",
				((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_txt)).getText().toString());

		// A zip path that does not exist also makes the reader finish with no content dir set.
		DreambookActivity missing = open(empty.getAbsolutePath() + ".gone.zip", empty.getParent() + "/gone/temp");
		TestServer.await(() -> missing.isFinishing());
		assertNull(MTopLayout.getContentDir());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void anAppObjectsClipEndsWithIt() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		MTopLayout top = new MTopLayout(activity);
		View app = new View(activity);
		Rect[] seen = new Rect[1];
		// A child drawn after the app object records the clip bounds its canvas has at that
		// moment.
		View after = new View(activity) {
			@Override
			public void draw(Canvas canvas) {
				seen[0] = canvas.getClipBounds();
			}
		};
		top.addView(app);
		top.addView(after);
		app.layout(0, 0, 100, 100);
		after.layout(0, 0, 100, 100);
		// the clip region the core gives an app object (the core is a no-op here)
		ReflectionHelpers.<Map<View, Rect>>getField(top, "mViewClipRegions").put(app, new Rect(0, 0, 10, 10));
		top.dispatchDraw(new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)));
		// The later child sees its full 100x100 bounds, so the 10x10 clip ended with the app
		// object.
		assertEquals(new Rect(0, 0, 100, 100), seen[0]);
	}

	/** A microphone that another app holds: the recorder fails to start while busy. */
	@Implements(MediaRecorder.class)
	public static class BusyMicrophone extends ShadowMediaRecorder {
		/**
		 * Static, because Robolectric creates the shadow instances; the test sets it before each
		 * startRecord.
		 */
		static boolean busy;

		@Implementation
		@Override
		protected void start() {
			// While busy, start throws as a held microphone would.
			if (busy) {
				throw new IllegalStateException("start failed");
			}
			super.start();
		}
	}

	@Test
	@Config(shadows = BusyMicrophone.class)
	public void aRecordingThatFailedToStartLetsTheNextOneRecord() throws Exception {
		BusyMicrophone.busy = true;
		try {
			AudioManager.startRecord();
			fail();
		} catch (IllegalStateException expected) {
		}
		// The recorder object left after the failed start, kept so its state can be checked after
		// the second start.
		MediaRecorder failed = ReflectionHelpers.getStaticField(AudioManager.class, "recorder");
		BusyMicrophone.busy = false;
		AudioManager.startRecord();
		MediaRecorder recorder = ReflectionHelpers.getStaticField(AudioManager.class, "recorder");
		// The failed recorder is released and the field holds one that is recording. One object
		// cannot be in both states, so the second start made a new recorder.
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, ((ShadowMediaRecorder) Shadow.extract(failed)).getState());
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, ((ShadowMediaRecorder) Shadow.extract(recorder)).getState());
		// Stops the recording so the static recorder is not left running into other tests.
		AudioManager.endRecord();
	}

	private static byte[] zip(String... names) throws Exception {
		// The entries are written to a temp file and read back as bytes for book().
		File f = File.createTempFile("book", ".zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(f))) {
			for (String n : names) {
				out.putNextEntry(new ZipEntry(n));
				out.write(n.getBytes("UTF-8"));
			}
		}
		return Files.readAllBytes(f.toPath());
	}
}
