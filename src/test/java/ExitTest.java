/*
 * Quits from the main menu and waits until the emulator no longer holds a context for the MIDlet.
 */
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 14: 退出游戏 ends the MIDlet. */
public class ExitTest
{
    @Test
    public void exitEndsTheMidlet()
    {
        Phone.start();
        // Kept before quitting, to look up its context once it has ended.
        MIDlet bobby = MIDletBridge.getCurrentMIDlet();
        Phone.mainMenu();
        Phone.select("退出游戏");
        Phone.waitFor("the MIDlet to end", () -> MIDletBridge.getMIDletContext(bobby) == null);
    }
}
