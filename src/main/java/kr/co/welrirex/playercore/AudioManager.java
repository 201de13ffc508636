/*
 * Plays audio and records from the microphone for the native core, using MediaPlayer and
 * MediaRecorder held in static state. Sounds are kept in two registries. mPlayingAudio holds
 * sounds started by playAudio(String), each identified by its player's hash code. mAudioObjectList
 * holds sounds keyed by a caller-chosen id, and their play, stop, pause and resume are reported
 * back through CoreLib. The bulk calls (stop, pause, resume, save and load) walk both registries.
 * Completion listeners release finished players and drop them from their registry. Recording
 * writes a single fixed file on external storage, which playRecorded then plays under an id.
 */
package kr.co.welrirex.playercore;

import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Environment;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

public class AudioManager {

	/**
	 * Name of the file under the external storage root, used both as the recording output and as
	 * playRecorded's source.
	 */
	static String RECORD_FILE = "record.3gp";

    /**
     * Entries leave this list on completion, through deleteAudio(String), or through stopAllAudio.
     */
    static Vector<AudioObject> mPlayingAudio = new Vector<AudioObject>();
    /**
     * Keyed by the caller's id, so a second play with the same id replaces the first.
     */
    static HashMap<Integer, AudioObject> mAudioObjectList = new HashMap<Integer, AudioObject>();

    static MediaRecorder recorder;
    /**
     * Makes startRecord and endRecord act once per recording, and lets curRecordVolume read the
     * recorder only while a recording is running.
     */
    static boolean isRecording = false;
    
    public AudioManager()
    {

    }

    public static void playAudio(String strAudio) throws IllegalArgumentException, IllegalStateException, IOException
    {
    	MAudioMediaPlayer audioPlayer = new MAudioMediaPlayer();
        // The player's own hash code serves as its id, so the completion listener can find its
        // entry without a caller-supplied id.
        audioPlayer.setId(audioPlayer.hashCode());
        audioPlayer.setDataSource(strAudio);
        audioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                if(mp instanceof MAudioMediaPlayer)
                {
                    MAudioMediaPlayer audioPlayer = (MAudioMediaPlayer)mp;
                    AudioObject audioObject;
                    for(Iterator<AudioObject> iterator = mPlayingAudio.iterator(); iterator.hasNext(); ) {
                        audioObject = iterator.next();
                        // Matches by id rather than by object. The break right after the remove
                        // ends the loop before the iterator is used again on the changed list.
                        if(audioObject.player.getId() == audioPlayer.getId()) {
                            audioObject.player.release();
                            mPlayingAudio.remove(audioObject);
                            break;
                        }
                    }
                }
            }
        });

        // Prepares synchronously. A bad source throws here before the entry is added, so failed
        // players are released and never listed.
        try {
            audioPlayer.prepare();
        } catch (IOException | RuntimeException e) {
            audioPlayer.release();
            throw e;
        }
        audioPlayer.start();
   
        AudioObject audioObject = new AudioObject();
        audioObject.path = strAudio;
        audioObject.player = audioPlayer;
        // Unlike sounds played by id, nothing is reported to CoreLib for these sounds.
        mPlayingAudio.add(audioObject);
    }
    
    public static void stopAllAudio()
    {
        for (Iterator<AudioObject> iterator = mPlayingAudio.iterator(); iterator.hasNext(); ) {
            AudioObject audioObject = iterator.next();
            // The players released here are cleared from both registries right afterward, so no
            // later call reaches them.
            audioObject.player.release();
        }
        mPlayingAudio.clear();

        Collection<AudioObject> audioList = mAudioObjectList.values();
        for (Iterator<AudioObject> iterator = audioList.iterator(); iterator.hasNext(); ) {
            AudioObject audioObject = iterator.next();
            audioObject.player.release();
        }
        mAudioObjectList.clear();
    }

    public static void pauseAllAudio() throws IllegalStateException
    {
        for (Iterator<AudioObject> iterator = mPlayingAudio.iterator(); iterator.hasNext(); ) {
            AudioObject audioObject = iterator.next();
            // Only players that are currently playing are paused. resumeAllAudio later calls start
            // on every entry, not just on these.
            if(audioObject.player.isPlaying())
                audioObject.player.pause();
        }

        Collection<AudioObject> audioList = mAudioObjectList.values();
        for (Iterator<AudioObject> iterator = audioList.iterator(); iterator.hasNext(); ) {
            AudioObject audioObject = iterator.next();

            if(audioObject.player.isPlaying()) {
                audioObject.player.pause();
            }
        }
    }

    public static void resumeAllAudio() throws IllegalStateException
    {
        for (Iterator<AudioObject> iterator = mPlayingAudio.iterator(); iterator.hasNext(); ) {
            AudioObject audioObject = iterator.next();
            // Starts every listed player whether or not pauseAllAudio paused it, so a sound paused
            // earlier by id resumes as well.
            audioObject.player.start();
        }

        Collection<AudioObject> audioList = mAudioObjectList.values();
        for (Iterator<AudioObject> iterator = audioList.iterator(); iterator.hasNext(); ) {
            AudioObject audioObject = iterator.next();
            audioObject.player.start();
        }
    }

    public static void playAudio(int id, String strAudio, boolean repeat, boolean isRecordFile) throws IllegalArgumentException, IllegalStateException, IOException
    {
        // Replacing an id releases the old player and reports it stopped before the new player is
        // built.
        if(mAudioObjectList.containsKey(id))
        {
            stopAudio(id);
            mAudioObjectList.remove(new Integer(id));
        }

        MAudioMediaPlayer audioPlayer = new MAudioMediaPlayer();
        audioPlayer.setId(id);
        
        // For recorded playback, strAudio is ignored and the fixed record file is read instead, so
        // the entry's path holds whatever was passed in (null from playRecorded).
        if(isRecordFile){
        	audioPlayer.setDataSource(getRecordPath());
        }else{
            audioPlayer.setDataSource(strAudio);
        }
        
        // With repeat set, MediaPlayer loops and does not fire completion, so the entry stays
        // until it is stopped by id or by stopAllAudio.
        audioPlayer.setLooping(repeat);
        audioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                if(mp instanceof MAudioMediaPlayer)
                {
                    MAudioMediaPlayer audioPlayer = (MAudioMediaPlayer)mp;
                    // On completion the player is released and its entry dropped, but no stop is
                    // reported to CoreLib.
                    audioPlayer.release();
                    mAudioObjectList.remove(new Integer(audioPlayer.getId()));
                }
            }
        });

        // A failed prepare releases the player and rethrows before any entry is stored or CoreLib
        // is notified.
        try {
            audioPlayer.prepare();
        } catch (IllegalStateException e) {
            audioPlayer.release();
            throw e;
        } catch (IOException e) {
            audioPlayer.release();
            throw e;
        }

        AudioObject audioObject = new AudioObject();
        audioObject.path = strAudio;
        audioObject.id = id;
        audioObject.player = audioPlayer;
        audioObject.repeat = repeat;
        audioPlayer.start();
        mAudioObjectList.put(new Integer(id), audioObject);

        // Reached only when prepare and start did not throw.
        CoreLib.notifyAudioPlayed(id);
    }

    public static void stopAudio(int id)
    {
        Collection<AudioObject> audioList = mAudioObjectList.values();
        for (Iterator<AudioObject> iterator = audioList.iterator(); iterator.hasNext(); ) {
            AudioObject audioObject = iterator.next();
            // deleteAudio(id) changes the map in the middle of iteration. The break right after
            // keeps the iterator from being used again.
            if(audioObject.id == id)
            {
                audioObject.player.release();
                
                CoreLib.notifyAudioStopped(id);
                
                AudioManager.deleteAudio(id);
                
                break;
            }
        }
    }

    public static void pauseAudio(int id) throws java.lang.IllegalStateException
    {
        Collection<AudioObject> audioList = mAudioObjectList.values();
        for (Iterator<AudioObject> iterator = audioList.iterator(); iterator.hasNext(); ) {
            AudioObject audioObject = iterator.next();
            // An entry that is not playing is skipped, and then no pause is reported.
            if(audioObject.id == id && audioObject.player.isPlaying())
            {
                audioObject.player.pause();
                
                CoreLib.notifyAudioPaused(id);
                
                break;
            }
        }
    }

    public static void resumeAudio(int id) throws IllegalStateException
    {
        Collection<AudioObject> audioList = mAudioObjectList.values();
        for (Iterator<AudioObject> iterator = audioList.iterator(); iterator.hasNext(); ) {
            AudioObject audioObject = iterator.next();
            if(audioObject.id == id)
            {
            	// Calling start on a player that is already playing leaves it playing. A resume is
            	// reported for any matching entry.
            	audioObject.player.start();
            	
            	CoreLib.notifyAudioResumed(id);
            	
            	break;
            }
        }
    }
    
    public static void saveAllAudio() {
        try {
            for (Iterator<AudioObject> iterator = mPlayingAudio.iterator(); iterator.hasNext(); ) {
                AudioObject audioObject = iterator.next();
                // Records whether each player was playing, so that loadAllAudio restarts just
                // those players. A player that was paused beforehand stays paused.
                audioObject.isPlaying = audioObject.player.isPlaying();
                if(audioObject.player.isPlaying())
                    audioObject.player.pause();
            }
            
            Collection<AudioObject> audioList = mAudioObjectList.values();
            for (Iterator<AudioObject> iterator = audioList.iterator(); iterator.hasNext(); ) {
                AudioObject audioObject = iterator.next();
                audioObject.isPlaying = audioObject.player.isPlaying();
                if(audioObject.player.isPlaying())
                    audioObject.player.pause();
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }
    
    public static void startRecord() throws IllegalStateException, IOException {
    	// A second call while a recording is running does nothing.
    	if(isRecording == false) {
    		recorder = new MediaRecorder();
    		try {
    			// MediaRecorder requires this order: audio source, then output format, then
    			// encoder and output file, all before prepare and start.
    			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
    			recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
    			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
    			recorder.setOutputFile(getRecordPath());
    			recorder.prepare();
    			recorder.start();
    		} catch (IOException | RuntimeException e) {
    			// A recorder that did not start is released, and the next start tries again.
    			recorder.release();
    			throw e;
    		}
    		// Set only after start succeeds, so a failed start leaves the flag false and makes
    		// endRecord a no-op.
    		isRecording = true;
        }
    }
    
    private static String getRecordPath() {
        // For example, a storage root of /storage/emulated/0 gives /storage/emulated/0/record.3gp.
        return Environment.getExternalStorageDirectory().getAbsolutePath()+"/"+RECORD_FILE;
    }
    
    public static void endRecord() {
    	if(isRecording == true) {
    		// The recorder is stopped, reset and released. The next startRecord builds a fresh
    		// one.
    		recorder.stop();
    		recorder.reset();
    		recorder.release();
    		
    		isRecording = false;
        }
    }
    
    public static void playRecorded(int id, boolean repeat) throws IllegalArgumentException, IllegalStateException, IOException {
    	// The null path goes unused because isRecordFile is true.
    	playAudio(id, null, repeat, true);
    }

    public static void loadAllAudio() {
        try {
            for (Iterator<AudioObject> iterator = mPlayingAudio.iterator(); iterator.hasNext(); ) {
                AudioObject audioObject = iterator.next();
                // Restarts the players flagged by saveAllAudio. The flags are not cleared here, so
                // a second load without a save in between restarts the same players again.
                if(audioObject.isPlaying)
                    audioObject.player.start();
            }
            
            Collection<AudioObject> audioList = mAudioObjectList.values();
            for (Iterator<AudioObject> iterator = audioList.iterator(); iterator.hasNext(); ) {
                AudioObject audioObject = iterator.next();
                if(audioObject.isPlaying)
                    audioObject.player.start();
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    public static void deleteAudio(String strAudio) {
        for (Iterator<AudioObject> iterator = mPlayingAudio.iterator(); iterator.hasNext(); ) {
            AudioObject audioObject = iterator.next();
            // contentEquals compares characters, so an equal path held in a different String
            // object still matches. Only the first match is removed.
            if(audioObject.path.contentEquals(strAudio))
            {
                mPlayingAudio.remove(audioObject);
                break;
            }
        }
    }
    
    public static void deleteAudio(int id) {
        // containsKey autoboxes id to the same Integer key that remove uses.
        if(mAudioObjectList.containsKey(id)) {
            mAudioObjectList.remove(new Integer(id));
        }
    }

    public static int currentTime(int id) {
        Collection<AudioObject> audioList = mAudioObjectList.values();
        for (Iterator<AudioObject> iterator = audioList.iterator(); iterator.hasNext(); ) {
            AudioObject audioObject = iterator.next();
            if(audioObject.id == id)
                return audioObject.player.getCurrentPosition();
        }
        return 0;
    }
    
    public static float curRecordVolume() {
        float volume = 0f;
        
        if(isRecording && recorder != null) {
            int value = recorder.getMaxAmplitude();
            // getMaxAmplitude returns the peak since the previous call. Dividing by 32767, the
            // largest 16-bit sample, scales it to 0..1, so 16384 gives about 0.5.
            volume = value/ 32767f;
        }
        return volume;
    }
}
