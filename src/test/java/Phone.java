import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.concurrent.Callable;

/**
 * Runs the real MIDlet suite headless in MicroEmulator inside this JVM, on the phone that the
 * README's start command uses, so that a test reads GameMain's own static fields and presses its
 * keys. Its main runs a script of waits and key presses in a JVM of its own, for a first start
 * whose record stores a second start then finds.
 */
public class Phone {
    /**
     * The emulated device's key codes; digit keys are pressed by their characters, '0' to '9'.
     */
    public static final int SOFT_LEFT = -1, SOFT_RIGHT = -4, UP = -59, DOWN = -60, LEFT = -61, RIGHT = -62, FIRE = -26;

    /** Starts the MIDlet; with a home folder the record stores are files there, else in memory. */
    public static void start(String home) {
        // The system class loader, so that the MIDlet's classes are the ones this test reads; the
        // jad system property names the suite's descriptor.
        final String[] args = {"--device", "org/microemu/device/default/phone.xml", "--appclassloader", "system",
                "--rms", home == null ? "memory" : "file", "--propertiesjad", System.getProperty("jad"), "MainMidlet"};
        if (home != null) {
            // Set before the emulator starts, so that file record stores go under this folder.
            System.setProperty("user.home", home);
        }
        Thread emulator = new Thread(new Runnable() {
            public void run() {
                org.microemu.app.Headless.main(args);
            }
        });
        // A daemon, so that the emulator does not keep the JVM alive after the tests.
        emulator.setDaemon(true);
        emulator.start();
        // GameMain is a Canvas: it may be touched only once the emulator has started the MIDlet.
        waitUntil("the MIDlet to start", new Callable<Boolean>() {
            public Boolean call() {
                return MainMidlet.started;
            }
        });
    }

    public static void waitUntil(String what, Callable<Boolean> condition) {
        // Thirty seconds, then the assertion fails and names what it waited for.
        long end = System.currentTimeMillis() + 30000;
        try {
            while (!condition.call()) {
                assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
                Thread.sleep(10);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Waits until the game shows the state, with no change pending. */
    public static void waitState(final int state) {
        waitUntil("state " + state, new Callable<Boolean>() {
            public Boolean call() {
                // -100 means no state change is pending.
                return GameMain.gameState == state && GameMain.nextState == -100;
            }
        });
    }

    /** Presses a key and holds it, once the game takes keys. */
    public static void hold(int key) {
        waitUntil("the game to take keys", new Callable<Boolean>() {
            public Boolean call() {
                // Waits out the game's input block, so that the press is not made while keys are
                // blocked.
                return System.currentTimeMillis() >= GameMain.inputBlockedUntil;
            }
        });
        GameMain.instance.keyPressed(key);
    }

    /** Presses and releases a key the way a player does, with a few frames between. */
    public static void press(int key) {
        hold(key);
        // 150 ms held and 150 ms after release, a few frames each, so that the game sees both.
        pause(150);
        GameMain.instance.keyReleased(key);
        pause(150);
    }

    public static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Runs a script in a JVM of its own: "state:N" waits for a state, "wait:M" for M milliseconds,
     * "key:K" presses a key.
     */
    public static void runAlone(String home, String... script) throws Exception {
        // Seven fixed arguments, then the script.
        String[] command = new String[7 + script.length];
        command[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        command[1] = "-Djava.awt.headless=true";
        command[2] = "-Djad=" + System.getProperty("jad");
        command[3] = "-cp";
        command[4] = System.getProperty("java.class.path");
        command[5] = "Phone";
        // home becomes args[0] of main and must not be null.
        command[6] = home;
        System.arraycopy(script, 0, command, 7, script.length);
        Process process = new ProcessBuilder(command).inheritIO().start();
        // 0 only when every step ran without a failure.
        assertEquals("the script's exit code", 0, process.waitFor());
    }

    public static void main(String[] args) {
        int status = 1;
        try {
            start(args[0]);
            for (int i = 1; i < args.length; i++) {
                // "key:-1" splits into "key" and "-1"; any step not "state" or "wait" is taken as
                // a key.
                String[] step = args[i].split(":");
                if (step[0].equals("state")) {
                    waitState(Integer.parseInt(step[1]));
                } else if (step[0].equals("wait")) {
                    pause(Integer.parseInt(step[1]));
                } else {
                    press(Integer.parseInt(step[1]));
                }
            }
            status = 0;
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            // Exits in every case; status stays 1 unless all steps ran.
            System.exit(status);
        }
    }
}
