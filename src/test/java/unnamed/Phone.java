package unnamed;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.sound.midi.Sequencer;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Main;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.ButtonName;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDeviceButtonsHelper;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SESoftButton;

/**
 * GameMain started in MicroEmulator in this JVM with the README's arguments, and driven through
 * the emulator's own buttons. The build points user.home at target/phone, so the record stores
 * are not a player's. The game's classes come from the emulator's MIDlet class loader, so their
 * state is read by reflection.
 */
public class Phone {
    public static MIDlet midlet;

    /** Starts GameMain with no record stores, as on a first run. */
    public static void start() throws Exception {
        if (MIDletBridge.getMicroEmulator() == null) {
            deleteTree(new File(System.getProperty("user.home"), ".microemulator"));
        } else {
            String[] names = RecordStore.listRecordStores();
            for (int i = 0; names != null && i < names.length; i++) {
                RecordStore.deleteRecordStore(names[i]);
            }
        }
        restart();
    }

    /** Starts GameMain again, keeping the record stores; the first call starts the emulator. */
    public static void restart() throws Exception {
        final MIDlet before = MIDletBridge.getCurrentMIDlet();
        Runnable start = MIDletBridge.getMicroEmulator() == null
                ? () -> Main.main(new String[]{"--propertiesjad", "src/main/jad/snowski.jad", "unnamed.GameMain"})
                : () -> ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        new Thread(start, "start").start();
        waitFor("GameMain to start", () -> {
            MIDlet m = MIDletBridge.getCurrentMIDlet();
            return m != before && m != null && m.getClass().getName().equals("unnamed.GameMain");
        });
        midlet = MIDletBridge.getCurrentMIDlet();
    }

    public static boolean ended() {
        return MIDletBridge.getCurrentMIDlet() != midlet;
    }

    private static void deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                deleteTree(c);
            }
        }
        f.delete();
    }

    public static Class<?> type(String className) throws Exception {
        return Class.forName("unnamed." + className, true, midlet.getClass().getClassLoader());
    }

    /** A field of the running game: static when target is a class name, else of that object. */
    public static Object get(Object target, String name) throws Exception {
        Class<?> c = target instanceof String ? type((String) target) : target.getClass();
        while (true) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target instanceof String ? null : target);
            } catch (NoSuchFieldException e) {
                if ((c = c.getSuperclass()) == null) {
                    throw e;
                }
            }
        }
    }

    public static Object screen() throws Exception {
        return get("SceneThread", "screen");
    }

    /** The RGB of a pixel of the 240x240 buffer that the scene thread draws into. */
    public static int pixel(int x, int y) throws Exception {
        return pixels(x, y, 1, 1)[0];
    }

    /** The RGB of a width x height area of that buffer, row by row, read at once. */
    public static int[] pixels(int x, int y, int width, int height) throws Exception {
        int[] rgb = new int[width * height];
        ((Image) get(screen(), "bufferImage")).getRGB(rgb, 0, width, x, y, width, height);
        for (int i = 0; i < rgb.length; i++) {
            rgb[i] &= 0xffffff;
        }
        return rgb;
    }

    public static final int TITLE = 0xe0e8f0;

    public static void waitForMenu() throws Exception {
        waitFor("the title menu", () -> pixel(0, 0) == TITLE);
    }

    public static void waitForMenuItem(int code) throws Exception {
        waitFor("menu item " + code, () -> menuItem() == code);
    }

    /** The code of the menu item under the cursor, told by the colour of its image. */
    public static int menuItem() throws Exception {
        switch (pixel(20, 180)) {
            case 0xff8080: return 1;
            case 0x80ff80: return 2;
            case 0x8080ff: return 4;
            default: return 0;
        }
    }

    /** The scene thread shortens its frame delay to 70 ms only while a game runs. */
    public static boolean playing() throws Exception {
        return (Long) get(get("GameMain", "scene"), "frameDelayMs") == 70;
    }

    /**
     * Whether a SoundPlayer's MIDI player has been started: MicroEmulator's player runs a
     * sequencer, which it closes at the end of the sound, and reports no state of its own.
     */
    public static boolean played(Object sound) throws Exception {
        Sequencer sequencer = (Sequencer) get(get(sound, "player"), "sequencer");
        return sequencer.isRunning() || sequencer.getMicrosecondPosition() > 0 || !sequencer.isOpen();
    }

    /**
     * A reading of the screen buffer once two reads in a row agree, so that a frame half drawn is
     * not taken; read gives null for a reading that cannot be whole.
     */
    public static <T> T steady(String what, Callable<T> read) throws Exception {
        T last = null;
        for (int tries = 0; tries < 200; tries++) {
            T value = read.call();
            if (value != null && value.equals(last)) {
                return value;
            }
            last = value;
            Thread.sleep(50);
        }
        throw new AssertionError("no steady " + what);
    }

    /**
     * Reads a number drawn with drawNumber: each placeholder digit image is one colour, whose
     * channel (16 red, 0 blue) is twenty times the digit.
     */
    public static int number(int x, int y, int digits, int spacing, int shift) throws Exception {
        return steady("number at " + x + "," + y, () -> {
            int value = 0;
            for (int i = digits - 1; i >= 0; i--) {
                int rgb = pixel((x - i * spacing) * 2 + 1, y * 2 + 1);
                int channel = (rgb >> shift) & 0xff;
                if (rgb != channel << shift || channel % 20 != 0) {
                    return null;
                }
                value = value * 10 + channel / 20;
            }
            return value;
        });
    }

    /** Presses a keypad button as a click on the emulator does, holding it for holdMs. */
    public static void press(ButtonName name, long holdMs) throws Exception {
        click(J2SEDeviceButtonsHelper.getButton(name), holdMs);
    }

    public static void press(ButtonName name) throws Exception {
        press(name, 150);
    }

    /** Presses or releases a keypad button as the emulator's keypad does. */
    public static void input(ButtonName name, boolean pressed) {
        input(J2SEDeviceButtonsHelper.getButton(name), pressed);
    }

    private static void input(J2SEButton button, boolean pressed) {
        J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        if (pressed) {
            input.buttonPressed(button, '\0');
        } else {
            input.buttonReleased(button, '\0');
        }
    }

    private static void click(J2SEButton button, long holdMs) throws Exception {
        input(button, true);
        Thread.sleep(holdMs);
        input(button, false);
        Thread.sleep(300);
    }

    /** The label of the command on a soft button, as the emulator shows it. */
    public static String softLabel(ButtonName name) {
        J2SESoftButton b = (J2SESoftButton) J2SEDeviceButtonsHelper.getButton(name);
        return b.getCommand() == null ? null : b.getCommand().getLabel();
    }

    /** Waits for a soft button to show the command with this label, then presses it. */
    public static void command(final String label) throws Exception {
        waitFor("a soft button showing " + label,
                () -> label.equals(softLabel(ButtonName.SOFT1)) || label.equals(softLabel(ButtonName.SOFT2)));
        click(J2SEDeviceButtonsHelper.getButton(label.equals(softLabel(ButtonName.SOFT1)) ? ButtonName.SOFT1 : ButtonName.SOFT2), 50);
    }

    public static Displayable current() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
    }

    /** Waits for an alert dialog and returns its text, after the time a person takes to read it. */
    public static String alertText() throws Exception {
        waitFor("an alert", () -> current() instanceof Form);
        Thread.sleep(500);
        return ((StringItem) ((Form) current()).get(0)).getText();
    }

    public static byte[] record(String store, int id) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, false);
        try {
            return rs.getRecord(id);
        } finally {
            rs.closeRecordStore();
        }
    }

    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            try {
                if (condition.call()) {
                    return;
                }
            } catch (Exception e) {
                // not there yet
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + "; current " + MIDletBridge.getCurrentMIDlet());
            }
            Thread.sleep(50);
        }
    }
}
