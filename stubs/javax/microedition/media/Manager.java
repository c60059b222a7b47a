/*
 * Hands out one kind of player that prints each call and times its own end of media.
 */
package javax.microedition.media;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;
import javax.sound.midi.MidiSystem;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;

/**
 * Stand-in for the JSR-135 Manager, shadowing MicroEmulator's (which needs a sound device and has
 * no video). Every player it hands out is a StandInPlayer: no sound or picture is made, but the
 * player keeps its states, takes its duration from the data and fires its events in order. Each
 * call is printed.
 */
public final class Manager {

    public static Player createPlayer(String locator) throws IOException, MediaException {
        say("createPlayer " + locator);
        return new StandInPlayer(null, locator.startsWith("capture://") ? "video/capture" : "video/stream");
    }

    public static Player createPlayer(InputStream in, String type) throws IOException, MediaException {
        say("createPlayer stream " + type);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) != -1;) {
            out.write(buf, 0, n);
        }
        return new StandInPlayer(out.toByteArray(), type == null ? "" : type);
    }

    static void say(String s) {
        System.out.println("media: " + s);
    }

    /**
     * Audio lasts as long as javax.sound reads from the file, or one millisecond for each 8 bytes;
     * video and capture players have a 176x144 source, and a live one has no end.
     */
    static final class StandInPlayer implements Player, VolumeControl, VideoControl, Runnable {
        private final String type;
        private final boolean video;
        private final long durationMs;
        private final Vector listeners = new Vector();
        private int state = UNREALIZED;
        private int starts;
        private int level = 100;
        private boolean muted;

        StandInPlayer(byte[] data, String type) {
            this.type = type;
            video = type.startsWith("video");
            durationMs = data == null ? -1 : audioDuration(data);
        }

        private static long audioDuration(byte[] data) {
            try {
                AudioFileFormat f = AudioSystem.getAudioFileFormat(new ByteArrayInputStream(data));
                AudioFormat a = f.getFormat();
                return (long) (f.getFrameLength() * 1000L / a.getFrameRate());
            } catch (Exception e) {
            }
            try {
                return MidiSystem.getSequence(new ByteArrayInputStream(data)).getMicrosecondLength() / 1000;
            } catch (Exception e) {
            }
            return data.length / 8;
        }

        private void fire(String event, Object data) {
            say("event " + event);
            for (int i = 0; i < listeners.size(); i++) {
                ((PlayerListener) listeners.elementAt(i)).playerUpdate(this, event, data);
            }
        }

        public void realize() {
            say("realize");
            state = Math.max(state, REALIZED);
        }

        public void prefetch() {
            say("prefetch");
            state = Math.max(state, PREFETCHED);
        }

        /**
         * A closed player here starts again, whereas JSR-135 throws IllegalStateException for a
         * closed player.
         */
        public synchronized void start() {
            say("start " + type + ", " + durationMs + " ms");
            if (state == STARTED) {
                return;
            }
            state = STARTED;
            starts++;
            fire(PlayerListener.STARTED, new Long(0));
            if (durationMs >= 0) {
                new Thread(this).start();
            }
        }

        /**
         * Ends the media after its duration, unless the player was stopped or started again.
         */
        public void run() {
            int start = starts;
            try {
                Thread.sleep(durationMs);
            } catch (InterruptedException e) {
            }
            synchronized (this) {
                if (state != STARTED || start != starts) {
                    return;
                }
                state = PREFETCHED;
            }
            fire(PlayerListener.END_OF_MEDIA, new Long(durationMs * 1000));
        }

        public synchronized void stop() {
            say("stop");
            if (state == STARTED) {
                state = PREFETCHED;
                fire(PlayerListener.STOPPED, new Long(0));
            }
        }

        /**
         * Only prints. JSR-135 brings a prefetched or started player back to REALIZED.
         */
        public void deallocate() {
            say("deallocate");
        }

        public synchronized void close() {
            say("close");
            if (state != CLOSED) {
                state = CLOSED;
                fire(PlayerListener.CLOSED, null);
            }
        }

        /**
         * Ignores now and returns 0, and getMediaTime always gives 0. JSR-135 seeks and reports
         * the actual media time.
         */
        public long setMediaTime(long now) {
            return 0;
        }

        public long getMediaTime() {
            return 0;
        }

        public int getState() {
            return state;
        }

        public long getDuration() {
            return durationMs < 0 ? TIME_UNKNOWN : durationMs * 1000;
        }

        public String getContentType() {
            return type;
        }

        /**
         * Only prints, so the media still ends after a single run. JSR-135 repeats playback count
         * times.
         */
        public void setLoopCount(int count) {
            say("setLoopCount " + count);
        }

        public void addPlayerListener(PlayerListener l) {
            listeners.addElement(l);
        }

        public void removePlayerListener(PlayerListener l) {
            listeners.removeElement(l);
        }

        public Control[] getControls() {
            return new Control[] { this };
        }

        public Control getControl(String name) {
            if (name.endsWith("VolumeControl") || (video && name.endsWith("VideoControl"))) {
                return this;
            }
            return null;
        }

        public void setMute(boolean mute) {
            muted = mute;
        }

        public boolean isMuted() {
            return muted;
        }

        public int setLevel(int level) {
            say("setLevel " + level);
            this.level = Math.max(0, Math.min(100, level));
            return this.level;
        }

        public int getLevel() {
            return level;
        }

        /**
         * Returns null for every mode. In JSR-135, USE_GUI_PRIMITIVE returns a GUI object.
         */
        public Object initDisplayMode(int mode, Object arg) {
            say("initDisplayMode " + mode);
            return null;
        }

        public void setDisplayLocation(int x, int y) {
            say("setDisplayLocation " + x + " " + y);
        }

        public void setDisplaySize(int width, int height) {
            say("setDisplaySize " + width + " " + height);
        }

        public void setVisible(boolean visible) {
            say("setVisible " + visible);
        }

        public int getSourceWidth() {
            return 176;
        }

        public int getSourceHeight() {
            return 144;
        }

        /**
         * A blank PNG frame of the source size.
         */
        public byte[] getSnapshot(String imageType) throws MediaException {
            // imageType is only printed, and a PNG is always returned.
            say("getSnapshot " + imageType);
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ImageIO.write(new BufferedImage(getSourceWidth(), getSourceHeight(), BufferedImage.TYPE_INT_RGB), "png", out);
                return out.toByteArray();
            } catch (IOException e) {
                throw new MediaException(e.getMessage());
            }
        }
    }
}
