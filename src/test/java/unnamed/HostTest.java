package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.BeforeClass;
import org.microemu.app.Headless;

/**
 * Starts CGame in MicroEmulator's headless host, as the README does, then pauses its ticks so
 * that each test drives them itself.
 */
public abstract class HostTest {

    @BeforeClass
    public static void startGame() throws Exception {
        // The system class loader lets the tests and the game share one copy of each class and its
        // static fields.
        Headless.main(new String[]{"--usesystemclassloader", "TelvoNia.CGame"});
        // Waits up to 100 * 50 ms = 5 seconds for five ticks.
        for (int i = 0; i < 100 && GameScreen.tick < 5; i++) {
            Thread.sleep(50);
        }
        GameScreen.pause();
        // run checks paused only at the top of its loop, so this waits out a tick already under
        // way.
        Thread.sleep(200);
    }

    /**
     * Script bytes: a number is one byte, a string its characters and a 0.
     */
    static byte[] code(Object... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object part : parts) {
            if (part instanceof String) {
                for (char c : ((String) part).toCharArray()) {
                    // write keeps only the low 8 bits, so a char above 255 loses its high bits.
                    out.write(c);
                }
                out.write(0);
            } else {
                // Only Integer and String parts are allowed; the low 8 bits are kept, so -1
                // becomes 0xFF.
                out.write((Integer) part);
            }
        }
        return out.toByteArray();
    }

    /**
     * Makes the script object 0's, with a fresh object table, and runs that many ticks.
     */
    static void run(int ticks, Object... parts) {
        ScriptObject.scriptData = code(parts);
        ScriptObject.resetObjects();
        ScriptObject.objects[0].worldX = -1;
        tick(ticks);
    }

    static void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            ScriptObject.updateObjects();
        }
    }

    /**
     * What the ticks print.
     */
    static String printed(int ticks, Object... parts) {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            run(ticks, parts);
        } finally {
            // Restored even when the script throws, so later output is not swallowed.
            System.setOut(old);
        }
        return out.toString();
    }
}
