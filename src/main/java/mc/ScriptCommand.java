/*
 * Runs the scripted commands of a screen-based app and also serves as that app's error type and
 * its small task and listener objects. dispatchCommand reads an action's "t" attribute and hands
 * its attribute array to a run*Command handler. Each handler reads its sub-command from "p1" and
 * its operands through getArgument, where urlN is a literal and varN names a variable. Data
 * commands build XML in textBuffer, and send or store commands consume it through pendingBytes.
 * The two key-value stores, the bundled-resource index and the HTTP connection and cookie are
 * static state shared by all handlers. Optional phone features go through worker subclasses loaded
 * by name, with this base class answering "not supported".
 */
package mc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UTFDataFormatException;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * One class fills three roles, chosen by the constructor used: an exception with a numeric code, a
 * Runnable or CommandListener whose code picks the action and whose cause holds the payload, and
 * the base of the optional-feature workers.
 */
public class ScriptCommand extends RuntimeException implements Runnable, CommandListener {

	/**
	 * For errors this is the category passed by the thrower. For tasks and listeners it selects
	 * the branch: 1 and 3 are handled in commandAction, and 7, 9, 10, 12 and 13 are handled in
	 * run.
	 */
	private int code;

	private String message;

	/**
	 * Typed Object so the same slot can hold a Throwable for errors and an Object[] or String
	 * payload for tasks. getCause casts it back to Throwable.
	 */
	private Object cause;

	/**
	 * Connection left open by openHttpStream while its stream is read. The batch branch,
	 * fetchBytes and openHttpStream close it before they replace or drop it.
	 */
	private static HttpConnection connection;

	/**
	 * One-shot request or store body. flushTextBuffer, ssend and list "wrap" set it, and "store"
	 * and runSendCommand take it and reset it to null so it is used once.
	 */
	static byte[] pendingBytes;

	private static Random random = new Random();

	/**
	 * XML text built by the data commands. runDataCommand creates it on first use, and
	 * flushTextBuffer and "store" empty it after turning it into bytes.
	 */
	private static StringBuffer textBuffer;

	/**
	 * Each worker field holds either a subclass loaded by name in initWorkers or nullWorker, whose
	 * base methods return a not-supported message. mmaWorker and mmapiWorker stay null until the
	 * first command that needs them.
	 */
	static ScriptCommand mmaWorker;

	static ScriptCommand photoWorker;

	static ScriptCommand backlightWorker;

	static ScriptCommand nullWorker;

	static ScriptCommand mmapiWorker;

	static Object[] videoElement;

	static ScriptCommand wmaWorker;

	static ScriptCommand m20Worker;

	/**
	 * Written by runTelCommand on the script thread and read by sendLimited inside the task queued
	 * with callSerially. The volatile modifier makes the reset visible to that other thread.
	 */
	private static volatile int requestsLeft;

	/**
	 * Store opened under "pers1". readStoredBytes searches it before sessionVars, and saveStores
	 * resets both fields to null after saving.
	 */
	static Object[] persistentVars;

	static Object[] sessionVars;

	public ScriptCommand(int code, String message) {
		this.code = code;
		this.message = message;
	}

	/**
	 * The message keeps the caller's text, then adds the cause's class and, when the cause has
	 * one, its message after a colon.
	 */
	public ScriptCommand(int code, String message, Throwable cause) {
		this.code = code;
		this.cause = cause;
		this.message = message + ". The cause was " + cause.getClass();
		String m = cause.getMessage();
		if (m != null) {
			this.message += ": " + m;
		}
	}

	public ScriptCommand(int code, Throwable cause) {
		this.code = code;
		this.cause = cause;
		this.message = "The cause was " + cause.getClass();
		String m = cause.getMessage();
		if (m != null) {
			this.message += ": " + m;
		}
	}

	public final Throwable getCause() {
		return (Throwable) cause;
	}

	public String getMessage() {
		return message;
	}

	/**
	 * The message is mutable so a catcher can add context to an error before rethrowing or
	 * reporting it.
	 */
	public final void appendMessage(String append) {
		message += append;
	}

	public final int getCode() {
		return code;
	}

	/**
	 * Gives code 0 and a null cause, so run and commandAction match no branch and do nothing.
	 * nullWorker is built this way.
	 */
	ScriptCommand() {
	}

	/**
	 * The factories below cast their argument to Object so this overload is chosen. A bare null
	 * would be ambiguous between the String and Throwable constructors, and a String url would
	 * become the message instead of the payload.
	 */
	ScriptCommand(int code, Object cause) {
		this.code = code;
		this.cause = cause;
	}

	static CommandListener createCommandHandler(Object[] action) {
		return new ScriptCommand(1, action);
	}

	/**
	 * commandAction has no branch for code 2, so this listener ignores every command. The "repl"
	 * navigation installs it on the canvas after popping a screen.
	 */
	static CommandListener createCancelHandler() {
		return new ScriptCommand(2, (Object) null);
	}

	static Runnable createExitTask() {
		return new ScriptCommand(7, (Object) null);
	}

	static Runnable createResetTask() {
		return new ScriptCommand(9, (Object) null);
	}

	static Runnable createBatchTask(Object[] action) {
		return new ScriptCommand(10, action);
	}

	static Runnable createLoadTask(Object[] vars) {
		return new ScriptCommand(12, vars);
	}

	static Runnable createRequestTask(String url) {
		return new ScriptCommand(13, (Object) url);
	}

	/**
	 * Dispatches on code. Codes without a branch do nothing. Any Throwable is wrapped with code 0
	 * and reported as "e_run" instead of propagating to the thread running the task.
	 */
	public void run() {
		try {
			Object payload = this.cause;
			if (this.code == 7) {
				Main0.onExit();
				return;
			}
			if (this.code == 9) {
				Main0.onReset();
				return;
			}
			if (this.code == 10) {
				Main0.onBatch((Object[]) payload);
				return;
			}
			if (this.code == 12) {
				Main0.onLoad((Object[]) payload);
				return;
			}
			if (this.code == 13) {
				sendLimited((String) payload);
				return;
			}
		} catch (Throwable t) {
			Main0.reportError("e_run", new ScriptCommand(0, t));
		}
	}

	/**
	 * Only codes 1 and 3 act. Failures are reported as "e_ca" so a script error never escapes into
	 * the display's event handling.
	 */
	public final void commandAction(Command c, Displayable d) {
		try {
			if (this.code == 1) {
				Main0.handleCommand((Object[]) this.cause, c);
				return;
			}
			if (this.code == 3) {
				Main0.showScreen();
				return;
			}
		} catch (Throwable t) {
			Main0.reportError("e_ca", new ScriptCommand(0, t));
		}
	}

	/**
	 * The base methods report missing support through the returned string, which callers store in
	 * a result variable. A non-empty result is how a failure shows up, and runSmsCommand stops
	 * sending when it sees one.
	 */
	String mmaStart(String url, String type, String looping) {
		return "MMA support not detected";
	}

	String mmaStop() {
		return "MMA support not detected";
	}

	String mmaVolume(int vol) {
		return "MMA support not detected";
	}

	String wmaStart(String addr, String message) {
		return "WMA support not detected";
	}

	String platformRequest(String uri) {
		return "Request not supported";
	}

	boolean isAvailable() {
		return false;
	}

	void moveVideo(int left, int top) {
	}

	String startPlayback(String url, String type) {
		return "MMA support not detected";
	}

	String stopPlayback() {
		return "MMA support not detected";
	}

	String savePhoto(String url, ScriptCommand worker) {
		return "MMA support not detected";
	}

	static String getSaveError() {
		return "Saving not supported";
	}

	void setBacklight(boolean on) {
	}

	/**
	 * action[1] holds the attribute array. Unknown "t" values are ignored silently, unlike unknown
	 * sub-commands, which throw code 3.
	 */
	public static void dispatchCommand(Object[][] action) {
		Object[] vars = action[1];
		String type = Main0.getAttr(vars, "t");
		// Any type beginning with "ca" reaches the cache handler. There only exactly "ca2" selects
		// sessionVars, so "ca" or "cax" use persistentVars.
		if (type.startsWith("ca")) {
			runCacheCommand(vars);
			return;
		}
		if ("com".equals(type)) {
			runSendCommand(vars);
			return;
		}
		if ("if".equals(type)) {
			runCompareCommand(vars);
			return;
		}
		if ("lst".equals(type)) {
			runListCommand(vars);
			return;
		}
		if ("mai".equals(type)) {
			runNavigateCommand(vars);
			return;
		}
		if ("pie".equals(type)) {
			runDataCommand(vars);
			return;
		}
		if ("mma".equals(type)) {
			runMmaCommand(vars);
			return;
		}
		if ("mmav".equals(type)) {
			runMmapiCommand(vars);
			return;
		}
		if ("wma".equals(type)) {
			runSmsCommand(vars);
			return;
		}
		if ("m20".equals(type)) {
			runTelCommand(vars);
			return;
		}
	}

	static void runCacheCommand(Object[] vars) {
		Object[] cache = "ca2".equals(Main0.getAttr(vars, "t")) ? getSessionVars()
				: getPersistentVars();
		executeStorageCommand(cache, vars);
	}

	static void executeStorageCommand(Object[] cache, Object[] vars) {
		// Every branch reads its operands through getArgument, so each operand may be a literal
		// urlN or a variable varN.
		String type = Main0.getAttr(vars, "p1");
		if (type.equals("copy")) {
			String from = getArgument(vars, 1);
			Main0.storeBytes(cache, getArgument(vars, 2), Main0.loadBytes(from));
			return;
		}
		// Bytes already staged in pendingBytes win over buffered text. Either source is cleared
		// after use so a later store cannot save the same body again.
		if (type.equals("store")) {
			byte[] value;
			if (pendingBytes != null) {
				value = pendingBytes;
				pendingBytes = null;
			} else {
				value = encodeUtf8(textBuffer.toString());
				textBuffer.setLength(0);
			}
			Main0.storeBytes(cache, getArgument(vars, 1), value);
			return;
		}
		// Downloads many entries in one stream: an int32 count, then per entry a length-prefixed
		// UTF name, an int32 size and the bytes. Limits are 200 entries, 5000 name bytes and
		// 100000 bytes per entry, each rejected with code 7. Only the read timeout is set, to 5000
		// ms.
		if ("batch".equals(type)) {
			InputStream in = null;
			try {
				System.gc();
				Main0.openTimeout = 0;
				Main0.connectTimeout = 0;
				Main0.formTimeout = 0;
				Main0.readTimeout = 5000;
				Main0.setProgress(-10);
				Main0.connectStart = Main0.readStart = System
						.currentTimeMillis();
				Main0.setBusy(true);
				in = Main0.openStream(getArgument(vars, 1));
				// bytesRead is zeroed after the open, so it counts only the archive body.
				// readInt32 and readUtfString add the header bytes to it as they read.
				Main0.checkCancelled();
				Main0.connectStart = 0;
				Main0.readStart = 0;
				Main0.bytesRead = 0;

				// Receiving files
				int numEntries = readInt32(in);
				if (numEntries > 200) {
					throw new ScriptCommand(7, "Too many files " + numEntries);
				}
				for (int i = 0; i < numEntries; i++) {
					String name = readUtfString(in, 5000);
					int len = readInt32(in);
					if (len > 100000) {
						throw new ScriptCommand(7, "Too big file " + len);
					}
					byte[] data = new byte[len];
					int n = 0;
					// A single read may return fewer bytes than asked, so it loops until the entry
					// is full. An end of stream before that raises code 2.
					while (n < len) {
						int count = in.read(data, n, len - n);
						if (count == -1) {
							throw new ScriptCommand(2, "File not received");
						}
						n += count;
					}
					// Doubles the expected total until it covers this entry, so bytesRead never
					// passes bytesExpected. For example, expected 1024, read 900 and entry 500
					// give 1400, which exceeds 1024, so the total becomes 2048.
					while (Main0.bytesRead + len > Main0.bytesExpected) {
						Main0.bytesExpected <<= 1;
					}
					Main0.bytesRead += len;
					Main0.storeBytes(cache, name, data);
					// Lets other threads run between entries during a long batch.
					Thread.yield();
				}
				Main0.setBusy(false);
			} catch (IOException ioe) {
				// Only I/O failures are rewrapped as code 2. The code-7 limit errors are already
				// ScriptCommands and pass through unchanged.
				throw new ScriptCommand(2, ioe);
			} finally {
				// Closed on every exit, so a rejected or broken batch leaves no stream open.
				Main0.closeQuietly(in);
				Main0.closeQuietly(connection);
				connection = null;
			}
			return;
		}
		if ("clear".equals(type)) {
			Main0.clearStore(cache);
			return;
		}
		if ("del".equals(type)) {
			Main0.removeEntry(cache, getArgument(vars, 1));
			return;
		}
		// Edits one value inside an XML document kept in the store. It loads the <data> root, or
		// creates one when the name is missing, finds the first <v> child whose n equals arg2,
		// adds one if none exists, sets its text to arg3 and stores the serialized result. An
		// empty name does nothing.
		if ("set".equals(type)) {
			String name = getArgument(vars, 1);
			if ("".equals(name)) {
				return;
			}
			Object[] data = null;
			if (Main0.hasEntry(cache, name)) {
				// parseDocument takes its input from Main0.pendingData, so the stored bytes are
				// placed there first. The same pattern is used wherever a document is parsed
				// below.
				Main0.pendingData = Main0.getEntry(cache, name);
				data = Main0.parseDocument();
			} else {
				data = Main0.createElement("data");
			}

			String key = getArgument(vars, 2);
			Object[] value = null;
			int len = Main0.childCount(data);
			for (int i = 0; i < len; i++) {
				Object[] o = Main0.childAt(data, i);
				if (!"v".equals(Main0.tagName(o))) {
					continue;
				}
				if (!key.equals(Main0.getAttr(o, "n"))) {
					continue;
				}
				value = o;
				break;
			}
			if (value == null) {
				value = Main0.createElement("v");
				Main0.setAttr(value, "n", key);
				Main0.addChild(data, value);
			}
			Main0.setText(value, getArgument(vars, 3));
			Main0.storeBytes(cache, name, Main0.serialize(data));
			return;
		}
		// An empty name or a missing entry is a silent no-op rather than an error.
		if ("load".equals(type)) {
			String name = getArgument(vars, 1);
			if (name.equals("") || !Main0.hasEntry(cache, name)) {
				return;
			}
			Main0.pendingData = Main0.getEntry(cache, name);
			Main0.applyDocument(Main0.parseDocument());
			return;
		}
		throw new ScriptCommand(3, "Unknown command " + type);
	}

	/**
	 * Big-endian. For example, bytes 00 00 01 02 give 258. A first byte of 0x80 or more gives a
	 * negative result. The 4 bytes are counted before reading, whether or not they arrive.
	 */
	static int readInt32(InputStream in) throws IOException {
		Main0.bytesRead += 4;
		return (readUnsignedByte(in) << 24) | (readUnsignedByte(in) << 16)
				| (readUnsignedByte(in) << 8) | readUnsignedByte(in);
	}

	/**
	 * Decodes the same layout as DataInputStream.readUTF: a 2-byte byte count, then one-, two- or
	 * three-byte characters. It adds a cap on the count, checked before allocating, and progress
	 * accounting.
	 */
	static String readUtfString(InputStream in, int max) throws IOException {
		int len = (readUnsignedByte(in) << 8) | readUnsignedByte(in);
		if (len > max) {
			throw new ScriptCommand(7, "Too long name " + len);
		}
		Main0.bytesRead += 2;
		StringBuffer s = new StringBuffer(len);
		int count = 0;
		// count is bytes consumed, not characters. A multi-byte character that would run past len,
		// or a continuation byte without the 10xxxxxx pattern, throws UTFDataFormatException.
		for (; count < len;) {
			int b1 = readUnsignedByte(in);
			switch (b1 >> 4) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
				count++;
				s.append((char) b1);
				break;
			// Lead bytes 0xC0 to 0xDF start two-byte characters. For example, C3 A9 gives (0x03 <<
			// 6) | 0x29, which is 0xE9, 'é'.
			case 12:
			case 13: {
				count += 2;
				if (count > len) {
					throw new UTFDataFormatException();
				}
				int b2 = readUnsignedByte(in);
				if ((b2 & 0xC0) != 0x80) {
					throw new UTFDataFormatException();
				}
				s.append((char) (((b1 & 0x1F) << 6) | ((b2 & 0x3F) << 0)));
				break;
			}
			case 14: {
				count += 3;
				if (count > len) {
					throw new UTFDataFormatException();
				}
				int b2 = readUnsignedByte(in);
				int b3 = readUnsignedByte(in);
				if (((b2 & 0xC0) != 0x80) || ((b3 & 0xC0) != 0x80)) {
					throw new UTFDataFormatException();
				}
				s.append((char) (((b1 & 0x0F) << 12) | ((b2 & 0x3F) << 6) | ((b3 & 0x3F) << 0)));
				break;
			}
			// Lead nibbles 8 to 11 are continuation bytes and 15 is a four-byte lead, which this
			// format never uses, so both are rejected.
			default:
				throw new UTFDataFormatException();
			}
		}
		Main0.bytesRead += count;
		return new String(s);
	}

	/**
	 * Turning -1 into EOFException makes a short header fail instead of mixing 0xFF bits into a
	 * length.
	 */
	private static int readUnsignedByte(InputStream in) throws IOException {
		int r = in.read();
		if (r == -1) {
			throw new EOFException();
		}
		return r & 0xff;
	}

	/**
	 * Sub-commands: "prep" forwards an integer. "send", "rsend" and "ssend" issue a request to
	 * arg1 whose body is the staged bytes, or the stored entry named by arg3 when it is given.
	 */
	static void runSendCommand(Object[] vars) {
		String type = Main0.getAttr(vars, "p1");
		if (Main0.hasAttr(vars, "fx")) {
			Main0.effect = Main0.getIntAttr(vars, "fx", 0);
		}
		// Text built by data commands becomes pendingBytes here. It is then taken and cleared, so
		// the body is consumed even if the request fails.
		flushTextBuffer();
		byte[] data = pendingBytes;
		pendingBytes = null;
		try {
			if (!("send".equals(type) || "rsend".equals(type) || "ssend"
					.equals(type))) {
				if (!"prep".equals(type)) {
					throw new ScriptCommand(3, "Unknown command " + type);
				}
				Main0.prepare(Integer.parseInt(getArgument(vars, 1)));
				return;
			}
			String url = getArgument(vars, 1);
			if (hasArgument(vars, 3)) {
				data = Main0.loadBytes(getArgument(vars, 3));
			}
			// ssend is a background fetch with only a 5000 ms connect timeout. Its response is
			// staged in pendingBytes for a following store or send instead of being shown.
			if ("ssend".equals(type)) {
				Main0.openTimeout = 0;
				Main0.connectTimeout = 5000;
				Main0.formTimeout = 0;
				Main0.readTimeout = 0;
				pendingBytes = httpRequestBytes(url, data);
				return;
			}
			// Among the two remaining types only "rsend" starts with 'r'. It pops the current
			// screen before the response screen is pushed.
			boolean clear = (type.charAt(0) == 'r');
			String onSuccess = hasArgument(vars, 2) ? getArgument(vars, 2)
					: null;
			sendRequestAndShow(data, url, onSuccess, clear);
		} catch (IOException ioe) {
			throw new ScriptCommand(2, ioe);
		}
	}

	/**
	 * An absent or empty buffer leaves pendingBytes unchanged, so bytes staged by another command
	 * still serve as the body.
	 */
	static void flushTextBuffer() {
		StringBuffer text = textBuffer;
		if (text == null) {
			return;
		}
		if (text.length() > 0) {
			pendingBytes = encodeUtf8(text.toString());
			text.setLength(0);
		}
	}

	/**
	 * Writes standard UTF-8, not the modified form read by readUtfString, so U+0000 becomes a
	 * single zero byte. For example, 'é' becomes C3 A9.
	 */
	static byte[] encodeUtf8(String in) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0, len = in.length(); i < len; i++) {
			int c = in.charAt(i);
			// A high surrogate is combined with the next char into one code point. For D83D DE00:
			// 0x3D*0x400 + 0x200 + 0x10000 = 0x1F600, written as F0 9F 98 80. A high surrogate at
			// the very end fails the charAt and is written alone as three bytes.
			if ((c >= 0xD800) && (c <= 0xDBFF)) {
				int highSurrogate = c;
				try {
					int lowSurrogate = in.charAt(++i);
					c = (highSurrogate - 0xD800) * 0x400
							+ (lowSurrogate - 0xDC00) + 0x10000;
				} catch (IndexOutOfBoundsException ioobe) {
				}
			}
			if (c < 0x80) {
				out.write((byte) c);
				continue;
			}
			if (c < 0x800) {
				out.write((byte) ((c >> 6) | 0xc0));
			} else {
				if (c < 0x10000) {
					out.write((byte) ((c >> 12) | 0xe0));
				} else {
					out.write((byte) ((c >> 18) | 0xf0));
					out.write((byte) (((c >> 12) & 0x3f) | 0x80));
				}
				out.write((byte) (((c >> 6) & 0x3f) | 0x80));
			}
			out.write((byte) ((c & 0x3f) | 0x80));
		}
		return out.toByteArray();
	}

	/**
	 * Returns null only when neither urlN nor varN is set. Callers use this to tell an absent
	 * argument (null) from an empty one ("").
	 */
	static String optArgument(Object[] vars, int number) {
		return hasArgument(vars, number) ? getArgument(vars, number) : null;
	}

	/**
	 * Order matters. It optionally pops, pushes a fresh screen, applies the optional local
	 * document arg2, then fetches with open, connect and read timeouts of 5000 ms and a form
	 * timeout of 10000 ms. The response is parsed into that screen, its action named by the empty
	 * string is run, and the screen is shown.
	 */
	static void sendRequestAndShow(byte[] data, String url, String onSuccess,
			boolean clear) throws IOException {
		if (clear) {
			Main0.popScreen();
		}
		Main0.pushScreen();
		if (onSuccess != null) {
			Main0.pendingData = Main0.loadBytes(onSuccess);
			Main0.applyDocument(Main0.parseDocument());
		}
		Main0.openTimeout = 5000;
		Main0.connectTimeout = 5000;
		Main0.formTimeout = 10000;
		Main0.readTimeout = 5000;
		Main0.pendingData = httpRequestBytes(url, data);
		Main0.applyDocument(Main0.parseDocument());
		Main0.apply(Main0.actionsOf(Main0.currentScreen()), "");
		Main0.showScreen();
	}

	/**
	 * Compares arg1 with arg2, then runs the current screen's action whose name is stored in
	 * attribute p2 on a match or p3 otherwise.
	 */
	static void runCompareCommand(Object[] vars) {
		String first = getArgument(vars, 1);
		String second = getArgument(vars, 2);
		String type = Main0.getAttr(vars, "p1");
		String side = null;
		if (type.equals("eq")) {
			side = first.equals(second) ? "p2" : "p3";
		} else if ("begins".equals(type)) {
			side = first.startsWith(second) ? "p2" : "p3";
		} else if ("contains".equals(type)) {
			// contains ignores case; sgt and ngt choose p2 when the first value is greater than
			// the second. ngt throws NumberFormatException on non-numeric input.
			side = first.toUpperCase().indexOf(second.toUpperCase()) != -1 ? "p2"
					: "p3";
		} else if ("sgt".equals(type)) {
			// This is a string comparison, so "10" against "9" picks p3 because '1' sorts before
			// '9'. ngt on the same pair picks p2.
			side = first.compareTo(second) > 0 ? "p2" : "p3";
		} else if ("ngt".equals(type)) {
			long a = Long.parseLong(first);
			long b = Long.parseLong(second);
			side = a > b ? "p2" : "p3";
		}
		if (side != null) {
			Object[] action = Main0.actionsOf(Main0.currentScreen());
			Main0.apply(action, Main0.getAttr(vars, side));
		} else {
			throw new ScriptCommand(3, "Unknown command " + type);
		}
	}

	/**
	 * arg1 names a list element of the current screen. Its children are the items, its "id"
	 * attribute is a running counter and "curr" is the 0-based item used by get and put.
	 */
	private static void runListCommand(Object[] vars) {
		String type = Main0.getAttr(vars, "p1");
		Object[] data = getNamedVars(getArgument(vars, 1));
		// Adds an <inc> item with src arg2 and NUM set to the counter, which is then incremented.
		// With a positive p2 the item goes first and the tail is cut to p2 items: with p2 3 and 3
		// items, the new item makes 4 and the last one is dropped.
		if ("add".equals(type)) {
			Object[] v = Main0.createElement("inc");
			Main0.setAttr(v, "src", getArgument(vars, 2));
			int max = Main0.getIntAttr(vars, "p2", 0);
			int id = Main0.getIntAttr(data, "id", 0);
			Main0.setAttr(data, "id", String.valueOf(id + 1));
			Main0.setAttr(v, "NUM", String.valueOf(id));
			if (max > 0) {
				Main0.insertChild(data, 0, v);
				while (Main0.childCount(data) > max) {
					Main0.removeChild(data, Main0.childCount(data) - 1);
				}
			} else {
				Main0.addChild(data, v);
			}
			return;
		}
		// Gives each item attribute arg2 a value from the list arg3, cycling. With values a,b and
		// five items: a, b, a, b, a. An empty list changes nothing.
		if ("rep".equals(type)) {
			String key = getArgument(vars, 2);
			Vector varNames = Main.splitList(getArgument(vars, 3));
			if (varNames.size() > 0) {
				for (int i = 0, len = Main0.childCount(data); i < len; i++) {
					Object[] item = Main0.childAt(data, i);
					Main0.setAttr(item, key, (String) varNames
							.elementAt(i % varNames.size()));
				}
			}
			return;
		}
		// Stages a serialized <data> wrapper, with form p2 when present, around the list as the
		// next request or store body.
		if ("wrap".equals(type)) {
			Object[] data2 = Main0.createElement("data");
			if (Main0.hasAttr(vars, "p2")) {
				Main0.setAttr(data2, "form", Main0.getAttr(vars, "p2"));
			}
			Main0.addChild(data2, data);
			pendingBytes = Main0.serialize(data2);
			return;
		}
		// "mod..." walks from last item to first and "smod..." from first to last. A 'd' anywhere
		// after "mod" deletes each item after its action runs, and other letters are ignored. So
		// "smodd" goes forward with deletion and "mod" goes backward without.
		if (type.startsWith("mod") || type.startsWith("smod")) {
			boolean fromEnd = true;
			if (type.charAt(0) == 's') {
				type = type.substring(1);
				fromEnd = false;
			}
			type = type.substring(3);
			boolean delete = false;
			for (int i = 0, len = type.length(); i < len; i++) {
				char c = type.charAt(i);
				switch (c) {
				case 'd':
					delete = true;
					break;
				default:
					break;
				}
			}
			iterateList(data, delete, fromEnd, vars);
			return;
		}
		if (type.equals("del")) {
			// The index is 0-based, unlike "curr", which takes a 1-based position.
			int n = Integer.parseInt(getArgument(vars, 2));
			Main0.removeChild(data, n);
			return;
		}
		if ("get".equals(type)) {
			// Without a "curr" attribute the last item is used. A missing attribute p3 on the item
			// yields "".
			int i = Main0.getIntAttr(data, "curr", Main0.childCount(data) - 1);
			Object[] o = Main0.childAt(data, i);
			String value = Main0.getAttrOrDefault(o, Main0.getAttr(vars, "p3"), "");
			assignVariable(Main0.getAttr(vars, "p2"), value);
			return;
		}
		if ("put".equals(type)) {
			int i = Main0.getIntAttr(data, "curr", Main0.childCount(data) - 1);
			Object[] o = Main0.childAt(data, i);
			String key = getArgument(vars, 2);
			String val = getArgument(vars, 3);
			Main0.setAttr(o, key, val);
			return;
		}
		if ("disp".equals(type)) {
			Object[] template = getNamedVars(Main0.getAttr(vars, "p2"));
			Main0.displayList(Main0.currentScreen(), template, data);
			return;
		}
		// Converts a 1-based position to the stored 0-based index: "1" stores 0. Without arg2 it
		// points at the last item.
		if ("curr".equals(type)) {
			String n = null;
			if (hasArgument(vars, 2)) {
				n = getArgument(vars, 2);
			} else {
				n = Integer.toString(Main0.childCount(data));
			}
			Main0.setAttr(data, "curr", Integer.toString(Integer.parseInt(n) - 1));
			return;
		}
		throw new ScriptCommand(3, "Unknown command " + type);
	}

	/**
	 * Each step publishes the index in "curr" before running action p2, so that action reaches the
	 * item through "get" or "put". The count is read once before the loop.
	 */
	private static void iterateList(Object[] data, boolean delete,
			boolean fromEnd, Object[] vars) {
		String actionName = Main0.getAttr(vars, "p2");
		for (int i = 0, count = Main0.childCount(data); i < count; i++) {
			int curr = fromEnd ? (count - i - 1) : i;
			Main0.setAttr(data, "curr", Integer.toString(curr));
			Object[] action = Main0.actionsOf(Main0.currentScreen());
			Main0.apply(action, actionName);
			// Going backward, removing index curr does not shift the items still to visit. Going
			// forward, the next item slides into curr, so i and count step back. With 3 items the
			// forward pass removes index 0 three times.
			if (delete) {
				Main0.removeChild(data, curr);
				if (!fromEnd) {
					--i;
					--count;
				}
			}
		}
	}

	static void runNavigateCommand(Object[] vars) {
		String type = Main0.getAttr(vars, "p1");
		if (Main0.hasAttr(vars, "fx")) {
			Main0.effect = Main0.getIntAttr(vars, "fx", 0);
		}
		if (type.equals("exit")) {
			Main0.exitApp();
			return;
		}
		// An empty url or a present but empty arg2 cancels quietly. An absent arg2 is allowed and
		// just skips applying a local document before running the arg3 action and showing the
		// page.
		if (type.equals("open")) {
			String url = getArgument(vars, 1);
			String onSuccess = optArgument(vars, 2);
			if ("".equals(url) || "".equals(onSuccess)) {
				return;
			}
			Main0.openPage(url);
			if (onSuccess != null) {
				Main0.pendingData = Main0.loadBytes(onSuccess);
				Main0.applyDocument(Main0.parseDocument());
			}
			showReturnScreen(vars);
			Main0.layoutScreen(Main0.currentScreen());
			Main0.showScreen();
			return;
		}
		// The last remaining screen is never popped. The arg3 action runs only when arg3 is given,
		// unlike in "open", which always runs the arg3 action or the unnamed one.
		if (type.equals("back")) {
			if (Main0.screenCount() > 1) {
				Main0.popScreen();
			}
			if (Main0.screenCount() > 0) {
				if (hasArgument(vars, 3)) {
					showReturnScreen(vars);
				}
				Main0.showScreen();
			}
			return;
		} else if (type.equals("pop")) {
			if (Main0.screenCount() > 1) {
				Main0.popScreen();
			}
			return;
		}
		if (type.equals("repl")) {
			String url = getArgument(vars, 1);
			String onSuccess = optArgument(vars, 2);
			if ("".equals(url) || "".equals(onSuccess)) {
				return;
			}
			// Swaps the top screen instead of stacking. The code-2 listener it installs ignores
			// every command. loadPage receives arg2 and arg3 as optional values, which may be
			// null.
			if (Main0.screenCount() > 0) {
				Main0.popScreen();
				Main.canvas.setCommandListener(createCancelHandler());
			}
			Main0.pushScreen();
			Main0.loadPage(url, optArgument(vars, 2), optArgument(vars, 3), null,
					null);
			return;
		}
		if (type.equals("go")) {
			Object[] actions = Main0.actionsOf(Main0.currentScreen());
			Main0.apply(actions, getArgument(vars, 1));
			return;
		}
		if ("bug".equals(type)) {
			return;
		}
		// "waitN" sleeps N seconds, and a six-character "wait0N" sleeps N tenths. So "wait05" is
		// 500 ms, "wait3" is 3000 ms and "wait12" is 12 s, since its fifth character is not '0'.
		// Afterwards the last progress value is restored.
		if (type.startsWith("wait")) {
			Main0.pauseEffects();
			int multiplier = 1000;
			if ((type.length() == 6) && (type.charAt(4) == '0')) {
				multiplier = 100;
				type = type.substring(5);
			} else {
				type = type.substring(4);
			}
			long ms = Long.parseLong(type) * multiplier;
			sleepMillis(ms);
			Main0.setProgress(Main0.lastProgress);
			return;
		}
		if ("timer".equals(type)) {
			int period = Main0.getIntAttr(vars, "p2", 0);
			String timerName = getArgument(vars, 2);
			Main0.startTimer(period, timerName);
			return;
		}
		if ("delay".equals(type)) {
			sleepMillis(Main0.getIntAttr(vars, "p2", 1));
			return;
		}
		if ("fx".equals(type)) {
			Main0.pauseEffects();
			Main0.effect = Main0.getIntAttr(vars, "fx", 0);
			Main0.effectStart = Main0.currentTime();
			Main0.startEffect(Main0.currentScreen(), Main0.getIntAttr(vars, "p2", 1000));
			return;
		}
		// Runs only while variable p3 is empty. It subtracts the sizes of slots p2+"0" to p2+"19"
		// from the budget arg1, and at zero or below sets p3 to "full". For example, budget 10000
		// with slots of 4000 and 6500 leaves -500, giving "full".
		if ("statcheck".equals(type)) {
			String var = Main0.getAttr(vars, "p3");
			if (!"".equals(resolveVariable(var))) {
				return;
			}

			int free = Integer.parseInt(getArgument(vars, 1));
			Object[] stats = getPersistentVars();
			for (int i = 0; i < 20; i++) {
				String key = Main0.getAttr(vars, "p2") + i;
				if (Main0.hasEntry(stats, key)) {
					free -= Main0.entrySize(stats, key);
				}
			}
			if (free <= 0) {
				assignVariable(var, "full");
			}
			return;
		}
		if ("statadd".equals(type)) {
			Object[] stats = getPersistentVars();
			int i = 0;
			String key = null;
			// Picks the first slot that is absent or under 4000 bytes. When all 20 are full, i
			// reaches 20 with key still the last slot, which keeps growing.
			for (;;) {
				key = Main0.getAttr(vars, "p2") + i;
				if (!(Main0.hasEntry(stats, key) && Main0.entrySize(
						stats, key) >= 4000)) {
					break;
				}
				if (++i >= 20) {
					break;
				}
			}
			Object[] data;
			if (Main0.hasEntry(stats, key)) {
				Main0.pendingData = Main0.getEntry(stats, key);
				data = Main0.parseDocument();
			} else {
				data = Main0.createElement("stat");
			}
			String sep = Main0.getAttr(vars, "p3");
			String names = Main0.getAttr(vars, "p4");
			long time = System.currentTimeMillis();
			// Appends the time in milliseconds, sep, arg1, sep, arg2 and then p4 to the slot's
			// text. With time 1000, sep "|", "a", "b" and an empty p4 that gives "1000|a|b".
			String value = Main0.getText(data) + time + sep
					+ getArgument(vars, 1) + sep + getArgument(vars, 2)
					+ names;
			Main0.setText(data, value);
			Main0.storeBytes(stats, key, Main0.serialize(data));
			return;
		}
		if ("statsend".equals(type)) {
			Object[] stats = getPersistentVars();
			// Posts each existing slot to arg1, from slot 19 down to 0, and deletes it only after
			// its request returns. An IOException stops with code 2 and keeps the unsent slots.
			// Responses are discarded.
			for (int i = 19; i >= 0; i--) {
				String key = Main0.getAttr(vars, "p2") + i;
				if (Main0.hasEntry(stats, key)) {
					try {
						Main0.openTimeout = 0;
						Main0.connectTimeout = 5000;
						Main0.formTimeout = 0;
						Main0.readTimeout = 0;
						httpRequestBytes(getArgument(vars, 1), Main0
								.getEntry(stats, key));
					} catch (IOException e) {
						throw new ScriptCommand(2, e);
					}
					Main0.removeEntry(stats, key);
				}
			}
			return;
		}
		// The result lies in [min, max) because nextRandom excludes n. The defaults give 0 to 99,
		// and max at or below min makes nextRandom throw.
		if ("rand".equals(type)) {
			int min = getIntArgument(vars, 1, 0);
			int max = getIntArgument(vars, 2, 100);
			int r = min + nextRandom(max - min);
			assignVariable(Main0.getAttr(vars, "p2"), String.valueOf(r));
			return;
		}
		if ("signal".equals(type)) {
			throw new ScriptCommand(101, "");
		}
		// Builds a page off-screen for later reuse. The key comes from url, arg2 and arg3, and an
		// existing key is left alone. It opens and lays out the page at full screen size and
		// renders it, stores the screen object in pageCache and then pops it from the screen
		// stack.
		if ("cacheadd".equals(type)) {
			String url = getArgument(vars, 1);
			String onSuccess = optArgument(vars, 2);
			if ("".equals(url) || "".equals(onSuccess)) {
				return;
			}
			String backName = "";
			if (hasArgument(vars, 3)) {
				backName = getArgument(vars, 3);
			}
			String cacheUrl = Main0.cacheKey(url, onSuccess, backName);
			if (Main0.pageCache.containsKey(cacheUrl)) {
				return;
			}
			Main0.openPage(url);

			if (onSuccess != null) {
				Main0.pendingData = Main0.loadBytes(onSuccess);
				Main0.applyDocument(Main0.parseDocument());
			}
			Main0.apply(Main0.actionsOf(Main0.currentScreen()), hasArgument(vars, 3) ? getArgument(vars, 3) : "");
			Object[] screen = Main0.currentScreen();
			Main0.layout(Main0.viewOf(screen), 0, 0, Main.screenWidth, Main.screenHeight);
			Main0.render(Main0.viewOf(screen), Main.screenWidth, Main.screenHeight);
			Main0.pageCache.put(cacheUrl, screen);
			Main0.popScreen();
			return;
		}
		if ("cachedel".equals(type)) {
			String url = getArgument(vars, 1);
			String onSuccess = optArgument(vars, 2);
			if ("".equals(url) || "".equals(onSuccess)) {
				return;
			}
			String backName = "";
			if (hasArgument(vars, 3)) {
				backName = getArgument(vars, 3);
			}
			// Uses the same key inputs as "cacheadd", with "" for a missing arg3, so the entry
			// that command stored is the one removed.
			String cacheUrl = Main0.cacheKey(url, onSuccess, backName);
			Main0.pageCache.remove(cacheUrl);
			return;
		}
		throw new ScriptCommand(3, "Unknown command " + type);
	}

	/**
	 * Returns a uniform value in [0, n). For example, with n = 8 and a 31-bit draw of 0x40000000,
	 * (8 * 2^30) >> 31 gives 4, which is the top three bits.
	 */
	private static int nextRandom(int n) {
		if (n <= 0) {
			throw new IllegalArgumentException("n must be positive");
		}

		// Powers of two take the high bits of a non-negative 31-bit value, avoiding the weaker
		// low bits. Otherwise values from the incomplete last block of size n are rejected,
		// keeping each result equally likely.
		if ((n & -n) == n) // i.e., n is a power of 2
			return (int) ((n * (long) (random.nextInt() >>> 1)) >> 31);

		int bits, val;
		do {
			bits = random.nextInt() >>> 1;
			val = bits % n;
		} while (bits - val + (n - 1) < 0);
		return val;
	}

	/**
	 * Runs the current screen's action named by arg3, or the action with the empty name when arg3
	 * is absent.
	 */
	private static void showReturnScreen(Object[] vars) {
		Main0.apply(Main0.actionsOf(Main0.currentScreen()), hasArgument(vars, 3) ? getArgument(vars, 3) : "");
	}

	/**
	 * An interrupt ends the sleep early without any error.
	 */
	static void sleepMillis(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException ignored) {
		}
	}

	/**
	 * Sub-commands here move values between screen variables, properties, the XML text buffer and
	 * the display.
	 */
	static void runDataCommand(Object[] vars) {
		if (textBuffer == null) {
			textBuffer = new StringBuffer();
		}
		String type = Main0.getAttr(vars, "p1");
		if ("sel".equals(type)) {
			Main0.select(getNamedVars(getArgument(vars, 1)));
			return;
		}
		// Clears staged bytes so the text becomes the next body. Text is appended, not replaced,
		// so repeated wraps collect until a send or store consumes the buffer. Without p2, every
		// named variable of the current screen is written.
		if (type.equals("wrap")) {
			pendingBytes = null;
			textBuffer.append("<data>");
			if (Main0.hasAttr(vars, "p2")) {
				Vector varNames = Main.splitList(Main0.getAttr(vars, "p2"));
				for (int i = 0, len = varNames.size(); i < len; i++) {
					String varName = (String) varNames.elementAt(i);
					appendVariableXml(varName);
				}
			} else {
				Enumeration en = Main0.variablesOf(Main0.currentScreen()).keys();
				while (en.hasMoreElements()) {
					String name = (String) en.nextElement();
					appendVariableXml(name);
				}
			}
			textBuffer.append("</data>");
			return;
		}
		if (type.equals("now")) {
			String varName = getArgument(vars, 1);
			assignVariable(varName, String.valueOf(System.currentTimeMillis()));
			return;
		}
		// The value read by getArgument is resolved once more. So url1="x" copies the value of x,
		// while var1="x" copies the variable that x's value names.
		if (type.equals("copy")) {
			assignVariable(getArgument(vars, 2), resolveVariable(getArgument(
					vars, 1)));
			return;
		}
		// Opens a form-tagged root, runs action p2, which can add entries with "w2m", and closes
		// the root afterwards.
		if (type.equals("multiwrap")) {
			pendingBytes = null;
			textBuffer.append("<data form='").append(Main0.formName)
					.append("'>");
			Object[] action = Main0.actionsOf(Main0.currentScreen());
			Main0.apply(action, Main0.getAttr(vars, "p2"));
			textBuffer.append("</data>");
			return;
		}
		if (type.equals("w2m")) {
			appendVariableXml(getArgument(vars, 1));
			return;
		}
		if (type.equals("wrapone")) {
			pendingBytes = null;
			textBuffer.append("<data>");
			appendVariableXml(getArgument(vars, 1));
			textBuffer.append("</data>");
			return;
		}
		if (type.equals("load")) {
			String varName = getArgument(vars, 1);
			if (varName.equals("")) {
				return;
			}
			Main0.pendingData = Main0.loadBytes(varName);
			Main0.applyDocument(Main0.parseDocument());
			Main0.layoutScreen(Main0.currentScreen());
			return;
		}
		if (type.equals("cat")) {
			String to = Main0.getAttr(vars, "p2");
			// The target is p2, or arg3 when p2 is missing. The value is arg1 joined with arg2
			// when arg2 exists.
			if (to == null) {
				to = getArgument(vars, 3);
			}
			if (to != null) {
				String a = getArgument(vars, 1);
				assignVariable(to,
						hasArgument(vars, 2) ? (a + getArgument(vars, 2)) : a);
			}
			return;
		}
		// Fills placeholders prefix+number in arg2, with prefix "#" by default, from the variables
		// listed in p2. Going from last to first replaces "#10" before "#1", so "#1" cannot eat
		// the start of "#10".
		if ("set".equals(type)) {
			String val = getArgument(vars, 2);
			Vector varNames = Main.splitList(Main0.getAttrOrDefault(vars, "p2", ""));
			for (int i = varNames.size() - 1; i >= 0; i--) {
				String varName = (String) varNames.elementAt(i);
				String prefix = Main0.getAttrOrDefault(vars, "p3", "#");
				String number = prefix + (i + 1);
				val = Main0.replace(val, number, resolveVariable(varName));
			}
			assignVariable(getArgument(vars, 1), val);
			return;
		}
		if (type.equals("this")) {
			String varName = getArgument(vars, 1);
			assignVariable(varName, Main0.nameOf(Main0.currentScreen()));
			return;
		}
		if (type.equals("todate")) {
			String v = formatDate(getArgument(vars, 1), Main0.getAttr(vars, "p3"));
			assignVariable(Main0.getAttr(vars, "p2"), v);
			return;
		}
		if (type.equals("fire")) {
			if (Main0.hasAttr(vars, "p2")) {
				Object[] data = getNamedVars(Main0.getAttr(vars, "p2"));
				// With p2 the named element gets FIRE with key code -1. Otherwise the active
				// screen's view gets the real key code the canvas maps to FIRE.
				Main0.fireKey(data, -1, Canvas.FIRE);
			} else {
				Object[] view = Main0.viewOf(Main0.activeScreen);
				int key = Main.canvas.getKeyCode(Canvas.FIRE);
				Main0.fireKey(view, key, Canvas.FIRE);
			}
			return;
		}
		// Adds step p3 (default 1) to the integer in variable p2 and clamps it to [p4, p5]. For
		// example, 9 + 1 with p5 = 9 stays 9. A non-numeric value throws NumberFormatException.
		if ("inc".equals(type)) {
			int min = Main0.getIntAttr(vars, "p4", Integer.MIN_VALUE);
			int max = Main0.getIntAttr(vars, "p5", Integer.MAX_VALUE);

			int n = Integer.parseInt(resolveVariable(Main0.getAttr(vars,
					"p2"))) + Main0.getIntAttr(vars, "p3", 1);

			if (n > max) {
				n = max;
			}
			// Supports negative values
			if (n < min) {
				n = min;
			}
			assignVariable(Main0.getAttr(vars, "p2"), String.valueOf(n));
			return;
		}
		// The fourth letter picks the operation: d divides, m multiplies, s subtracts and any
		// other letter adds. For example, 7 with "matd" and arg 2 gives 3, since long division
		// truncates. Dividing by zero throws ArithmeticException.
		if (type.startsWith("mat")) {
			long min = hasArgument(vars, 2) ? Long
					.parseLong(getArgument(vars, 2)) : Long.MIN_VALUE;
			long max = hasArgument(vars, 3) ? Long
					.parseLong(getArgument(vars, 3)) : Long.MAX_VALUE;
			long n = Long.parseLong(resolveVariable(Main0.getAttr(vars,
					"p2")));
			long arg = Long.parseLong(getArgument(vars, 1));
			switch (type.charAt(3)) {
			case 'd':
				n /= arg;
				break;
			case 'm':
				n *= arg;
				break;
			case 's':
				n -= arg;
				break;
			default:
				n += arg;
				break;
			}
			if (n > max) {
				n = max;
			}
			// Supports negative values
			if (n < min) {
				n = min;
			}
			assignVariable(Main0.getAttr(vars, "p2"), String.valueOf(n));
			return;
		}
		if ("center".equals(type)) {
			// With p2 the element is centered at the elapsed time plus p2, and a p2 of 0 also
			// re-lays the screen out first. Without p2 the frame time since start is used, as the
			// lookup of p2 then falls back to its default.
			if (Main0.hasAttr(vars, "p2")) {
				int now = Main0.getIntAttr(vars, "p2", 0);
				if (now == 0) {
					Main0.layoutScreen(Main0.currentScreen());
				}
				Main0.center(getNamedVars(getArgument(vars, 1)),
						(int) (System.currentTimeMillis()
								- Main.startTime + now));
			} else {
				Main0.center(getNamedVars(getArgument(vars, 1)),
						Main0.getIntAttr(vars, "p2", (int) (Main0.frameTime - Main.startTime)));
			}
			return;
		}
		// Form-style encoding: letters, digits and . - * _ are kept, a space becomes '+', and
		// other chars become their UTF-8 bytes as uppercase %XX. For example, "a b/é" gives
		// "a+b%2F%C3%A9", and a tab is padded to "%09".
		if ("urlenc".equals(type)) {
			String arg = getArgument(vars, 1);
			StringBuffer s = new StringBuffer(arg.length());
			for (int i = 0, len = arg.length(); i < len; i++) {
				char c = arg.charAt(i);
				if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z'
						|| c >= '0' && c <= '9') {
					s.append(c);
				} else if (".-*_".indexOf(c) != -1) {
					s.append(c);
				} else if (c == ' ') {
					s.append('+');
				} else {
					byte[] bytes = encodeUtf8(String.valueOf(c));
					for (int j = 0, bytesLen = bytes.length; j < bytesLen; j++) {
						int b = bytes[j] & 0xff;
						if (b < 16) {
							s.append("%0").append(
									Integer.toHexString(b)
											.toUpperCase());
						} else {
							s.append('%').append(
									Integer.toHexString(b)
											.toUpperCase());
						}
					}
				}
			}
			arg = s.toString();
			String varName = Main0.getAttr(vars, "p2");
			assignVariable(varName, arg);
			return;
		}
		throw new ScriptCommand(3, "Unknown command " + type);
	}

	/**
	 * Names starting with '#' are skipped. Only the value is escaped, and the name is written as
	 * given.
	 */
	private static void appendVariableXml(String name) {
		if (!name.startsWith("#")) {
			textBuffer.append("<v n=\"").append(name).append("\">");
			String value = resolveVariable(name);
			appendXmlEscaped(textBuffer, value).append("</v>");
		}
	}

	/**
	 * Escapes the four characters that could end an attribute or start markup. '>' is left as is.
	 * For example, a<b&"c" becomes a&lt;b&amp;&quot;c&quot;.
	 */
	static StringBuffer appendXmlEscaped(StringBuffer b, String s) {
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '"':
				b.append("&quot;");
				break;
			case '&':
				b.append("&amp;");
				break;
			case '\'':
				b.append("&apos;");
				break;
			case '<':
				b.append("&lt;");
				break;
			default:
				b.append(c);
			}
		}
		return b;
	}

	/**
	 * Each worker is chosen by first probing for the platform API class and only then loading the
	 * subclass, so a missing API ends in the catch with nullWorker. When gameCanvasAllowed is
	 * false, everything except mmapiWorker becomes nullWorker at once.
	 */
	static void initWorkers() {
		nullWorker = new ScriptCommand();
		if (!Main.gameCanvasAllowed) {
			wmaWorker = nullWorker;
			mmaWorker = nullWorker;
			m20Worker = nullWorker;
			backlightWorker = nullWorker;
			return;
		}
		try {
			Class.forName("javax.microedition.lcdui.game.GameCanvas");
			m20Worker = (ScriptCommand) Class.forName(
					"mc.M20Worker").newInstance();
		} catch (Exception e) {
			m20Worker = nullWorker;
		}
		try {
			Class.forName("javax.wireless.messaging.Message");
			wmaWorker = (ScriptCommand) Class.forName(
					"mc.WmaWorker").newInstance();
		} catch (Exception e) {
			wmaWorker = nullWorker;
		}
		// Reset to null so initMmaWorker and initMmapiWorker probe only when a media command first
		// needs them.
		mmaWorker = null;
		mmapiWorker = null;
		try {
			// Throwable is caught here, so an Error such as NoClassDefFoundError while loading a
			// vendor class also leads to the next probe and finally to nullWorker.
			Class.forName("com.nokia.mid.ui.DeviceControl");
			backlightWorker = (ScriptCommand) Class
					.forName("mc.BlNokia").newInstance();
		} catch (Throwable t) {
			try {
				Class.forName("com.samsung.util.LCDLight");
				backlightWorker = (ScriptCommand) Class.forName(
						"mc.BlSamsung").newInstance();
			} catch (Throwable t0) {
				backlightWorker = nullWorker;
			}
		}
	}

	private static void initMmaWorker() {
		if (mmaWorker != null) {
			return;
		}
		try {
			Class.forName("javax.microedition.media.Manager");
			mmaWorker = (ScriptCommand) Class.forName(
					"mc.MmaWorker").newInstance();
			return;
		} catch (Exception e) {
			mmaWorker = nullWorker;
			return;
		}
	}

	static void initMmapiWorker() {
		if (mmapiWorker != null) {
			return;
		}
		try {
			Class.forName("javax.microedition.media.control.VideoControl");
			mmapiWorker = (ScriptCommand) Class.forName(
					"mc.MmapiWorker").newInstance();
		} catch (Exception e) {
			mmapiWorker = nullWorker;
		}
	}

	/**
	 * "start" plays arg1 with type arg2 or a type guessed with audio preferred, and passes p3
	 * through as the looping value. Each branch stores the worker's result string in variable p2.
	 */
	static void runMmaCommand(Object[] vars) {
		initMmaWorker();
		String type = Main0.getAttr(vars, "p1");
		String varName = Main0.getAttr(vars, "p2");
		if ("start".equals(type)) {
			String rsrc = getArgument(vars, 1);
			String contentType = hasArgument(vars, 2) ? getArgument(vars, 2)
					: guessMimeType(rsrc, true);
			String s = mmaWorker.mmaStart(rsrc,
					contentType, Main0.getAttr(vars, "p3"));
			assignVariable(varName, s);
			return;
		}
		if ("stop".equals(type)) {
			assignVariable(varName, mmaWorker.mmaStop());
			return;
		}
		if ("vol".equals(type)) {
			assignVariable(varName, mmaWorker.mmaVolume(Integer
					.parseInt(getArgument(vars, 1))));
			return;
		}
		throw new ScriptCommand(3, "Unknown command " + type);
	}

	/**
	 * Matching is by prefix of the last dot's suffix, so ".mp3?x=1" still maps. preferAudio picks
	 * audio over video for .3gp; an empty string means unknown.
	 */
	private static String guessMimeType(String rsrc, boolean preferAudio) {
		// The last dot wins even inside a query, so "a.mp3?v=1.2" yields ".2" and an empty type.
		int dot = rsrc.lastIndexOf('.');
		if (dot == -1) {
			return "";
		}
		String format = rsrc.substring(dot).toLowerCase();
		if (format.startsWith(".mpg") || format.startsWith(".avi")) {
			return "video/mpeg";
		}
		if (format.startsWith(".3gp")) {
			return preferAudio ? "audio/3gpp" : "video/3gpp";
		}
		if (format.startsWith(".mid") || format.startsWith(".kar")) {
			return "audio/midi";
		}
		if (format.startsWith(".mp3")) {
			return "audio/mpeg";
		}
		if (format.startsWith(".wav")) {
			return "audio/x-wav";
		}
		if (format.startsWith(".jts")) {
			return "audio/x-tone-seq";
		}
		if (format.startsWith(".txt")) {
			return "audio/x-txt";
		}
		if (format.startsWith(".amr")) {
			return "audio/amr";
		}
		if (format.startsWith(".awb")) {
			return "audio/amr-wb";
		}
		if (format.startsWith(".gif")) {
			return "image/gif";
		}
		return "";
	}

	/**
	 * Unlike runMmaCommand, the content type is always guessed, with video preferred for .3gp.
	 */
	static void runMmapiCommand(Object[] vars) {
		initMmapiWorker();
		String type = Main0.getAttr(vars, "p1");
		String varName = Main0.getAttr(vars, "p2");
		if ("start".equals(type)) {
			String url = getArgument(vars, 1);
			String contentType = guessMimeType(url, false);
			String s = mmapiWorker.startPlayback(url, contentType);
			assignVariable(varName, s);
			return;
		}
		if ("stop".equals(type)) {
			assignVariable(varName, mmapiWorker.stopPlayback());
			return;
		}
		if ("savephoto".equals(type)) {
			assignVariable(varName, mmapiWorker.savePhoto(getArgument(vars, 1),
					photoWorker));
			return;
		}
		throw new ScriptCommand(3, "Unknown command " + type);
	}

	static void runSmsCommand(Object[] vars) {
		String type = Main0.getAttr(vars, "p1");
		if ("sms".equals(type)) {
			String addr = getArgument(vars, 1);
			String msg = getArgument(vars, 2);
			assignVariable(Main0.getAttr(vars, "p2"), wmaWorker.wmaStart(addr, msg));
			return;
		}
		// Sends arg2 count times, with count taken from arg3 and left at 1 when it is unparseable.
		// With count 3 the texts are "hi 1/3", "hi 2/3" and "hi 3/3". Each result goes to p2, and
		// the first non-empty one stops the loop.
		if ("smsm".equals(type)) {
			String addr = getArgument(vars, 1);
			String msg = getArgument(vars, 2);
			int count = 1;
			if (hasArgument(vars, 3)) {
				try {
					count = Integer.parseInt(getArgument(vars, 3));
				} catch (NumberFormatException e) {
				}
			}
			for (int i = 0; i < count; i++) {
				String e;
				if (count > 1) {
					e = wmaWorker.wmaStart(addr, msg + " "
							+ (i + 1) + "/" + count);
				} else {
					e = wmaWorker.wmaStart(addr, msg);
				}
				assignVariable(Main0.getAttr(vars, "p2"), e);
				if (!"".equals(resolveVariable(Main0.getAttr(vars, "p2")))) {
					return;
				}
			}
			return;
		}
		throw new ScriptCommand(3, "Unknown command " + type);
	}

	/**
	 * Runs inside the code-13 task on the display thread. Any Throwable from the worker is dropped
	 * here, so run never reports it.
	 */
	static void sendLimited(String uri) {
		// Post-decrement makes this a one-shot gate: runTelCommand sets requestsLeft to 1, the
		// first queued request passes (1 > 0) and leaves 0, and any later request without a fresh
		// reset returns without issuing a request.
		if ((requestsLeft--) <= 0) {
			return;
		}
		try {
			m20Worker.platformRequest(uri);
		} catch (Throwable e) {
		}
	}

	/**
	 * "tel" prefixes arg1 with "tel:", and "req" uses it as given. The request is queued with
	 * callSerially instead of run inline, after re-arming the one-shot gate.
	 */
	static void runTelCommand(Object[] vars) {
		String type = Main0.getAttr(vars, "p1");
		String number = getArgument(vars, 1);
		String uri;
		if ("tel".equals(type)) {
			uri = "tel:" + number;
		} else if ("req".equals(type)) {
			uri = number;
		} else {
			throw new ScriptCommand(3, "Unknown command " + type);
		}
		requestsLeft = 1;
		Main.display.callSerially(createRequestTask(uri));
	}

	/**
	 * Opens any store not yet open and builds the Midc-Profile header. It needs the canvas and
	 * display to exist.
	 */
	static void initStores() {
		ensurePersistentVars();
		buildCanvasInfo();
	}

	static void flushStores() {
		saveStores();
	}

	/**
	 * Source types: 0 is a store entry (persistent first), 1 always gives null, 2 is a bundled
	 * resource and 3 is an HTTP GET. Any other type raises code 0, and I/O failures become code 2.
	 */
	static byte[] loadSource(int type, String url) {
		try {
			switch (type) {
			case 0:
				return readStoredBytes(url);
			case 1:
				return null;
			case 2:
				return readResource(url);
			case 3:
				return fetchBytes(url);
			}
		} catch (IOException e) {
			throw new ScriptCommand(2, e);
		}
		throw new ScriptCommand(0, "Invalid source " + type);
	}

	static InputStream openSource(int type, String url) {
		try {
			switch (type) {
			case 0:
				byte[] bytes = readStoredBytes(url);
				if (bytes == null) {
					return null;
				}
				return new ByteArrayInputStream(bytes);
			case 1:
				return null;
			case 2:
				return Main.app.getClass().getResourceAsStream(
						url);
			case 3:
				// For type 3 the connection stays in the static field so the returned stream
				// remains readable. The next fetch or stream closes it.
				return openHttpStream(url);
			}
		} catch (IOException e) {
			throw new ScriptCommand(2, e);
		}
		throw new ScriptCommand(0, "Invalid source " + type);
	}

	/**
	 * Idempotent: only a null field is reopened, so calling this after saveStores reopens both
	 * stores.
	 */
	static void ensurePersistentVars() {
		if (getPersistentVars() == null) {
			setPersistentVars(Main0.openStore("pers1"));
		}
		if (getSessionVars() == null) {
			setSessionVars(Main0.openStore("pers2"));
		}
	}

	static void saveStores() {
		Object[] p1 = getPersistentVars();
		Object[] p2 = getSessionVars();
		if (p1 != null) {
			Main0.saveStore(p1);
			setPersistentVars(null);
		}
		if (p2 != null) {
			Main0.saveStore(p2);
			setSessionVars(null);
		}
	}

	/**
	 * A name present in both stores returns the persistentVars entry. Absence in both gives null,
	 * not an exception.
	 */
	static byte[] readStoredBytes(String name) throws IOException {
		Object[] ps = getPersistentVars();
		if (ps != null) {
			if (Main0.hasEntry(ps, name)) {
				return Main0.getEntry(ps, name);
			}
		}
		Object[] pses = getSessionVars();
		if (pses != null) {
			if (Main0.hasEntry(pses, name)) {
				return Main0.getEntry(pses, name);
			}
		}
		return null;
	}

	static Object[] getPersistentVars() {
		return persistentVars;
	}

	static void setPersistentVars(Object[] p1) {
		persistentVars = p1;
	}

	static Object[] getSessionVars() {
		return sessionVars;
	}

	static void setSessionVars(Object[] p2) {
		sessionVars = p2;
	}

	/**
	 * The index is built once from Main0.dataResource. entryNames keeps file order, entryOffsets
	 * has start and end byte offsets at 2i and 2i+1, and streamCache holds pairs of stream and
	 * position at 2k and 2k+1.
	 */
	private static boolean indexLoaded;

	private static Vector streamCache;

	private static Vector entryNames;

	private static int[] entryOffsets;

	/**
	 * Entries packed in the data resource are tried first, then a separate resource of that name.
	 * readAll starts from a 1024-byte guess.
	 */
	static byte[] readResource(String name) throws IOException {
		ensureIndexLoaded();
		int i = indexOfEntry(name);
		if (i != -1) {
			return readEntry(i);
		}
		InputStream in = openResource(name);
		if (in == null) {
			return null;
		}
		try {
			return Main0.readAll(in, 1024);
		} finally {
			Main0.closeQuietly(in);
		}
	}

	private static void ensureIndexLoaded() {
		// The flag is set even when reading fails, so a broken index is not reread and later
		// lookups fall back to separate resources.
		if (!indexLoaded) {
			streamCache = new Vector();
			entryNames = new Vector();
			try {
				loadEntryNames();
				loadEntryOffsets();
			} catch (IOException ioe) {
			}
			indexLoaded = true;
		}
	}

	private static int indexOfEntry(String name) {
		for (int i = 0, n = entryNames.size(); i < n; i++) {
			if (name.equals(entryNames.elementAt(i))) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Picks a cached stream at or before the entry start, skips to it, reads exactly len bytes and
	 * records the new position. In single-stream mode the stream is closed and its position set to
	 * Integer.MAX_VALUE, so it is never reused and is the first one reopened.
	 */
	private static byte[] readEntry(int num) throws IOException {
		int position = entryOffsets[num * 2];
		int len = entryOffsets[(num * 2) + 1] - position;
		InputStream in;
		int entry = findCachedStream(position);
		in = getStream(entry);
		byte[] bytes = new byte[len];
		new DataInputStream(in).readFully(bytes);
		if (Main0.singleStream) {
			Main0.closeQuietly(getStream(entry));
			setStream(entry, null);
			setStreamSize(entry, Integer.MAX_VALUE);
		} else {
			setStreamSize(entry, getStreamSize(entry) + bytes.length);
		}
		return bytes;
	}

	/**
	 * The first pass only collects names. Each entry is read as UTF name, int size and data, and
	 * the data is skipped.
	 */
	private static boolean loadEntryNames() throws IOException {
		InputStream in = openResource(Main0.dataResource);
		if (in == null) {
			return false;
		}
		DataInputStream data = new DataInputStream(in);
		int entries = data.readInt();
		for (int i = 0; i < entries; i++) {
			String name = data.readUTF();
			entryNames.addElement(name);
			int len = data.readInt();
			skipFully(data, len);
		}
		Main0.closeQuietly(in);
		return true;
	}

	/**
	 * The second pass computes byte offsets: 4 for the count, then per entry 2 + name bytes + 4
	 * before its data. With name "a" and 10 bytes, entry 0 spans [11, 21]. A following name "bb"
	 * with 5 bytes spans [29, 34].
	 */
	private static void loadEntryOffsets() throws IOException {
		InputStream in = openResource(Main0.dataResource);
		if (in == null) {
			return;
		}
		DataInputStream data = new DataInputStream(in);
		int entries = data.readInt();
		int offset = 4;
		entryOffsets = new int[entries * 2];
		int num = 0;
		for (int i = 0; i < entries; i++) {
			int len = data.readUnsignedShort();
			offset += 2;
			offset += len;
			skipFully(data, len);
			len = data.readInt();
			offset += 4;
			entryOffsets[num++] = offset;
			offset += len;
			entryOffsets[num++] = offset;
			skipFully(data, len);
		}
		// Creates streamCount cache slots. In single-stream mode they start empty at
		// Integer.MAX_VALUE. Otherwise each slot opens a stream and, if entry i exists, is
		// pre-skipped to its start.
		for (int i = 0; i < Main0.streamCount; i++) {
			if (Main0.singleStream) {
				streamCache.addElement(null);
				streamCache.addElement(new int[] { Integer.MAX_VALUE });
			} else {
				streamCache.addElement(openFallbackStream());
				streamCache.addElement(new int[1]);
				if (i < entries) {
					fillStream(i, entryOffsets[i * 2]);
				}
			}
		}
		Main0.closeQuietly(in);
	}

	/**
	 * Streams only skip forward, so candidates must sit at or before the target, and the closest
	 * one wins. With streams at 0, 50 and 200 and a target of 120, the gaps are 120, 70 and -80,
	 * so stream 1 is chosen and skips 70.
	 */
	private static int findCachedStream(int position) throws IOException {
		int found = -1;
		int minDiff = Integer.MAX_VALUE;
		for (int i = 0, n = streamCache.size() / 2; i < n; i++) {
			int diff = position - getStreamSize(i);
			if ((diff >= 0) && (minDiff > diff)) {
				minDiff = diff;
				found = i;
			}
		}
		if (found != -1) {
			fillStream(found, position);
			return found;
		}
		return openNewStream(position);
	}

	/**
	 * Reopens the stream that is furthest along, or index 0 when all are at 0, and skips it from
	 * the start to the target.
	 */
	private static int openNewStream(int position) throws IOException {
		int found = 0;
		int highest = 0;
		for (int i = 0, n = streamCache.size() / 2; i < n; i++) {
			if (getStreamSize(i) > highest) {
				highest = getStreamSize(i);
				found = i;
			}
		}
		setStreamSize(found, 0);
		Main0.closeQuietly(getStream(found));
		setStream(found, openFallbackStream());
		fillStream(found, position);
		return found;
	}

	/**
	 * The target must not be behind the stream. A zero or negative distance skips nothing but
	 * still records the new position.
	 */
	private static void fillStream(int stream, int to) throws IOException {
		skipFully(getStream(stream), to - getStreamSize(stream));
		setStreamSize(stream, to);
	}

	/**
	 * skip may return fewer bytes than requested. A zero or negative return counts as an error, so
	 * a stream that cannot advance ends the loop.
	 */
	private static void skipFully(InputStream in, int n) throws IOException {
		while (n > 0) {
			int a = (int) in.skip(n);
			if (a <= 0) {
				throw new IOException("skip 0");
			}
			n -= a;
		}
	}

	private static InputStream openResource(String name) {
		return Main.app.getClass().getResourceAsStream(name);
	}

	private static InputStream openFallbackStream() {
		// Retries every 50 ms until the resource can be opened.
		InputStream in;
		while ((in = Main0.dataResource.getClass().getResourceAsStream(Main0.dataResource)) == null) {
			sleepMillis(50);
		}
		return in;
	}

	private static InputStream getStream(int entry) {
		return (InputStream) streamCache.elementAt(entry * 2);
	}

	private static void setStream(int entry, InputStream in) {
		streamCache.setElementAt(in, entry * 2);
	}

	private static int getStreamSize(int entry) {
		return ((int[]) streamCache.elementAt(entry * 2 + 1))[0];
	}

	/**
	 * A fresh array is stored, not the old one changed, so any earlier reader keeps its value.
	 */
	private static void setStreamSize(int entry, int size) {
		streamCache.setElementAt(new int[] { size }, entry * 2 + 1);
	}

	/**
	 * Sent with each request as width;height;colors then c or g;deviceInfo;version. A 240x320
	 * color screen with 65536 colors starts "240;320;65536c;".
	 */
	static String profileHeader;

	/**
	 * Holds only the last JSESSIONID pair seen and is sent with every later request.
	 */
	static String cookie;

	static void buildCanvasInfo() {
		Canvas canvas = Main.canvas;
		Display display = Main.display;
		StringBuffer b = new StringBuffer();
		b.append(canvas.getWidth());
		b.append(";");
		b.append(canvas.getHeight());
		b.append(";");
		b.append(display.numColors());
		b.append(display.isColor() ? "c;" : "g;");
		b.append(Main0.deviceInfo);
		b.append(";");
		b.append(Main.app.getAppProperty("MIDlet-Version"));
		profileHeader = b.toString();
	}

	/**
	 * Prefixes "base" unless the url contains "://", then appends midc-param with '?' or '&'. With
	 * param "u=1", "p.xml" becomes base + "p.xml?u=1" and "p.xml?a=2" becomes base +
	 * "p.xml?a=2&u=1".
	 */
	static String resolveUrl(String url) {
		String resolved = addBaseUrl(url);
		if (Main.properties.containsKey("midc-param")) {
			int q = resolved.indexOf('?');
			resolved = resolved
					+ ((q >= 0) ? '&' : '?')
					+ Main.properties.get("midc-param");
		}
		return resolved;
	}

	private static String addBaseUrl(String url) {
		if (url.indexOf("://") != -1) {
			return url;
		}
		if (!Main.properties.containsKey("base") ||
			"".equals(Main.properties.get("base"))) {
			return url;
		}
		return Main.properties.get("base") + url;
	}

	/**
	 * Closes any open streaming connection first, then performs a GET, since the body is null.
	 */
	static byte[] fetchBytes(String uri) throws IOException {
		Main0.openTimeout = 5000;
		Main0.connectTimeout = 0;
		Main0.formTimeout = 10000;
		Main0.readTimeout = 5000;
		Main0.closeQuietly(connection);
		connection = null;
		return httpRequestBytes(uri, null);
	}

	static InputStream openHttpStream(String uri) throws IOException {
		Main0.closeQuietly(connection);
		connection = openConnection(null, resolveUrl(uri));
		InputStream in = connection.openInputStream();
		Main0.checkCancelled();
		int contentLength = (int) connection.getLength();
		// An unknown length (-1) sets the expected total to 1024, which the batch reader doubles
		// as needed.
		Main0.bytesExpected = contentLength == -1 ? 1024 : contentLength;
		return in;
	}

	/**
	 * Sends a POST when data is non-empty, otherwise a GET. checkCancelled runs between each
	 * blocking step. The connectStart and readStart timestamps mark the phase in progress, and the
	 * finally block clears the busy flag and closes the stream and connection even on failure.
	 */
	static byte[] httpRequestBytes(String uri, byte[] data) throws IOException {
		Main0.setProgress(-10);
		Main0.setBusy(true);
		Main0.connectStart = System
				.currentTimeMillis();
		HttpConnection c = null;
		InputStream in = null;
		try {
			Main0.checkCancelled();
			c = openConnection(data, resolveUrl(uri));
			Main0.connectStart = 0;
			Main0.readStart = System
					.currentTimeMillis();
			Main0.checkCancelled();
			in = c.openInputStream();
			Main0.checkCancelled();
			int contentLength = (int) c.getLength();
			// Content-Length sizes the read buffer. When the length is unknown, 20000 bytes is the
			// starting guess.
			int size = (contentLength == -1) ? 20000
					: contentLength;
			byte[] bytes = Main0.readAll(in, size);
			Main0.readStart = 0;
			return bytes;
		} finally {
			Main0.closeQuietly(in);
			Main0.closeQuietly(c);
			Main0.setBusy(false);
		}
	}

	/**
	 * Loops to follow 302 redirects through Location, re-sending the same body. Only 200 returns a
	 * connection, and any other status closes it and throws IOException with the status and url. A
	 * SecurityException becomes code 8 and a malformed url becomes code 2.
	 */
	static HttpConnection openConnection(byte[] data, String url) throws IOException {
		for (;;) {
			HttpConnection c;
			String originalUrl = url;
			try {
				c = (HttpConnection) Connector.open(url);
			} catch (SecurityException s) {
				throw new ScriptCommand(8, s);
			} catch (IllegalArgumentException iae) {
				throw new ScriptCommand(2, "Invalid URL '" + url + "'",
						iae);
			}
			addSessionHeaders(c);
			Main0.writeStart = System
					.currentTimeMillis();
			if (data != null && data.length > 0) {
				Main0.connectStart = 0;
				postBody(c, data);
			}
			Main0.writeStart = 0;
			int respCode = 0;
			try {
				// The connection is closed before rethrowing so a failed status read does not
				// leave it open.
				respCode = c.getResponseCode();
			} catch (IOException e) {
				Main0.closeQuietly(c);
				throw e;
			}
			// Cookies are read before the status is checked, so a session id set on a redirect or
			// error response is kept.
			storeCookies(c);
			switch (respCode) {
			case HttpConnection.HTTP_OK:
				return c;
			case HttpConnection.HTTP_MOVED_TEMP:
				url = c.getHeaderField("Location");
				Main0.closeQuietly(c);
				break;
			default:
				Main0.closeQuietly(c);
				throw new IOException("HTTP " + respCode + " - " + originalUrl);
			}
		}
	}

	static void addSessionHeaders(HttpConnection c) throws IOException {
		setHeaderIfPresent(c, "Cookie", cookie);
		setHeaderIfPresent(c, "Midc-Profile", profileHeader);
	}

	static void setHeaderIfPresent(HttpConnection c, String name, String value)
			throws IOException {
		if (value != null) {
			c.setRequestProperty(name, value);
		}
	}

	/**
	 * Content-Length is set explicitly before the body is written. On success the stream is closed
	 * and nulled, and the finally block closes it only if the write failed.
	 */
	static void postBody(HttpConnection c, byte[] data) throws IOException {
		Main0.writeStart = System.currentTimeMillis();
		c.setRequestMethod(HttpConnection.POST);
		c.setRequestProperty("Content-Length", String.valueOf(data.length));
		OutputStream out = c.openOutputStream();
		boolean closed = false;
		try {
			out.write(data);
			out.close();
			out = null;
			closed = true;
		} finally {
			Main0.closeQuietly(closed ? null : out);
		}
		Main0.writeStart = 0;
	}

	/**
	 * Header keys are read by index until one is null and compared case-insensitively. Each
	 * Set-Cookie value is split at ';', and only a JSESSIONID= part is kept, with later ones
	 * replacing earlier ones. The inner loop ends only when splitPair's second part is null.
	 */
	static void storeCookies(HttpConnection c) throws IOException {
		for (int i = 0;; i++) {
			String key = c.getHeaderFieldKey(i);
			if (key == null) {
				break;
			}
			key = key.toLowerCase();
			if (key.equals("set-cookie")) {
				String value = c.getHeaderField(i);
				while (value != null) {
					String[] p = Main.splitPair(value, ';');
					value = p[1];
					if (p[0].startsWith("JSESSIONID=")) {
						cookie = p[0];
					}
				}
			}
		}
	}

	/**
	 * A literal urlN takes precedence over varN. varN names a variable whose value is returned, so
	 * url1="x" gives "x" while var1="x" gives x's value. Missing both throws code 3.
	 */
	static String getArgument(Object[] vars, int number) {
		String var = Main0.getAttr(vars, "url" + number);
		if (var != null) {
			return var;
		}
		var = Main0.getAttr(vars, "var" + number);
		if (var != null) {
			return resolveVariable(var);
		}
		throw new ScriptCommand(3, "url" + number + "/var" + number
				+ " required");
	}

	static boolean hasArgument(Object[] vars, int number) {
		return Main0.getAttr(vars, "url" + number) != null
				|| Main0.getAttr(vars, "var" + number) != null;
	}

	/**
	 * Both absence and a non-numeric value fall back to the default rather than throwing.
	 */
	static int getIntArgument(Object[] vars, int number, int defaultValue) {
		if (!hasArgument(vars, number)) {
			return defaultValue;
		}
		try {
			return Integer.parseInt(getArgument(vars, number));
		} catch (NumberFormatException nfe) {
			return defaultValue;
		}
	}

	static Object[] getNamedVars(String name) {
		Object[] result = (Object[]) Main0.variablesOf(Main0.currentScreen()).get(
				name);
		if (result == null) {
			throw new ScriptCommand(3, "Variable " + name + " not found");
		}
		return result;
	}

	/**
	 * A "$" prefix skips the screen lookup and reads only the properties. Otherwise a named
	 * element of the current screen wins over a property of the same name. Anything not found
	 * reads as "".
	 */
	static String resolveVariable(String name) {
		if (name == null) {
			throw new ScriptCommand(3, "Variable not specified");
		}
		if (name.startsWith("$")) {
			name = name.substring(1);
		} else if (isNamedVar(name)) {
			return (Main0.getValue(getNamedVars(name)));
		}
		if (Main.properties.containsKey(name)) {
			return (String) Main.properties.get(name);
		}
		return "";
	}

	/**
	 * Named elements take the value and are notified when they have a source. Otherwise it goes to
	 * the properties, where "" removes the key, which resolveVariable then reads back as "".
	 */
	static void assignVariable(String name, String value) {
		if (name == null) {
			throw new ScriptCommand(3, "Variable not specified");
		}
		if (value == null) {
			throw new NullPointerException("value null");
		}
		if (name.startsWith("$")) {
			name = name.substring(1);
		} else if (isNamedVar(name)) {
			Object[] data = getNamedVars(name);
			Main0.apply(data, value);

			if (Main0.sourceOf(data) != null) {
				Main0.notifyChanged(data);
			}
			return;
		}
		if (value.length() == 0) {
			Main.properties.remove(name);
		} else {
			Main.properties.put(name, value);
		}
	}

	/**
	 * With no screens or a null current screen nothing counts as a named variable, so names fall
	 * through to the properties.
	 */
	static boolean isNamedVar(String name) {
		if (Main0.screenCount() == 0) {
			return false;
		}
		Object[] screen = Main0.currentScreen();
		if (screen == null) {
			return false;
		}
		return Main0.variablesOf(Main0.currentScreen()).containsKey(
				name);
	}

	/**
	 * Uses the shared calendar, so initCalendar must run first. A non-numeric time becomes 0.
	 * Letters outside the pattern set are copied literally, and there is no quoting. Each 'a'
	 * writes AM or PM without consuming a run, so "aa" gives "AMAM".
	 */
	static String formatDate(String javaTime, String pattern) {
		long javaTimeValue;
		try {
			javaTimeValue = Long.parseLong(javaTime);
		} catch (NumberFormatException nfe) {
			javaTimeValue = 0;
		}
		Date date = new Date(javaTimeValue);
		calendar.setTime(date);
		StringBuffer result = new StringBuffer(pattern.length() + 5);
		for (int i = 0, len = pattern.length(); i < len; i++) {
			char symbol = pattern.charAt(i);
			int field;
			switch (symbol) {
			case 'y':
				field = Calendar.YEAR;
				break;
			case 'M':
				field = Calendar.MONTH;
				break;
			case 'd':
				field = Calendar.DAY_OF_MONTH;
				break;
			case 'a':
				result.append(calendar.get(Calendar.HOUR_OF_DAY) < 12 ? "AM"
						: "PM");
				continue;
			case 'k':
				field = Calendar.HOUR_OF_DAY;
				break;
			case 'h':
				field = Calendar.HOUR;
				break;
			case 'H':
				field = Calendar.HOUR_OF_DAY;
				break;
			case 'K':
				field = Calendar.HOUR;
				break;
			case 'm':
				field = Calendar.MINUTE;
				break;
			case 's':
				field = Calendar.SECOND;
				break;
			case 'S':
				field = Calendar.MILLISECOND;
				break;
			default:
				result.append(symbol);
				continue;
			}
			// The run length is the minimum width, padded with zeros, and longer values are not
			// cut except for yy. Month 9 gives "9" with M and "09" with MM, and 9:05 with "HH:mm"
			// gives "09:05".
			int repetitions = countRepeats(pattern, symbol, i);
			int value = calendar.get(field);
			// yy keeps two digits. M is shifted to start at 1; k runs 1-24 and h 1-12, showing 0
			// as 24 and 12, while H and K start at 0. Example: 00:30 with k gives 24 and with H
			// gives 0.
			if (symbol == 'y' && repetitions == 2) {
				value = value % 100;
			} else if (symbol == 'M') {
				++value;
			} else if (symbol == 'k' && value == 0) {
				value = 24;
			} else if (symbol == 'h' && value == 0) {
				value = 12;
			}
			String valueStr = String.valueOf(value);
			int zeros = repetitions - valueStr.length();
			for (int j = 0; j < zeros; j++) {
				result.append('0');
			}
			result.append(valueStr);
			i += repetitions - 1;
		}
		return result.toString();
	}

	/**
	 * Counts consecutive copies of symbol starting at index, inclusive, so a call at a matching
	 * character returns at least 1.
	 */
	static int countRepeats(String s, char symbol, int index) {
		int b = 0;
		for (int i = index, len = s.length(); i < len; i++) {
			if (s.charAt(i) != symbol) {
				break;
			}
			++b;
		}
		return b;
	}

	/**
	 * A single instance that formatDate resets with setTime on each call.
	 */
	static Calendar calendar;

	static void initCalendar() {
		calendar = Calendar.getInstance();
	}

}
