package mc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * com against the page server on 127.0.0.1 that the JAD's base names.
 */
public class NetTest {
    @BeforeClass
    public static void start() throws Exception {
        Emu.start();
    }

    @Test
    public void sendShowsTheAnswerAndSsendKeepsTheReply() throws Exception {
        // wrapone wraps name alone, ssend sends it to echo, and ca2 store saves the reply as
        // reply. Then send posts the wrapped name to answer.xml and shows the answer page.
        Emu.run("<text n='name'>Ann</text><a n='go'><c t='pie' p1='wrapone' url1='name'/>"
                + "<c t='com' p1='ssend' url1='echo'/><c t='ca2' p1='store' url1='reply'/>"
                + "<c t='pie' p1='wrap' p2='name'/><c t='com' p1='send' url1='answer.xml'/></a>");
        assertEquals("<data><v n=\"name\">Ann</v></data>",
                new String(Main0.getEntry(ScriptCommand.getSessionVars(), "reply"), "UTF-8"));
        assertEquals("answer", Main0.nameOf(Main0.activeScreen));
        // The session cookie set by the first answer goes back with the next request.
        assertTrue(ScriptCommand.cookie.startsWith("JSESSIONID="));
        // The printed request line must carry the stored cookie and the profileHeader value.
        Emu.waitPrinted("POST /answer.xml?k=v Cookie: " + ScriptCommand.cookie + " Midc-Profile: "
                + ScriptCommand.profileHeader);
    }

    @Test
    public void a302IsFollowed() throws Exception {
        // dir answers with a 302, and the page at its target, named dirpage, ends up active.
        Emu.command("<c t='mai' p1='open' url1='dir'/>");
        assertEquals("dirpage", Main0.nameOf(Main0.activeScreen));
    }
}
