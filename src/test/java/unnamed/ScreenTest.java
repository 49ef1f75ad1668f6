/*
 * Drives GameScreen's key slots, pausing and quitting through the running host. Methods run in
 * name order, so scriptEndsTheMidlet, which ends the MIDlet the others need, comes last.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import TelvoNia.CGame;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScreenTest extends HostTest {

    @Test
    public void keysReachScripts() {
        // Two command bytes, the 60-entry key table at offset 2, then the 28-byte loop at 62.
        Object[] script = new Object[60 + 2 + 28];
        script[0] = 31;
        script[1] = 31;
        for (int k = 0; k < 60; k++) {
            script[2 + k] = 0;
        }
        script[2 + Canvas.LEFT] = 7; // the game action LEFT drives slot 7
        script[2 + 53] = 7;          // and so does key '5'
        // 62: while slot 7 is down, global 0 counts; once a press global 1; once a release
        // global 2; global 3 is the last key code
        Object[] loop = {15, 7, 81, 0, 16, 7, 84, 0, 17, 7, 87, 0, 31, 91, 3, 2, 10, 62, 0,
                4, 0, 21, 4, 1, 21, 4, 2, 21};
        System.arraycopy(loop, 0, script, 62, loop.length);
        run(1, script);
        GameScreen screen = CGame.gameScreen;
        // If this code lies outside 0 to 59, slotOf maps it back through getGameAction to entry
        // LEFT.
        int left = screen.getKeyCode(Canvas.LEFT);
        // Ticks are paused, so key events are called directly and ticks are stepped by hand.
        screen.keyPressed(left);
        tick(3);
        assertEquals(3, ScriptObject.globalVars[0]);
        assertEquals(1, ScriptObject.globalVars[1]);
        assertEquals(left, ScriptObject.globalVars[3]);
        screen.keyReleased(left);
        tick(2);
        assertEquals(3, ScriptObject.globalVars[0]);
        assertEquals(1, ScriptObject.globalVars[2]);
        // Code 53 lies in 0 to 59 and indexes the table directly.
        screen.keyPressed(53);
        tick(2);
        screen.keyReleased(53);
        tick(1);
        // Two more ticks held give 3 + 2 = 5; presses and releases reach 2 each.
        assertEquals(5, ScriptObject.globalVars[0]);
        assertEquals(2, ScriptObject.globalVars[1]);
        assertEquals(2, ScriptObject.globalVars[2]);
        assertEquals(53, ScriptObject.globalVars[3]);
        // ext 35 clears them
        run(1, 31, 35, 31, 91, 3, 2);
        assertEquals(0, ScriptObject.globalVars[3]);
    }

    @Test
    public void pauseStopsTicksUntilShown() throws Exception {
        run(1, 2, 10, 0, 0);
        int tick = GameScreen.tick;
        // Over 300 ms the paused loop must leave the tick count unchanged.
        Thread.sleep(300);
        assertEquals(tick, GameScreen.tick);
        CGame.gameScreen.showNotify();
        Thread.sleep(300);
        assertTrue(GameScreen.tick > tick);
        // Pauses again so later tests drive ticks alone.
        GameScreen.pause();
        Thread.sleep(200);
    }

    @Test
    public void scriptEndsTheMidlet() throws Exception {
        assertTrue(MIDletBridge.getCurrentMIDlet() instanceof CGame);
        run(1, 31, 5);
        Thread.sleep(300);
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof CGame);
    }
}
