/*
 * These tests check the game from start-up through Host: the title stage and its soft keys, the
 * sound toggle and its stored record, the seeded ranking, a restart through stage 0, the sound
 * bank and a WAV size patch. Host starts only once, so every test shares one running MIDlet and
 * its state. Any test that turns sound off turns it back on before it ends.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 1, 2, 13 and 14: start, sound on/off, what the record stores keep, the sound bank. */
public class StartTest {
    @BeforeClass
    public static void start() {
        Host.start();
    }

    @Test
    public void startReachesTheTitleWithItsSoftKeysAndMusic() {
        assertEquals(1, Host.get("stage"));
        assertEquals(0, Host.get("phase"));
        assertArrayEquals(new String[] {"♪○", "終了"}, Host.softLabels());
        assertEquals(0, SoundManager.requestedTrack);
        assertNotNull(((javax.microedition.lcdui.Image[]) Host.get("images"))[23]);
    }

    @Test
    public void soundSoftKeyTogglesMusicLabelAndStoredSetting() throws Exception {
        Host.leftSoft();
        assertEquals(true, Host.get("soundOff"));
        assertEquals("♪×", Host.softLabels()[0]);
        assertEquals(-1, SoundManager.requestedTrack);
        // The "sound" record holds a single int, 1 while sound is off and 0 while it is on.
        assertEquals(1, new DataInputStream(new ByteArrayInputStream(Host.record("sound"))).readInt());
        Host.leftSoft();
        assertEquals(false, Host.get("soundOff"));
        assertEquals("♪○", Host.softLabels()[0]);
        assertEquals(0, new DataInputStream(new ByteArrayInputStream(Host.record("sound"))).readInt());
    }

    @Test
    public void defaultRankingIsSeededAndStoresSurviveTheStartUpPath() throws Exception {
        // The "score" record starts with an int, then five entries of three ints each: a score
        // followed by two ones.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(Host.record("score")));
        assertEquals(0, in.readInt());
        int[] seeded = {24000, 2400, 240, 24, 2};
        for (int s : seeded) {
            assertEquals(s, in.readInt());
            assertEquals(1, in.readInt());
            assertEquals(1, in.readInt());
        }
        Host.leftSoft(); // sound off, stored
        // These values are saved first and then overwritten in memory, so only a reload from the
        // stores can bring them back.
        Host.set("scores", new int[5]);
        Host.set("bestLevel", 7);
        Host.call("saveScores");
        Host.set("soundOff", false);
        Host.set("scores", new int[] {1, 1, 1, 1, 1});
        Host.set("bestLevel", 0);
        Host.set("stage", 0); // the start-up path reads both stores again
        Host.waitFor("the title again", () -> (Integer) Host.get("stage") == 1 && Host.softLabels()[0] != null);
        assertArrayEquals(new int[5], (int[]) Host.get("scores"));
        assertEquals(7, Host.get("bestLevel"));
        assertEquals(true, Host.get("soundOff"));
        assertEquals("♪×", Host.softLabels()[0]);
        // Turning sound back on here leaves the shared MIDlet as the other tests expect it.
        Host.leftSoft();
    }

    @Test
    public void soundBankEntriesReachTheSoundManager() {
        for (int i = 0; i < 20; i++) {
            assertNotNull("entry " + i, SoundManager.sounds[i]);
            assertEquals('M', SoundManager.sounds[i][0]);
        }
    }

    @Test
    public void wavLengthPatchWritesTheRiffSizeOfTheSoundItWasGiven() {
        String platform = System.getProperty("microedition.platform");
        System.setProperty("microedition.platform", "j2me"); // the phones whose WAV data is patched
        byte[] buf = new byte[10 + 56];
        System.arraycopy("RIFF".getBytes(), 0, buf, 10, 4);
        try {
            assertFalse(GameScreen.checkFontHeight());
            GameScreen2.audio.loadSound(255, buf, 10, 56);
        } finally {
            System.setProperty("microedition.platform", platform);
        }
        // 56 bytes less the 12 dropped and the 8 of the RIFF header, in the entry's own header
        assertArrayEquals(new byte[] {0, 0, 0, 0, 0, 0, 'R', 'I', 'F', 'F', 36, 0, 0, 0},
            java.util.Arrays.copyOfRange(buf, 4, 18));
    }
}
