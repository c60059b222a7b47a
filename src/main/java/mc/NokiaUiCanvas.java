package mc;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;

import com.nokia.mid.ui.FullCanvas;

/**
 * Used where the Nokia UI API is present; like FallbackCanvas it has no debounce, so every press
 * and release is forwarded.
 */
public final class NokiaUiCanvas extends FullCanvas {

    NokiaUiCanvas() {
    }

    /**
     * Size is reported once commands are attached, as the usable area may change then.
     */
    public final void setCommandListener(CommandListener lis) {
        super.setCommandListener(lis);
        Main.setSize(getWidth(), getHeight());
    }

    /**
     * Every press is forwarded, with its game action, and so is every release; nothing is dropped
     * here.
     */
    protected final void keyPressed(int k) {
        Main.keyPressed(k, Main.getGameAction(k));
    }

    protected final void keyReleased(int k) {
        Main.keyReleased(k, Main.getGameAction(k));
    }

    /**
     * Pointer input is ignored on this canvas; only keys reach Main.
     */
    protected final void pointerPressed(int x, int y) {
    }

    protected final void pointerReleased(int x, int y) {
    }

    protected final void pointerDragged(int x, int y) {
    }

    public final void paint(Graphics g) {
        Main.paintScreen(g);
    }
}
