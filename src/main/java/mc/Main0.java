/*
 * Runs a canvas-based page viewer: documents read from bundled resources, record stores or HTTP
 * are parsed into element arrays, applied to a stack of screens, laid out top to bottom and drawn
 * into an off-screen Image cached in the page's EXTRA slot. Main calls hashCode for each event and
 * it dispatches on Main.eventState to startup, pause, layout, key and paint handling. Actions are
 * the page's a elements; they run on new threads, and onBatch runs one at a time under batchLock.
 * Static state is shared by all of this: the screens stack, activeScreen, pendingData passed from
 * a load to parseDocument, and the busy, cancel and timeout fields that checkCancelled tests
 * during reads. A change to a tree needs a layout and then repaintElement, which clears the cached
 * image so the next paint renders it again.
 */
package mc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * The runtime: elements and XML, pages and screens, actions on threads, sources and stores, the
 * network watch and the view. Main creates one by name and calls hashCode() on it for each event,
 * which it reads from Main.eventState. Other instances are the timer tasks of startTimer and
 * center.
 */
public class Main0 extends TimerTask {

	// Element slots; BOX holds x, y, width, height, scroll x and scroll y. EXTRA holds a page's
	// rendered Image, or a tpl's pattern.
	static final int TAG = 0, ATTRS = 1, CHILDREN = 2, PARENT = 3, TEXT = 4, BOX = 5, EXTRA = 6;

	// Screen slots
	static final int NAME = 0, VIEW = 1, VARS = 2, FOCUS = 3;

	/**
	 * Stack of screen arrays in the NAME, VIEW, VARS, FOCUS slot order; the last element is the
	 * current screen, changed by pushScreen, popScreen and loadPage.
	 */
	static Vector screens = new Vector();

	/**
	 * The screen last shown by showScreen; keys, paint and timer ticks go to it, and it can differ
	 * from currentScreen while a new screen is being loaded on top.
	 */
	static Object[] activeScreen;

	/**
	 * Screens keyed by cacheKey(url, onSuccess, back); on a hit loadPage puts the cached screen on
	 * top of the stack instead of fetching, and onReset empties it.
	 */
	static Hashtable pageCache = new Hashtable();

	/**
	 * Raw bytes passed from loadBytes to parseDocument; each load sets it just before parsing,
	 * since parseDocument reads nothing else.
	 */
	static byte[] pendingData;

	/**
	 * Form name from the last page, or from a data document that had a form attribute; a page
	 * without one resets it to "".
	 */
	static String formName = "";

	/**
	 * Nonzero asks the next showScreen to start a one-second slide, after which it is set back to
	 * 0.
	 */
	static int effect;

	/**
	 * Start of the running slide in milliseconds, 0 when none runs; paint treats 0 as no slide.
	 */
	static long effectStart;

	/**
	 * Length of the slide in milliseconds, the divisor in paint's offset.
	 */
	private static int effectLength;

	/**
	 * Time of the last paint, set as paint starts.
	 */
	static long frameTime;

	/**
	 * Pages have no tabs, so this stays null.
	 */
	static Object[] tabArray;

	/**
	 * Platform string from the MIDP system property, null when the device does not set it.
	 */
	static String deviceInfo = System.getProperty("microedition.platform");

	static String dataResource = "/midc.data";

	static int streamCount = 2;

	static boolean singleStream = false;

	/**
	 * Expected transfer length, the divisor paint uses when lastProgress is negative.
	 */
	static int bytesExpected;

	/**
	 * Bytes read so far in the transfer; readAll adds each chunk and prepare resets it to 0.
	 */
	static int bytesRead;

	/**
	 * Percentage for the progress bar; a negative value makes paint compute it from bytesRead and
	 * bytesExpected.
	 */
	static int lastProgress;

	/**
	 * Timeouts in milliseconds, with 0 or less meaning none; checkCancelled uses openTimeout for
	 * the connect phase only when connectTimeout is 0.
	 */
	static int openTimeout;

	static int connectTimeout;

	static int readTimeout;

	static int formTimeout;

	/**
	 * Start times of the connect, read and write phases, 0 while the phase is not running.
	 */
	static long connectStart;

	static long readStart;

	static long writeStart;

	/**
	 * Volatile so a change made on another thread is seen by the event thread, which reads it in
	 * key handling and paint.
	 */
	private static volatile boolean busy;

	/**
	 * Set by a key press while busy; the next checkCancelled throws, and setBusy(true) clears it.
	 */
	private static volatile boolean cancelled;

	/**
	 * Nesting depth of beginUpdate and endUpdate; above 0, repaintElement only marks pages for
	 * drawing and endUpdate repaints once it returns to 0.
	 */
	private static int updates;

	/**
	 * The single repeating action timer of startTimer, null when none runs.
	 */
	private static Timer timer;

	/**
	 * Commands now on the canvas, in page order; entries 0 and 1 answer the two soft keys in
	 * hashCode.
	 */
	private static Vector commands = new Vector();

	/**
	 * Held by onBatch so actions started on separate threads do not run their commands
	 * interleaved.
	 */
	private static final Object batchLock = new Object();

	/**
	 * A timer task's screen (with an action name) or the element to centre (without one).
	 */
	private Object[] target;

	/**
	 * Action a timer tick runs; null marks a centre task.
	 */
	private String actionName;

	/**
	 * Creates the event handler Main calls through hashCode; target and actionName stay null.
	 */
	public Main0() {
	}

	/**
	 * Creates a timer task: startTimer passes a screen and an action name, center an element and
	 * null.
	 */
	private Main0(Object[] target, String actionName) {
		this.target = target;
		this.actionName = actionName;
	}

	// Events

	public int hashCode() {
		// Always returns 0; the work is the dispatch on Main.eventState, where states not listed
		// do nothing.
		switch (Main.eventState) {
		case 0:
			ScriptCommand.initCalendar();
			ScriptCommand.initWorkers();
			// Reset runs on its own thread so this event call returns at once.
			new Thread(ScriptCommand.createResetTask()).start();
			break;
		case 1:
		case 2:
			// States 1 and 2 share one handling: stop the slide, turn the backlight off and write
			// the stores back.
			pauseEffects();
			ScriptCommand.backlightWorker.setBacklight(false);
			ScriptCommand.flushStores();
			break;
		case 3:
			// Lays the active screen out again at the current Main.screenWidth and
			// Main.screenHeight.
			layoutScreen(activeScreen);
			break;
		case 4:
			// A full-screen canvas gets the soft keys as -6 (first label) and -7 (second).
			int soft = -6 - Main.lastKeyCode;
			// A key pressed while busy cancels the transfer instead of reaching the page.
			if (busy) {
				cancelled = true;
			} else if ((soft == 0 || soft == 1) && soft < commands.size()) {
				// Only the first two commands answer soft keys; e.g. key -7 gives soft 1, which
				// needs at least two commands, otherwise the key goes to fireKey.
				handleCommand(viewOf(activeScreen), (Command) commands.elementAt(soft));
			} else {
				// Other keys go to the active page, where fireKey moves the focus or fires the
				// focused item.
				fireKey(viewOf(activeScreen), Main.lastKeyCode, Main.lastGameAction);
			}
			break;
		case 9:
			paint(Main.currentGraphics);
			break;
		}
		return 0;
	}

	/**
	 * A timer tick runs the action while its screen is active and stops the timer otherwise; a
	 * centre task scrolls its element.
	 */
	public void run() {
		if (actionName == null) {
			scrollTo(target, true);
		} else if (activeScreen == target) {
			// The tick runs on the timer thread; invokeCallback then starts the action on a
			// further thread.
			invokeCallback(target, viewOf(target), actionName, null, null);
		} else {
			// cancel() stops this task once its screen is no longer the active one.
			cancel();
		}
	}

	// Threads and tasks

	static void onReset() {
		// Drops every screen and cached page and stops the timer before the start document is
		// loaded.
		screens.removeAllElements();
		pageCache.clear();
		startTimer(0, null);
		ScriptCommand.initStores();
		// Builds a command element (tag and t both mai, p1 repl, var1 $start) and runs the load
		// task at once on this thread.
		Object[] c = createElement("mai");
		setAttr(c, "t", "mai");
		setAttr(c, "p1", "repl");
		setAttr(c, "var1", "$start");
		ScriptCommand.createLoadTask(c).run();
		Main.inBackground = true;
		Main.canvas.repaint();
	}

	static void onLoad(Object[] vars) {
		// dispatchCommand takes an { action, command } pair; here the action is null and the
		// command is vars.
		ScriptCommand.dispatchCommand(new Object[][] { null, vars });
	}

	static void onBatch(Object[] action) {
		// Holding batchLock makes a second batch wait until the first has run all its commands.
		synchronized (batchLock) {
			ScriptCommand.ensurePersistentVars();
			runAction(action);
		}
	}

	static void exitApp() {
		// The exit work is queued with callSerially so it runs on the display's event thread.
		Main.display.callSerially(ScriptCommand.createExitTask());
	}

	static void onExit() {
		// Stores are flushed and the timer stopped before notifyDestroyed; clearState comes last.
		ScriptCommand.flushStores();
		ScriptCommand.backlightWorker.setBacklight(false);
		startTimer(0, null);
		Main.app.notifyDestroyed();
		Main.clearState();
	}

	static void reportError(String key, Throwable e) {
		// Clears busy first so the progress bar goes away before the alert is shown.
		log(key + ": " + e.getMessage());
		setBusy(false);
		// A failed load leaves its new screen without a page on top: OK shows the one below.
		while (screens.size() > 1 && viewOf(currentScreen()) == null) {
			popScreen();
		}
		// The alert title is the text in Main.properties under the key, or Error when the key is
		// absent.
		String title = Main.properties.containsKey(key) ? (String) Main.properties.get(key) : "Error";
		Alert alert = new Alert(title, e.getMessage(), null, AlertType.ERROR);
		alert.setTimeout(Alert.FOREVER);
		alert.setCommandListener(new ScriptCommand(3, (Object) null));
		Main.display.setCurrent(alert);
	}

	static void invokeCallback(Object[] screen, Object[] actions, String name, Object x, Object y) {
		if (actions == null) {
			// With no page given, the current screen's page is searched; a name with no matching a
			// element does nothing.
			actions = actionsOf(currentScreen());
		}
		startAction(findAction(actions, "n", name));
	}

	static void handleCommand(Object[] page, Command c) {
		// The first a child whose label equals the command's label is the one run.
		startAction(findAction(page, "label", c.getLabel()));
	}

	private static void startAction(Object[] action) {
		if (action != null) {
			// Each action gets a new thread so the caller, often the event thread, is not held.
			new Thread(ScriptCommand.createBatchTask(action)).start();
		}
	}

	private static Object[] findAction(Object[] page, String attr, String value) {
		// Searches only the direct children of the page, in order; a null page gives null.
		for (int i = 0, n = page == null ? 0 : childCount(page); i < n; i++) {
			Object[] a = childAt(page, i);
			if ("a".equals(tagName(a)) && value.equals(getAttr(a, attr))) {
				return a;
			}
		}
		return null;
	}

	/**
	 * Runs each command of the action in turn; mai signal (code 101) ends the action quietly.
	 */
	private static void runAction(Object[] action) {
		try {
			// childCount is read on each pass, so commands added to the action while it runs are
			// also executed.
			for (int i = 0; i < childCount(action); i++) {
				ScriptCommand.dispatchCommand(new Object[][] { action, childAt(action, i) });
			}
		} catch (ScriptCommand e) {
			if (e.getCode() != 101) {
				// Any code other than 101 propagates to the caller.
				throw e;
			}
		}
	}

	// Elements

	static Object[] createElement(String tag) {
		// Slot order follows TAG to EXTRA: an empty attribute table and child list, no parent or
		// text, a zeroed six-int box and no extra.
		return new Object[] { tag, new Hashtable(), new Vector(), null, null, new int[6], null };
	}

	static String tagName(Object[] el) {
		return (String) el[TAG];
	}

	static String getAttr(Object[] el, String name) {
		return (String) ((Hashtable) el[ATTRS]).get(name);
	}

	static boolean hasAttr(Object[] el, String name) {
		return getAttr(el, name) != null;
	}

	/**
	 * Hashtable.put throws on a null value, so null cannot be used to clear an attribute.
	 */
	static void setAttr(Object[] el, String name, String value) {
		((Hashtable) el[ATTRS]).put(name, value);
	}

	static String getAttrOrDefault(Object[] el, String name, String def) {
		String v = getAttr(el, name);
		return v == null ? def : v;
	}

	static int getIntAttr(Object[] el, String name, int def) {
		try {
			// A missing attribute reaches parseInt as null, which throws NumberFormatException, so
			// def is returned; e.g. h="40" gives 40 and h="x" gives def.
			return Integer.parseInt(getAttr(el, name));
		} catch (NumberFormatException e) {
			return def;
		}
	}

	static String getText(Object[] el) {
		// Null text reads as an empty string.
		return el[TEXT] == null ? "" : (String) el[TEXT];
	}

	static void setText(Object[] el, String text) {
		el[TEXT] = text;
	}

	static String getValue(Object[] el) {
		return getText(el);
	}

	private static Vector children(Object[] el) {
		return (Vector) el[CHILDREN];
	}

	static int childCount(Object[] el) {
		return children(el).size();
	}

	static Object[] childAt(Object[] el, int i) {
		return (Object[]) children(el).elementAt(i);
	}

	static void addChild(Object[] parent, Object[] child) {
		insertChild(parent, childCount(parent), child);
	}

	static void insertChild(Object[] parent, int i, Object[] child) {
		children(parent).insertElementAt(child, i);
		// The parent link is set here; removeChild leaves it, so a removed element still reports
		// its old parent.
		child[PARENT] = parent;
	}

	static void removeChild(Object[] parent, int i) {
		children(parent).removeElementAt(i);
	}

	static Object[] getParent(Object[] el) {
		return (Object[]) el[PARENT];
	}

	/**
	 * Follows parent links to the top; an element displayList took off a page ends at itself.
	 */
	private static Object[] rootOf(Object[] el) {
		while (getParent(el) != null) {
			el = getParent(el);
		}
		return el;
	}

	/**
	 * The six box ints: 0 x, 1 y, 2 width, 3 height, 4 scroll x, 5 scroll y; x and y are page
	 * coordinates set by layout.
	 */
	private static int[] box(Object[] el) {
		return (int[]) el[BOX];
	}

	static int getElementX(Object[] el) {
		return box(el)[0];
	}

	static int getElementY(Object[] el) {
		return box(el)[1];
	}

	static int getElementWidth(Object[] el) {
		return box(el)[2];
	}

	static int getElementHeight(Object[] el) {
		return box(el)[3];
	}

	static void setElementWidth(Object[] el, int w) {
		box(el)[2] = w;
	}

	static void setElementHeight(Object[] el, int h) {
		box(el)[3] = h;
	}

	static int getScrollX(Object[] el) {
		return box(el)[4];
	}

	static int getScrollY(Object[] el) {
		return box(el)[5];
	}

	/**
	 * 16 for the elements that scroll (page, box); 4 tpl, 3 video, 2 item, 0 for those not drawn
	 * (a, v, list) and 1, text, for the rest.
	 */
	static int getElementType(Object[] el) {
		String t = tagName(el);
		if (t.equals("page") || t.equals("box")) {
			return 16;
		}
		if (t.equals("a") || t.equals("v") || t.equals("list")) {
			return 0;
		}
		return t.equals("tpl") ? 4 : t.equals("video") ? 3 : t.equals("item") ? 2 : 1;
	}

	/**
	 * The first drawn element with the tag, in document order.
	 */
	private static Object[] findFirst(Object[] el, String tag) {
		// Does not descend into a, v or list elements; e.g. an item inside a list is not found,
		// though a list element itself matches when the tag is list.
		for (int i = 0, n = childCount(el); i < n; i++) {
			Object[] c = childAt(el, i);
			Object[] found = tag.equals(tagName(c)) ? c
					: getElementType(c) == 0 ? null : findFirst(c, tag);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	// XML

	/**
	 * Parses pendingData (UTF-8) and returns the root element; the prolog, comments and
	 * declarations are skipped, and text that is only white space is dropped.
	 */
	static Object[] parseDocument() {
		String s;
		try {
			// Only an encoding failure can happen here; it becomes a script error with code 0.
			s = new String(pendingData, "UTF-8");
		} catch (IOException e) {
			throw new ScriptCommand(0, e);
		}
		Object[] root = null;
		Object[] cur = null;
		int i = 0;
		int n = s.length();
		// i points at the next unread character, and each branch moves it past what it consumed.
		while (i < n) {
			// Text between tags is appended to the open element, so text split by children is
			// joined; e.g. <p>a<b/>c</p> gives p the text ac, and text before the root is dropped.
			if (s.charAt(i) != '<') {
				int j = s.indexOf('<', i);
				j = j == -1 ? n : j;
				if (cur != null) {
					cur[TEXT] = getText(cur) + decodeEntities(s.substring(i, j));
				}
				i = j;
			} else if (s.startsWith("<!--", i)) {
				i = s.indexOf("-->", i) + 3;
			} else if (s.startsWith("<?", i) || s.startsWith("<!", i)) {
				i = s.indexOf('>', i) + 1;
			} else if (s.charAt(i + 1) == '/') {
				// On a closing tag, text made only of white space is dropped, so the element
				// serializes with no text.
				if (getText(cur).trim().length() == 0) {
					cur[TEXT] = null;
				}
				// Moving to the parent ends the element; closing the root sets cur to null.
				cur = getParent(cur);
				i = s.indexOf('>', i) + 1;
			} else {
				int j = i + 1;
				// The tag name runs up to white space, / or >.
				while (" \t\r\n/>".indexOf(s.charAt(j)) == -1) {
					j++;
				}
				Object[] el = createElement(s.substring(i + 1, j));
				for (;;) {
					// White space before each attribute is skipped; > or / ends the attribute
					// list.
					while (s.charAt(j) <= ' ') {
						j++;
					}
					if (s.charAt(j) == '>' || s.charAt(j) == '/') {
						break;
					}
					int eq = s.indexOf('=', j);
					int q = eq + 1;
					while (s.charAt(q) <= ' ') {
						q++;
					}
					// The value ends at the same quote that opened it, so both quote kinds work;
					// e.g. a = 'x' gives attribute a with value x.
					int end = s.indexOf(s.charAt(q), q + 1);
					setAttr(el, s.substring(j, eq).trim(), decodeEntities(s.substring(q + 1, end)));
					j = end + 1;
				}
				// The first start tag becomes the root; later ones join the open element.
				if (cur == null) {
					root = el;
				} else {
					addChild(cur, el);
				}
				if (s.charAt(j) == '/') {
					// A self-closing tag is not made current; j steps over the / so i lands after
					// the >.
					j++;
				} else {
					cur = el;
				}
				i = j + 1;
			}
		}
		return root;
	}

	/**
	 * Pairs of entity name and replacement, read two at a time.
	 */
	private static final String[] ENTITIES = { "lt", "<", "gt", ">", "amp", "&", "quot", "\"",
			"apos", "'" };

	/**
	 * Copies s, replacing each &name; with its character: a numeric one is decimal, e.g. &#65;
	 * gives A, named ones come from ENTITIES, and an unknown name is dropped.
	 */
	private static String decodeEntities(String s) {
		StringBuffer b = new StringBuffer();
		int from = 0;
		for (int i; (i = s.indexOf('&', from)) != -1;) {
			int semi = s.indexOf(';', i);
			String name = s.substring(i + 1, semi);
			b.append(s.substring(from, i));
			if (name.startsWith("#")) {
				b.append((char) Integer.parseInt(name.substring(1)));
			} else {
				for (int k = 0; k < ENTITIES.length; k += 2) {
					if (ENTITIES[k].equals(name)) {
						b.append(ENTITIES[k + 1]);
					}
				}
			}
			from = semi + 1;
		}
		return b.append(s.substring(from)).toString();
	}

	static byte[] serialize(Object[] el) {
		StringBuffer b = new StringBuffer();
		writeElement(b, el);
		// The XML text is encoded to UTF-8 bytes by ScriptCommand.
		return ScriptCommand.encodeUtf8(b.toString());
	}

	private static void writeElement(StringBuffer b, Object[] el) {
		b.append('<').append(tagName(el));
		Hashtable attrs = (Hashtable) el[ATTRS];
		// Attribute order follows the Hashtable enumeration, so it can differ from the parsed
		// order.
		for (Enumeration e = attrs.keys(); e.hasMoreElements();) {
			String name = (String) e.nextElement();
			b.append(' ').append(name).append("=\"");
			ScriptCommand.appendXmlEscaped(b, (String) attrs.get(name)).append('"');
		}
		// An element with neither text nor children is written self-closing, as parseDocument
		// leaves whitespace-only content.
		if (el[TEXT] == null && childCount(el) == 0) {
			b.append("/>");
			return;
		}
		// Text is written before all children, so text parsed around children comes back joined in
		// front of them.
		ScriptCommand.appendXmlEscaped(b.append('>'), getText(el));
		for (int i = 0, n = childCount(el); i < n; i++) {
			writeElement(b, childAt(el, i));
		}
		b.append("</").append(tagName(el)).append('>');
	}

	// Pages and screens

	static void pushScreen() {
		// A new screen has an empty name, no page, empty variables and no focus until
		// applyDocument fills it.
		screens.addElement(new Object[] { "", null, new Hashtable(), null });
	}

	static void popScreen() {
		screens.removeElementAt(screens.size() - 1);
	}

	static Object[] currentScreen() {
		return screens.isEmpty() ? null : (Object[]) screens.lastElement();
	}

	static int screenCount() {
		return screens.size();
	}

	static Object[] viewOf(Object[] screen) {
		return screen == null ? null : (Object[]) screen[VIEW];
	}

	static Object[] actionsOf(Object[] screen) {
		// A page holds its actions as a children, so the page itself is the action source.
		return viewOf(screen);
	}

	static String nameOf(Object[] screen) {
		return (String) screen[NAME];
	}

	static Hashtable variablesOf(Object[] screen) {
		return (Hashtable) screen[VARS];
	}

	private static Object[] screenOf(Object[] view) {
		// Checks the active screen first, then the stack from the top, comparing by identity; a
		// page on no screen gives null.
		if (viewOf(activeScreen) == view) {
			return activeScreen;
		}
		for (int i = screens.size() - 1; i >= 0; i--) {
			Object[] s = (Object[]) screens.elementAt(i);
			if (s[VIEW] == view) {
				return s;
			}
		}
		return null;
	}

	/**
	 * A page becomes the current screen's page; a data document sets variables and gives list
	 * items to the screen's variables of the same names.
	 */
	static void applyDocument(Object[] root) {
		Object[] s = currentScreen();
		String tag = tagName(root);
		if ("page".equals(tag)) {
			// A page replaces the screen's name, view and variables; focus starts on the first
			// drawn item.
			s[NAME] = getAttrOrDefault(root, "n", "");
			s[VIEW] = root;
			s[VARS] = new Hashtable();
			collectVariables(root, (Hashtable) s[VARS]);
			s[FOCUS] = findFirst(root, "item");
			formName = getAttrOrDefault(root, "form", "");
			ScriptCommand.videoElement = findFirst(root, "video");
		} else if ("data".equals(tag)) {
			// A data document keeps the current formName unless it names a form.
			if (hasAttr(root, "form")) {
				formName = getAttr(root, "form");
			}
			for (int i = 0, n = childCount(root); i < n; i++) {
				Object[] c = childAt(root, i);
				String name = getAttr(c, "n");
				// A v child assigns a variable from its text; another named child moves its
				// children into the variable element of that name, replacing what it held.
				if ("v".equals(tagName(c))) {
					ScriptCommand.assignVariable(name, getText(c));
				} else if (name != null) {
					Object[] var = ScriptCommand.getNamedVars(name);
					children(var).removeAllElements();
					// Moving from the front keeps the next child at index 0; addChild has already
					// set its new parent.
					while (childCount(c) > 0) {
						addChild(var, childAt(c, 0));
						removeChild(c, 0);
					}
				}
			}
		} else {
			// Any other root tag throws before anything on the screen is changed.
			throw new ScriptCommand(3, "Unknown document " + tag);
		}
		// Layout runs for both kinds, since data can change text and list contents.
		layoutScreen(s);
	}

	/**
	 * Maps each n attribute anywhere below el to its element, a and v included; a later duplicate
	 * in document order replaces an earlier one.
	 */
	private static void collectVariables(Object[] el, Hashtable vars) {
		for (int i = 0, n = childCount(el); i < n; i++) {
			Object[] c = childAt(el, i);
			if (hasAttr(c, "n")) {
				vars.put(getAttr(c, "n"), c);
			}
			collectVariables(c, vars);
		}
	}

	/**
	 * On a page root runs the action named value; on any other element sets its text.
	 */
	static void apply(Object[] target, String value) {
		if (target == null) {
			return;
		}
		if ("page".equals(tagName(target))) {
			// The action runs on this thread, unlike one started by startAction.
			Object[] action = findAction(target, "n", value);
			if (action != null) {
				runAction(action);
			}
		} else {
			setText(target, value);
		}
	}

	/**
	 * The page the element is drawn on, or null when it is not drawn.
	 */
	static Object[] sourceOf(Object[] el) {
		// Any a, v or list on the way up means el is not drawn; e.g. an item under a box under the
		// page root returns the page, while one under a list returns null.
		for (; el != null; el = getParent(el)) {
			if (getElementType(el) == 0) {
				return null;
			}
			if (getParent(el) == null && "page".equals(tagName(el))) {
				return el;
			}
		}
		return null;
	}

	static void notifyChanged(Object[] el) {
		// The whole page is laid out again before it is marked for drawing.
		layoutElement(el);
		repaintElement(el);
	}

	static void openPage(String url) {
		// The new screen is pushed before loading, so a failed load leaves it without a page for
		// reportError to pop.
		pushScreen();
		pendingData = loadBytes(url);
		applyDocument(parseDocument());
	}

	static String cacheKey(String url, String onSuccess, String back) {
		// Null parts become empty, e.g. ("p.xml", null, "b") gives p.xml||b.
		return url + "|" + (onSuccess == null ? "" : onSuccess) + "|" + (back == null ? "" : back);
	}

	/**
	 * The last two arguments are not used.
	 */
	static void loadPage(String url, String onSuccess, String back, Object x, Object y) {
		Object[] cached = (Object[]) pageCache.get(cacheKey(url, onSuccess, back));
		if (cached != null) {
			// A cached screen takes the place of the top screen instead of a fetch.
			screens.setElementAt(cached, screens.size() - 1);
		} else {
			pendingData = loadBytes(url);
			applyDocument(parseDocument());
			// The onSuccess document is applied to the same screen after the page, e.g. a data
			// document filling its variables.
			if (onSuccess != null) {
				pendingData = loadBytes(onSuccess);
				applyDocument(parseDocument());
			}
			// Then the page's action named back runs; with no back the name is "", which matches
			// only an a element with n="".
			apply(actionsOf(currentScreen()), back == null ? "" : back);
		}
		// Layout runs even for a cached screen, so it takes the current screen size.
		layoutScreen(currentScreen());
		showScreen();
	}

	static void showScreen() {
		Object[] s = currentScreen();
		Object[] page = viewOf(s);
		// The current screen becomes the one that keys and paint use.
		activeScreen = s;
		Main.display.setCurrent(Main.canvas);
		// The old commands leave the canvas before the page's labelled a elements are added, each
		// with its child index as priority.
		for (int i = 0; i < commands.size(); i++) {
			Main.canvas.removeCommand((Command) commands.elementAt(i));
		}
		commands.removeAllElements();
		for (int i = 0, n = page == null ? 0 : childCount(page); i < n; i++) {
			String label = getAttr(childAt(page, i), "label");
			if (label != null && "a".equals(tagName(childAt(page, i)))) {
				Command c = new Command(label, Command.SCREEN, i);
				commands.addElement(c);
				Main.canvas.addCommand(c);
			}
		}
		Main.canvas.setCommandListener(ScriptCommand.createCommandHandler(page));
		ScriptCommand.videoElement = page == null ? null : findFirst(page, "video");
		// A pending slide starts here for one second and is then cleared.
		if (effect != 0) {
			startEffect(s, 1000);
			effect = 0;
		}
		ScriptCommand.backlightWorker.setBacklight(true);
		repaintElement(page);
	}

	/**
	 * The first time, the template's children become its pattern; each time, its children become
	 * one copy of the pattern per list item, with %key% replaced by the item's attribute.
	 */
	static void displayList(Object[] screen, Object[] tpl, Object[] list) {
		// The pattern is kept in EXTRA, so later calls reuse it rather than the generated
		// children.
		if (tpl[EXTRA] == null) {
			Vector pattern = new Vector();
			for (int i = 0; i < childCount(tpl); i++) {
				pattern.addElement(childAt(tpl, i));
			}
			tpl[EXTRA] = pattern;
		}
		Vector pattern = (Vector) tpl[EXTRA];
		// Taken off the tree, the old children (and the pattern) are no longer on the page.
		for (int i = 0; i < childCount(tpl); i++) {
			childAt(tpl, i)[PARENT] = null;
		}
		children(tpl).removeAllElements();
		// Each list item gets a copy of every pattern element; e.g. two pattern children and three
		// items give six children, in item order.
		for (int i = 0, n = childCount(list); i < n; i++) {
			for (int j = 0; j < pattern.size(); j++) {
				addChild(tpl, copyFilled((Object[]) pattern.elementAt(j), childAt(list, i)));
			}
		}
		// If the focus went with the old children, it moves to the first item on the page again.
		if (sourceOf((Object[]) screen[FOCUS]) == null) {
			screen[FOCUS] = findFirst(viewOf(screen), "item");
		}
		layoutScreen(screen);
		repaintElement(tpl);
	}

	/**
	 * Deep-copies el with every attribute and the text passed through fill; box and EXTRA start
	 * fresh.
	 */
	private static Object[] copyFilled(Object[] el, Object[] item) {
		Object[] copy = createElement(tagName(el));
		Hashtable attrs = (Hashtable) el[ATTRS];
		for (Enumeration e = attrs.keys(); e.hasMoreElements();) {
			String name = (String) e.nextElement();
			setAttr(copy, name, fill((String) attrs.get(name), item));
		}
		if (el[TEXT] != null) {
			copy[TEXT] = fill(getText(el), item);
		}
		for (int i = 0, n = childCount(el); i < n; i++) {
			addChild(copy, copyFilled(childAt(el, i), item));
		}
		return copy;
	}

	/**
	 * Replaces each %key% with the item's attribute; an unknown key and %% give empty text and a
	 * lone % stays; e.g. "Hi %n%!" with n="7" gives "Hi 7!".
	 */
	private static String fill(String s, Object[] item) {
		StringBuffer b = new StringBuffer();
		for (int i, j; (i = s.indexOf('%')) != -1 && (j = s.indexOf('%', i + 1)) != -1;) {
			b.append(s.substring(0, i)).append(getAttrOrDefault(item, s.substring(i + 1, j), ""));
			s = s.substring(j + 1);
		}
		return b.append(s).toString();
	}

	// Sources and stores

	/**
	 * "" is no source (1), a leading / a bundled one (2), a name held in a store a stored one (0),
	 * anything else HTTP (3).
	 */
	private static int sourceType(String name) {
		if (name.length() == 0) {
			return 1;
		}
		if (name.startsWith("/")) {
			return 2;
		}
		Object[] p = ScriptCommand.persistentVars;
		Object[] s = ScriptCommand.sessionVars;
		// A name found in the persistent or the session store is read from the store; a store not
		// opened yet is skipped.
		return (p != null && hasEntry(p, name)) || (s != null && hasEntry(s, name)) ? 0 : 3;
	}

	static byte[] loadBytes(String name) {
		return ScriptCommand.loadSource(sourceType(name), name);
	}

	static InputStream openStream(String name) {
		// An HTTP source replaces this with its length.
		bytesExpected = 1024;
		return ScriptCommand.openSource(sourceType(name), name);
	}

	/**
	 * Reads 1 KB chunks to the end of the stream, counting bytes for the bar; checkCancelled can
	 * throw between chunks. size only sets the starting buffer.
	 */
	static byte[] readAll(InputStream in, int size) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream(size);
		byte[] buf = new byte[1024];
		for (int n; (n = in.read(buf)) != -1;) {
			out.write(buf, 0, n);
			bytesRead += n;
			checkCancelled();
			Main.canvas.repaint();
		}
		return out.toByteArray();
	}

	/**
	 * Closes a connection or stream and ignores close errors; null and other objects do nothing.
	 */
	static void closeQuietly(Object o) {
		try {
			if (o instanceof Connection) {
				((Connection) o).close();
			} else if (o instanceof InputStream) {
				((InputStream) o).close();
			} else if (o instanceof OutputStream) {
				((OutputStream) o).close();
			}
		} catch (IOException e) {
		}
	}

	/**
	 * A store is its name and a Hashtable of entries, read from the record store of that name: one
	 * record an entry, the name (writeUTF) and then the bytes.
	 */
	static Object[] openStore(String name) {
		Hashtable entries = new Hashtable();
		try {
			// Creates the record store when none exists.
			RecordStore rs = RecordStore.openRecordStore(name, true);
			for (RecordEnumeration en = rs.enumerateRecords(null, null, false); en.hasNextElement();) {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(en.nextRecord()));
				String key = in.readUTF();
				// Everything after the UTF name is the entry's data.
				byte[] data = new byte[in.available()];
				in.readFully(data);
				entries.put(key, data);
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			// A store that cannot be read is logged and returned with the entries read so far.
			log("Store " + name + " not read: " + e);
		}
		return new Object[] { name, entries };
	}

	static void saveStore(Object[] store) {
		String name = (String) store[0];
		try {
			try {
				// The old record store is deleted first so removed entries do not come back; a
				// failed delete, as when none exists, is ignored.
				RecordStore.deleteRecordStore(name);
			} catch (Exception e) {
			}
			RecordStore rs = RecordStore.openRecordStore(name, true);
			for (Enumeration e = entries(store).keys(); e.hasMoreElements();) {
				String key = (String) e.nextElement();
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(bytes);
				// Each record is the writeUTF key then the raw bytes, the layout openStore reads
				// back.
				out.writeUTF(key);
				out.write(getEntry(store, key));
				rs.addRecord(bytes.toByteArray(), 0, bytes.size());
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			log("Store " + name + " not saved: " + e);
		}
	}

	private static Hashtable entries(Object[] store) {
		return (Hashtable) store[1];
	}

	static void storeBytes(Object[] store, String name, byte[] data) {
		entries(store).put(name, data);
	}

	static byte[] getEntry(Object[] store, String name) {
		return (byte[]) entries(store).get(name);
	}

	static boolean hasEntry(Object[] store, String name) {
		return entries(store).containsKey(name);
	}

	static void removeEntry(Object[] store, String name) {
		entries(store).remove(name);
	}

	static void clearStore(Object[] store) {
		entries(store).clear();
	}

	static int entrySize(Object[] store, String name) {
		// A missing entry has size 0.
		return hasEntry(store, name) ? getEntry(store, name).length : 0;
	}

	// Network watch

	static void setBusy(boolean b) {
		if (b) {
			// Clearing an earlier cancel keeps the new transfer from being stopped at once.
			cancelled = false;
		} else {
			// A transfer that failed leaves its phase running; no later read may time out on it.
			connectStart = readStart = writeStart = 0;
		}
		busy = b;
		Main.canvas.repaint();
	}

	static void setProgress(int p) {
		lastProgress = p;
		Main.canvas.repaint();
	}

	static void prepare(int n) {
		// Starts the count for a transfer of n bytes at 0 percent.
		bytesExpected = n;
		bytesRead = 0;
		setProgress(0);
	}

	static void checkCancelled() {
		if (cancelled) {
			throw new ScriptCommand(2, "Cancelled");
		}
		// E.g. with connectTimeout 0 and openTimeout 5000, a connect started 6000 ms ago throws
		// Timeout.
		long now = currentTime();
		if (isLate(connectStart, connectTimeout == 0 ? openTimeout : connectTimeout, now)
				|| isLate(readStart, readTimeout, now) || isLate(writeStart, formTimeout, now)) {
			throw new ScriptCommand(2, "Timeout");
		}
	}

	private static boolean isLate(long start, int limit, long now) {
		// A phase counts only while started and with a positive limit.
		return start != 0 && limit > 0 && now - start > limit;
	}

	// View

	static void layoutScreen(Object[] screen) {
		// The page fills the screen from 0,0.
		Object[] view = viewOf(screen);
		if (view != null) {
			layout(view, 0, 0, Main.screenWidth, Main.screenHeight);
		}
	}

	static void layoutElement(Object[] el) {
		// Only an element still on a page tree triggers layout, and then of the whole page.
		Object[] root = rootOf(el);
		if ("page".equals(tagName(root))) {
			layout(root, 0, 0, Main.screenWidth, Main.screenHeight);
		}
	}

	/**
	 * Flows the children top to bottom; a video keeps the size MmapiWorker gives it.
	 */
	static void layout(Object[] el, int x, int y, int w, int h) {
		int[] b = box(el);
		int type = getElementType(el);
		b[0] = x;
		b[1] = y;
		// A video keeps the width and height it already has; only its position is set.
		if (type == 3) {
			return;
		}
		b[2] = w;
		Font f = Font.getDefaultFont();
		if (type == 16 || type == 4) {
			// Pages, boxes and templates stack their children at full width, each child's height
			// added to cy.
			int cy = y;
			for (int i = 0, n = childCount(el); i < n; i++) {
				layout(childAt(el, i), x, cy, w, h);
				cy += getElementHeight(childAt(el, i));
			}
			// A template is as tall as its children, a page as the screen, a box its h attribute
			// or else its content; e.g. a box with children 20 and 30 high and no h is 50.
			b[3] = type == 4 ? cy - y : "page".equals(tagName(el)) ? h : getIntAttr(el, "h", cy - y);
		} else {
			// An item is one line plus 2 px, text as tall as its wrapped lines, and undrawn
			// elements take no space.
			b[3] = type == 2 ? f.getHeight() + 2 : type == 1 ? wrap(getText(el), f, w).size() * f.getHeight() : 0;
		}
		if ("page".equals(tagName(el))) {
			// Clearing the page's image makes paint render it again at the new layout.
			el[EXTRA] = null;
		}
	}

	/**
	 * Words split at characters up to the space fill each line greedily to width w; a word wider
	 * than w stays alone on a line, and blank text gives no lines.
	 */
	private static Vector wrap(String s, Font f, int w) {
		Vector lines = new Vector();
		String line = "";
		for (int i = 0, n = s.length(); i < n;) {
			int j = i;
			while (j < n && s.charAt(j) > ' ') {
				j++;
			}
			String word = s.substring(i, j);
			if (word.length() > 0) {
				if (line.length() > 0 && f.stringWidth(line + " " + word) > w) {
					lines.addElement(line);
					line = "";
				}
				line = line.length() > 0 ? line + " " + word : word;
			}
			i = j + 1;
		}
		if (line.length() > 0) {
			lines.addElement(line);
		}
		return lines;
	}

	/**
	 * Draws the page into its own off-screen Image.
	 */
	static void render(Object[] view, int w, int h) {
		Image img = Image.createImage(w, h);
		Graphics g = img.getGraphics();
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, w, h);
		// The focus drawn comes from the screen holding this page; a page on no screen draws none.
		Object[] s = screenOf(view);
		drawElement(g, view, s == null ? null : s[FOCUS], 0, 0);
		view[EXTRA] = img;
	}

	private static void drawElement(Graphics g, Object[] el, Object focus, int dx, int dy) {
		int[] b = box(el);
		int x = b[0] - dx;
		int y = b[1] - dy;
		int type = getElementType(el);
		Font f = Font.getDefaultFont();
		g.setFont(f);
		if (type == 16 || type == 4) {
			// The clip is saved and restored so a box's clip does not cut its later siblings.
			int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
			if (type == 16) {
				// A page or box clips to its box and shifts its children by its scroll offsets; a
				// template draws inline.
				g.clipRect(x, y, b[2], b[3]);
				dx += b[4];
				dy += b[5];
			}
			for (int i = 0, n = childCount(el); i < n; i++) {
				drawElement(g, childAt(el, i), focus, dx, dy);
			}
			g.setClip(cx, cy, cw, ch);
		} else if (type == 2) {
			// The focused item is drawn with the colours swapped.
			g.setColor(el == focus ? 0x0000C0 : 0xFFFFFF);
			g.fillRect(x, y, b[2], b[3]);
			g.setColor(el == focus ? 0xFFFFFF : 0);
			g.drawString(getText(el), x + 2, y + 1, Graphics.TOP | Graphics.LEFT);
		} else if (type == 3) {
			g.setColor(0);
			// A video gets only an outline; its picture is not drawn here.
			g.drawRect(x, y, b[2] - 1, b[3] - 1);
		} else if (type == 1) {
			g.setColor(0);
			Vector lines = wrap(getText(el), f, b[2]);
			for (int i = 0; i < lines.size(); i++) {
				g.drawString((String) lines.elementAt(i), x, y + i * f.getHeight(), Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	/**
	 * Draws the active screen's image, slid in from the right while an effect runs, and the
	 * progress bar while busy.
	 */
	private static void paint(Graphics g) {
		int w = Main.screenWidth;
		int h = Main.screenHeight;
		long now = currentTime();
		frameTime = now;
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, w, h);
		Object[] view = viewOf(activeScreen);
		if (view != null) {
			// A page marked for drawing is rendered again before it is shown.
			if (view[EXTRA] == null) {
				render(view, w, h);
			}
			int x = 0;
			if (effectStart != 0 && now - effectStart < effectLength) {
				// Slides from x = w to 0; e.g. w 240, length 1000 and 250 ms in gives x = 240 - 60
				// = 180.
				x = (int) (w - w * (now - effectStart) / effectLength);
				// Each frame asks for another until the slide ends.
				Main.canvas.repaint();
			}
			g.drawImage((Image) view[EXTRA], x, 0, Graphics.TOP | Graphics.LEFT);
		}
		if (busy) {
			// E.g. 300 of 1200 bytes with lastProgress -1 gives 25; a bytesExpected of 0 counts as
			// 1.
			int p = lastProgress >= 0 ? lastProgress : bytesRead * 100 / Math.max(bytesExpected, 1);
			g.setColor(0);
			g.drawRect(2, h - 8, w - 5, 5);
			g.fillRect(2, h - 8, (w - 5) * Math.min(p, 100) / 100, 5);
		}
	}

	/**
	 * Marks the element's page for drawing again and repaints, unless held by beginUpdate.
	 */
	static void repaintElement(Object[] el) {
		// A null element, or one not on a page, only repaints.
		Object[] root = el == null ? null : rootOf(el);
		if (root != null && "page".equals(tagName(root))) {
			root[EXTRA] = null;
		}
		if (updates == 0) {
			Main.canvas.repaint();
		}
	}

	/**
	 * Calls must pair with endUpdate, or repaints stay held.
	 */
	static void beginUpdate() {
		updates++;
	}

	static void endUpdate() {
		if (--updates == 0) {
			Main.canvas.repaint();
		}
	}

	/**
	 * On a page UP and DOWN move the focus between its items and FIRE fires the focused one; on
	 * an item FIRE fires it.
	 */
	static void fireKey(Object[] target, int key, int action) {
		if (target == null) {
			return;
		}
		Object[] s = screenOf(target);
		// The focus is the target itself when it is an item, else the screen's focus.
		Object[] focus = "item".equals(tagName(target)) ? target : s == null ? null : (Object[]) s[FOCUS];
		if (action == Canvas.FIRE && focus != null) {
			// FIRE runs the action of the focus's page named by the focus's a attribute; without
			// one the name is "".
			startAction(findAction(rootOf(focus), "n", getAttrOrDefault(focus, "a", "")));
		} else if (s != null && (action == Canvas.UP || action == Canvas.DOWN)) {
			Vector items = new Vector();
			collectItems(target, items);
			// Items are collected in drawing order; e.g. focus on item 0: DOWN gives 1 and UP does
			// nothing; a focus not among them gives -1, so DOWN picks the first.
			int i = items.indexOf(focus) + (action == Canvas.DOWN ? 1 : -1);
			if (i >= 0 && i < items.size()) {
				s[FOCUS] = items.elementAt(i);
				scrollTo((Object[]) s[FOCUS], false);
			}
		}
	}

	private static void collectItems(Object[] el, Vector items) {
		for (int i = 0, n = childCount(el); i < n; i++) {
			Object[] c = childAt(el, i);
			if (getElementType(c) == 2) {
				items.addElement(c);
			} else if (getElementType(c) != 0) {
				collectItems(c, items);
			}
		}
	}

	static void select(Object[] el) {
		// Sets the focus of the current screen, which may not be the active one.
		currentScreen()[FOCUS] = el;
		scrollTo(el, false);
	}

	/**
	 * Scrolls el's nearest scrolling ancestor so el is centred, from time t on (milliseconds
	 * since Main.startTime).
	 */
	static void center(Object[] el, int t) {
		// E.g. startTime 1000, t 500, now 1200: delay 300, so a new one-off Timer runs a centre
		// task then.
		long delay = Main.startTime + t - currentTime();
		if (delay > 0) {
			new Timer().schedule(new Main0(el, null), delay);
		} else {
			scrollTo(el, true);
		}
	}

	/**
	 * Scrolls el into view, or centres it, in its nearest scrolling ancestor; then the video
	 * window follows.
	 */
	private static void scrollTo(Object[] el, boolean centre) {
		Object[] p = getParent(el);
		// Finds the nearest page or box above el.
		while (p != null && getElementType(p) != 16) {
			p = getParent(p);
		}
		if (p != null) {
			int[] b = box(el);
			int[] pb = box(p);
			// Both boxes are in page coordinates, so top is el's offset inside p.
			int top = b[1] - pb[1];
			if (centre) {
				// Centring puts el's middle at p's middle; e.g. top 200, height 20 and p height
				// 100 give scroll 160.
				pb[5] = top + b[3] / 2 - pb[3] / 2;
			} else if (top < pb[5]) {
				pb[5] = top;
			} else if (top + b[3] > pb[5] + pb[3]) {
				pb[5] = top + b[3] - pb[3];
			}
			pb[5] = Math.max(pb[5], 0);
		}
		Object[] video = ScriptCommand.videoElement;
		if (ScriptCommand.mmapiWorker != null && ScriptCommand.mmapiWorker.isAvailable() && video != null) {
			// The video's place on screen subtracts the scroll of each scrolling ancestor.
			int left = getElementX(video);
			int top = getElementY(video);
			for (Object[] o = video; (o = getParent(o)) != null;) {
				if (getElementType(o) == 16) {
					left -= getScrollX(o);
					top -= getScrollY(o);
				}
			}
			ScriptCommand.mmapiWorker.moveVideo(left, top);
		}
		repaintElement(el);
	}

	/**
	 * One timer: with period > 0 it runs the action every period ms while its screen is active;
	 * otherwise it stops.
	 */
	static void startTimer(int period, String name) {
		// A running timer is cancelled first, so only one action timer exists; period 0 only stops
		// it.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (period > 0) {
			timer = new Timer();
			// The task holds the current screen; run cancels it once another screen is active.
			timer.schedule(new Main0(currentScreen(), name), period, period);
		}
	}

	static void startEffect(Object[] screen, int ms) {
		// The slide runs for ms milliseconds from now.
		effectStart = currentTime();
		effectLength = ms;
		Main.canvas.repaint();
	}

	static void pauseEffects() {
		effectStart = 0;
	}

	static long currentTime() {
		return System.currentTimeMillis();
	}

	static void log(String s) {
		System.out.println(s);
	}

	static String getProperty(String key, String def) {
		String v = System.getProperty(key);
		return v == null ? def : v;
	}

	static String replace(String s, String from, String to) {
		StringBuffer b = new StringBuffer();
		// Replaces each occurrence from left to right without scanning the replacement; e.g.
		// replace("aaa", "aa", "b") gives "ba".
		for (int i; (i = s.indexOf(from)) != -1;) {
			b.append(s.substring(0, i)).append(to);
			s = s.substring(i + from.length());
		}
		return b.append(s).toString();
	}
}
