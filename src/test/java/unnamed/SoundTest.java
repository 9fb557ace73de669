package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import org.junit.Test;
import org.microemu.device.impl.ButtonName;

/** Job 8, with the game's sounds as real MIDI players on the stand-in sound device. */
public class SoundTest {
    @Test
    public void theSoundCommandMutesAndUnmutesTheGamesPlayers() throws Exception {
        start();
        waitForMenu();
        command("\u97f3O");
        waitFor("the muted label", () -> "\u97f3X".equals(softLabel(ButtonName.SOFT2)));
        assertFalse((Boolean) get("GameMain", "soundEnabled"));
        assertTrue((Boolean) get("SoundPlayer", "muted"));
        Object[] sounds = (Object[]) get("GameMain", "soundClips");
        press(ButtonName.SELECT);
        waitFor("the game", Phone::playing);
        // the start sound is recorded as current, but its player is not started
        assertSame(sounds[1], get("SoundPlayer", "current"));
        assertFalse(played(sounds[1]));
        command("\u97f3X");
        waitFor("the sound label", () -> "\u97f3O".equals(softLabel(ButtonName.SOFT2)));
        assertTrue((Boolean) get("GameMain", "soundEnabled"));
        assertFalse((Boolean) get("SoundPlayer", "muted"));
        waitFor("a landing's sound", () -> get("SoundPlayer", "current") == sounds[0]);
        waitFor("its player to start", () -> played(sounds[0]));
        waitFor("the game's end", () -> !playing());
    }
}
