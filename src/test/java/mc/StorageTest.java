/*
 * Covers the ca and ca2 store commands and importing a ca batch archive, including its two limits.
 * It also tests ScriptCommand's UTF-8 encoder and its length-prefixed reader. Every command runs
 * on the current screen through Emu.
 */
package mc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.UTFDataFormatException;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The ca and ca2 stores, the batch archive and the UTF-8 rules they rest on.
 */
public class StorageTest {
    @BeforeClass
    public static void start() throws Exception {
        Emu.start();
    }

    @Test
    public void storeCopySetLoadDeleteAndClear() throws Exception {
        // The wrapped r goes into s1 and is copied to s2. ca set puts "set value" for r into store
        // d, and load d brings it back into r. Then s1 is deleted.
        Emu.run("<text n='r'>hello</text><a n='go'><c t='pie' p1='wrapone' url1='r'/>"
                + "<c t='ca2' p1='store' url1='s1'/><c t='ca2' p1='copy' url1='s1' url2='s2'/>"
                + "<c t='ca' p1='set' url1='d' url2='r' url3='set value'/><c t='ca' p1='load' url1='d'/>"
                + "<c t='ca2' p1='del' url1='s1'/></a>");
        Object[] session = ScriptCommand.getSessionVars();
        assertEquals("set value", Emu.text("r"));
        assertFalse(Main0.hasEntry(session, "s1"));
        assertEquals("<data><v n=\"r\">hello</v></data>", new String(Main0.getEntry(session, "s2"), "UTF-8"));
        Emu.command("<c t='ca2' p1='clear'/>");
        assertFalse(Main0.hasEntry(session, "s2"));
    }

    /**
     * Writes the entry count, then a single entry whatever count says: the name in writeUTF form,
     * its int length, and that many zero bytes.
     */
    private static byte[] archive(int count, String name, int length) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(count);
        out.writeUTF(name);
        out.writeInt(length);
        out.write(new byte[length]);
        return bytes.toByteArray();
    }

    /**
     * ScriptCommand is also the exception type the command throws, and its message names the
     * refused limit. An empty string means the batch was accepted.
     */
    private static String batch(byte[] archive) throws Exception {
        Main0.storeBytes(ScriptCommand.getSessionVars(), "arch", archive);
        try {
            Emu.command("<c t='ca' p1='batch' url1='arch'/>");
            return "";
        } catch (ScriptCommand e) {
            return e.getMessage();
        }
    }

    @Test
    public void batchStoresEveryFileAndRefusesTooManyOrTooBig() throws Exception {
        // A non-ASCII name comes through and lands in the persistent vars. An archive just over
        // either limit, 201 files or 100001 bytes, is refused.
        assertEquals("", batch(archive(1, "f\u00e9", 3)));
        assertArrayEquals(new byte[3], Main0.getEntry(ScriptCommand.getPersistentVars(), "f\u00e9"));
        assertEquals("Too many files 201", batch(archive(201, "x", 0)));
        assertEquals("Too big file 100001", batch(archive(1, "x", 100001)));
    }

    /**
     * Prefixes the bytes with a two-byte big-endian length, as writeUTF does. Only the low byte is
     * set, which suffices for up to 255 bytes. 100 is the length limit passed to the reader.
     */
    private static String decode(int... bytes) throws Exception {
        byte[] b = new byte[bytes.length + 2];
        b[1] = (byte) bytes.length;
        for (int i = 0; i < bytes.length; i++) {
            b[i + 2] = (byte) bytes[i];
        }
        return ScriptCommand.readUtfString(new ByteArrayInputStream(b), 100);
    }

    @Test
    public void utf8EncodesAndDecodesEachForm() throws Exception {
        // é takes 2 bytes and € takes 3, and the surrogate pair for U+1F600 becomes a single
        // 4-byte form, unlike writeUTF's modified UTF-8.
        assertArrayEquals(new byte[] { 'a', (byte) 0xC3, (byte) 0xA9, (byte) 0xE2, (byte) 0x82, (byte) 0xAC,
                (byte) 0xF0, (byte) 0x9F, (byte) 0x98, (byte) 0x80 }, ScriptCommand.encodeUtf8("a\u00e9\u20ac\ud83d\ude00"));
        assertEquals("a\u00e9\u20ac", decode('a', 0xC3, 0xA9, 0xE2, 0x82, 0xAC));
        // The reader refuses three inputs: a 4-byte form, a lone continuation byte 0x80, and 0xC3
        // followed by 0x41, which is not a continuation byte.
        for (int[] bad : new int[][] { { 0xF0, 0x9F, 0x98, 0x80 }, { 0x80 }, { 0xC3, 0x41 } }) {
            try {
                decode(bad);
                fail();
            } catch (UTFDataFormatException e) {
            }
        }
    }
}
