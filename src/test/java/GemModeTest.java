/*
 * Starts a gem-mode game and walks level 1's row: a refused step up counts nothing, each of the
 * two gem cells lowers gemsLeft, and the exit is reached in a single move.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 3: a new gem-mode game starts at level 1; gems are counted and the exit ends the level. */
public class GemModeTest
{
    @Test
    public void walksPastTheGemsToTheExit()
    {
        Phone.start();
        Phone.newGame("拾取宝石");
        assertFalse(Phone.flag("hardMode"));
        assertEquals(1, Phone.num("currentLevel"));
        assertEquals(2, Phone.num("gemsLeft"));
        Phone.refused(Canvas.UP);
        assertEquals(1, Phone.num("playerRow"));
        assertEquals(0, Phone.num("levelMoves"));
        Phone.walk(Canvas.RIGHT, 2, 1);
        assertEquals(1, Phone.num("gemsLeft"));
        Phone.walk(Canvas.RIGHT, 3, 1);
        assertEquals(0, Phone.num("gemsLeft"));
        Phone.clearLevel();
        // The whole straight run right, gems and exit included, counts as one move.
        assertEquals(1, Phone.num("levelMoves"));
    }
}
