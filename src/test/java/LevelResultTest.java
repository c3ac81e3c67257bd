/*
 * Clears level 1 of a gem game and checks the result state, the progress written to the normal
 * save slot, and that leading on starts level 2 afresh.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 5: a cleared level shows its time and moves, saves the progress and leads to the next level. */
public class LevelResultTest
{
    @Test
    public void savesProgressAndGoesOn() throws Exception
    {
        Phone.start();
        Phone.newGame("拾取宝石");
        Phone.clearLevel();
        assertEquals(0, Phone.num("levelPhase"));
        assertEquals(1, Phone.num("levelMoves"));
        assertTrue(Phone.num("levelTimeCode") > 0);
        // Slot 1 holds next level 2, the total time and 1 move; slot 2, the hard slot, stays
        // twelve zero bytes.
        byte[] slot = Phone.record("BobbySaveGame", 1);
        assertEquals(2, Phone.readInt(slot, 0));
        assertEquals(Phone.num("totalTimeMs"), Phone.readInt(slot, 4));
        assertEquals(1, Phone.readInt(slot, 8));
        assertArrayEquals(new byte[12], Phone.record("BobbySaveGame", 2));
        Phone.pastNewBest();
        assertEquals(2, Phone.num("currentLevel"));
        assertEquals(0, Phone.num("levelMoves"));
        assertEquals(2, Phone.num("gemsLeft"));
    }
}
