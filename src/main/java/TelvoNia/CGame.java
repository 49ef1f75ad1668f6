/*
 * Entry point of the MIDlet: the constructor keeps the Display and the MIDlet itself in static
 * fields, checks for a vibration class by name and builds the single GameScreen. startApp shows
 * that screen and pauseApp forwards to GameScreen.pause. The public static fields are settings and
 * shared objects that other classes read and change.
 */
package TelvoNia;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameScreen;
import unnamed.SoundPlayer;

public class CGame extends MIDlet {

    public static boolean soundEnabled = true;
    public static boolean vibrationEnabled = true;
    public static boolean vibrationAvailable = false;
    public static int difficulty = 2;
    public static SoundPlayer musicPlayer = null;
    /**
     * Kept static so that quit can end the application from any class without holding a reference
     * to the MIDlet.
     */
    private static MIDlet midlet;
    public static Display display;
    /* Hauptklasse */
    public static GameScreen gameScreen;

    public static boolean fullscreen = true;

    public CGame() {
        display = Display.getDisplay(this);
        midlet = this;
        // Set when the phone has the vibration class.
        try {
            Class.forName("com.nokia.mid.ui.DeviceControl");
            vibrationAvailable = true;
        } catch (ClassNotFoundException e) {
        }
        gameScreen = new GameScreen();
    }

    public static void quit() {
        midlet.notifyDestroyed();
    }

    /* Wird beim start ausgeführt */
    public void startApp() {
        display.setCurrent(gameScreen);
    }

    public void pauseApp() {
        GameScreen.pause();
    }

    public void destroyApp(boolean unconditional) {
    }
    /* Liste der .mid-Dateien */

    public static final String[] trackNames = {
        "/0_title.mid", /* Titel-Lied */
        "/1_gameover.mid", /* Game Over lied */
        null,
        "/3_fight.mid", /* Kampf Lied */
        "/4_harp.mid",
        null,
        null,
        "/7_rakete.mid"
    };
}
