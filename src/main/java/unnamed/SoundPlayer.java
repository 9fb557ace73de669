/*
 * Wraps a media Player for one JAR resource and keeps one static current sound. play stops and
 * deallocates the previous current sound before starting this one. Players default to MIDI, and
 * when creation fails they retry with a 3gpp type. 3gpp players are closed and nulled by
 * stopCurrent and created again by the next play. Player events update a static playing flag, and
 * a MediaEndListener is told when media ends.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class SoundPlayer
        implements PlayerListener {
    
    public static boolean enabled = true;

    public static SoundPlayer current;
    public volatile Player player;
    public String mimeType;
    public String resourceName;
    public int loopCount;
    public static boolean active = false;

    public MediaEndListener listener;
    /**
     * While this is nonzero, setMuted only records the flag and leaves the current player alone.
     */
    public static int pauseCount;

    public static boolean autoReplay = false;

    public static SoundPlayer open(String path) throws IOException {
        return openTyped(path, null);
    }
    /**
     * A null type becomes "audio/midi". If createPlayer throws MediaException, it retries once:
     * "video/3gpp" becomes "audio/3gpp", and any other type becomes "video/3gpp". Any Throwable,
     * including a failed retry or realize, leaves player null, and the object is still returned as
     * a silent sound.
     */
    public static  SoundPlayer openTyped(String path, String type) throws IOException {
        SoundPlayer sp = new SoundPlayer();

        sp.mimeType = type == null ? "audio/midi" : type;
        InputStream in = null;
        try {
            try {
                sp.resourceName = path;
                sp.player = Manager.createPlayer(in = RecordStorage.openResource(path), sp.mimeType);
            } catch (MediaException e) {
                in.close();
                if (sp.mimeType.equals("video/3gpp")) {
                    sp.mimeType = "audio/3gpp";
                } else {
                    sp.mimeType = "video/3gpp";
                }
                sp.resourceName = path;
                sp.player = Manager.createPlayer(RecordStorage.openResource(path), sp.mimeType);
            }
            sp.player.realize();
            sp.player.addPlayerListener(sp);
        } catch (Throwable t) {
            sp.player = null;
        }
        return sp;
    }
    
    private static boolean playing = false;
    
    public static boolean muted = false;

    private SoundPlayer() {
    }

    /**
     * Events are compared by identity with the PlayerListener constants. At END_OF_MEDIA a sound
     * with loopCount 0, meaning endless looping, stays marked as playing. The listener is called
     * after the flag is updated.
     */
    public void playerUpdate(Player player, String event, Object eventData) {
        if (event == PlayerListener.END_OF_MEDIA) {
            if (loopCount == 0) {
                setPlaying(true);
            } else {
                setPlaying(false);
            }
        }
        if (event == PlayerListener.STARTED) {
            setPlaying(true);
        } 
        if (event == PlayerListener.STOPPED) {
            setPlaying(false);
        }
        
        if (event == PlayerListener.END_OF_MEDIA && listener != null) {
            listener.onMediaEnd(resourceName);
        }
    }

    private static void setPlaying(boolean value){
        playing = value;
    }

    /**
     * A loops value of 0 means forever (-1 for the Player), and a positive value is a count. If
     * current is this same sound, it is stopped and deallocated and then started again. While
     * muted nothing starts, but the sound still becomes current, so unmuting with autoReplay can
     * resume it.
     */
    public void play(int loops) {
        try {
            if(muted){
                /**/
            }else{
                if (current != null && current.player != null) {
                    if (current.player.getState() == Player.STARTED) {
                        current.player.stop();
                    }
                    current.player.deallocate();
                }
                // 3gpp players are closed on stop and must be recreated
                if(player == null &&
                            (mimeType.equals("video/3gpp") ||
                            mimeType.equals("audio/3gpp")
                )){
                    player = Manager.createPlayer(RecordStorage.openResource(resourceName), mimeType);
                    player.realize();
                    player.addPlayerListener(this);
                }
                if (player != null) {
                    // A deallocated player falls back to REALIZED, so it must be prefetched again
                    // before starting.
                    if (player.getState() < Player.PREFETCHED) {
                        player.prefetch();
                    }
                    player.setLoopCount(loops == 0 ? -1 : loops);
                    player.start();
                }
            }
        } catch (Throwable t) {}

        current = this;
        loopCount = loops;
    }

    /**
     * Any error here nulls the player, and current is cleared in all cases, so a later play will
     * not touch this sound.
     */
    public static void stopCurrent() {
        if (SoundPlayer.current != null) {
            try {
                if (current.player != null) {
                    if (current.player.getState() == Player.STARTED) {
                        current.player.stop();
                    }
                    current.player.deallocate();
                    if(current.mimeType.equals("video/3gpp") ||
                            current.mimeType.equals("audio/3gpp")
                            ){
                        current.player.removePlayerListener(current);
                        current.player.close();
                        current.player = null;
                    }
                }
            } catch (Throwable t) {
                current.player = null;
            }
            SoundPlayer.current = null;
        }
    }

    public static void setAutoReplay(boolean autoPlay){
        SoundPlayer.autoReplay = autoPlay;
    }

    public static boolean isMuted(){
        return muted;
    }
    /**
     * Acts only on a change of the flag, and only when pauseCount is 0 and a current sound exists.
     * Muting deallocates the current player, which also stops a started one. Unmuting restarts it
     * only if it was looping forever and autoReplay is set.
     */
    public static void setMuted(boolean mute){
        if(muted != mute){
            muted = mute;
            if(pauseCount == 0 && current != null){
                if(mute){
                    try {
                        if (current.player != null) {
                            if (current.player.getState() == Player.STARTED) {
                            }
                            current.player.deallocate();
                        }
                    } catch (Throwable t) {
                    }
                }else{
                        if(current.loopCount == 0 && autoReplay){
                            current.play(current.loopCount);
                        }
                }
            }
        }
    }
}
