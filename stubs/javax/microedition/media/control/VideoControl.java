package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

/**
 * Stand-in for the JSR-135 VideoControl interface, which the host's media API lacks: the members
 * that the client calls.
 */
public interface VideoControl extends Control {
    int USE_DIRECT_VIDEO = 1;

    Object initDisplayMode(int mode, Object arg);

    void setDisplayLocation(int x, int y);

    void setDisplaySize(int width, int height) throws MediaException;

    void setVisible(boolean visible);

    int getSourceWidth();

    int getSourceHeight();

    byte[] getSnapshot(String imageType) throws MediaException;
}
