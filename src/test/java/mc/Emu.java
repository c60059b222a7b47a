package mc;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.concurrent.Callable;

import org.microemu.app.Headless;

import pageserver.PageServer;

/**
 * Starts the MIDlet once per JVM, headless and in-process, with the page server on 127.0.0.1
 * serving src/test/resources/site; and the steps the tests take through its code.
 */
final class Emu {
    /**
     * Guarded by the synchronized start, as every test class shares one MIDlet in this JVM.
     */
    private static boolean started;

    /**
     * The name of the screen shown when the start ended.
     */
    static String startScreen;

    /**
     * What the program and its stand-ins have printed.
     */
    static final StringBuffer printed = new StringBuffer();

    static synchronized void start() throws Exception {
        if (!started) {
            started = true;
            final PrintStream out = System.out;
            // Output is copied into printed byte by byte as chars, so only ASCII text is matched
            // reliably.
            System.setOut(new PrintStream(new OutputStream() {
                public void write(int b) {
                    out.write(b);
                    printed.append((char) b);
                }
            }, true));
            // Port 18093 must match the base URL in test.jad that resolveUrl uses.
            PageServer.start(new File("src/test/resources/site"), 18093);
            Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory",
                    "--propertiesjad", "src/test/resources/test.jad", "mc.Main" });
            // Startup ends once the MIDlet goes to the background; only then is the screen name
            // read.
            waitFor(() -> Main.inBackground);
            startScreen = Main0.nameOf(Main0.activeScreen);
        }
    }

    static void waitFor(Callable<Boolean> done) throws Exception {
        // Polls every 20 ms and fails with "timed out" after 5 s.
        long end = System.currentTimeMillis() + 5000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /**
     * Shows a page on a new screen, as mai open does.
     */
    static Object[] show(String xml) throws Exception {
        // The screen is pushed first so the page lands on a new one; parseDocument reads
        // pendingData.
        Main0.pushScreen();
        Main0.pendingData = xml.getBytes("UTF-8");
        Main0.applyDocument(Main0.parseDocument());
        Main0.showScreen();
        return Main0.currentScreen();
    }

    /**
     * Runs the named action of the current page, as FIRE or a soft key does, on this thread.
     */
    static void act(String name) {
        // Unlike a key press, this runs synchronously, so results can be checked right away.
        Main0.onBatch(action(name));
    }

    static Object[] action(String name) {
        Object[] page = Main0.viewOf(Main0.currentScreen());
        for (int i = 0; i < Main0.childCount(page); i++) {
            if (name.equals(Main0.getAttr(Main0.childAt(page, i), "n"))) {
                return Main0.childAt(page, i);
            }
        }
        throw new AssertionError("no action " + name);
    }

    /**
     * Shows a page with the given children and runs its action go.
     */
    static void run(String children) throws Exception {
        show("<page n='t'>" + children + "</page>");
        act("go");
    }

    /**
     * Runs one command on the current screen, as an action does.
     */
    static void command(String xml) throws Exception {
        // A pause may have dropped the persistent variables, and commands expect them.
        ScriptCommand.ensurePersistentVars();
        Main0.pendingData = xml.getBytes("UTF-8");
        ScriptCommand.dispatchCommand(new Object[][] { null, Main0.parseDocument() });
    }

    static void waitPrinted(String s) throws Exception {
        waitFor(() -> printed.indexOf(s) != -1);
    }

    static String text(String var) {
        return ScriptCommand.resolveVariable(var);
    }
}
