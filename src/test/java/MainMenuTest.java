/*
 * Steps the seven-entry main menu past both ends, selects with FIRE and with soft-left into the
 * mode prompt, and goes back with soft-right to the menu and then the title.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 2: the main menu wraps round, selects with soft-left or FIRE, and goes back to the title. */
public class MainMenuTest
{
    @Test
    public void wrapsSelectsAndGoesBack()
    {
        Phone.start();
        Phone.mainMenu();
        assertEquals(7, Phone.num("menuCount"));
        // UP from entry 0 wraps to 6; two DOWNs then wrap through 0 to 1.
        Phone.key(Phone.code(Canvas.UP));
        assertEquals(6, Phone.num("menuIndex"));
        Phone.key(Phone.code(Canvas.DOWN));
        Phone.key(Phone.code(Canvas.DOWN));
        assertEquals(1, Phone.num("menuIndex"));
        Phone.key(Phone.code(Canvas.FIRE));
        Phone.waitState(11);
        assertEquals(1, Phone.num("menuKind"));
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitState(3);
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitState(11);
        assertEquals(0, Phone.num("menuKind"));
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitState(3);
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitState(2);
    }
}
