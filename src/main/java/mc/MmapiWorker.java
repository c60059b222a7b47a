/*
 * Runs one media player at a time, held in a static field, for camera capture, an rtsp stream, or
 * data opened through Main0.openStream. When the player has a VideoControl and videoElement is
 * set, video is drawn directly onto Main.canvas. It is sized to the source and placed at the
 * element's on-screen position, and playerUpdate repeats this on start and on size changes.
 * videoPlayer is set only after that setup succeeds; moveVideo and savePhoto act on it, while
 * stopPlayback closes the player and repaints the element. startPlayback and stopPlayback return
 * "" on success or a message on failure.
 */
package mc;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;

class MmapiWorker extends ScriptCommand
        implements PlayerListener {
    /**
     * Shared by all instances; it is replaced by startPlayback and cleared by stopPlayback.
     */
    private static Player player;
    /**
     * Volatile and assigned last in startPlayback, so a reader sees either null or a player whose
     * display setup has finished.
     */
    private static volatile Player videoPlayer;
    protected final boolean isAvailable() {
        // True once a player has been created, even if its later setup failed, until stopPlayback
        // clears it.
        return player != null;
    }

    protected final void moveVideo(int left, int top) {
        // Read once into a local, so a concurrent stopPlayback cannot null it between the check
        // and its use.
        Controllable c = videoPlayer;
        if (c == null) return;
        VideoControl vc = (VideoControl) c.getControl("VideoControl");
        if (vc != null) {
            vc.setDisplayLocation(left, top);
        }
    }

    protected final String startPlayback(String location,
                                       String contentType) {
        InputStream in = null;
        try {
            boolean capture = false;
            if (location.equals("capture")) {
                capture = true;
            }
            boolean streaming = false;
            if (location.startsWith("rtsp")) {
                streaming = true;
            }
            if (contentType.length() == 0) {
                contentType = null;
            }
            // Any earlier player is stopped and closed before a new one is made.
            if (player != null) {
                player.stop();
                player.close();
                player = null;
                videoPlayer = null;
            }

            if (capture) {
                try {
                    // Audio-with-video capture is tried first; if that locator fails, video-only
                    // capture is used.
                    player = Manager.createPlayer("capture://audio_video");
                } catch (Exception e) {
                    player = Manager.createPlayer("capture://video");
                }
            } else if (streaming) {
                player = Manager.createPlayer(location);
            } else {
                player = Manager.createPlayer(in = Main0.openStream(location), contentType);
            }
            player.addPlayerListener(this);
            player.realize();
            VideoControl vc =
                    (VideoControl) player.getControl("VideoControl");
            // Live capture keeps its default loop count, while files and streams play once.
            if (!capture) {
                player.setLoopCount(1);
            }
            player.prefetch();
            player.start();
            // Without a video control or a target element, the media plays with no display and
            // videoPlayer stays null.
            if (vc == null || videoElement == null) {
                return ""; // No window to display video in
            }
            vc.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, Main.canvas);
            if (capture) {
                // 4:3 preview across the full width
                int canvasHeight = Main.screenHeight;
                // Gives a height of about three quarters of the width. For example, at 176x208:
                // 176/4*3*1024/208 = 649, and 208*649/1024 = 131.
                int ratio = Main.screenWidth / 4 * 3 * 1024 / canvasHeight;
                int height = Main.screenHeight * ratio / 1024;
                vc.setDisplayLocation(0, 0);
                vc.setDisplaySize(Main.screenWidth, height);
            }
            Main0.beginUpdate(); // Begin video resizing and adjustments
            updateSourceSize(vc);
            updateDisplayLocation(vc);
            Main0.endUpdate(); // End video resizing and adjustments
            vc.setVisible(true);
            videoPlayer = player;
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
     * Stop the current media player
     */
    protected final String stopPlayback() {
        try {
            if (player != null) {
                player.stop();
                player.close();
                player = null;
                videoPlayer = null;
            }
            if (videoElement != null) {
                Main0.repaintElement(videoElement);
            }
        } catch (Exception e) {
            return "Failed to stop media, reason " + e +
                    ", message " + e.getMessage();
        }
        return "";
    }

    /**
     * Re-syncs element size and video position when playback starts or the video size changes;
     * other events are ignored.
     */
    public final void playerUpdate(Player player, String event, Object eventData) {
        VideoControl vc = null;
        if (event == STARTED
            || event == "sizeChanged") {
            vc = (VideoControl) player.getControl("VideoControl");
            if (vc != null && videoElement != null) {
                Main0.beginUpdate(); // Begin video resizing and adjustments
                updateSourceSize(vc);
                updateDisplayLocation(vc);
                Main0.endUpdate(); // End video resizing and adjustments
            }
        }
    }

    private static void updateSourceSize(VideoControl vc) {
        int srcWidth = vc.getSourceWidth();
        int srcHeight = vc.getSourceHeight();
        // Relayout and repaint happen only when the element's size differs from the source size,
        // so repeated events reporting the same size do no work.
        if (Main0.getElementWidth(videoElement) != srcWidth
            || Main0.getElementHeight(videoElement) != srcHeight) {
            Main0.setElementWidth(videoElement, srcWidth);
            Main0.setElementHeight(videoElement, srcHeight);
            Main0.layoutElement(videoElement);
            Main0.repaintElement(videoElement);
        }
    }

    private static void updateDisplayLocation(VideoControl vc) {
        int left = Main0.getElementX(videoElement);
        int top = Main0.getElementY(videoElement);
        Object[] o = videoElement;
        // Every ancestor of type 16 shifts the position by its scroll offset. For example, an
        // element at y=300 inside one such parent scrolled by 120 is placed at top 180.
        while ((o = Main0.getParent(o)) != null) {
            if (Main0.getElementType(o) == 16) {
                left -= Main0.getScrollX(o);
                top -= Main0.getScrollY(o);
            }
        }
        String plat = Main0.getProperty("microedition.platform", "");
        // On those two platform prefixes, with tabArray set and a screen taller than 144, the
        // video is moved up by a further 44 pixels.
        if ((plat.startsWith("Nokia6260")
                || plat.startsWith("Nokia6600"))
                && Main0.tabArray != null
                && Main.screenHeight > 144) {
            top -= 44;
        }
        Main0.log("vc " + left + " " + top);
        vc.setDisplayLocation(left, top);
    }

    /**
     * Always returns at least one item and keeps empty items between repeated separators. For
     * example, "a b  c" split on space gives a, b, "" and c.
     */
    private static String[] splitTrimmed(String str, char ch) {
        Vector v = new Vector();
        for (int i; (i = str.indexOf(ch)) != -1;) {
            v.addElement(str.substring(0, i).trim());
            str = str.substring(i + 1);
        }
        v.addElement(str.trim());
        String[] arr = new String[v.size()];
        v.copyInto(arr);
        return arr;
    }
    
    /**
     * Returns {option, format}, defaulting to encoding=png when the encodings property is absent
     * or nothing matches. Otherwise the first option containing jpeg wins, then JPEG, jpg, JPG,
     * png and PNG in that order. For example, "encoding=png encoding=jpeg" gives
     * "encoding=jpeg&width=640&height=480" and "jpeg".
     */
    private String[] pickSnapshotFormat() {
        String[] res = new String[2];
        String option = "encoding=png";
        String format = "png";
        res[0] = option;
        res[1] = format;
        String avail = System.getProperty("video.snapshot.encodings");
        if (avail == null) {
            return res;
        }
        String[] options = splitTrimmed(avail, ' ');
        for (int i = 0; i < options.length; i++) {
            if (options[i].indexOf("jpeg") != -1) {
                option = options[i];
                format = "jpeg";
                res[0] = option;
                res[1] = format;
                // Only the jpeg and JPEG choices get a 640x480 size appended, and only when the
                // option names no width itself.
                if (res[0].indexOf("width") == -1) {
                    res[0] = res[0] + "&width=640&height=480";
                }
                return res;
            }
        }
        for (int i = 0; i < options.length; i++) {
            if (options[i].indexOf("JPEG") != -1) {
                option = options[i];
                format = "JPEG";
                res[0] = option;
                res[1] = format;
                if (res[0].indexOf("width") == -1) {
                    res[0] = res[0] + "&width=640&height=480";
                }
                return res;
            }
        }
        for (int i = 0; i < options.length; i++) {
            if (options[i].indexOf("jpg") != -1) {
                option = options[i];
                format = "jpg";
                res[0] = option;
                res[1] = format;
                return res;
            }
        }
        for (int i = 0; i < options.length; i++) {
            if (options[i].indexOf("JPG") != -1) {
                option = options[i];
                format = "JPG";
                res[0] = option;
                res[1] = format;
                return res;
            }
        }
        for (int i = 0; i < options.length; i++) {
            if (options[i].indexOf("png") != -1) {
                option = options[i];
                format = "png";
                res[0] = option;
                res[1] = format;
                return res;
            }
        }
        for (int i = 0; i < options.length; i++) {
            if (options[i].indexOf("PNG") != -1) {
                option = options[i];
                format = "PNG";
                res[0] = option;
                res[1] = format;
                return res;
            }
        }
        return res;
    }

    private static String photoDirectory() {
        String dir = System.getProperty("fileconn.dir.photos");
        if (dir == null || dir.equals("")) {
            dir = System.getProperty("filconn.dir.photos");
            if (dir != null) {
                dir = dir.substring(0, dir.lastIndexOf('/'));
                dir = dir.substring(0, dir.lastIndexOf('/') + 1);
            }
        }
        if (dir == null || dir.equals("")) {
            dir = "file:///root1/";
        }
        return dir;
    }

    /**
     * Synchronized, so snapshots are taken one at a time. Each early failure returns its own
     * message; otherwise the result is whatever ScriptCommand.getSaveError returns.
     */
    protected final synchronized String savePhoto(final String fileName, final ScriptCommand caller) {
        Controllable c = videoPlayer;
        VideoControl vc;
        if (c == null) {
            return "Player not initialized";
        } else if ((vc = (VideoControl) c.getControl("VideoControl")) == null) {
            return "Unable to get video control";
        }
        final String[] format = pickSnapshotFormat();
        byte[] data = null;
        try {
            data = vc.getSnapshot(format[0]);
        } catch (MediaException e) {
            return "Failed to capture photo, reason " + e +
                    ", message " + e.getMessage();
        }
        final String filename = photoDirectory() + fileName;
        return ScriptCommand.getSaveError();
    }
}
