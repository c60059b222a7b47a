/*
 * Drives the running MIDlet, started once through Emu, by way of its canvases, soft keys, error
 * alerts, settings and pause. Each test shows PAGE or runs one of its actions, then polls with
 * Emu.waitFor until the display or a variable reaches the expected state, because the program
 * answers on its own threads. Every action of PAGE writes one word into the text msg, so reading
 * msg tells which action ran. Main.canvas and Main.properties are shared static state, and the
 * tests that swap them put the old value back in finally blocks.
 */
package mc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

public class AppTest {
    /**
     * The items fire the actions one and two through their a attribute. The action bad calls an
     * unknown mai command, open asks for a bundled page that does not exist, and send posts to a
     * server page that does not exist.
     */
    static final String PAGE = "<page n='k'><text n='msg'>-</text><item a='one'>One</item><item a='two'>Two</item>"
            + "<a n='one'><c t='pie' p1='set' url1='msg' url2='one'/></a>"
            + "<a n='two'><c t='pie' p1='set' url1='msg' url2='two'/></a>"
            + "<a n='soft' label='Soft'><c t='pie' p1='set' url1='msg' url2='soft'/></a>"
            + "<a n='right' label='Right'><c t='pie' p1='set' url1='msg' url2='right'/></a>"
            + "<a n='bad'><c t='mai' p1='nosuch'/></a><a n='open'><c t='mai' p1='open' url1='/nosuch.xml'/></a>"
            + "<a n='send'><c t='com' p1='send' url1='nosuch.xml'/></a></page>";

    @BeforeClass
    public static void start() throws Exception {
        Emu.start();
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    @Test
    public void startShowsTheStartPage() {
        // Emu.start returns only once Main.inBackground is set, and it records the name of the
        // screen shown at that moment.
        assertTrue(Main.inBackground);
        assertEquals("home", Emu.startScreen);
    }

    @Test
    public void keysMoveTheFocusAndFireOnEachCanvas() throws Exception {
        // Each canvas gets the same DOWN, UP, FIRE sequence. Where every press is forwarded, the
        // focus goes down and back up, so FIRE runs the action one.
        keys(new NokiaUiCanvas(), "one");
        keys(new FallbackCanvas(), "one");
        // The second press comes within 100 ms and is dropped, so FIRE finds the second item.
        keys(new Midp20Canvas(), "two");
    }

    /**
     * Installs c as Main.canvas so that Emu.show displays the page on it, and restores the
     * previous canvas even when a wait times out. The 150 ms sleeps separate the first press and
     * the FIRE from the presses before them, so only the UP that comes right after the DOWN is
     * close in time to another press.
     */
    private void keys(final Canvas c, String fired) throws Exception {
        Canvas old = Main.canvas;
        Main.canvas = c;
        try {
            Emu.show(PAGE);
            Emu.waitFor(() -> display().getCurrent() == c);
            Thread.sleep(150);
            press(c, Canvas.DOWN);
            press(c, Canvas.UP);
            Thread.sleep(150);
            press(c, Canvas.FIRE);
            Emu.waitFor(() -> fired.equals(Emu.text("msg")));
        } finally {
            Main.canvas = old;
        }
    }

    /**
     * Delivers a press and then a release of the key code that the canvas maps the game action to.
     * Both go through the emulator's display, the same way a device key arrives.
     */
    private void press(Canvas c, int action) {
        display().keyPressed(c.getKeyCode(action));
        display().keyReleased(c.getKeyCode(action));
    }

    @Test
    public void softKeyRunsItsAction() throws Exception {
        Emu.show(PAGE);
        // Raw key codes are used here. The key -7 runs the action right and the key -6 runs the
        // action soft, with the presses 150 ms apart.
        display().keyPressed(-7);
        Emu.waitFor(() -> "right".equals(Emu.text("msg")));
        Thread.sleep(150);
        display().keyPressed(-6);
        Emu.waitFor(() -> "soft".equals(Emu.text("msg")));
    }

    @Test
    public void errorShowsAnAlertAndDismissingItBringsThePageBack() throws Exception {
        Emu.show(PAGE);
        // Runs the task on the test thread, but the alert appears on the display later, so the
        // test polls for it.
        ScriptCommand.createBatchTask(Emu.action("bad")).run();
        Emu.waitFor(() -> display().getCurrent() instanceof Alert);
        Alert alert = (Alert) display().getCurrent();
        assertEquals("Error", alert.getTitle());
        assertTrue(alert.getString(), alert.getString().endsWith("Unknown command nosuch"));
        // Dismissing the alert must bring back Main.canvas, the canvas the page is shown on.
        display().commandAction(Alert.DISMISS_COMMAND, alert);
        Emu.waitFor(() -> display().getCurrent() == Main.canvas);

        // A failed load (a missing page, a send answered 404) leaves no empty screen behind.
        int count = Main0.screenCount();
        // After each failed load and each dismissed alert, screen k must still be active and the
        // screen count must still equal the count taken before the loop.
        for (String name : new String[] { "open", "send" }) {
            ScriptCommand.createBatchTask(Emu.action(name)).run();
            Emu.waitFor(() -> display().getCurrent() instanceof Alert);
            display().commandAction(Alert.DISMISS_COMMAND, display().getCurrent());
            Emu.waitFor(() -> display().getCurrent() == Main.canvas);
            assertEquals("k", Main0.nameOf(Main0.activeScreen));
            assertEquals(count, Main0.screenCount());
        }

        // With e_run set, the alert's title becomes Oops instead of Error. The property is removed
        // before the alert is checked, so the title is fixed by the time run() returns.
        Main.properties.put("e_run", "Oops");
        ScriptCommand.createBatchTask(Emu.action("bad")).run();
        Main.properties.remove("e_run");
        Emu.waitFor(() -> display().getCurrent() instanceof Alert);
        assertEquals("Oops", ((Alert) display().getCurrent()).getTitle());
        display().commandAction(Alert.DISMISS_COMMAND, display().getCurrent());
        // Nor does the failed request's clock time out a later load of a bundled page.
        int limit = Main0.connectTimeout;
        // connectTimeout is lowered to 1 and the test sleeps 5 ms. Any clock left over from the
        // failed send is therefore already past the limit, yet opening /nav.xml must still
        // succeed.
        Main0.connectTimeout = 1;
        try {
            Thread.sleep(5);
            Emu.command("<c t='mai' p1='open' url1='/nav.xml'/>");
            assertEquals("nav", Main0.nameOf(Main0.activeScreen));
        } finally {
            Main0.connectTimeout = limit;
        }
    }

    @Test
    public void settingsComeFromThePropertiesFileAndTheJad() {
        // The JAD pair overrides the file's start.
        assertEquals("/home.xml", Main.properties.get("start"));
        assertEquals("http://127.0.0.1:18093/p.xml?k=v", ScriptCommand.resolveUrl("p.xml"));
        assertEquals("http://h/p?a=1&k=v", ScriptCommand.resolveUrl("http://h/p?a=1"));
        Hashtable jad = Main.properties;
        // The JAD-based table is saved in jad and put back in finally, so later tests see
        // /home.xml as start again.
        Main.loadPropertiesFile();
        try {
            assertEquals("/start.xml", Main.properties.get("start"));
        } finally {
            Main.properties = jad;
        }
    }

    @Test
    public void pauseFlushesTheStores() throws Exception {
        // The action go sets kept in the ca store. Pausing must null the in-memory persistentVars
        // and leave kept in record store pers1. Calling ensurePersistentVars brings the store back
        // for other tests.
        Emu.run("<a n='go'><c t='ca' p1='set' url1='kept' url2='x' url3='1'/></a>");
        Main.app.pauseApp();
        assertNull(ScriptCommand.persistentVars);
        assertTrue(Main0.hasEntry(Main0.openStore("pers1"), "kept"));
        ScriptCommand.ensurePersistentVars();
    }
}
