package unnamed;

import TelvoNia.CGame;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The main screen: runs the engine's ticks on its own thread, paints each finished tick and hands
 * keys to the scripts.
 */
public class GameScreen extends Canvas implements Runnable {

    public static int tick;
    public static int state;
    public static int lastInput;
    public static boolean needsRefresh;
    /**
     * Indexed by the slot that a key drives: switches hold 1 while the key is down, flags the
     * tick of its last press and counters the tick of its last release.
     */
    public static int[] switches = new int[128];
    public static int[] flags = new int[128];
    public static int[] counters = new int[128];
    //Tastentabelle: Eintrag k ist der Slot, den Taste k steuert
    private static int[] keySlots = new int[60];
    private static boolean paused;

    public GameScreen() {
        setFullScreenMode(true);
        MapBase.viewWidth = getWidth();
        MapBase.viewHeight = getHeight();
        ScriptObject.startScript("allscripts1");
        new Thread(this).start();
    }

    public void run() {
        while (CGame.fullscreen) {
            if (!paused) {
                ScriptObject.updateObjects();
                MapBase.scrollCamera();
                repaint();
                // serviceRepaints returns only after paint has run, so the next tick never starts
                // while the last one is still being drawn.
                serviceRepaints();
            }
            try {
                // Ticks are about 50 ms apart; a paused screen keeps sleeping and checking, so
                // showNotify resumes it within one sleep.
                Thread.sleep(50);
            } catch (InterruptedException e) {
            }
        }
        // Reached only after CGame.fullscreen turns false.
        CGame.quit();
    }

    protected void paint(Graphics g) {
        if (MapRenderer.buffer != null) {
            MapRenderer.paint(g);
        }
        ScriptObject.render(g);
    }

    /**
     * Key codes 0 to 59 index the key table directly, other keys by their game action.
     */
    private int slotOf(int keyCode) {
        if (keyCode >= 0 && keyCode < 60) {
            return keySlots[keyCode];
        }
        // Game actions are small numbers, so they also fall inside the table; a key with no game
        // action reads entry 0.
        return keySlots[getGameAction(keyCode)];
    }

    protected void keyPressed(int keyCode) {
        lastInput = keyCode;
        int slot = slotOf(keyCode);
        switches[slot] = 1;
        flags[slot] = tick;
    }

    protected void keyReleased(int keyCode) {
        int slot = slotOf(keyCode);
        switches[slot] = 0;
        counters[slot] = tick;
    }

    /**
     * key must be 0 to 59 and slot 0 to 127, or the arrays throw.
     */
    public static void setParameter(int key, int slot) {
        keySlots[key] = slot;
    }

    public static void resetState() {
        for (int i = 0; i < 128; i++) {
            switches[i] = 0;
            flags[i] = 0;
            counters[i] = 0;
        }
        lastInput = 0;
    }

    public static void pause() {
        paused = true;
    }

    /**
     * The platform calls this when the canvas is shown again, which undoes pause.
     */
    protected void showNotify() {
        paused = false;
    }
}
