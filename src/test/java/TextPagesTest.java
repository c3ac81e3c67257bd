/*
 * Opens the help page from the main menu, scrolls it one row within its bounds, goes back, and
 * opens the about page to see it starts unscrolled with its own text.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 13: the help and about pages scroll and go back to the main menu. */
public class TextPagesTest
{
    @Test
    public void helpScrollsAndAboutShows()
    {
        Phone.start();
        Phone.mainMenu();
        Phone.select("游戏帮助");
        Phone.waitState(13);
        // Both pages are shown through currentText, so the object it holds tells which one is up.
        assertSame(Phone.get("helpText"), Phone.get("currentText"));
        // How many lines the help text takes depends on the machine's font; two rows always scroll.
        Phone.set("visibleRows", 2);
        // UP at the top keeps textScroll at 0; one DOWN moves it to 1.
        Phone.key(Phone.code(Canvas.UP));
        assertEquals(0, Phone.num("textScroll"));
        Phone.key(Phone.code(Canvas.DOWN));
        assertEquals(1, Phone.num("textScroll"));
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitState(3);
        Phone.select("关于游戏");
        Phone.waitState(13);
        assertSame(Phone.get("aboutText"), Phone.get("currentText"));
        assertEquals(0, Phone.num("textScroll"));
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitState(3);
    }
}
