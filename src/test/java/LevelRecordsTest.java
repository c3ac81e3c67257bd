/*
 * Opens the per-level list for each mode from the main menu: 60 entries in gem mode, 40 in wood
 * mode, which opens unscrolled although the first list was scrolled.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 11: the per-level records of each mode scroll and go back to the main menu. */
public class LevelRecordsTest
{
    @Test
    public void listsEachModeAndScrolls()
    {
        Phone.start();
        Phone.mainMenu();
        Phone.select("关卡排名");
        Phone.waitState(11);
        Phone.select("拾取宝石");
        Phone.waitState(8);
        assertEquals(60, Phone.num("listCount"));
        // Holds DOWN until the list has moved at least two rows; soft-right then leads back to the
        // main menu.
        Phone.hold(Phone.code(Canvas.DOWN), () -> Phone.num("listScroll") >= 2);
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitState(3);
        Phone.select("关卡排名");
        Phone.waitState(11);
        Phone.select("火海拾木");
        Phone.waitState(8);
        assertEquals(40, Phone.num("listCount"));
        assertEquals(0, Phone.num("listScroll"));
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitState(3);
    }
}
