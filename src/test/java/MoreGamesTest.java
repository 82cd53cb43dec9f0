/*
 * Checks that the entry two places up from the first main-menu entry sets quitRequested, ends the
 * MIDlet and asks the phone to open an address. A proxy stands in for the bridge's MicroEmulator
 * and records what platformRequest is given.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

public class MoreGamesTest {

    @Test
    public void moreGamesOpensTheSiteAndEndsTheMidlet() {
        HelpAboutTest.toMainMenu();
        // The phone is watched for the address that the game asks it to open.
        final MicroEmulator phone = MIDletBridge.getMicroEmulator();
        final String[] opened = new String[1];
        // Each call is forwarded to the saved emulator, so the phone behaves as before; the proxy
        // only copies platformRequest's first argument aside.
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {MicroEmulator.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if (method.getName().equals("platformRequest")) {
                            opened[0] = (String) args[0];
                        }
                        return method.invoke(phone, args);
                    }
                }));
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        Phone.press(Phone.SOFT_LEFT);
        // quitRequested is read right after the press, while the destroyed flag is waited for,
        // since it may be set later.
        assertTrue(GameMain.quitRequested);
        Phone.waitUntil("the MIDlet to end", new Callable<Boolean>() {
            public Boolean call() {
                return MainMidlet.destroyed;
            }
        });
        assertEquals("http://localhost/", opened[0]);
    }
}
