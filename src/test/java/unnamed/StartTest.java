package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import TelvoNia.CGame;

import org.junit.Test;

public class StartTest extends HostTest {

    @Test
    public void startLoadsTheNamedLevelAndTicks() {
        // script 0 named level1 (24 x 20 tiles) and handed on to script 1, which placed the camera
        assertTrue(GameScreen.tick >= 5);
        assertTrue(CGame.fullscreen);
        assertEquals(24, MapBase.mapWidth);
        assertEquals(20, MapBase.mapHeight);
        assertNotNull(MapBase.mapImage);
        assertNotNull(MapRenderer.buffer);
        assertTrue(MapBase.scrollDirty);
    }
}
