/*
 * Loads a hard-mode save at level 20, clears it, and follows the screens through the level result,
 * the name editor, the end screen and the top-ten name entry.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 15: clearing the last level empties its slot, shows the end screen, then the top-ten check. */
public class LastLevelTest
{
    @Test
    public void endScreenThenTopTen() throws Exception
    {
        Phone.start();
        // Normal slot empty and hard slot at level 20 with 1000 ms and 5 moves, so loading skips
        // the mode prompt.
        Phone.save(0, 0, 0, 20, 1000, 5);
        Phone.mainMenu();
        Phone.select("装载游戏");
        Phone.waitPlay();
        assertTrue(Phone.flag("hardMode"));
        assertEquals(20, Phone.num("currentLevel"));
        Phone.clearLevel();
        assertArrayEquals(new byte[12], Phone.record("BobbySaveGame", 2));
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitFor("the name editor", () -> Phone.num("levelPhase") == 1);
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitState(12);
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitState(9);
        assertEquals(0, Phone.num("insertIndex"));
        // The saved 5 moves plus the one-move run through level 20 give 6, and the empty top ten
        // takes it first.
        assertEquals(6, Phone.num("totalMoves"));
    }
}
