/*
 * Plays wood-mode level 1, whose first cell on the row is tile 45: crossing it turns it to 46, and
 * the way back onto it is refused.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 4: a new wood-mode game plays the egg levels, and wood once crossed can't be crossed again. */
public class WoodModeTest
{
    @Test
    public void crossedWoodStaysClosed()
    {
        Phone.start();
        Phone.newGame("火海拾木");
        assertTrue(Phone.flag("hardMode"));
        assertEquals(1, Phone.num("currentLevel"));
        assertEquals(45, Phone.tile(2, 1));
        assertEquals(2, Phone.num("gemsLeft"));
        Phone.walk(Canvas.RIGHT, 2, 1);
        Phone.walk(Canvas.RIGHT, 3, 1);
        // gemsLeft falls to 1 after the two steps and to 0 once the exit is reached.
        assertEquals(1, Phone.num("gemsLeft"));
        assertEquals(46, Phone.tile(2, 1));
        Phone.refused(Canvas.LEFT);
        assertEquals(3, Phone.num("playerCol"));
        Phone.clearLevel();
        assertEquals(0, Phone.num("gemsLeft"));
    }
}
