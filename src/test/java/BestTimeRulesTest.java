/*
 * Checks when a cleared level counts as a new per-level best: each case writes a stored best just
 * beside the level's own time and moves, leads on from the result, and notes whether the name
 * editor came up.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A per-level best needs a lower time, or the same time with fewer moves. */
public class BestTimeRulesTest
{
    /** Puts a stored best for the level just cleared, then continues and tells whether it was beaten. */
    private static boolean beats(int timeDelta, int movesDelta)
    {
        // The best arrays are indexed from 0, so level 1 uses slot 0; they are written while the
        // result is still shown, before the press that leads on.
        int level = Phone.num("currentLevel");
        ((int[]) Phone.get("levelBestTimes"))[level - 1] = Phone.num("levelTimeCode") + timeDelta;
        ((int[]) Phone.get("levelBestMoves"))[level - 1] = Phone.num("levelMoves") + movesDelta;
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitFor("the next level or the name editor", () -> Phone.num("state") == 4 || Phone.num("levelPhase") == 1);
        boolean best = Phone.num("levelPhase") == 1;
        if (best)
            Phone.key(Phone.SOFT_LEFT);
        Phone.waitPlay();
        assertEquals(level + 1, Phone.num("currentLevel"));
        return best;
    }

    @Test
    public void lowerTimeOrSameTimeWithFewerMoves()
    {
        Phone.start();
        Phone.newGame("拾取宝石");
        Phone.clearLevel();
        // Equal time and moves is no best; one move fewer is; a time one lower wins even with one
        // move more, so time is compared first.
        assertEquals(false, beats(0, 0));
        Phone.clearLevel();
        assertEquals(true, beats(0, 1));
        Phone.clearLevel();
        assertEquals(true, beats(1, -1));
    }
}
