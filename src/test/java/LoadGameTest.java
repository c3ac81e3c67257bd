/*
 * Checks the main menu without and with a save, then loads the hard slot from the mode prompt that
 * two filled slots bring up.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 7: the load entry appears only with a save, and with both slots filled asks for the mode. */
public class LoadGameTest
{
    @Test
    public void continuesTheChosenSlot() throws Exception
    {
        Phone.start();
        Phone.mainMenu();
        assertEquals("新游戏", ((String[]) Phone.get("menuLabels"))[0]);
        // Back to the title, so the next mainMenu() builds the menu after the save exists, now one
        // entry longer.
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitState(2);
        Phone.save(3, 5000, 7, 5, 9000, 11);
        Phone.mainMenu();
        assertEquals(8, Phone.num("menuCount"));
        Phone.select("装载游戏");
        Phone.waitState(11);
        Phone.select("火海拾木");
        Phone.waitPlay();
        assertTrue(Phone.flag("hardMode"));
        assertEquals(5, Phone.num("currentLevel"));
        assertEquals(9000, Phone.num("totalTimeMs"));
        assertEquals(11, Phone.num("totalMoves"));
    }
}
