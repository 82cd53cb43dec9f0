/*
 * Runs SoundManager on its own, with no game. play sets nextPlayTime to the end of the sound's
 * duration and drops a later sound within it, unless that sound ignores the delay. queueSound
 * keeps only the first pending sound, which playPending replays once its time is over or after
 * toggleSound. clearQueue resets to pendingSound -1 and nextPlayTime 0 first.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** SoundManager's delays and queue, on its own. */
public class SoundTest {

    @Test
    public void aSoundWithinAnothersDurationIsDroppedUnlessItIgnoresTheDelay() {
        SoundManager.clearQueue();
        SoundManager.play(1);
        long blockedUntil = SoundManager.nextPlayTime;
        // Sound 1 holds the delay for at least 1.9 seconds.
        assertTrue(blockedUntil >= System.currentTimeMillis() + 1900);
        SoundManager.play(6);
        assertEquals("dropped", blockedUntil, SoundManager.nextPlayTime);
        SoundManager.play(5);
        assertTrue("played, as it ignores the delay: its shorter duration counts", SoundManager.nextPlayTime < blockedUntil);
    }

    @Test
    public void onlyTheFirstQueuedSoundIsKeptAndReplaysOnceItsDurationIsOver() {
        SoundManager.clearQueue();
        SoundManager.queueSound(7);
        SoundManager.queueSound(0);
        assertEquals(7, SoundManager.pendingSound);
        SoundManager.playPending();
        long end = SoundManager.nextPlayTime;
        // Sound 7 lasts at least 26 seconds.
        assertTrue("played with its duration", end >= System.currentTimeMillis() + 26000);
        SoundManager.playPending();
        assertEquals("not again before its end", end, SoundManager.nextPlayTime);
        SoundManager.toggleSound();
        SoundManager.playPending();
        assertTrue("again at once after toggleSound", SoundManager.nextPlayTime >= System.currentTimeMillis() + 26000);
        SoundManager.clearQueue();
        assertEquals(-1, SoundManager.pendingSound);
        assertEquals(0, SoundManager.nextPlayTime);
    }
}
