/*
 * Each test starts GameMain afresh through Phone.start, which clears the record stores, then
 * drives it with the emulator's buttons and soft commands. It checks the results by reading game
 * fields by reflection, pixels of the scene's screen buffer, and the "jms" and "RecordData" record
 * stores. The game runs on its own threads, so every check polls through waitFor or steady rather
 * than reading once.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import java.util.Arrays;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.device.impl.ButtonName;

/** Jobs 1 to 7 and 9 of JOBS.md, each through GameMain as MicroEmulator starts it. */
public class GameTest {
    /**
     * The labels the emulator shows on the soft buttons, matched exactly by softLabel and command.
     */
    private static final String SOUND_ON = "\u97f3O", MORE_GAMES = "\u73a9\u66f4\u591a";

    @Test
    public void startShowsTheCanvasOpensTheTrialStoreLoadsSoundsAndRunsTheScene() throws Exception {
        start();
        // SOFT2 carries the sound command and SOFT1 the other; both appear only once the canvas is
        // up.
        waitFor("the two soft commands", () -> SOUND_ON.equals(softLabel(ButtonName.SOFT2)) && MORE_GAMES.equals(softLabel(ButtonName.SOFT1)));
        assertSame(get(midlet, "gameCanvas"), current());
        // The header is an int, two longs, a boolean and a byte: 4 + 8 + 8 + 1 + 1 = 22 bytes, so
        // index 21 is the start count.
        assertEquals(22, record("jms", 1).length);
        assertEquals(200, record("jms", 2).length);
        // Three clips, each of which must already hold a player after loading.
        Object[] sounds = (Object[]) get("GameMain", "soundClips");
        assertEquals(3, sounds.length);
        for (Object sound : sounds) {
            assertNotNull(get(sound, "player"));
        }
        // the trial check counted this start in the header's last byte
        assertEquals(1, record("jms", 1)[21]);
        waitForMenu();
    }

    @Test
    public void introShowsTheLogoWhileTheRankingIsCreatedThenLoadsThePieces() throws Exception {
        start();
        waitFor("the logo", () -> pixel(40, 110) == 0xc0c0c0);
        long logo = System.currentTimeMillis();
        // Eleven zero fields: the five top scores, the play count at index 5, then five more.
        waitFor("the ranking store", () -> new String(record("RecordData", 1)).equals("0/0/0/0/0/0/0/0/0/0/0/"));
        waitForMenu();
        // The logo stays up at least 2000 ms before the menu shows.
        assertTrue(System.currentTimeMillis() - logo >= 2000);
        for (Object piece : (Object[]) get(get("GameMain", "scene"), "pieceImages")) {
            assertTrue(piece instanceof Image);
        }
    }

    @Test
    public void titleMenuCyclesBothWaysOpensTheChoiceAndRemembersTheCursor() throws Exception {
        start();
        waitForMenu();
        // The cursor starts on item 1; UP wraps to item 4, KEY_NUM8 moves down and wraps back to
        // 1.
        waitForMenuItem(1);
        press(ButtonName.UP);
        waitForMenuItem(4);
        press(ButtonName.KEY_NUM8);
        waitForMenuItem(1);
        press(ButtonName.DOWN);
        waitForMenuItem(2);
        // KEY_NUM5 selects like SELECT, opening the ranking; on return the cursor is still on item
        // 2.
        press(ButtonName.KEY_NUM5);
        waitFor("the ranking", () -> pixel(0, 0) == 0xf0e0c0);
        press(ButtonName.SELECT);
        waitForMenu();
        waitForMenuItem(2);
    }

    @Test
    public void playCountsEachLandingAndEndsOnAFall() throws Exception {
        start();
        waitForMenu();
        // The cursor starts on item 1, so SELECT starts a game.
        press(ButtonName.SELECT);
        waitFor("the game", Phone::playing);
        Object[] sounds = (Object[]) get("GameMain", "soundClips");
        assertSame(sounds[1], get("SoundPlayer", "current"));
        waitFor("the start sound", () -> played(sounds[1]));
        boolean[] held = (boolean[]) get(screen(), "heldKeys");
        // A held press rather than a click, so the held flag can be seen set and then cleared.
        input(ButtonName.LEFT, true);
        waitFor("left held", () -> held[3]);
        input(ButtonName.LEFT, false);
        waitFor("left released", () -> !held[3]);
        // sounds[0] marks a landing and sounds[2] the fall that ends the game.
        waitFor("a landing", () -> get("SoundPlayer", "current") == sounds[0]);
        waitFor("the fall", () -> get("SoundPlayer", "current") == sounds[2]);
        // Read before the game ends and the menu covers it: three digits at x 105, spaced 15, in
        // the red channel.
        int shown = number(105, 1, 3, 15, 16);
        waitForMenu();
        assertFalse(playing());
        assertTrue(shown > 0);
        // The score heads the ranking and the play count of 1 sits at index 5.
        assertTrue(new String(record("RecordData", 1)).startsWith(shown + "/0/0/0/0/1/"));
    }

    @Test
    public void scoresAndPlayCountAreSavedInOrderAndLoadedAfterARestart() throws Exception {
        start();
        long[] played = new long[2];
        for (int game = 0; game < 2; game++) {
            waitForMenu();
            press(ButtonName.SELECT);
            waitFor("the game", Phone::playing);
            waitFor("the game's end", () -> !playing());
            // scores[5] is the play count, so the two games should read 1 then 2.
            played[game] = ((long[]) get(get("GameMain", "scoreBoard"), "scores"))[5];
        }
        long[] scores = ((long[]) get(get("GameMain", "scoreBoard"), "scores")).clone();
        assertArrayEquals(new long[]{1, 2}, played);
        // Scores are kept highest first; both games scored, so the third slot is still 0.
        assertTrue(scores[0] >= scores[1] && scores[1] > 0 && scores[2] == 0);
        // The record stores survive, so the restarted game must load the same array.
        restart();
        waitForMenu();
        assertArrayEquals(scores, (long[]) get(get("GameMain", "scoreBoard"), "scores"));
    }

    @Test
    public void rankingShowsTheTopFiveAndThePlayCount() throws Exception {
        start();
        waitForMenu();
        RecordStore rs = RecordStore.openRecordStore("RecordData", false);
        byte[] saved = "907/52/31/4/0/12345/0/0/0/0/0/".getBytes();
        // Written while GameMain runs, so a restart is needed for the game to load it.
        rs.setRecord(1, saved, 0, saved.length);
        rs.closeRecordStore();
        restart();
        waitForMenu();
        // DOWN moves from item 1 to the ranking's item 2.
        press(ButtonName.DOWN);
        press(ButtonName.SELECT);
        waitFor("the ranking", () -> pixel(0, 0) == 0xf0e0c0);
        int[] shown = new int[6];
        for (int i = 0; i < 5; i++) {
            // Rows 11 apart from y 34, in the blue channel; the fifth row is at y 78.
            shown[i] = number(72, 34 + i * 11, 3, 9, 0);
        }
        // Five digits here, which a play count of 12345 needs.
        shown[5] = number(72, 106, 5, 9, 0);
        assertEquals("[907, 52, 31, 4, 0, 12345]", Arrays.toString(shown));
        press(ButtonName.SELECT);
        waitForMenu();
    }

    @Test
    public void helpScrollsBetweenItsLimitsAndReturns() throws Exception {
        start();
        waitForMenu();
        press(ButtonName.UP);
        press(ButtonName.SELECT);
        waitFor("the help", () -> pixel(0, 0) == 0xc0e0c0);
        // At the top UP changes nothing, DOWN scrolls, and a 6000 ms hold reaches the bottom,
        // where KEY_NUM8 changes nothing.
        String top = helpText();
        press(ButtonName.UP);
        assertEquals(top, helpText());
        press(ButtonName.DOWN);
        assertNotEquals(top, helpText());
        press(ButtonName.DOWN, 6000);
        String bottom = helpText();
        press(ButtonName.KEY_NUM8);
        assertEquals(bottom, helpText());
        press(ButtonName.KEY_NUM2, 6000);
        assertEquals(top, helpText());
        press(ButtonName.SELECT);
        waitForMenu();
    }

    /**
     * How many ink pixels each row of the help page holds left of the blinking scroll arrows (x 96):
     * the lines differ in their text, so a scroll by whole lines changes it as well as one by half
     * a line.
     */
    private static String helpText() throws Exception {
        return steady("help page", () -> {
            // Columns 10 to 95 and rows 48 to 239, which keeps out the arrows at x 96.
            int[] rgb = pixels(10, 48, 86, 192);
            StringBuilder rows = new StringBuilder();
            for (int y = 0; y < 192; y++) {
                int ink = 0;
                for (int x = 0; x < 86; x++) {
                    // Ink is black, which reads as 0 once pixels has masked off the alpha.
                    ink += rgb[y * 86 + x] == 0 ? 1 : 0;
                }
                rows.append(ink).append(' ');
            }
            return rows.toString();
        });
    }

    @Test
    public void moreGamesEndsTheMidlet() throws Exception {
        start();
        waitForMenu();
        command(MORE_GAMES);
        waitFor("the MIDlet's end", Phone::ended);
        // After this command the controller's state is back to 0 with fatalError set.
        assertEquals(0, get("AppController", "state"));
        assertTrue((Boolean) get("AppController", "fatalError"));
    }
}
