/*
 * Opens the top ten in wood mode, scrolls to its last page and back to the top, then reopens it in
 * gem mode to see hardMode follow the choice.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 10: the top ten of each mode scrolls and goes back to the main menu. */
public class TopTenTest
{
    @Test
    public void listsEachModeAndScrolls()
    {
        Phone.start();
        Phone.mainMenu();
        Phone.select("积分排名");
        Phone.waitState(11);
        Phone.select("火海拾木");
        Phone.waitState(10);
        assertTrue(Phone.flag("hardMode"));
        assertEquals(20, Phone.num("listCount"));
        // The last scroll position puts the twentieth row at the bottom: 20 rows less those on
        // screen.
        Phone.hold(Phone.code(Canvas.DOWN), () -> Phone.num("listScroll") == 20 - Phone.num("visibleRows"));
        Phone.hold(Phone.code(Canvas.UP), () -> Phone.num("listScroll") == 0);
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitState(3);
        Phone.select("积分排名");
        Phone.waitState(11);
        Phone.select("拾取宝石");
        Phone.waitState(10);
        assertFalse(Phone.flag("hardMode"));
    }
}
