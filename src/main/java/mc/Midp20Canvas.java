/*
 * A full-screen MIDP 2.0 canvas that passes key input to Main with a 100 ms throttle, reports size
 * changes, and paints through Main.paintScreen. The throttle timestamp is static, so it is shared
 * by every instance.
 */
package mc;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;

public class Midp20Canvas extends Canvas {
    private boolean keyHeld;
    private static long lastKeyTime;

    Midp20Canvas() {
        setFullScreenMode(true);
    }

    public void setCommandListener(CommandListener lis) {
        super.setCommandListener(lis);
        Main.setSize(getWidth(), getHeight());
    }

    public void sizeChanged(int w, int h) {
        Main.setSize(w, h);
    }

    /**
     * A press within 100 ms of the last forwarded key is dropped and leaves keyHeld unchanged.
     */
    protected void keyPressed(int k) {
        if (System.currentTimeMillis() - lastKeyTime > 100L) {
            Main.keyPressed(k, Main.getGameAction(k));
            keyHeld = true;
            lastKeyTime = System.currentTimeMillis();
        }
    }

    /**
     * Repeats pass through the same throttle but do not set keyHeld.
     */
    protected void keyRepeated(int k) {
        if (System.currentTimeMillis() - lastKeyTime > 100L) {
            Main.keyPressed(k, Main.getGameAction(k));
            lastKeyTime = System.currentTimeMillis();
        }
    }

    protected void keyReleased(int k) {
        // A release is forwarded only after a forwarded press, so a dropped press produces no
        // release. The timestamp is refreshed only once 100 ms have passed, so a quick release
        // does not extend the throttle window.
        if (!keyHeld) return;
        Main.keyReleased(k, Main.getGameAction(k));
        keyHeld = false;
        if (System.currentTimeMillis() - lastKeyTime > 100L)
            lastKeyTime = System.currentTimeMillis();
    }

    protected void pointerPressed(int x, int y) {

    }

    protected void pointerReleased(int x, int y) {
    }

    protected void pointerDragged(int x, int y) {
    }

    public void paint(Graphics g) {
        setFullScreenMode(true);
        Main.paintScreen(g);
    }
}
