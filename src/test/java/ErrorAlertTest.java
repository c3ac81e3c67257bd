/*
 * Makes a normal-mode save at level 31, loads it, and expects the display to switch to an Alert
 * titled Program error instead of play.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 18: a resource that fails to load shows the error alert. */
public class ErrorAlertTest
{
    @Test
    public void aMissingLevelShowsTheAlert() throws Exception
    {
        Phone.start();
        // Only the normal slot holds a level, so loading goes straight to it without asking for
        // the mode.
        Phone.save(31, 1000, 1, 0, 0, 0);
        Phone.mainMenu();
        Phone.select("装载游戏");
        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        Phone.waitFor("the alert", () -> display.getCurrent() instanceof Alert);
        assertEquals("Program error", ((Alert) display.getCurrent()).getTitle());
    }
}
