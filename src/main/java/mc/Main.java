/*
 * A MIDlet that, on its first start, loads settings from a bundled properties resource and from
 * JAD attributes, picks the best Canvas the device supports, and creates a runtime object by
 * reflection. Lifecycle, size and key callbacks store their data in static fields and then call
 * dispatchEvent with an event code for the runtime to read from eventState. While inBackground is
 * false, painting draws a vertical gradient taken from the "gradient" property plus a centred
 * logo; otherwise painting is handed to the runtime as event 9. All state is static and shared
 * with the canvases and workers.
 */
package mc;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {
    public static Main app;
    public static Display display;
    public static Canvas canvas;
    public static Hashtable properties;
    public static boolean gameCanvasAllowed;
    public static long startTime;
    public static volatile boolean inBackground;
    private static Object runtime;
    public static int lastKeyCode;
    public static int lastGameAction;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Set only for the duration of paintScreen and null at all other times, so it holds a usable
     * Graphics only while event 9 is being dispatched from a paint.
     */
    public static Graphics currentGraphics;
    public static int eventState;
    static Image logoImage;

    /**
     * The first call builds all state. Later calls, such as a resume after pauseApp, only put the
     * canvas back on the display. Event 0 is sent only after the canvas is current.
     */
    public void startApp() {
        if (app == null) {
            app = this;
            display = Display.getDisplay(this);
            initialize();
            startTime = System.currentTimeMillis();
            display.setCurrent(canvas);
            dispatchEvent(0);
        } else {
            display.setCurrent(canvas);
        }
    }

    public void pauseApp() {
        dispatchEvent(1);
    }

    public void destroyApp(boolean unconditional) {
        dispatchEvent(2);
    }

    public static void setSize(int w, int h) {
        screenWidth = w;
        screenHeight = h;
        dispatchEvent(3);
    }

    public static void keyPressed(int k, int a) {
        lastKeyCode = k;
        lastGameAction = a;
        dispatchEvent(4);
    }

    public static void keyReleased(int k, int a) {
        lastKeyCode = k;
        lastGameAction = a;
        dispatchEvent(5);
    }

    public static void paintScreen(Graphics g) {
        currentGraphics = g;
        if (inBackground) {
            logoImage = null;
            dispatchEvent(9);
        } else {
            try {
                // Stops alternate between a hex colour and a position in thousandths of the screen
                // height, and each band blends from the previous stop to this one, starting from
                // black at the top. For example, "ff0000, 500, 0000ff, 1000" at height 200 fills
                // rows 0 to 100 from black to red, then rows 100 to 200 from red to blue. A parse
                // error stops drawing at that stop, and an odd trailing item is ignored.
                Vector stops = splitList(getGradientSpec());
                int prevY = 0;
                int prevColor = 0;
                int nStops = stops.size() / 2;
                for (int i = 0; i < nStops; i++) {
                    int y = Integer.parseInt((String) stops.elementAt(i * 2 + 1)) * screenHeight / 1000;
                    int color = Integer.parseInt((String) stops.elementAt(i * 2), 16);
                    fillGradientBand(g, prevColor, color, prevY, y);
                    prevY = y;
                    prevColor = color;
                }
            } catch (Exception e) {
            }
            if (logoImage != null) {
                g.drawImage(logoImage, screenWidth >> 1, screenHeight >> 1,
                            Graphics.HCENTER | Graphics.VCENTER);
            }
        }
        currentGraphics = null;
    }

    private static String getGradientSpec() {
        if (properties.containsKey("gradient")) {
            return (String) properties.get("gradient");
        }
        // The default is a single stop at the bottom whose colour is 0, so the whole screen is
        // drawn as one band from black to black.
        return "0, 1000";
    }

    private static void fillGradientBand(Graphics g,
                                         int c0, int c1, int y0, int y1) {
        // An empty or inverted band draws nothing, so blendColor is never called here with a zero
        // divisor.
        for (int y = y0; y < y1; y++) {
            // With weight y1-y on c0, the first row is pure c0 and the rows fade toward c1 as they
            // near y1.
            g.setColor(blendColor(c0, c1, y1 - y, y1 - y0));
            g.drawLine(0, y, screenWidth, y);
        }
    }

    private static void dispatchEvent(int ev) {
        Object p = runtime;
        if (p == null) return;
        // Only event 0 is forwarded unconditionally; every other event reaches the runtime only
        // while inBackground is true. When no runtime object exists, nothing is dispatched at all.
        if (inBackground || ev == 0) {
            eventState = ev;
            try {
                // Notifies the runtime object, which reads eventState
                p.hashCode();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static void initialize() {
        inBackground = false;
        // The file is loaded first, so any JAD attribute with the same key overwrites its value.
        loadPropertiesFile();
        loadAppProperties();
        if (properties.get("securityKey") != null) {
            properties.get("securityKey");
        }
        try {
            logoImage = Image.createImage("/midc.logo.png");
        } catch (Exception e) {
        }
        String platform = System.getProperty("microedition.platform");
        gameCanvasAllowed = platform == null
                            || (!"Nokia7210/pi3.34".equals(platform)
                                && !platform.startsWith("Nokia6610"));
        // Canvas preference order: the Nokia UI canvas if FullCanvas exists; otherwise the MIDP
        // 2.0 canvas if GameCanvas exists and the platform is not excluded; otherwise
        // FallbackCanvas. A failed load just moves on to the next choice.
        try {
            Class.forName("com.nokia.mid.ui.FullCanvas");
            canvas = (Canvas) Class.forName("mc.NokiaUiCanvas").newInstance();
        } catch (Exception e) {
        }
        if (canvas == null && gameCanvasAllowed) {
            try {
                Class.forName("javax.microedition.lcdui.game.GameCanvas");
                canvas = (Canvas) Class.forName("mc.Midp20Canvas").newInstance();
            } catch (Exception e) {
            }
        }
        if (canvas == null) {
            canvas = new FallbackCanvas();
        }
        screenWidth = canvas.getWidth();
        screenHeight = canvas.getHeight();
        try {
            // If the runtime class cannot be created, runtime stays null and dispatchEvent ignores
            // every event.
            runtime = Class.forName("mc.Main0").newInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads "key: value" lines. The single character after each colon is discarded, the value runs
     * to the end of the line untrimmed, and runs of CR and LF are skipped. A missing resource
     * leaves the table empty.
     */
    static void loadPropertiesFile() {
        properties = new Hashtable();
        InputStream in = app.getClass().getResourceAsStream("/midc.properties.txt");
        if (in == null) return;
        StringBuffer tmp = new StringBuffer();
        try {
            int c = in.read();
            while (c != -1) {
                tmp.setLength(0);
                while (c != -1 && c != ':') {
                    tmp.append((char) c);
                    c = in.read();
                }
                in.read();
                c = in.read();
                String key = tmp.toString();
                tmp.setLength(0);
                while (c != -1 && c != '\r' && c != '\n') {
                    tmp.append((char) c);
                    c = in.read();
                }
                properties.put(key, tmp.toString());
                while (c != -1 && (c == '\r' || c == '\n')) {
                    c = in.read();
                }
            }
            in.close();
        } catch (IOException e) {
        }
    }

    private static void loadAppProperties() {
        // Reads midc-key-N and midc-value-N pairs for N from 0 to 99, stopping at the first index
        // where either one is missing.
        for (int i = 0; i < 100; i++) {
            String key = app.getAppProperty("midc-key-" + i);
            String value = app.getAppProperty("midc-value-" + i);
            if (key == null || value == null) break;
            properties.put(key, value);
        }
    }

    /**
     * Mixes each channel as (c0*i + c1*(d-i))/d, so d must be nonzero. For example, c0=0xff0000,
     * c1=0x0000ff, i=1 and d=4 give red 63 and blue 191.
     */
    public static int blendColor(int c0, int c1, int i, int d) {
        int r = ((c0 >> 16 & 0xFF) * i + (c1 >> 16 & 0xFF) * (d - i)) / d & 0xFF;
        int g = ((c0 >> 8 & 0xFF) * i + (c1 >> 8 & 0xFF) * (d - i)) / d & 0xFF;
        int b = ((c0 >> 0 & 0xFF) * i + (c1 >> 0 & 0xFF) * (d - i)) / d & 0xFF;
        return r << 16 | g << 8 | b << 0;
    }

    /**
     * Splits on commas and trims each item. "a, b,c" gives a, b and c; a trailing comma adds a
     * final empty item; and "" gives one empty item.
     */
    static Vector splitList(String s) {
        Vector parts = new Vector();
        while (s != null) {
            String[] pair = splitPair(s, ',');
            parts.addElement(pair[0]);
            s = pair[1];
        }
        return parts;
    }

    /**
     * The second element stays null when there is no separator, which ends splitList's loop.
     */
    static String[] splitPair(String s, char sep) {
        String[] pair = new String[2];
        int i = s.indexOf(sep);
        if (i != -1) {
            pair[0] = s.substring(0, i).trim();
            pair[1] = s.substring(i + 1).trim();
        } else {
            pair[0] = s.trim();
        }
        return pair;
    }


    /**
     * Clearing app makes the next startApp run the full initialization again.
     */
    public static void clearState() {
        app = null;
        display = null;
        canvas = null;
        runtime = null;

    }


    /**
     * Returns 0 when the canvas is missing or rejects the key code.
     */
    static int getGameAction(int k) {
        try {
            return canvas.getGameAction(k);
        } catch (Exception e) {
            return 0;
        }
    }
}
