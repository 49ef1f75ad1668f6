package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

public class ScriptTest extends HostTest {

    @Before
    public void clearGlobals() {
        // globalVars is static and shared by all tests, so each starts from zeros.
        Arrays.fill(ScriptObject.globalVars, 0);
    }

    @Test
    public void spawnOverlapAndKill() {
        // object 0 on tile (3, 3) spawns a child at 29, which stands on the same tile, reads its
        // parent (ext 145) and tests overlap with it (ext 68); object 0 finds it with command 8,
        // kills it (ext 10) and finds nothing
        run(1, 5, 3, 0, 3, 0, 3, 0, 31, 1, 29, 0, 2, 8, -1, 31, 17, 3, 31, 10, 2, 8, -1, 31, 17, 4,
                2, 10, 25, 0,
                5, 3, 0, 3, 0, 3, 0, 31, 145, 1, 31, 68, -1, 31, 17, 2, 2, 10, 45, 0);
        // The child exists after the first tick, before it has run its own script.
        assertEquals(2, ScriptObject.objectCount);
        tick(2);
        // Two more ticks let object 0 find and kill the child, which empties its slot.
        assertNull(ScriptObject.objects[1]);
        assertEquals(0, ScriptObject.globalVars[1]);
        assertEquals(1, ScriptObject.globalVars[2]);
        assertEquals(1, ScriptObject.globalVars[3]);
        assertEquals(0, ScriptObject.globalVars[4]);
    }

    @Test
    public void particlesStopWhenFull() {
        // 101 times ext 139 (sprite 0, priority 0), then ext 34
        String out = printed(1, 5, 3, 0, 3, 0, 24, 0, 101, 31, 139, 0, 0, 23, 0, 0x80 | 10, 8, 0,
                31, 34, "after", 2);
        assertEquals(100, ScriptObject.particleCount);
        assertTrue(out.contains("after"));
    }

    @Test
    public void conditionalPrefixes() {
        // After 22 1 the 0x80 form sets global 0 and the 0xC0 form skips global 1; after 22 0 the
        // 0xC0 form sets global 2.
        run(1, 22, 1, 0x80 | 24, 0, 5, 0xC0 | 24, 1, 5, 22, 0, 0xC0 | 24, 2, 7, 24, 6, 3, 22, 3,
                0x40 | 24, 3, 0, 3, 9,          // condition == 3
                0x40 | 24, 4, 0, 4, 9,          // condition == 4
                0x40 | 24, 3, 0x40, 5, 9,       // condition != 3
                0x40 | 24, 6, 0x80, 7, 9, 2);   // condition == variable 6
        // Global 3 is 9 and global 7 is 9 because the condition 3 equals variable 6, which holds
        // 3; globals 4 and 5 stay 0.
        assertEquals(Arrays.toString(new int[]{5, 0, 7, 9, 0, 0, 3, 9}),
                Arrays.toString(Arrays.copyOf(ScriptObject.globalVars, 8)));
    }

    @Test
    public void variableBanks() {
        // with no other object, variable 130 reads 0; then globals, locals, globals 120-127 and,
        // after a spawn, the other object's locals
        String out = printed(1, 0x20 | 24, 2, 130, 24, 5, 11, 24, 61, 22, 24, 125, 33,
                31, 1, 26, 0, 24, 130, 44, 0x20 | 24, 0, 61, 0x20 | 24, 1, 130, 2, 2, 10, 26, 0);
        // Reading 130 with no other object prints this and leaves global 2 at 0.
        assertTrue(out.contains("getVar: invalid other"));
        assertEquals(22, ScriptObject.globalVars[0]);
        assertEquals(44, ScriptObject.globalVars[1]);
        assertEquals(0, ScriptObject.globalVars[2]);
        assertEquals(11, ScriptObject.globalVars[5]);
        assertEquals(33, ScriptObject.globalVars[36]);
    }

    @Test
    public void loopCallAndReturn() {
        // a loop mark (13, 14) runs three times, a call (20) returns (21), and a return with no
        // call ends the object
        String out = printed(1, 24, 0, 3, 13, 31, 34, "x", 23, 0, 0x80 | 14, 20, 22, 0,
                31, 34, "back", 21, 31, 34, "in", 21);
        // Three loop passes, then "in" from the call and "back" after it returns. \r is removed so
        // that Windows line ends also match.
        assertEquals("x\nx\nx\nin\nback\n", out.replace("\r", ""));
        // The last return has no call to go back to, which empties slot 0.
        assertNull(ScriptObject.objects[0]);
    }
}
