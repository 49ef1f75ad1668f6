/*
 * Checks saving and loading, music and vibration through script commands in the headless host;
 * globals persist between the runs of one test, so each step reads what the one before left.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import TelvoNia.CGame;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SaveSoundTest extends HostTest {

    @Test
    public void saveAndLoadRestoreBytesAndLines() throws Exception {
        // Starts with no store, so the first load has nothing to read; the exception for a missing
        // store is ignored.
        try {
            RecordStore.deleteRecordStore("Elocom");
        } catch (Exception e) {
        }
        // with no store, ext 39 leaves word 5 as it is
        run(1, 31, 54, 4, 1, 24, 0, 9, 31, 41, 0, 5, 31, 39, 31, 40, 1, 5, 2);
        assertEquals(9, ScriptObject.globalVars[1]);
        // save word 5 = 77 and line 4, change both (ext 57 writes an X), load
        run(1, 24, 0, 77, 31, 41, 0, 5, 31, 38, 24, 0, 1, 31, 41, 0, 5, 31, 57, 88, 4, 0,
                31, 39, 31, 40, 1, 5, 2);
        assertEquals(77, ScriptObject.globalVars[1]);
        assertEquals("SAVED|", TextPrinter.lines[2]);
    }

    @Test
    public void musicStartsTheTrack() throws Exception {
        run(1, 31, 45, 1, 31, 0, 3, 2);
        // The track starts on its own thread, so this polls up to 100 times at 50 ms.
        for (int i = 0; i < 100 && (CGame.musicPlayer == null || CGame.musicPlayer.currentTrack != 3); i++) {
            Thread.sleep(50);
        }
        assertEquals(3, CGame.musicPlayer.currentTrack);
        assertEquals(Player.STARTED, CGame.musicPlayer.players[3].getState());
    }

    @Test
    public void vibrationReachesTheDeviceOnlyWhenOn() {
        // The vibration stub prints its calls, so captured output shows whether one reached the
        // device.
        String on = printed(1, 31, 46, 1, 31, 48, 31, 17, 0, 31, 47, 50, 200, 0, 2);
        assertEquals(1, ScriptObject.globalVars[0]);
        assertTrue(on.contains("startVibra(50, 200)"));
        String off = printed(1, 31, 46, 0, 31, 47, 50, 200, 0, 2);
        assertFalse(off.contains("startVibra"));
    }
}
