import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Starts the real MIDlet suite headless in MicroEmulator, in this JVM, so that GameMain's static
 * fields are the ones the game itself uses.
 */
public class StartTest {

    static void startMidlet() {
        Thread emulator = new Thread(new Runnable() {
            public void run() {
                org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory",
                        "--propertiesjad", System.getProperty("jad"), "MainMidlet"});
            }
        });
        emulator.setDaemon(true);
        emulator.start();
    }

    static void waitFor(String what, long millis, java.util.concurrent.Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.call()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    @Test
    public void theGameThreadPaintsTheLoadingSteps() throws Exception {
        startMidlet();
        waitFor("the loading steps", 15000, new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() {
                return MainMidlet.started && GameMain.gameState == -2 && GameMain.introTicks > 0;
            }
        });
    }
}
