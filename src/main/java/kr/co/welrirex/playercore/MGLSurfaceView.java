/*
 * Sets up EGL the first time a surface appears and keeps the display, config and context for later
 * surfaces, so only the window surface is re-created. CoreLib.init runs once. The document is
 * loaded by startContent when a surface already exists, or by surfaceCreated when the URI came
 * first. A self-reposting runnable calls MTopLayout.update and doFps about every 16 ms.
 * surfaceDestroyed stops it and releases the surface, and onDestroy tears down the document, the
 * core, the surface and the context, in that order.
 */
package kr.co.welrirex.playercore;

import android.app.Activity;
import android.opengl.GLES20;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * The core's GL surface. Its EGL context lives on the UI thread, so MTopLayout can update, draw and
 * swap between its own view work. Once the surface exists it starts the core, loads the document
 * given to startContent, hands the content size to MTopLayout and runs the frame loop while the
 * surface exists.
 */
class MGLSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
	private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
	private static final int EGL_OPENGL_ES2_BIT = 4;
	/**
	 * Delay between frame runs; 1000 / 16 allows at most about 62 frames per second.
	 */
	private static final long FRAME_MS = 16;

	private final MTopLayout mTop;
	private String mDocURI;
	private boolean mAntialiasing;
	private boolean mCoreInitialized;
	private boolean mContentLoaded;

	private EGL10 mEgl;
	private EGLDisplay mEglDisplay;
	private EGLConfig mEglConfig;
	private EGLContext mEglContext;
	private EGLSurface mEglSurface;

	/**
	 * Re-posts itself after each run, so a single post keeps the loop going until removeCallbacks
	 * stops it.
	 */
	private final Runnable mFrame = new Runnable() {
		@Override
		public void run() {
			mTop.update();
			mTop.doFps();
			postDelayed(this, FRAME_MS);
		}
	};

	MGLSurfaceView(Activity activity, MTopLayout top, float visualDensity) {
		super(activity);
		mTop = top;
		getHolder().addCallback(this);
	}

	/**
	 * Without a surface the URI is only stored, and surfaceCreated loads it later.
	 */
	void startContent(String docURI) {
		mDocURI = docURI;
		if (mEglSurface != null) {
			loadContent();
		}
	}

	/**
	 * A document that is already loaded is uninitialized first, so a second call swaps documents.
	 * The content size reaches MTopLayout before the layout request, and removeCallbacks before
	 * post keeps a single frame chain.
	 */
	private void loadContent() {
		if (mContentLoaded) {
			CoreLib.uninitDocument();
		}
		CoreLib.initDocument();
		CoreLib.loadContent(mDocURI, 0, 0);
		ContentInfo info = new ContentInfo();
		CoreLib.getContentInfo(info);
		mTop.setContentInfo(info);
		mContentLoaded = true;
		mTop.notifyOrientationChanged();
		mTop.requestLayout();
		CoreLib.startDocument();
		removeCallbacks(mFrame);
		post(mFrame);
	}

	boolean isContentLoaded() {
		return mContentLoaded;
	}

	boolean update() {
		return mEglSurface != null && CoreLib.update();
	}

	void draw() {
		CoreLib.draw();
	}

	void swapBuffers() {
		if (mEglSurface != null) {
			mEgl.eglSwapBuffers(mEglDisplay, mEglSurface);
		}
	}

	/**
	 * Read only when EGL is first set up in surfaceCreated, so it must be set before the first
	 * surface to affect the config.
	 */
	void setAntialiasing(boolean antialiasing) {
		mAntialiasing = antialiasing;
	}

	boolean isAntialiasing() {
		return mAntialiasing;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (mEgl == null) {
			mEgl = (EGL10) EGLContext.getEGL();
			mEglDisplay = mEgl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
			mEgl.eglInitialize(mEglDisplay, new int[2]);
			// Antialiasing asks for one sample buffer with 4 samples; otherwise it asks for 0 of
			// each.
			int samples = mAntialiasing ? 4 : 0;
			int[] attribs = { EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8, EGL10.EGL_BLUE_SIZE, 8,
					EGL10.EGL_DEPTH_SIZE, 16, EGL10.EGL_STENCIL_SIZE, 8, EGL10.EGL_SAMPLE_BUFFERS, samples > 0 ? 1 : 0,
					EGL10.EGL_SAMPLES, samples, EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT, EGL10.EGL_NONE };
			EGLConfig[] configs = new EGLConfig[1];
			mEgl.eglChooseConfig(mEglDisplay, attribs, configs, 1, new int[1]);
			mEglConfig = configs[0];
			mEglContext = mEgl.eglCreateContext(mEglDisplay, mEglConfig, EGL10.EGL_NO_CONTEXT,
					new int[] { EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE });
		}
		mEglSurface = mEgl.eglCreateWindowSurface(mEglDisplay, mEglConfig, holder, null);
		mEgl.eglMakeCurrent(mEglDisplay, mEglSurface, mEglSurface, mEglContext);
		// glGetString needs a current context, so it runs after eglMakeCurrent.
		if (!mCoreInitialized) {
			String renderer = GLES20.glGetString(GLES20.GL_RENDERER);
			CoreLib.setIsTegra(renderer != null && renderer.contains("Tegra"));
			CoreLib.init();
			mCoreInitialized = true;
		}
		// A first surface with a URI loads the document; a re-created surface with content already
		// loaded only restarts the frame loop.
		if (mDocURI != null && !mContentLoaded) {
			loadContent();
		} else if (mContentLoaded) {
			post(mFrame);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Stops the loop before the surface goes away.
		removeCallbacks(mFrame);
		releaseSurface();
	}

	private void releaseSurface() {
		if (mEglSurface != null) {
			// Unbinds the context before destroying the surface it was current on.
			mEgl.eglMakeCurrent(mEglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
			mEgl.eglDestroySurface(mEglDisplay, mEglSurface);
			mEglSurface = null;
		}
	}

	void onDestroy() {
		removeCallbacks(mFrame);
		if (mContentLoaded) {
			CoreLib.uninitDocument();
			mContentLoaded = false;
		}
		if (mCoreInitialized) {
			CoreLib.uninit();
			mCoreInitialized = false;
		}
		releaseSurface();
		// Clearing mEgl makes a later surfaceCreated rebuild EGL from scratch.
		if (mEgl != null) {
			mEgl.eglDestroyContext(mEglDisplay, mEglContext);
			mEgl.eglTerminate(mEglDisplay);
			mEgl = null;
		}
	}
}
