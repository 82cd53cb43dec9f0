/*
 * Entry point for the application: the constructor reads two descriptor properties, the first
 * startApp hands control to GameMain, later calls re-notify the game canvas, and every start shows
 * that canvas.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class MainMidlet extends MIDlet{
	
	/**
	 * Set by the constructor so other classes, such as SoundManager, can reach the Display.
	 */
	public static MainMidlet instance;
	public static boolean destroyed = false;
	public static boolean started = false;
	public static String version;
	public static String siteUrl;
	
	public MainMidlet() {
		super();
		instance = this;
		
		try {
			version = getAppProperty("MIDlet-Version");
		} catch(Exception e) {}
		
		try {
			siteUrl = getAppProperty("SiteURL");
		} catch(Exception e) {}
	}
	
	public final void startApp() {	
		// startApp runs again after each pause, so started limits the startup command to one call.
		if(!started) {
			GameMain.runCommand(-1);
			started = true;
		} else {
			GameMain.instance.showNotify();
		}
		Display.getDisplay(this).setCurrent(GameMain.instance);
	}

	public final void pauseApp() {
		notifyPaused();
	}

	public final void destroyApp(boolean unconditional) {
		SoundManager.stopSound();
		destroyed = true;
		notifyDestroyed();
	}
}
