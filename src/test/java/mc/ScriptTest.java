/*
 * Runs if, lst, mai and pie commands from small pages through Emu, then checks the variables,
 * lists, screens, properties and stores they leave behind. Most tests show a page with Emu.run and
 * run its action go on the test thread, so the results can be read right after it returns. Later
 * commands go through Emu.command on the same screen. The last two tests call
 * ScriptCommand.formatDate and the Main0 XML parser and serializer directly.
 */
package mc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import javax.microedition.lcdui.Canvas;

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

    /**
     * Builds a page whose action go runs if with op, a and b. Action t writes T and action f
     * writes F. r starts as "-", so a run that takes neither branch stays visible. Because a and b
     * are spliced into single-quoted attributes, they must not contain a quote.
     */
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
        // sgt compares as strings, while ngt compares as numbers: 5 is greater than 3.
        assertEquals("T", compare("sgt", "b", "a"));
        assertEquals("F", compare("sgt", "a", "b"));
        assertEquals("T", compare("ngt", "5", "3"));
        assertEquals("F", compare("ngt", "3", "5"));
    }

    @Test
    public void listsAddReplacePutGetWrapWalkAndDisplay() throws Exception {
        // Builds list l with the items a, b and c. It then changes field k with rep, curr and put,
        // shows the list through template tp, walks it with smod and modd, and wraps it for form
        // f.
        Emu.run("<list n='l'/><text n='r'>-</text><text n='acc'></text>"
                + "<tpl n='tp'><item a='x%src%'>%src%-%k%%none%</item></tpl>"
                + "<a n='xd'><c t='pie' p1='set' url1='r' url2='fired d'/></a>"
                + "<a n='each'><c t='lst' p1='get' url1='l' p2='r' p3='src'/><c t='pie' p1='cat' var1='acc' var2='r' p2='acc'/></a>"
                + "<a n='go'><c t='lst' p1='add' url1='l' url2='a' p2='2'/><c t='lst' p1='add' url1='l' url2='b' p2='2'/>"
                + "<c t='lst' p1='add' url1='l' url2='c' p2='2'/><c t='lst' p1='rep' url1='l' url2='k' url3='x, y'/>"
                + "<c t='lst' p1='curr' url1='l' url2='1'/><c t='lst' p1='put' url1='l' url2='k' url3='z'/>"
                + "<c t='lst' p1='disp' url1='l' p2='tp'/>"
                + "<c t='lst' p1='smod' url1='l' p2='each'/><c t='lst' p1='wrap' url1='l' p2='f'/>"
                + "<c t='lst' p1='modd' url1='l' p2='each'/></a>");
        // smod walks from the start, modd from the end and deletes each item
        assertEquals("cbbc", Emu.text("acc"));
        // modd leaves l with no children.
        assertEquals(0, Main0.childCount(ScriptCommand.getNamedVars("l")));
        Object[] tpl = ScriptCommand.getNamedVars("tp");
        // disp fills tp once per item, giving c-z first and b-y second. %none% adds nothing to the
        // text.
        assertEquals("c-z", Main0.getText(Main0.childAt(tpl, 0)));
        assertEquals("b-y", Main0.getText(Main0.childAt(tpl, 1)));
        // wrap leaves its bytes in pendingBytes: a data element with form f that holds the list,
        // with NUM="2".
        String wrapped = new String(ScriptCommand.pendingBytes, "UTF-8");
        assertTrue(wrapped, wrapped.startsWith("<data form=\"f\"><list") && wrapped.contains("NUM=\"2\""));
        // disp moves the focus off what it removed (the pattern, then c) onto a shown item.
        Object[] screen = Main0.currentScreen();
        // The FOCUS slot of the screen array holds the focused element.
        assertEquals("c-z", Main0.getText((Object[]) screen[Main0.FOCUS]));
        Emu.command("<c t='lst' p1='add' url1='l' url2='d'/>");
        Emu.command("<c t='lst' p1='disp' url1='l' p2='tp'/>");
        // After d is added and the list is shown again, FIRE must land on d's item. Its a
        // attribute x%src% becomes xd, the action that sets r to fired d.
        Main.keyPressed(Main.canvas.getKeyCode(Canvas.FIRE), Canvas.FIRE);
        Emu.waitFor(() -> "fired d".equals(Emu.text("r")));
    }

    @Test
    public void navigationGoesOpensGoesBackReplacesAndCaches() throws Exception {
        // mai go runs the action set. mai signal then stops go before its last set, so r stays
        // went.
        Emu.run("<text n='r'>-</text><a n='set'><c t='pie' p1='set' url1='r' url2='went'/></a><a n='go'>"
                + "<c t='mai' p1='go' url1='set'/><c t='mai' p1='signal'/><c t='pie' p1='set' url1='r' url2='on'/></a>");
        // signal ends the action quietly
        assertEquals("went", Emu.text("r"));
        int depth = Main0.screenCount();
        // open pushes one screen, back pops it, and repl swaps the active screen without changing
        // the depth.
        Emu.command("<c t='mai' p1='open' url1='/nav.xml' url3='back'/>");
        assertEquals(depth + 1, Main0.screenCount());
        assertEquals("nav", Main0.nameOf(Main0.activeScreen));
        assertEquals("ran", Main.properties.get("navback"));
        Emu.command("<c t='mai' p1='back'/>");
        assertEquals(depth, Main0.screenCount());
        assertEquals("t", Main0.nameOf(Main0.activeScreen));
        Emu.command("<c t='mai' p1='repl' url1='/nav.xml'/>");
        assertEquals(depth, Main0.screenCount());
        assertEquals("nav", Main0.nameOf(Main0.activeScreen));
        // cacheadd stores /home.xml in pageCache under the key /home.xml|| without showing it. A
        // later repl of the same URL must show that very object.
        Emu.command("<c t='mai' p1='cacheadd' url1='/home.xml'/>");
        assertEquals(depth, Main0.screenCount());
        Object[] cached = (Object[]) Main0.pageCache.get("/home.xml||");
        Emu.command("<c t='mai' p1='repl' url1='/home.xml'/>");
        assertSame(cached, Main0.activeScreen);
    }

    @Test
    public void randStaysWithinMinAndMax() throws Exception {
        for (int i = 0; i < 200; i++) {
            for (String max : new String[] { "64", "10" }) {
                // The $ in p2 sends the result to Main.properties under r. Over 200 runs with min
                // 0, each value must be at least 0 and below max, so max itself is never drawn.
                Emu.command("<c t='mai' p1='rand' url1='0' url2='" + max + "' p2='$r'/>");
                int r = Integer.parseInt((String) Main.properties.get("r"));
                assertTrue(r + " of " + max, r >= 0 && r < Integer.parseInt(max));
            }
        }
    }

    @Test
    public void statsAddToTheFirstSlotUnder4000BytesCheckAndSend() throws Exception {
        // st0 is filled with a 4000-character stat element. statadd must leave st0 alone and write
        // to st1 a record made of a number, ev and 1, separated by p3 and ended by p4.
        ScriptCommand.ensurePersistentVars();
        Object[] pers = ScriptCommand.getPersistentVars();
        Object[] big = Main0.createElement("stat");
        Main0.setText(big, new String(new char[4000]).replace('\0', 'x'));
        Main0.storeBytes(pers, "st0", Main0.serialize(big));
        Emu.command("<c t='mai' p1='statadd' url1='ev' url2='1' p2='st' p3=';' p4='|'/>");
        String st1 = new String(Main0.getEntry(pers, "st1"), "UTF-8");
        assertTrue(st1, st1.matches("<stat>\\d+;ev;1\\|</stat>"));
        Emu.command("<c t='mai' p1='statcheck' url1='5000' p2='st' p3='$full'/>");
        assertEquals("", Emu.text("$full"));
        // Limit 5000 leaves $full empty while 4040 sets it to full, so the stored total the check
        // measures lies between those two limits.
        Emu.command("<c t='mai' p1='statcheck' url1='4040' p2='st' p3='$full'/>");
        assertEquals("full", Emu.text("$full"));
        // statsend posts to stats with the pair k=v and deletes both slots.
        Emu.command("<c t='mai' p1='statsend' url1='stats' p2='st'/>");
        assertTrue(!Main0.hasEntry(pers, "st0") && !Main0.hasEntry(pers, "st1"));
        Emu.waitPrinted("POST /stats?k=v");
    }

    @Test
    public void dataCommandsSetCatIncMatEncodeDateAndWrap() throws Exception {
        // set puts the texts of a and b in place of #1 and #2, giving A&-B. cat joins the literal
        // x with b. inc adds 5 to 10, yet the expected 12 shows p5 acting as a ceiling. urlenc
        // turns a space into + and é into its UTF-8 bytes. 15552000000 ms is 180 days, so the year
        // is 1970.
        Emu.run("<text n='a'>A&amp;</text><text n='b'>B</text><text n='r'>-</text><v n='n'>10</v><v n='m'>3</v>"
                + "<a n='go'><c t='pie' p1='set' url1='r' url2='#1-#2' p2='a, b'/>"
                + "<c t='pie' p1='cat' url1='x' var2='b' p2='$cat'/><c t='pie' p1='inc' p2='n' p3='5' p5='12'/>"
                + "<c t='pie' p1='matm' url1='3' p2='m'/><c t='pie' p1='mats' url1='20' url2='0' p2='m'/>"
                + "<c t='pie' p1='urlenc' url1='a b&amp;\u00e9' p2='$u'/>"
                + "<c t='pie' p1='todate' url1='15552000000' p2='$d' p3='yyyy'/>"
                + "<c t='pie' p1='wrap' p2='a'/><c t='ca2' p1='store' url1='w'/></a>");
        assertEquals("A&-B", Emu.text("r"));
        assertEquals("xB", Emu.text("$cat"));
        assertEquals("12", Emu.text("n"));
        assertEquals("0", Emu.text("m"));
        assertEquals("a+b%26%C3%A9", Emu.text("$u"));
        assertEquals("1970", Emu.text("$d"));
        // wrap writes & back out as &amp;.
        assertEquals("<data><v n=\"a\">A&amp;</v></data>",
                new String(Main0.getEntry(ScriptCommand.getSessionVars(), "w"), "UTF-8"));
    }

    @Test
    public void formatDateShiftsOnlyTheMonthAndShowsHourZeroAs24Or12() {
        // clear() zeroes every field, including milliseconds, before the time 00:05:09 is set.
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2024, 0, 5, 0, 5, 9);
        String pattern = "yyyy-MM-dd k h H K mm:ss a yy";
        // At hour 0, k gives 24 and h gives 12, while H and K give 0 and a gives AM. At hour 13
        // they give 13, 1, 13, 1 and PM. Calendar's zero-based month 0 prints as 01.
        assertEquals("2024-01-05 24 12 0 0 05:09 AM 24", ScriptCommand.formatDate("" + c.getTime().getTime(), pattern));
        c.set(Calendar.HOUR_OF_DAY, 13);
        assertEquals("2024-01-05 13 1 13 1 05:09 PM 24", ScriptCommand.formatDate("" + c.getTime().getTime(), pattern));
    }

    @Test
    public void waitSleepsSecondsOrWithALeadingZeroTenths() throws Exception {
        long t = System.currentTimeMillis();
        // wait05, with its leading zero, sleeps 5 tenths (500 ms), while wait1 sleeps one second.
        // Each bound allows 400 ms of slack.
        Emu.command("<c t='mai' p1='wait05'/>");
        long half = System.currentTimeMillis() - t;
        Emu.command("<c t='mai' p1='wait1'/>");
        long whole = System.currentTimeMillis() - t - half;
        assertTrue(half + " " + whole, half >= 500 && half < 900 && whole >= 1000 && whole < 1400);
    }

    @Test
    public void xmlEntitiesSurviveParseAndSerialize() throws Exception {
        // The declaration and the comment are skipped. &#65; reads as A. The loop checks that
        // every value survives serializing and then parsing again.
        Main0.pendingData = ("<?xml version='1.0'?><!-- note --><r a=\"&lt;&amp;&quot;'&gt;&#65;\" b='\"'>"
                + "<x>t &amp; u</x><y/></r>").getBytes("UTF-8");
        Object[] r = Main0.parseDocument();
        for (int i = 0; i < 2; i++) {
            assertEquals("<&\"'>A", Main0.getAttr(r, "a"));
            assertEquals("\"", Main0.getAttr(r, "b"));
            assertEquals("t & u", Main0.getText(Main0.childAt(r, 0)));
            assertEquals("y", Main0.tagName(Main0.childAt(r, 1)));
            Main0.pendingData = Main0.serialize(r);
            r = Main0.parseDocument();
        }
    }
}
