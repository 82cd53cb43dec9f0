/*
 * Plays sounds numbered 0 to 7, using preloaded MIDI players or, for sounds 3 to 5, system alert
 * sounds, with optional vibration. Parallel arrays indexed by sound number hold load flags,
 * lockout durations, delay exemptions and vibration flags. nextPlayTime is shared state: each play
 * pushes it forward, while queueSound, clearQueue and toggleSound reset it.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundManager {

	public static boolean soundEnabled = true;
	
	public static boolean vibrationEnabled = true;
	
	public static long nextPlayTime = 0;
	
	public static int pendingSound = -1;
	
	/**
	 * Only entries equal to 1 are loaded by initSounds; the other players stay null, so playSound
	 * skips those sounds, apart from alerts 3 to 5.
	 */
	public static final short[] preloadFlags = new short[] {
    	1, 1, 1,
    	-2, -2, -2,
    	-1, 1
    };
	
	/**
	 * Milliseconds added to the current time after a play; e.g. sound 3 played at time t holds
	 * back sounds without ignoreDelay until t+500.
	 */
	public static final short[] soundDurations = new short[] {
		17280, 2000, 2000,
		500, 500, 1000,
		500, 26600
	};
	
	public static final boolean[] ignoreDelay = new boolean[] {
		true, true, true,
		false, false, true,
		false, true
	};
	
	public static final boolean[] vibrates = new boolean[] {
		false, false, false,
		true, false, false,
		true, false
	};
	
	public static final Player[] players = new Player[8];
	
	public final static AlertType[] alertTypes = new AlertType[8];

	/**
	 * -1 means no tracked player; stopping then indexes players[-1], and the catch swallows the
	 * exception.
	 */
	private static int currentSound = -1;
	
	public static final void init() {
		initSounds();
	}
	
    private static final void initSounds() {
        for(int i = 0; i < 8; i++) {
            if(preloadFlags[i] == 1) {
            	loadPlayer(i);
            }
        }
        // sounds 3 to 5 are played as system alert sounds
        alertTypes[3] = AlertType.ALARM;
        alertTypes[4] = AlertType.ALARM;
        alertTypes[5] = AlertType.INFO;
    }
    
    private static final void loadPlayer(int sound) {
    	// Loads each sound at most once; a failed load leaves the slot null, which playSound
    	// treats as nothing to play.
    	if(players[sound] == null) {
    		try {
	        	DataInputStream is = GameMain.openResource(sound + ".mid");
				players[sound] = Manager.createPlayer(is, "audio/midi");
				players[sound].realize();
				System.gc();
    		} catch(Exception e) {
    		}
		}
    }
    
    public static final void play(int sound) {
    	playSound(sound);
    }
    
    private static void playSound(int sound) {
        // Plays only after the previous sound's lockout has passed, unless this sound ignores it.
        if(System.currentTimeMillis() - nextPlayTime > 0 || ignoreDelay[sound]) {
	    	if(sound == 3 || sound == 4 || sound == 5) {
	    		try {
		    		if(isSoundEnabled()) {
		    			alertTypes[sound].playSound(Display.getDisplay(MainMidlet.instance));
		    		}
				} catch(Exception exception) {
				}
	    	} else {
				if(sound < 0) {
					return;
				}
				if(isSoundEnabled() && players[sound] != null) {
					try {
		        		// Stops the current track before rewinding and starting the new one, so
		        		// only one MIDI player sounds at a time.
		        		players[currentSound].stop();
			        	currentSound = -1;
		        	} catch(Exception e) {
		        	}
					try {
			        	players[sound].setMediaTime(0L);
		        	} catch(Exception e) {
		        	}
					try {
				        players[sound].start();
				        Thread.yield();
				        Thread.yield();
				        currentSound = sound;
					} catch(Exception exception) {
					}
				}
	    	}
			if(isVibrationEnabled() && vibrates[sound]) {
				vibrate();
			}
			// Runs even when sound is off, so a muted sound still holds back later ones.
			nextPlayTime = soundDurations[sound] + System.currentTimeMillis();
		}
    }

    private static final void vibrate() {
    	if(!vibrationEnabled) {
    		return;
    	}
    	try {
	        Display.getDisplay(MainMidlet.instance).vibrate(200);
    	} catch(Exception e) {
    		vibrationEnabled = false;
    	}
    }
    
    public static final void stopSound() {
        try {
        	players[currentSound].stop();
        } catch(Exception e) {
        }
    }

    public static synchronized boolean isSoundEnabled() {
    	return soundEnabled;
    }

    public static final void setSoundEnabled(boolean soundEnabled) {
    	stopSound();
    	SoundManager.soundEnabled = soundEnabled;
    }
    
    /**
     * Applies a changed sound setting to the queued sound: it starts again at once, and plays only
     * while sound is on.
     */
    public static final void toggleSound() {
    	nextPlayTime = 0;
    }

    public static final boolean isVibrationEnabled() {
    	return vibrationEnabled;
    }

    public static final void setVibrationEnabled(boolean vibrationEnabled) {
    	SoundManager.vibrationEnabled = vibrationEnabled;
    }

    public static void queueSound(int sound) {
    	// Keeps the first queued sound and drops later ones while one is pending.
    	if(pendingSound == -1) {
    		pendingSound = sound;
    		nextPlayTime = 0;
    	}
    }
    
    public static void clearQueue() {
    	pendingSound = -1;
    	nextPlayTime = 0;
    }
    
    public static void playPending() {
    	// pendingSound is not reset here, so the sound replays each time its lockout expires until
    	// clearQueue runs.
    	if(pendingSound != -1 && System.currentTimeMillis() > nextPlayTime) {
    		play(pendingSound);
    	}
    }
}
