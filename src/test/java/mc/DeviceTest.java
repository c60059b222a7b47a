/*
 * Checks the media, SMS, phone-request and backlight commands by reading what the program and the
 * Manager, DeviceControl and LCDLight classes print. Emu collects everything printed into
 * Emu.printed. Results that arrive on other threads are polled with Emu.waitPrinted and
 * Emu.waitFor.
 */
package mc;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Audio, video, SMS, phone requests and the backlight, through the workers and the stand-ins.
 */
public class DeviceTest {
    @BeforeClass
    public static void start() throws Exception {
        Emu.start();
    }

    @Test
    public void audioPlaysAndRunsItsActionAtTheEnd() throws Exception {
        // Builds a WAV of 1600 one-byte mono frames at 8000 frames per second. 1600 / 8000 = 0.2
        // s, which the player prints as "200 ms". It is stored in the session vars as t.wav for
        // mma start.
        ByteArrayOutputStream wav = new ByteArrayOutputStream();
        AudioFormat format = new AudioFormat(8000, 8, 1, true, false);
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[1600]), format, 1600),
                AudioFileFormat.Type.WAVE, wav);
        Main0.storeBytes(ScriptCommand.getSessionVars(), "t.wav", wav.toByteArray());
        // start takes the result variable r from p2 and the end-of-media action from p3. vol
        // writes its result to v.
        Emu.run("<text n='r'>-</text><text n='v'>-</text><a n='end'><c t='pie' p1='set' url1='r' url2='ended'/></a>"
                + "<a n='go'><c t='mma' p1='start' url1='t.wav' p2='r' p3='end'/><c t='mma' p1='vol' url1='50' p2='v'/></a>");
        assertEquals("", Emu.text("v"));
        Emu.waitPrinted("start audio/x-wav, 200 ms");
        // The player fires END_OF_MEDIA after 200 ms, and the action end then sets r to ended. A
        // later stop leaves r empty again.
        Emu.waitFor(() -> "ended".equals(Emu.text("r")));
        Emu.command("<c t='mma' p1='stop' p2='r'/>");
        assertEquals("", Emu.text("r"));
    }

    @Test
    public void videoShowsInItsAreaAndTakesASnapshot() throws Exception {
        // The box is 100 high, yet the video element is expected to measure 176x144, which is the
        // player's source size.
        Emu.run("<text n='r'>-</text><box h='100'><video n='vid'/></box><a n='go'><c t='mmav' p1='start' url1='capture' p2='r'/></a>");
        assertEquals("", Emu.text("r"));
        Object[] video = ScriptCommand.getNamedVars("vid");
        assertEquals(176, Main0.getElementWidth(video));
        assertEquals(144, Main0.getElementHeight(video));
        // With no photo folder property set, the default folder is used and saving is refused.
        Emu.command("<c t='mmav' p1='savephoto' url1='p.png' p2='r'/>");
        assertEquals("Saving not supported", Emu.text("r"));
        // The snapshot is still taken and printed as png, even though saving the photo was
        // refused.
        Emu.waitPrinted("getSnapshot encoding=png");
        Emu.command("<c t='mmav' p1='stop' p2='r'/>");
        assertEquals("", Emu.text("r"));
    }

    @Test
    public void smsmSendsEachPartNumbered() throws Exception {
        Emu.run("<text n='r'>-</text><a n='go'><c t='wma' p1='smsm' url1='123' url2='text' url3='3' p2='r'/></a>");
        assertEquals("", Emu.text("r"));
        Emu.waitPrinted("SMS to sms://123: text 1/3");
        Emu.waitPrinted("SMS to sms://123: text 3/3");
    }

    @Test
    public void telReachesThePlatformRequest() throws Exception {
        // tel hands tel:555 to the platform request, which prints it.
        Emu.command("<c t='m20' p1='tel' url1='555'/>");
        Emu.waitPrinted("tel:555");
    }

    @Test
    public void aShownScreenKeepsTheDisplayLitAndAPauseEndsIt() throws Exception {
        // from marks how much has already been printed, so lines from earlier tests are not
        // counted.
        int from = Emu.printed.length();
        Emu.show("<page n='light'/>");
        Emu.waitFor(() -> Emu.printed.indexOf("DeviceControl.setLights 0 100", from) != -1);
        // One past the first Nokia light line, so the later search finds only a repeat.
        int nokiaLit = Emu.printed.indexOf("DeviceControl.setLights 0 100", from) + 1;
        ScriptCommand nokia = ScriptCommand.backlightWorker;
        // BlSamsung becomes the backlight worker, so showing the screen again lights it with
        // LCDLight.on 10000. The Nokia worker is put back in finally.
        ScriptCommand.backlightWorker = new BlSamsung();
        try {
            Main0.showScreen();
            Emu.waitFor(() -> Emu.printed.indexOf("LCDLight.on 10000", from) != -1);
            int samsungLit = Emu.printed.indexOf("LCDLight.on 10000", from) + 1;
            // Both lights are commanded again after their wait (5 s and 10 s) while shown.
            Thread.sleep(1000);
            Emu.waitFor(() -> Emu.printed.indexOf("LCDLight.on 10000", samsungLit) != -1);
            Thread.sleep(4000);
            Emu.waitFor(() -> Emu.printed.indexOf("DeviceControl.setLights 0 100", nokiaLit) != -1);
            Main.app.pauseApp();
        } finally {
            ScriptCommand.backlightWorker = nokia;
            // A pause nulls the persistent vars (see AppTest), so they are reloaded for the tests
            // that follow.
            ScriptCommand.ensurePersistentVars();
        }
    }
}
