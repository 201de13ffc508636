/*
 * Hosts a GL drawing surface, a video view with a black loading cover and spinner, two aspect
 * bars, and image or web views added at run time, placing each child at the absolute x/y stored in
 * its own LayoutParams. Each frame, either update() or dispatchDraw (while changes are recent)
 * runs update1 and then update2. update1 polls CoreLib for support requests, GL redraw, audio and
 * app-object operations and video state, repositions children and forces a measure and layout
 * pass. update2 swaps GL buffers and sizes the aspect bars. positionGlView fits the content into
 * the view and sets the content and display sizes that video and app-object placement use to turn
 * content coordinates into layout coordinates, while touches inside the GL view go to CoreLib by
 * pointer id.
 */
package kr.co.welrirex.playercore;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Region;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class MTopLayout extends ViewGroup {

	/**
	 * Position is absolute, in pixels from this layout's top-left; onMeasure and onLayout place
	 * only children whose params are of this type.
	 */
	public static class LayoutParams extends ViewGroup.LayoutParams {
        public int x;
        public int y;

        public LayoutParams(int width, int height, int x, int y) {
            super(width, height);
            this.x = x;
            this.y = y;
		}

		/**
		 * Copies only width and height, so x and y start at 0.
		 */
		public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
		}
	}

	Activity mActivity;
	/**
	 * True while hideVideoPlayer has collapsed the video view to zero size; handleVideo restarts
	 * playback when it shows the view again.
	 */
	boolean mVideoHidden = true;
    /**
     * Static, so every instance and the static getContentDir share one directory; video paths and
     * image app objects are resolved against it.
     */
    private static String mContentDir;
	/**
	 * Milliseconds a video region must stay unchanged before the player is shown; setTrackVideos
	 * makes it 0 (follow every move) or 250.
	 */
	private int vidStationaryDelay = 0;
	/**
	 * Set by notifyOrientationChanged and cleared by the next onLayout after it re-fits the GL
	 * view.
	 */
	boolean mOrientationChanged = false;
    /**
     * Result of mGlView.update() in update1; update2 swaps buffers only when it is set, so the two
     * must run in that order on the same pass.
     */
    boolean mGlRedraw = false;
    boolean mAppObjectsChanged = false;
    /**
     * Time of the last update1 that saw an app object or the video region change; 0 means nothing
     * changed for over mAppObjectsChangedReportDuration ms, which stops dispatchDraw from running
     * updates.
     */
    long mAppObjectsChangedTime = 0;
    final static long mAppObjectsChangedReportDuration = 1000;
	
	// coordinates are SCREEN COORDINATES. Screen width or height can be less than the window width or height due to rounding of matrix multiplies
	double mContentWidth;
	double mContentHeight;
	/**
	 * Unscaled content size from mContentInfo, copied by positionGlView each time it runs with
	 * loaded content.
	 */
	double mOrigContentWidth;
	double mOrigContentHeight;
	/**
	 * Supplied through setContentInfo; positionGlView reads its width and height once content is
	 * loaded, so it must be set before then.
	 */
	private ContentInfo mContentInfo;
	/**
	 * Layout size captured by the last positionGlView that ran with loaded content; both stay 0
	 * until then.
	 */
	double mDisplayWidth;
	double mDisplayHeight;
	
	MGLSurfaceView mGlView;
	ProgressBar mVideoCoverProgress;
	FrameLayout mVideoCoverFrame;
	/**
	 * Static so getCurrentVideoTime can read it without an instance; onDestroy nulls it only if no
	 * other layout has taken it as a child.
	 */
	static MVideoView mVideoView;
	/**
	 * Filled by CoreLib.checkPlayVideoInfo on every handleVideo call; mPrevPlayVideoInfo holds the
	 * previous call's copy so region moves can be detected.
	 */
	PlayVideoInfo mPlayVideoInfo = new PlayVideoInfo();
	PlayVideoInfo mPrevPlayVideoInfo = new PlayVideoInfo();
	/**
	 * Refilled by CoreLib.checkSupportInfo at the start of each update1.
	 */
	SupportInfo mSupportInfo = new SupportInfo();
	
	/**
	 * Placed by update2 to fill the space beside the fitted content; handleAppObjects brings both
	 * to the front after app-object changes.
	 */
	MImageView mAspectBar1;
	MImageView mAspectBar2;

	/**
	 * Region and Fullscreen come from CoreLib video modes 1 and 2.
	 */
	enum VideoState {Region, Fullscreen, NotPlaying};
	VideoState mVideoPlaying = VideoState.NotPlaying;
	/**
	 * Time at which the video region last changed; -1 until handleVideo first runs.
	 */
	long mStationaryStartTime = -1;
	/**
	 * Frame counter and window start used by doFps; a negative start means the first window has
	 * not begun.
	 */
	int mFpsFrames = 0;
    long mFpsStartTime = -1;
	/**
	 * Set by stopVideo or notifyVideoError and consumed, then cleared, by the next handleVideo.
	 */
	boolean mForceVideoStop = false;

    /**
     * Pairs an app object's view with the info seen last frame, so positionAppObjects can tell
     * when CoreLib reports new geometry.
     */
    class AppObjectData {
        public AppObjectData(View view) {
            this.view = view;
            info = new AppObjectInfo();
        }
        View view;
        AppObjectInfo info;
    }


    /**
     * Keyed by the id CoreLib gives in each app-object operation.
     */
    HashMap<Long, AppObjectData> mAppObjects = new HashMap<Long, AppObjectData>();
    /**
     * Clip rectangle per app-object view in layout coordinates, applied by dispatchDraw when that
     * child is drawn.
     */
    HashMap<View, Rect> mViewClipRegions = new HashMap<View, Rect>();
    /**
     * Scratch info reused for every object in positionAppObjects; it is cloned before being kept
     * in an AppObjectData.
     */
    AppObjectInfo mAppObjectInfo = new AppObjectInfo();
    /**
     * Top-left of the GL view inside this layout, set by positionGlView.
     */
    Point mContentOrigin = new Point();
    boolean mPreserveAspectRatio = true;
    boolean mShowAppLayer = true;
    
	/**
	 * Size of the video view from the last positionVideoPlayer; update2 uses it for the aspect
	 * bars while video plays fullscreen.
	 */
	int mVideoHeight = 0;
	int mVideoWidth = 0;
	
    /**
     * Touch point in GL-view coordinates, not layout coordinates.
     */
    class Point2D {
        public float x;
        public float y;

        public Point2D()  {
            x = 0.0f;
            y = 0.0f;
        }

        public Point2D(Point2D rhs) {
            x = rhs.x;
            y = rhs.y;
        }

        /**
         * Exact float comparison; ACTION_MOVE uses it to skip pointers whose position has not
         * changed.
         */
        boolean equals(Point2D rhs) {
            return (x == rhs.x)  && (y == rhs.y);
        }

        void set(Point2D rhs) {
            x = rhs.x;
            y = rhs.y;
        }

        /**
         * Subtracts the GL view's layout offset, so a touch at (100, 50) with the GL view placed
         * at (40, 0) stores (60, 50).
         */
        void set(float x0, float y0) {
        	final LayoutParams layoutParam = (LayoutParams)mGlView.getLayoutParams();
        	x = x0 - layoutParam.x;
        	y = y0 - layoutParam.y;
        }
        
        /**
         * Both axis distances must be under 8 pixels: (10,10) against (17,3) is a click, (10,10)
         * against (18,10) is not.
         */
        public boolean isClick(Point2D rhs) {
        	final float deltaX = Math.abs(x - rhs.x);
        	final float deltaY = Math.abs(y - rhs.y);
        	return deltaX < 8 && deltaY < 8;
        }    
    }
    // support multitouch for multiple pointers on pda or tablet
    private HashMap<Integer, Point2D> mEventPrevCoords = new HashMap<Integer, Point2D>();
	/**
	 * Scratch point overwritten by each touch; a new Point2D copy is stored in mEventPrevCoords so
	 * later events don't change saved positions.
	 */
	Point2D mEventPt = new Point2D();
	
	
	
	/**
	 * Every constructor casts the context to Activity, so the layout must be created with an
	 * Activity context.
	 */
	public MTopLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(((Activity) context));
	}

	public MTopLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(((Activity) context));
	}

	public MTopLayout(Context context) {
        super(context);
        init(((Activity) context));
	}


    /**
     * For embedded content, both the document and the content directory come from the app's files
     * directory; otherwise docPath "/data/show" gives the document "/data/show/document.st" and
     * content directory "/data/show".
     */
    public void startContent(String docPath, boolean embedded)
    {
		String docURI = docPath; 
		String contentDir = docPath;
		if (embedded) {
			docURI = mActivity.getFilesDir().getAbsolutePath();
			contentDir = docURI;
		}
		docURI = docURI + "/document.st";
		setContentDir(contentDir);
		mGlView.startContent(docURI);
        hideVideoPlayer();
    }
    
	/**
	 * Children are added in draw order for dispatchDraw: GL view, video view, video cover, then
	 * the two aspect bars; app-object views added later draw after these.
	 */
	private void init(Activity activity)
	{
		mActivity = activity;
		
		// Clears the ViewGroup default that skips drawing this view itself.
		setWillNotDraw(false);
		
		// Picks a visual density from the screen size class: large 1.5, normal 2.0, xlarge and
		// small 1.0, and 1.0 if none matches.
		int screenLayout = this.getResources().getConfiguration().screenLayout;
		float visualDensity = 1.0f;
		if ((screenLayout & Configuration.SCREENLAYOUT_SIZE_XLARGE) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
		        visualDensity = 1.0f;
		} else if ((screenLayout & Configuration.SCREENLAYOUT_SIZE_LARGE) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
		        visualDensity = 1.5f;
		} else if ((screenLayout & Configuration.SCREENLAYOUT_SIZE_NORMAL) == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
		        visualDensity = 2.0f;
		} else if ((screenLayout & Configuration.SCREENLAYOUT_SIZE_SMALL) == Configuration.SCREENLAYOUT_SIZE_SMALL) {
		        visualDensity = 1.0f;
		}
		
		mGlView = new MGLSurfaceView(activity, this, visualDensity);
		addView(mGlView);

	    mVideoView = new MVideoView(mActivity, this);
	    // Media-overlay z-order lets the video surface show above the GL surface; the player then
	    // starts invisible until a video mode arrives.
	    mVideoView.setZOrderMediaOverlay(true);
		addView(mVideoView);
        disableVideoPlayer();
        
        // Black cover with a centred spinner, kept over the video view while playback has not yet
        // advanced; hidden until a video starts.
        mVideoCoverFrame = new FrameLayout(this.mActivity);
        mVideoCoverFrame.setVisibility(View.INVISIBLE);
        mVideoCoverFrame.setBackgroundColor(Color.BLACK);
        mVideoCoverProgress = new ProgressBar(this.mActivity);
        FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params2.gravity = Gravity.CENTER;
        mVideoCoverProgress.setLayoutParams(params2);
        mVideoCoverFrame.addView(mVideoCoverProgress);
        this.addView(mVideoCoverFrame);
        
        mAspectBar1 = new MImageView(activity);
        addView(mAspectBar1);
        mAspectBar2 = new MImageView(activity);
        addView(mAspectBar2);
		
	}
	
    /**
     * Reloads the audio saved by onPause.
     */
    public void onResume() {
    	AudioManager.loadAllAudio();
    }
	
	public void onPause() {
		// Clearing the state first makes update2 size the aspect bars from the content, not the
		// video, after a pause.
		mVideoPlaying = VideoState.NotPlaying;
		mVideoView.onPause();
		AudioManager.saveAllAudio();
	}

  /**
   * Releases the video view, GL view and all audio; the layout should not be updated after this.
   */
  public void onDestroy() {
		mVideoView.onDestroy();
		removeView(mVideoView);
		// the static field lets go of this activity's view; a newer layout's view stays
		if (mVideoView.getParent() == null) mVideoView = null;
	  mGlView.onDestroy();
	  AudioManager.stopAllAudio();
  }
	
	/** 
	 * Any layout manager that doesn't scroll will want this.
	 */
	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		// Children added without params are placed at (0, 0) with wrap-content size.
		return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0, 0);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Reports the bounding box of positioned children measured from the origin: a child at
		// x=100 measuring 300 wide needs width 400.
		final int count = getChildCount();

		// get base size and edges of children
		int maxWidth = 0;
		int maxHeight = 0;

		// Measures each non-GONE child against its own width and height before positions are
		// summed.
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		
	    for (int i = 0; i < count; i++) {
	        View child = getChildAt(i);
	        if (child.getVisibility() != GONE) {
	        	ViewGroup.LayoutParams vlp = child.getLayoutParams();
	        	if (vlp instanceof LayoutParams) {
			    	final LayoutParams lp = (LayoutParams) vlp;
					int childRight = lp.x + child.getMeasuredWidth();
					int childBottom = lp.y + child.getMeasuredHeight();
						
					maxWidth = Math.max(maxWidth, childRight);
					maxHeight = Math.max(maxHeight, childBottom);
	        	}
	        }
	    }	    

	    // Check against minimum height and width
	    maxHeight = Math.max(maxHeight, getSuggestedMinimumHeight());
	    maxWidth = Math.max(maxWidth,  getSuggestedMinimumWidth());
	    
	    // resolveSize clamps the wanted size to the parent's spec; with an unspecified spec it
	    // returns the wanted size as is.
	    setMeasuredDimension(resolveSize(maxWidth, widthMeasureSpec),
	            resolveSize(maxHeight, heightMeasureSpec));
	}
	
	public void notifyOrientationChanged() {
		mOrientationChanged = true;
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Re-fits the GL view once per orientation change, using this layout's current size.
		if(mOrientationChanged)	{
			positionGlView();
			mOrientationChanged = false;
		}

		final int count = getChildCount();
	    
	    for (int i = 0; i < count; i++) {
	        View child = getChildAt(i);
	        if (child.getVisibility() != GONE) {
	        	ViewGroup.LayoutParams vlp = child.getLayoutParams();
	        	if (vlp instanceof LayoutParams) {
			    	final LayoutParams lp = (LayoutParams) vlp;

			    	final int childLeft = lp.x;
			    	final int childTop = lp.y;
			    	// Each child gets its measured size at its stored x/y, so new params from
			    	// positionView take effect only after a fresh measure.
			    	child.layout(childLeft, childTop, childLeft + child.getMeasuredWidth(), childTop + child.getMeasuredHeight());
	        	}
	        }
	    }
		
	}

	// override of View's dispatchDraw, which is called from View::draw
	// draws the visible children in order, clipping each to its app object clip region if one is set
	@Override
	public void dispatchDraw(Canvas canvas) {
        // Updates run from drawing only while app objects or the video region changed within the
        // last second; otherwise children are drawn as they are.
        if(appObjectsChanged()) {
            update1();
        }
		final long drawingTime = getDrawingTime();
		final int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == View.VISIBLE) {
				Rect r = mViewClipRegions.get(child);
				// saved and restored around each child, so an app object's clip stops at that child
				canvas.save();
				if(r != null) {
					// REPLACE discards the current clip and uses the rectangle alone, in this
					// layout's coordinates.
					canvas.clipRect(r, Region.Op.REPLACE);
				}
				drawChild(canvas, child, drawingTime);
				canvas.restore();
			}
		}
        // update1 may have cleared the change time, in which case update2 does not run on this
        // pass.
        if(appObjectsChanged()) {
            update2();
        }
	}
	
    public boolean appObjectsChanged() {
        return mAppObjectsChangedTime > 0;
    }
    
	/**
	 * Logs the rate once more than 1000 ms have passed, then starts a new window: 60 frames over
	 * 1016 ms logs about 59.1 fps.
	 */
	void doFps() {
	    long deltaTime = 0;
        if (mFpsStartTime < 0) {
            mFpsStartTime = System.currentTimeMillis();
        }
        final long curFpsTime = System.currentTimeMillis();
        deltaTime = curFpsTime - mFpsStartTime;
        if (deltaTime > 1000)
        {
            Log.i("Player4UX", (mFpsFrames / (deltaTime / 1000.0)) + " fps");
            
            mFpsStartTime = curFpsTime;
            mFpsFrames = 0;
        }
        mFpsFrames++;
		
	}
	
    /**
     * Order matters: support requests can re-fit the GL view before app objects and video are
     * positioned against the new content size, and the forced layout at the end applies all new
     * params.
     */
    void update1() {
        CoreLib.checkSupportInfo(mSupportInfo);
        {
            if(mSupportInfo.showUrl) {
                String urlString = mSupportInfo.url;
                if (!urlString.matches("^.+:\\/\\/.*$")) {
                    urlString = "http://" + urlString;
                }
                Uri webpage = Uri.parse(urlString);
                Intent myIntent = new Intent(Intent.ACTION_VIEW, webpage);
                // A failure to open the URL is logged and the update continues.
                try {
                    mActivity.startActivity(myIntent);
                } catch(Exception ex) {
                    Log.e("Player4UX", "Couldn't open URL: " + urlString + ". " + ex.getMessage());
                }
            }

            // A new aspect setting re-fits the GL view at once, so this frame's app objects and
            // video use the new content size.
            if(mSupportInfo.setPreserveAspectRatio) {
                mPreserveAspectRatio = mSupportInfo.preserveAspectRatio;
                positionGlView();
            }

            if(mSupportInfo.setShowAppLayer) {
                mShowAppLayer = mSupportInfo.showAppLayer;
            }

            if(mSupportInfo.showAppLaunchUrl) {
                // The app launch URL is opened as given, with no scheme added.
                String urlString = mSupportInfo.appLaunchUrl;
                Uri webpage = Uri.parse(urlString);
                Intent myIntent = new Intent(Intent.ACTION_VIEW, webpage);
                try {
                    mActivity.startActivity(myIntent);
                } catch(Exception ex) {
                    Log.e("Player4UX", "Couldn't open appLaunchUrl: " + urlString + ". " + ex.getMessage());
                }
            }
        }
		// Draws now if the GL view needs it; the buffer swap waits until update2, after the other
		// children have been drawn.
		mGlRedraw = mGlView.update();
		if(mGlRedraw) {
		    mGlView.draw();
		}
		handleAudio();
		handleAppObjects();
		// Both calls must run every frame even if the first reports a change, since each also
		// applies positions and visibility.
		boolean appObjectsChanged = positionAppObjects();
		final long curTime = System.currentTimeMillis();
		boolean vidPosChanged = handleVideo(curTime);
		if(appObjectsChanged || vidPosChanged) {
		    mAppObjectsChangedTime = curTime;
		} else {
		    // With no change for more than 1000 ms the time resets to 0: last change at 5000 and
		    // now 6001 gives 1001, which clears it and ends drawing-driven updates.
		    final long appObjectsChangedDelta = curTime - mAppObjectsChangedTime;
		    if(appObjectsChangedDelta > mAppObjectsChangedReportDuration) {
		        mAppObjectsChangedTime = 0;
		    }
		}
		// A measure spec of 0 is unspecified, so children get their param sizes; layout then
		// reuses the current bounds.
		measure(0,0); // force full remeasure and relayout
		layout(0, 0, getRight(), getBottom());
    }

    /**
     * Swaps the GL buffers drawn in update1, then places the aspect bars around the content or
     * fullscreen video.
     */
    void update2() {
	    if(mGlRedraw) {
            mGlView.swapBuffers();
        }
        if(mPreserveAspectRatio) {
            int curWidth = (int) mContentWidth;
            int curHeight = (int) mContentHeight;
            if(isPlayingFullscreenVideo()) {
                curWidth = mVideoWidth;
                curHeight = mVideoHeight;
            }
        	// Equal heights mean spare width, so the bars go left and right: a 1920x1080 display
        	// with 1440x1080 content gives 240-wide bars at x=0 and x=1680; otherwise they go top
        	// and bottom.
        	if (mDisplayHeight == curHeight) {
	    		// The cast applies to the gap before halving, so a 241-pixel gap gives 120-pixel
	    		// bars.
	    		int barDim = (int) (mDisplayWidth - curWidth) / 2;
	    		positionView(mAspectBar1, 0, 0,  barDim, curHeight);
	    		positionView(mAspectBar2, (int) mDisplayWidth - barDim, 0, barDim, curHeight);
	    	} else {
	    		int barDim = (int) (mDisplayHeight - curHeight) / 2;
	    		positionView(mAspectBar1, 0, 0,  (int) mDisplayWidth, barDim);
	    		positionView(mAspectBar2, 0, (int) mDisplayHeight - barDim, (int) mDisplayWidth, barDim);
	    	}
	    }
    }
    
    public void update() {
        update1();
        update2();
    }
	
	public boolean isPlayingFullscreenVideo() {
		return mVideoPlaying == VideoState.Fullscreen;
	}
	
	/**
	 * Takes effect at the next handleVideo, which stops playback and reports it to CoreLib.
	 */
	public void stopVideo() {
		mForceVideoStop = true;
	}

	void notifyVideoError() {
		mForceVideoStop = true;
	}

	/**
	 * Applies CoreLib's video request, shows or hides the player by region movement and bounds,
	 * and returns true when the region differs from the previous call.
	 */
	boolean handleVideo(final long curTime) {
		boolean changed = false;
		CoreLib.checkPlayVideoInfo(mPlayVideoInfo);
		// mode 1: play in region, 2: play fullscreen, 3: stop
		boolean playVideo =
            mPlayVideoInfo.mode == 1 ||
            mPlayVideoInfo.mode == 2;
        // Every call that sees mode 1 or 2 sets the path and starts playback again.
        if(playVideo) {
        	if (mPlayVideoInfo.mode == 1) {
        		mVideoPlaying = VideoState.Region;
        	} else if (mPlayVideoInfo.mode == 2) {
        		mVideoPlaying = VideoState.Fullscreen;
        	}
			enableVideoPlayer();
            mVideoView.setVisibility(View.VISIBLE);
            mVideoCoverFrame.setVisibility(View.VISIBLE);
            mVideoView.setVideoPath(mPlayVideoInfo.getFullPath(getContentDir()));
            mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() 
            {
                @Override
                public void onPrepared(MediaPlayer mp) 
                {
                	// Listeners read the shared mPlayVideoInfo when they fire, so they report the
                	// id current at that time.
                	CoreLib.notifyVideoPlayed(mPlayVideoInfo.id);
                }
            });
            mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				
				@Override
				public void onCompletion(MediaPlayer mp) {
					CoreLib.notifyVideoStopped();
					CoreLib.notifyVideoStopped(mPlayVideoInfo.id);
				}
			});
            mVideoView.start();
            mVideoView.setShowControls(mPlayVideoInfo.showControls);
            // Backdates the stationary start so the video shows at once: delay 250 and now 1000
            // give start 749, and 1000 > 999.
            mStationaryStartTime = curTime - (vidStationaryDelay + 1);
            // After this copy the region check below sees no movement, so the backdated start time
            // is kept.
            mPrevPlayVideoInfo.copyFrom(mPlayVideoInfo);
            mVideoHidden = false;
        } else if (mPlayVideoInfo.mode == 3 || mForceVideoStop || mVideoView.isAboutToComplete()) {
        	mForceVideoStop = false;
        	mVideoPlaying = VideoState.NotPlaying;
            mVideoView.stopPlayback();
        	CoreLib.notifyVideoStopped();
        	CoreLib.notifyVideoStopped(mPlayVideoInfo.id);
            hideVideoPlayer();
            disableVideoPlayer();
        } 
        boolean isVideoStationary = mPrevPlayVideoInfo.isSameRegion(mPlayVideoInfo);
        // Any region change restarts the stationary timer and marks the frame as changed.
        if (!isVideoStationary) {
        	mStationaryStartTime = curTime;
        }
        boolean isStationaryLongEnough = curTime > mStationaryStartTime + vidStationaryDelay;
        // With no delay the player follows the region every frame, even on a frame where it moved.
        if (vidStationaryDelay <= 0) {
        	isStationaryLongEnough = true;
        }
        // The region must lie within the content area with 5 pixels of slack on each side, in
        // content coordinates.
        boolean isWithinBounds = (mPlayVideoInfo.x > -5 && 
        		  mPlayVideoInfo.right() < mContentWidth + 5 && 
        		  mPlayVideoInfo.y > -5 &&
        		  mPlayVideoInfo.bottom() < mContentHeight + 5);
        if ((mVideoPlaying != VideoState.NotPlaying) && isStationaryLongEnough && isWithinBounds) {
        	// hide the video cover once playback has progressed and no new video was started, otherwise show it
        	if (mVideoView.getCurrentPosition() > 0 && !playVideo) {
            	mVideoCoverFrame.setVisibility(View.INVISIBLE);
        	} else {
        		mVideoCoverFrame.setVisibility(View.VISIBLE);        		
        	}
            if(mShowAppLayer) {
		        positionVideoPlayer(mPlayVideoInfo);
		        // A hidden player was collapsed and paused, so it restarts when shown again.
		        if (mVideoHidden) {
		            mVideoView.start();
		        }
		        mVideoHidden = false;
            } else {
                hideVideoPlayer();
            }
        } else if (!mVideoHidden) {
            mVideoView.pause();
            hideVideoPlayer();
        }
        // Saved so the next call can compare regions.
        mPrevPlayVideoInfo.copyFrom(mPlayVideoInfo);
		if (!isVideoStationary) {
			changed = true;
		}	
		return changed;
	}

	/**
	 * Runs each queued operation in order; an exception from one is logged and the rest still run.
	 */
	void handleAudio() {
        if(CoreLib.existsAudioPlayerOperations()) {
            AudioPlayerOperation[] ops = CoreLib.checkAudioPlayerOperations();
            for(AudioPlayerOperation op : ops) {
                try {
                    switch(op.type) {
                        case AudioPlayerOperation.TypePlay:
                        	AudioManager.playAudio(op.path);
                            break;
                        case AudioPlayerOperation.TypeStopAll:
                            AudioManager.stopAllAudio();
                            break;
                        case AudioPlayerOperation.TypeResumeAll:
                            AudioManager.resumeAllAudio();
                            break;
                        case AudioPlayerOperation.TypePauseAll:
                            AudioManager.pauseAllAudio();
                            break;
                        case AudioPlayerOperation.TypePlayById:
                        	AudioManager.playAudio(op.id, op.path, op.repeat, false);
                            break;
                        case AudioPlayerOperation.TypeStopById:
                        	AudioManager.stopAudio(op.id);
                            break;
                        case AudioPlayerOperation.TypePauseById:
                        	AudioManager.pauseAudio(op.id);
                            break;
                        case AudioPlayerOperation.TypeResumeById:
                        	AudioManager.resumeAudio(op.id);
                            break;
                        case AudioPlayerOperation.TypeStartRecord:
                        	AudioManager.startRecord();
                        	break;
                        case AudioPlayerOperation.TypeEndRecord:
                        	AudioManager.endRecord();
                        	break;
                        case AudioPlayerOperation.TypePlayRecorded:
                        	AudioManager.playRecorded(op.id, op.repeat);
                            break;
                    }
                } catch (IllegalArgumentException e) {
        			Log.e("test", "audio op.type = "+op.type);
                    e.printStackTrace();
                } catch (IllegalStateException e) {
        			Log.e("test", "audio op.type = "+op.type);
                    // An IllegalStateException on play drops that audio entry, by path or by id.
                    if(op.type == AudioPlayerOperation.TypePlay) {
                    	AudioManager.deleteAudio(op.path);
                    } else if(op.type == AudioPlayerOperation.TypePlayById) {
                    	AudioManager.deleteAudio(op.id);
                    }
                    e.printStackTrace();
                } catch (IOException e) {
        			Log.e("test", "audio op.type = "+op.type);
                    e.printStackTrace();
                }
            }
        }
	}
	
	/**
	 * Type 1 adds a view (image when appObjectType is 0, otherwise a WebView) and any other type
	 * removes one; bars are then raised above the new views.
	 */
	void handleAppObjects() {

        if(CoreLib.existsAppObjectOperations()) {
            AppObjectOperation[] appObjOps = CoreLib.checkAppObjectOperations();
            for(AppObjectOperation appObjOp : appObjOps) {
                // type 1 adds an app object, anything else removes it
                if(appObjOp.type == 1) {
                    if(appObjOp.appObjectType == 0) {
                        MImageView view = new MImageView(mActivity);
                        // stringData is a file path relative to the content directory.
                        view.setImageBitmap(BitmapFactory.decodeFile(getContentDir() + "/" + appObjOp.stringData));
                        mAppObjects.put(appObjOp.id, new AppObjectData(view));
                        addView(view);
                    } else { 
                        WebView view = new WebView(mActivity);
                        WebSettings settings = view.getSettings(); 
                        settings.setJavaScriptEnabled(true);
                        view.setWebViewClient(new WebViewClient() {
                            @Override
                            public boolean shouldOverrideUrlLoading(WebView view, String url)
                            {
                                // Returning true after loading the URL keeps link navigation
                                // inside this WebView.
                                view.loadUrl(url);
 
                                return true;
                            }
                        });
                        // Mode 0 treats stringData as a URL, any other mode as inline HTML.
                        if(appObjOp.mode == 0) {
                            view.loadUrl(appObjOp.stringData);
                        } else {
                            view.loadData( appObjOp.stringData, "text/html", null );
                        }
                        mAppObjects.put(appObjOp.id, new AppObjectData(view));
                        view.requestFocus(View.FOCUS_DOWN);	// keyboard is the focal point
                        view.setOnTouchListener(new View.OnTouchListener() {
							
							@Override
							public boolean onTouch(View v, MotionEvent event) {
								switch (event.getAction()) {
								case MotionEvent.ACTION_DOWN:
								case MotionEvent.ACTION_UP:
									// Takes focus on press or release so typed input reaches this
									// WebView; returning false leaves the touch to the WebView.
									if (!v.hasFocus()) {
										v.requestFocus();
									}
									break;
								default:
									break;
								}
								return false;
							}
						});
                        addView(view);
                    }
                } else {
                    // Removal looks up the view by id, so the id must name an object added
                    // earlier.
                    AppObjectData data = mAppObjects.remove(appObjOp.id);
                    mViewClipRegions.remove(data.view);
                    removeView(data.view);
                }
            }
            mAspectBar1.bringToFront();
            mAspectBar2.bringToFront();
        }
	}
	
	/**
	 * Places each app object from CoreLib's info offset into layout coordinates, refreshes its
	 * clip and visibility, and returns true if any object's info changed.
	 */
	boolean positionAppObjects() {
        boolean appObjectChanged = false;
        for(Map.Entry<Long, AppObjectData> entry : mAppObjects.entrySet()) {
            long id = entry.getKey();
            AppObjectData data = entry.getValue();
            CoreLib.checkAppObjectInfo(id, mAppObjectInfo);
            // Offset of the centred content: display 1920 and content 1440 give dx=240, so content
            // x=10 lands at layout x=250.
            int dx = (int)((mDisplayWidth - mContentWidth) / 2.0);
            int dy = (int)((mDisplayHeight - mContentHeight) / 2.0);
            positionView(data.view, mAppObjectInfo.x + dx, mAppObjectInfo.y + dy, mAppObjectInfo.width, mAppObjectInfo.height);
            int cx = mAppObjectInfo.clipX + dx;
            int cy = mAppObjectInfo.clipY + dy;
            int cr = cx + mAppObjectInfo.clipWidth;
            int cb = cy + mAppObjectInfo.clipHeight;
            mViewClipRegions.put(data.view, new Rect(cx, cy, cr, cb)) ;
            if(!AppObjectInfo.equals(mAppObjectInfo, data.info)) {
                appObjectChanged = true;
                // Cloned because mAppObjectInfo is overwritten for the next object.
                data.info = mAppObjectInfo.clone();
            }
            if(mShowAppLayer) {
                data.view.setVisibility(View.VISIBLE);
            } else {
                data.view.setVisibility(View.INVISIBLE);
            }
        }
        return appObjectChanged;
	}
	
	/**
	 * Collapses the video view to zero size without changing its visibility, hides its controller
	 * and the cover.
	 */
	void hideVideoPlayer() {
		positionView(mVideoView, 0, 0, 0, 0);
        mVideoHidden = true;
        mVideoView.hideController();
        mVideoCoverFrame.setVisibility(View.INVISIBLE);
	}
	
	void enableVideoPlayer() {
        mVideoView.setVisibility(View.VISIBLE);
	}
	
	void disableVideoPlayer() {
        mVideoView.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Fits the content into this layout only once content is loaded: 1920x1080 with 1024x768
	 * content (aspect 1.333 under 1.778) gives 1440x1080 at origin (240, 0); without aspect
	 * preservation it fills the layout.
	 */
	void positionGlView()
	{
		int displayWidth = getWidth();
		int displayHeight = getHeight();
        if (mGlView.isContentLoaded())  {
        	mOrigContentWidth = mContentInfo.width;
        	mOrigContentHeight = mContentInfo.height;
        	double contentAspect = mOrigContentWidth / mOrigContentHeight;
        	double displayAspect = (double) displayWidth / (double) displayHeight;
        	mContentWidth = displayWidth;
        	mContentHeight = displayHeight;
        	if (mPreserveAspectRatio)
        	{
	    		if (contentAspect > displayAspect) // limited by width 
	    		{
	    			mContentHeight = (int) (mContentWidth / contentAspect);
	    		} else {
	    			mContentWidth = (int) (mContentHeight * contentAspect);
	    		}
    		}
        	mDisplayWidth = displayWidth;
        	mDisplayHeight = displayHeight;
        	// displayWidth / 2 is integer division, so odd widths round the origin down.
        	mContentOrigin.x = (int) ((displayWidth / 2) - (mContentWidth / 2.0));
        	mContentOrigin.y = (int) ((displayHeight / 2) - (mContentHeight / 2.0));

            positionView(mGlView, mContentOrigin.x, mContentOrigin.y, (int) mContentWidth, (int) mContentHeight);
        }
	}

	
	
	/**
	 * Offsets the content-space region into layout coordinates and, for fullscreen video,
	 * letterboxes it to the video's aspect ratio; the cover frame gets the same rectangle.
	 */
	private void positionVideoPlayer(PlayVideoInfo playVideoInfo) {
        int dx = (int)((mDisplayWidth - mContentWidth) / 2.0);
        int dy = (int)((mDisplayHeight - mContentHeight) / 2.0);
        int cx = playVideoInfo.x + dx;
        int cy = playVideoInfo.y + dy;
        int cw = playVideoInfo.width;
        int ch = playVideoInfo.height;
        
        int ax = cx;
        int ay = cy;
        int aw = cw;
        int ah = ch;

        // fit fullscreen video into the region keeping its aspect ratio
        if(isPlayingFullscreenVideo()) {
	    	int width = mVideoView.getVideoWidth();
		    int height = mVideoView.getVideoHeight();
		    // Before the video size is known width is 0 and the region is used unchanged.
		    if (width > 0) {
		    	float aspect = (float) width / (float) height;
		    	float regionAspect = (float) cw / (float) ch;
		    	// A 1920x1080 video in a 1440x1080 region is wider, giving 1440x810 centred
		    	// vertically with 135 pixels above and below.
		    	if (aspect > regionAspect) {
		    		aw = cw;
		    		ah = (int) (cw / aspect); 
		    	} else {
		    		aw = (int) (ch * aspect);
		    		ah = ch;
		    	}
		    	ax = cw / 2 + cx - aw / 2;
		    	ay = ch / 2 + cy - ah / 2;
		    }
        }
    	// Kept for update2, which sizes the aspect bars from these during fullscreen video.
    	mVideoHeight = ah;
    	mVideoWidth = aw;
        positionView(mVideoView, ax, ay, aw, ah);
        positionView(mVideoCoverFrame, ax, ay, aw, ah);
	}
	
	public boolean isTrackVideos() {
		return vidStationaryDelay == 0;
	}

	public void setTrackVideos(boolean trackVideos) {
		if (trackVideos) {
			vidStationaryDelay = 0;
		} else {
			vidStationaryDelay = 250;
		}
	}

	public void setAntialiasing(boolean antiAliasing) {
		mGlView.setAntialiasing(antiAliasing);
	}

	public boolean isAntialiasing(){
		return mGlView.isAntialiasing();
	}
	
	/**
	 * Requires the view's params to be this class's LayoutParams; setLayoutParams requests a new
	 * layout pass for the change.
	 */
	private void positionView(View view, int x, int y, int w, int h) {
		final LayoutParams rParams = (LayoutParams)view.getLayoutParams();
		rParams.x = x;
		rParams.y = y;
		rParams.width = w;
		rParams.height = h;
		view.setLayoutParams(rParams);
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return (p instanceof LayoutParams);
	}

	public void setContentInfo(ContentInfo contentInfo) {
		mContentInfo = contentInfo;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Re-fits the GL view before the superclass handles the size change.
		positionGlView();
		super.onSizeChanged(w, h, oldw, oldh);
	}

	public static String getContentDir() {
		return mContentDir;
	}

	public static void setContentDir(String contentDir) {
		mContentDir = contentDir;
	}	
	
	public static int getCurrentVideoTime() {
		// Returns 0 when there is no video view or it is not playing.
		return mVideoView == null || !mVideoView.isPlaying() ? 0 : mVideoView.getCurrentPosition();
	}
	
    /**
     * Strict bounds test against the video view's stored params in layout coordinates.
     */
    private boolean isTouchingInVideoRegion(MotionEvent event) {
    	float x = event.getX();
    	float y = event.getY();
		final LayoutParams layoutParam = (LayoutParams)mVideoView.getLayoutParams();
    	return x > layoutParam.x && x < layoutParam.x + layoutParam.width && y > layoutParam.y && y < layoutParam.y + layoutParam.height;
    }

    private boolean isTouchingInDrawingRegion(MotionEvent event) {
    	float x = event.getX();
    	float y = event.getY();
		final LayoutParams layoutParam = (LayoutParams)mGlView.getLayoutParams();
    	return x > layoutParam.x && x < layoutParam.x + layoutParam.width && y > layoutParam.y && y < layoutParam.y + layoutParam.height;
    }

    /**
     * Returns true for every event inside the GL view; outside it only releases are handled.
     */
    @Override
	public boolean onTouchEvent(MotionEvent event) {

        boolean handled = true;

        if (isTouchingInDrawingRegion(event)) {
            // A touch over a playing video is still reported to CoreLib, but with propagate false.
            boolean propagate = true;
            boolean isVideoPlaying = false;
            if (mVideoView != null && mVideoView.isPlaying()) {
            	if (isTouchingInVideoRegion(event)) {
            		isVideoPlaying = true;
            	}
            }
            if (isVideoPlaying) {
            	propagate = false;
            }
            int action = event.getAction();
            switch (action & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN: 
                { 
                	// For a first touch, pointer index 0 is the pressed pointer; its start point
                	// is kept for move filtering.
                	int thisPid = event.getPointerId(0); 
                	mEventPt.set(event.getX(0), event.getY(0)); 
                	CoreLib.pressEvent(thisPid, mEventPt.x, mEventPt.y, propagate); 
                	mEventPrevCoords.put(Integer.valueOf(thisPid), new Point2D(mEventPt)); 
                	break; 
                } 
                case MotionEvent.ACTION_UP: 
                { 
                	int thisPid = event.getPointerId(0); 
                	mEventPt.set(event.getX(0), event.getY(0)); 
                	CoreLib.releaseEvent(thisPid, mEventPt.x, mEventPt.y); 
                	mEventPrevCoords.remove(Integer.valueOf(thisPid)); 
                	break; 
                } 
                case MotionEvent.ACTION_POINTER_DOWN: 
                { 
                	// The bits above ACTION_POINTER_ID_SHIFT give the pointer index: action 0x0105
                	// is a second pointer going down at index 1.
                	int index = action >> MotionEvent.ACTION_POINTER_ID_SHIFT; 
                	int thisPid = event.getPointerId(index); 
                	mEventPt.set(event.getX(index), event.getY(index)); 
                	CoreLib.pressEvent(thisPid, mEventPt.x, mEventPt.y, propagate); 
                	mEventPrevCoords.put(Integer.valueOf(thisPid), new Point2D(mEventPt)); 
                	break; 
                } 
                case MotionEvent.ACTION_POINTER_UP: 
                { 
                	int index = action >> MotionEvent.ACTION_POINTER_ID_SHIFT; 
                	int thisPid = event.getPointerId(index); 
                	mEventPt.set(event.getX(index), event.getY(index)); 
                	CoreLib.releaseEvent(thisPid, mEventPt.x, mEventPt.y); 
                	mEventPrevCoords.remove(Integer.valueOf(thisPid)); 
                	break; 
                } 
                case MotionEvent.ACTION_MOVE: 
                	// Only pointers pressed inside the region have a saved point, and only those
                	// that moved are reported.
                	int index = 0;
                	final int pointerCount = event.getPointerCount();
                	while (index < pointerCount) 
                	{ 
                		int thisPid = event.getPointerId(index); 
                		mEventPt.set(event.getX(index), event.getY(index)); 
                		Point2D prevPt = mEventPrevCoords.get(Integer.valueOf(thisPid)); 
                		if (prevPt != null && !prevPt.equals(mEventPt)) 
                		{ 
                			CoreLib.moveEvent(thisPid, mEventPt.x, mEventPt.y); 
                			prevPt.set(mEventPt); 
                		} 
                		index++; 
                	} 

                	break; 
                default: 
                	break;
        	}

		} else {
			// releases outside the drawing region are still reported so pressed pointers get released
			int action = event.getAction();
			// Returning false for a press outside the region means the rest of that gesture is not
			// delivered here.
			switch (action & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_UP: 
                { 
                	int thisPid = event.getPointerId(0); 
                	mEventPt.set(event.getX(0), event.getY(0)); 
                	mEventPrevCoords.remove(Integer.valueOf(thisPid)); 
                	CoreLib.releaseEvent(thisPid, mEventPt.x, mEventPt.y); 
                	break; 
                } 
                case MotionEvent.ACTION_POINTER_UP: 
                { 
                	int index = action >> MotionEvent.ACTION_POINTER_ID_SHIFT; 
                	int thisPid = event.getPointerId(index); 
                	mEventPt.set(event.getX(index), event.getY(index)); 
                	mEventPrevCoords.remove(Integer.valueOf(thisPid)); 
                	CoreLib.releaseEvent(thisPid, mEventPt.x, mEventPt.y); 
                	break; 
                } 
                default:
                	handled = false;
                	break;
			}
		}
		// True unless an event outside the drawing region was not a release.
		return handled;
	}
	
}
