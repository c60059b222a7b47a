package mc;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

class MmaWorker extends ScriptCommand
        implements PlayerListener {
    /**
     * Static, so there is one player for all instances; a new start closes the previous one.
     */
    private static Player player;
    private static String pendingCallback;

    public MmaWorker() {
    }

    /*
    *
    * Start playback of a blob of audio
    * @param location Location where data is
    * @param contentType New media type to preempt autodetection
    * @param callback Method to call when player is finished
    */
    protected final String mmaStart(String location,
                                       String contentType,
                                       String callback) {
        InputStream in = null;
        try {
            in = Main0.openStream(location);
            // An empty type lets Manager detect the type from the content.
            if (contentType.length() == 0) {
                contentType = null;
            }
            if (player != null) {
                player.stop();
                player.close();
                player = null;
            }

            player = Manager.createPlayer(in, contentType);
            // Play the clip once.
            player.setLoopCount(1);
            
            // The listener is added only when there is a callback to deliver.
            if (callback != null) {
                pendingCallback = callback;
                player.addPlayerListener(this);
            }
            
            player.realize();
            player.start();
        } catch (Exception e) {
            // A stream that no player took is closed here.
            if (player == null) {
                Main0.closeQuietly(in);
            }
            return "Failed to start media, reason " + e +
                    ", message " + e.getMessage();
        }
        return "";
    }
    
    /*
     *
     * Stop playback of whatever is going on
     */
    protected final String mmaStop() {
        try {
            if (player != null) {
                player.stop();
                player.close();
                player = null;
                // Dropped so a stopped clip never fires its callback.
                pendingCallback = null;
            }
        } catch (Exception e) {
            return "Failed to stop media, reason " + e +
                    ", message " + e.getMessage();
        }
        return "";
    }
    
    /*
     *
     * Set playback volume
     * @param volume Volume to set to on scale of 0 to 100
     */
    protected final String mmaVolume(int volume) {
        try {
            if (player != null) {
                // Level runs 0 to 100; nothing happens when there is no player or no
                // VolumeControl.
                VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
                if (vc != null) {
                    vc.setLevel(volume);
                }
            }
        } catch (Exception e) {
            return "Failed to change colume, reason " + e +
                            ", message " + e.getMessage();
        }
        return "";
    }

    public final void playerUpdate(Player player, String event, Object eventData) {
        // The callback fires once, at end of media.
        if (event == END_OF_MEDIA) {
            if (pendingCallback != null) {
                Main0.invokeCallback(null, null, pendingCallback, null, null); // Event callback
                pendingCallback = null; // Forget since we were only going to call once
            }
        }
    }
}
