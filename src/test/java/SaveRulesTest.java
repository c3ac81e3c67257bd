/*
 * Clears level 1 in gem mode, leaves through the top-ten entry to the title, then clears level 1
 * in wood mode, and checks that each save slot holds only its own mode's progress.
 */
import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

/** Each BobbySaveGame slot keeps its own mode's level, time and moves. */
public class SaveRulesTest
{
    private static int[] slot(int id) throws Exception
    {
        byte[] data = Phone.record("BobbySaveGame", id);
        return new int[]{Phone.readInt(data, 0), Phone.readInt(data, 4), Phone.readInt(data, 8)};
    }

    @Test
    public void eachModeKeepsItsOwnSlot() throws Exception
    {
        Phone.start();
        Phone.newGame("拾取宝石");
        Phone.clearLevel();
        // Expected slot: next level 2, the running total time and one move.
        int[] normal = {2, Phone.num("totalTimeMs"), 1};
        assertArrayEquals(normal, slot(1));
        Phone.pastNewBest();
        Phone.pauseMenu("返回主菜单");
        // Leaving after a cleared level passes through the top-ten name entry and list before the
        // title.
        Phone.waitState(9);
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitState(10);
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitState(2);
        Phone.newGame("火海拾木");
        Phone.clearLevel();
        assertArrayEquals(new int[]{2, Phone.num("totalTimeMs"), 1}, slot(2));
        assertArrayEquals(normal, slot(1));
    }
}
