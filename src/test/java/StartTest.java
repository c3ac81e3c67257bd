/*
 * Checks the state start-up leaves behind on the title screen, and that pausing and resuming the
 * MIDlet leaves the game ticking at most once per 25 ms.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** Job 1: logo and splash, the loading bar, then the title with the walking player. */
public class StartTest
{
    @Test
    public void splashLoadingThenTitleWithWalkingPlayer()
    {
        Phone.start();
        assertEquals(1, Phone.num("splashStage"));
        // Both images are released once the title is reached.
        assertNull(Phone.get("logoImage"));
        assertNull(Phone.get("splashImage"));
        assertEquals(100, Phone.num("loadProgress"));
        int x = Phone.num("playerPixelX");
        Phone.waitFor("the title player to walk", () -> Phone.num("playerPixelX") != x);
        assertEquals(2, Phone.num("state"));
    }

    @Test
    public void pauseAndResumeKeepOneTickEvery25Ms() throws Exception
    {
        Phone.start();
        Phone.newGame("拾取宝石");
        MIDletAccess bobby = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet());
        bobby.pauseApp();
        bobby.startApp();
        // Standing after the walk, the player counts idle ticks at the game's tick rate.
        Phone.walk(Canvas.RIGHT, 2, 1);
        long start = System.currentTimeMillis();
        int ticks = Phone.num("idleTicks");
        Thread.sleep(1000);
        ticks = Phone.num("idleTicks") - ticks;
        long elapsed = System.currentTimeMillis() - start;
        // Over about 1000 ms this allows at most 42 ticks; a second tick source left behind by the
        // resume would go past it.
        assertTrue(ticks + " ticks in " + elapsed + " ms", ticks <= elapsed / 25 + 2);
    }
}
