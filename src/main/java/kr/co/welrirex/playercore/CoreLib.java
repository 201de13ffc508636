/*
 * Binds Java to the native player core. The static block loads five shared libraries in the listed
 * order and logs the build strings. The native methods then handle content loading, refresh and
 * drawing, touch input, and the exchange of audio, video and app-object commands and events. Audio
 * works by polling: existsAudioPlayerOperations tells whether commands are waiting,
 * checkAudioPlayerOperations fetches them, and the notify calls report results back, as
 * AudioManager does after playing, stopping, pausing or resuming a sound.
 */
package kr.co.welrirex.playercore;

import android.util.Log;

public class CoreLib {
    
    static   {
        // A missing library throws UnsatisfiedLinkError from the class initializer, which leaves
        // CoreLib and all of its native methods unusable.
        System.loadLibrary("gnustl_shared");
        System.loadLibrary("curl");
        System.loadLibrary("mozjs185");        
        System.loadLibrary("core_external");
        System.loadLibrary("gl2jni");
        
        // Logged at error level, so the build strings appear even when lower log levels are
        // filtered out.
        Log.e("player4ux", "Core Ver = "+BuildStr.coreVer);
        Log.e("player4ux", "Android Ver = "+BuildStr.androidVer);
    }
    
    /* project init & uninit */
    public static native void init();
    public static native void uninit();
    
    public static native void setIsTegra(boolean isTegra);
    
    public static native void initDocument();
    public static native void uninitDocument();
    
    /* run */
    public static native String loadContent(String path, int type, int pageNo);
    public static native void refreshContent(int force, int update, float wave);
    public static native boolean update();
    public static native void draw();
    
    /* start */
    public static native void startDocument();
    
    /* audio */
    public static native boolean existsAudioPlayerOperations();
    // command
    public static native AudioPlayerOperation[] checkAudioPlayerOperations();
    // event
    public static native void notifyAudioPlayed(int audioId);
    public static native void notifyAudioStopped(int audioId);
    public static native void notifyAudioPaused(int audioId);
    public static native void notifyAudioResumed(int audioId);
    
    /* processing communication */
    public static native void checkPlayVideoInfo(PlayVideoInfo playVideoInfo);
    public static native void notifyVideoPlayed(int duration);
    public static native void notifyVideoStopped(int currentPosition);
    /**
     * Overload of notifyVideoStopped that passes no stop position.
     */
    public static native void notifyVideoStopped();
    
    public static native void checkSupportInfo(SupportInfo supportInfo);
    
    public static native void getContentInfo(ContentInfo contentInfo);
    // move, press, release
    public static native void moveEvent(int pageId, float x, float y);
    public static native void pressEvent(int pageId, float x, float y, boolean isValid);
    public static native void releaseEvent(int pageId, float x, float y);
    
    public static native boolean existsAppObjectOperations();
    public static native AppObjectOperation[] checkAppObjectOperations();
    
    /**
     * The id here is a long, unlike the int ids used for audio.
     */
    public static native void checkAppObjectInfo(long id, AppObjectInfo info);

}
