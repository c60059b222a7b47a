package mc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Compare, lists, navigation and data commands, run from pages; and the rules they rest on.
 */
public class ScriptTest {
    @BeforeClass
    public static void start() throws Exception {
        Emu.start();
    }

    private String compare(String op, String a, String b) throws Exception {
        Emu.run("<text n='r'>-</text><a n='t'><c t='pie' p1='set' url1='r' url2='T'/></a>"
                + "<a n='f'><c t='pie' p1='set' url1='r' url2='F'/></a><a n='go'><c t='if' p1='" + op
                + "' url1='" + a + "' url2='" + b + "' p2='t' p3='f'/></a>");
        return Emu.text("r");
    }

    @Test
    public void ifTakesP2WhenTheTestHolds() throws Exception {
        assertEquals("T", compare("eq", "a", "a"));
        assertEquals("F", compare("eq", "a", "b"));
        assertEquals("T", compare("begins", "abc", "ab"));
        assertEquals("T", compare("contains", "ABC", "b"));
        assertEquals("T", compare("sgt", "b", "a"));
        assertEquals("F", compare("sgt", "a", "b"));
        assertEquals("T", compare("ngt", "5", "3"));
        assertEquals("F", compare("ngt", "3", "5"));
    }

    @Test
    public void listsAddReplacePutGetWrapWalkAndDisplay() throws Exception {
        Emu.run("<list n='l'/><text n='r'>-</text><text n='acc'></text>"
                + "<tpl n='tp'><item a='x'>%src%-%k%%none%</item></tpl>"
                + "<a n='each'><c t='lst' p1='get' url1='l' p2='r' p3='src'/><c t='pie' p1='cat' var1='acc' var2='r' p2='acc'/></a>"
                + "<a n='go'><c t='lst' p1='add' url1='l' url2='a' p2='2'/><c t='lst' p1='add' url1='l' url2='b' p2='2'/>"
                + "<c t='lst' p1='add' url1='l' url2='c' p2='2'/><c t='lst' p1='rep' url1='l' url2='k' url3='x, y'/>"
                + "<c t='lst' p1='curr' url1='l' url2='1'/><c t='lst' p1='put' url1='l' url2='k' url3='z'/>"
                + "<c t='lst' p1='disp' url1='l' p2='tp'/>"
                + "<c t='lst' p1='smod' url1='l' p2='each'/><c t='lst' p1='wrap' url1='l' p2='f'/>"
                + "<c t='lst' p1='modd' url1='l' p2='each'/></a>");
        // smod walks from the start, modd from the end and deletes each item
        assertEquals("cbbc", Emu.text("acc"));
        assertEquals(0, Main0.childCount(ScriptCommand.getNamedVars("l")));
        Object[] tpl = ScriptCommand.getNamedVars("tp");
        assertEquals("c-z", Main0.getText(Main0.childAt(tpl, 0)));
        assertEquals("b-y", Main0.getText(Main0.childAt(tpl, 1)));
        String wrapped = new String(ScriptCommand.pendingBytes, "UTF-8");
        assertTrue(wrapped, wrapped.startsWith("<data form=\"f\"><list") && wrapped.contains("NUM=\"2\""));
    }
}
