/*
 * Calls the rules of the scoreboard, key mapping, key queue, sine table, string split and trial
 * expiry directly and checks each result. Phone.start runs once for the class so that the emulator
 * has given the game a device.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, called directly once the emulator has given the game a device. */
public class RulesTest {
    private static final long DAY = 24L * 60 * 60 * 1000;

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
    }

    @Test
    public void addScoreKeepsTheTopFiveInOrderWithTiesBelowAndLeavesTheCount() {
        // After one count and eight scores the top five are 9, 7, 5, 5, 4; 3, 3 and 0 drop out and
        // index 5 keeps the count of 1.
        ScoreBoard board = new ScoreBoard();
        board.incrementCount();
        for (long score : new long[]{5, 9, 5, 7, 3, 3, 4, 0}) {
            board.addScore(score);
        }
        assertArrayEquals(new long[]{9, 7, 5, 5, 4, 1}, java.util.Arrays.copyOf(board.scores, 6));
    }

    @Test
    public void keyMasksPutSoftKeysFirstThenGameActionsThenDigits() {
        GameScreen screen = new GameScreen(null);
        // Each case is key code, game action, expected mask: soft keys -6 and -7 win even with
        // FIRE (8), game actions come next, and digit codes 48 to 57 and 42 (star) only when the
        // action is 0.
        int[][] cases = {
                {-6, 1, 1}, {-7, 8, 2},
                {0, 1, 4}, {0, 2, 16}, {0, 5, 32}, {0, 6, 8}, {0, 8, 64},
                {50, 0, 4}, {52, 0, 16}, {53, 0, 64}, {54, 0, 32}, {56, 0, 8},
                {42, 0, 256}, {49, 0, 288}, {57, 0, 384}, {48, 0, 0}};
        for (int[] c : cases) {
            assertEquals("key " + c[0] + " action " + c[1], c[2], screen.mapKeyToMask(c[0], c[1]));
        }
    }

    @Test
    public void theKeyQueueHoldsTwoKeysInOrderAcrossItsWrap() {
        GameScreen screen = new GameScreen(null);
        // Three rounds cross the queue's wrap; the third push is not kept and an empty queue polls
        // as 0.
        for (int round = 0; round < 3; round++) {
            screen.pushKey(4);
            screen.pushKey(8);
            screen.pushKey(16);
            assertEquals(4, screen.pollKey());
            assertEquals(8, screen.pollKey());
            assertEquals(0, screen.pollKey());
        }
    }

    @Test
    public void sinLookupMirrorsAndNegatesTheQuarterTableForAnyDegree() {
        int[] degrees = {0, 90, 30, 150, 210, 330, -30, 390};
        // Sines scaled by 10000: 150 mirrors 30, 210 and 330 negate it, and -30 and 390 wrap into
        // range.
        int[] sines = {0, 10000, 4980, 4980, -4980, -4980, -4980, 4980};
        for (int i = 0; i < degrees.length; i++) {
            assertEquals("sin " + degrees[i], sines[i], SceneThread.sinLookup(degrees[i]));
        }
    }

    @Test
    public void splitKeepsEmptyFieldsAndGivesNullForNothing() {
        assertArrayEquals(new String[]{"a", "", "b", ""}, AppController.split("a,,b,", ','));
        assertArrayEquals(new String[]{"7"}, AppController.split("7", ','));
        assertNull(AppController.split("", ','));
        assertNull(AppController.split(null, ','));
    }

    @Test
    public void isExpiredCountsDaysFromTheStartAndPlaysFromTheCount() {
        long now = System.currentTimeMillis();
        // The trial began 30 days ago and the last start was yesterday, so a 31-day limit has not
        // run out and a 29-day one has.
        RecordStorage.lastTime = now - DAY;
        RecordStorage.startTime = now - 30 * DAY;
        assertFalse(RecordStorage.isExpired(31));
        assertTrue(RecordStorage.isExpired(29));
        // A last time in the future counts as expired whatever the limit.
        RecordStorage.lastTime = now + DAY;
        assertTrue(RecordStorage.isExpired(31));
        // With a count of 2, a limit of -3 is not yet reached and -2 is; a limit of 0 is always
        // expired.
        RecordStorage.count = 2;
        assertFalse(RecordStorage.isExpired(-3));
        assertTrue(RecordStorage.isExpired(-2));
        assertTrue(RecordStorage.isExpired(0));
    }
}
