/*
 * Tests the trial check by reading and rewriting the 22-byte header in record 1 of "jms", then
 * restarting GameMain on it and following the two alerts it shows. One test runs
 * stubs/LicenceServer.java as a separate process so that the expired trial has a server to ask.
 * The last test calls au.Authorize directly with several sid forms.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStreamReader;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Job 10: the trial and licence check, with the README's JAD and the licence stand-in. */
public class LicenceTest {
    /**
     * One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    /**
     * The label of the alerts' command, pressed through command.
     */
    private static final String OK = "\u786e\u5b9a";

    private static long[] header() throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(record("jms", 1)));
        // Skips the leading int; the flag comes back as 0 or 1 and the count as 0 to 255.
        in.readInt();
        return new long[]{in.readLong(), in.readLong(), in.readBoolean() ? 1 : 0, in.readUnsignedByte()};
    }

    /** Writes the trial header as a player's store would hold it, then starts the game on it. */
    private static void restartWith(long startTime, long lastTime) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The same layout as header reads, 22 bytes in all, with the flag false and the count at
        // 3.
        out.writeInt(0);
        out.writeLong(startTime);
        out.writeLong(lastTime);
        out.writeBoolean(false);
        out.writeByte(3);
        RecordStore rs = RecordStore.openRecordStore("jms", false);
        rs.setRecord(1, bytes.toByteArray(), 0, 22);
        rs.closeRecordStore();
        restart();
        // The first alert shows on every start and has to be dismissed before the check goes on.
        assertTrue(alertText().startsWith("\u8bf7\u6309\u4e0b"));
        command(OK);
    }

    /** After the alert's OK the MIDlet has ended without starting its scene thread. */
    private static void assertEndsOn(String alertStart) throws Exception {
        // The second alert replaces the first, so the wait is for the text to change.
        waitFor("the second alert", () -> !alertText().startsWith("\u8bf7\u6309\u4e0b"));
        assertTrue(alertText().startsWith(alertStart));
        command(OK);
        waitFor("the MIDlet's end", Phone::ended);
        // A null thread shows the scene never started.
        assertNull(get(get("GameMain", "scene"), "thread"));
    }

    @Test
    public void eachStartWithinTheTrialIsAuthorizedAndTouchesTheHeader() throws Exception {
        long before = System.currentTimeMillis();
        start();
        waitForMenu();
        long[] first = header();
        // The start time is set on this first run, and the last time is no earlier than it.
        assertTrue(first[0] >= before && first[1] >= first[0]);
        assertEquals(1, first[3]);
        restart();
        waitForMenu();
        long[] second = header();
        // A second start keeps the start time, moves the last time on and raises the count to 2.
        assertEquals(first[0], second[0]);
        assertTrue(second[1] > first[1]);
        assertEquals(2, second[3]);
    }

    @Test
    public void anExpiredTrialAsksTheLicenceServerWhoseRefusalEndsTheMidlet() throws Exception {
        // Runs the server as a single-file source program on this JVM's java; redirectErrorStream
        // lets the reader see all its output.
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/LicenceServer.java")
                .redirectErrorStream(true).start();
        try {
            BufferedReader log = new BufferedReader(new InputStreamReader(server.getInputStream()));
            // Waiting for this line means the server is bound before the game can call it.
            assertTrue(log.readLine().startsWith("listening"));
            start();
            waitForMenu();
            long now = System.currentTimeMillis();
            // The trial began 32 days ago and the last start was yesterday.
            restartWith(now - 32 * DAY, now - DAY);
            assertEndsOn("\u62b1\u6b49! \u60a8");
            // The game's request reached the server on the subscription check path.
            assertTrue(log.readLine().startsWith("check /checkSubStatus?"));
        } finally {
            // In finally, so a failing test does not leave the server running.
            server.destroy();
        }
    }

    @Test
    public void aClockSetBackWithTheServerDownGivesTheConnectionAlertAndEnds() throws Exception {
        start();
        waitForMenu();
        long now = System.currentTimeMillis();
        // A last time a day ahead of now looks like a clock set back; no server runs in this test.
        restartWith(now - DAY, now + DAY);
        assertEndsOn("\u8fde\u7ebf\u5f02\u5e38");
    }

    @Test
    public void sidFormsPickThePlanTheDemoModeAndNoCheck() throws Exception {
        start();
        waitForMenu();
        // Loaded through the MIDlet's class loader, so the static fields set are the ones the game
        // reads.
        Class<?> authorize = Class.forName("au.Authorize", true, midlet.getClass().getClassLoader());
        // Each pair is a sid and the result authorize should return.
        String[][] cases = {{"7,1001", "1"}, {"-1", "5"}, {"0", "0"}};
        for (String[] c : cases) {
            String[] props = {c[0], "HOST", "", "", ""};
            authorize.getField("authProps").set(null, props);
            assertEquals(c[1], String.valueOf(authorize.getMethod("authorize").invoke(null)));
            if (c[0].equals("7,1001")) {
                // A sid with a comma is split: the part after it replaces the sid and the part
                // before becomes planCode.
                assertEquals("1001", props[0]);
                assertEquals(7, authorize.getField("planCode").get(null));
            }
        }
        // only the ordinary sid touched the header: the start's count and the plan's
        assertEquals(2, header()[3]);
    }
}
