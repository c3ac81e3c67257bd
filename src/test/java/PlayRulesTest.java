/*
 * Each test lays its own grid over level 1 with the player on the 'S' cell at column 1, row 1, and
 * checks one rule through the tile ids and counters that change. The first test starts a game and
 * later ones restart the level from the pause menu, so the tests share one running game and each
 * begins on a freshly loaded level.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/** Job 17: the tile rules and the move count, each on a grid of its own in place of level 1. */
public class PlayRulesTest
{
    /** A new game the first time, else the level restarted from the pause menu. */
    @Before
    public void freshLevel()
    {
        if (Phone.canvas == null)
        {
            Phone.start();
            Phone.newGame("拾取宝石");
            return;
        }
        Phone.pauseMenu("重启关卡");
        Phone.waitFor("the restart", () -> Phone.num("playerAnim") == 5);
        Phone.waitPlay();
    }

    @Test
    public void aTrapLeftKillsAndRestarts()
    {
        // 't' is 30: it stays 30 while stood on, turns to 31 once left, and walking back onto 31
        // brings the restart.
        Phone.grid("", "#St..");
        Phone.walk(Canvas.RIGHT, 2, 1);
        assertEquals(30, Phone.tile(2, 1));
        Phone.walk(Canvas.RIGHT, 3, 1);
        assertEquals(31, Phone.tile(2, 1));
        Phone.hold(Phone.code(Canvas.LEFT), () -> Phone.num("playerAnim") == 5);
        Phone.waitPlay();
        assertEquals(1, Phone.num("playerCol"));
        // Reads 19 after the restart, so the grid's trap went with it.
        assertEquals(19, Phone.tile(2, 1));
    }

    @Test
    public void keyOpensItsLockOnlyWhileCounted()
    {
        // Two 'A' locks (33) in a row and one 'a' key (32) below the start.
        Phone.grid("", "#SAA.", "#a...");
        Phone.refused(Canvas.RIGHT);
        assertEquals(1, Phone.num("playerCol"));
        Phone.walk(Canvas.DOWN, 1, 2);
        assertEquals(1, Phone.num("keyCountA"));
        // The key is counted and its cell turns to floor, 18.
        assertEquals(18, Phone.tile(1, 2));
        Phone.walk(Canvas.UP, 1, 1);
        Phone.walk(Canvas.RIGHT, 2, 1);
        assertEquals(0, Phone.num("keyCountA"));
        assertEquals(18, Phone.tile(2, 1));
        // With the count back at 0 the second lock refuses.
        Phone.refused(Canvas.RIGHT);
        assertEquals(2, Phone.num("playerCol"));
    }

    @Test
    public void aBeltCarriesForNoMoveAndCantBeWalkedAgainst()
    {
        // Two '>' belts (41): stepping onto the first carries the player on to column 4 within
        // that single move.
        Phone.grid("", "#S>>..");
        Phone.hold(Phone.code(Canvas.RIGHT), () -> Phone.num("playerCol") == 2);
        Phone.waitFor("the carry", () -> Phone.num("playerCol") == 4 && Phone.num("moveTicks") == 0);
        assertEquals(1, Phone.num("levelMoves"));
        // Column 3 is a belt pointing right, so walking left onto it is refused.
        Phone.refused(Canvas.LEFT);
        assertEquals(4, Phone.num("playerCol"));
    }

    @Test
    public void aBeltSwitchReversesEveryBeltOnce()
    {
        // The 'o' switch (38) turns to 39 when stepped on, and '<' 40 and '^' 42 become 41 and 43.
        Phone.grid("", "#So.<^", "#.....");
        Phone.walk(Canvas.RIGHT, 2, 1);
        assertEquals(39, Phone.tile(2, 1));
        assertEquals(41, Phone.tile(4, 1));
        assertEquals(43, Phone.tile(5, 1));
        Phone.walk(Canvas.DOWN, 2, 2);
        Phone.walk(Canvas.UP, 2, 1);
        // Stepping on the switch again, now 39, leaves the belts as they are.
        assertEquals(41, Phone.tile(4, 1));
    }

    @Test
    public void rotatingStonesPassOnOpenSidesTurnWhenLeftAndOnTheSwitch()
    {
        // Stone '5' (28) lets the player in from the left but not down out of it, stone '1' (24)
        // refuses entry from above, and 'r' (22) is the switch.
        Phone.grid("", "#S5.", "#1.r");
        Phone.refused(Canvas.DOWN);
        Phone.walk(Canvas.RIGHT, 2, 1);
        Phone.refused(Canvas.DOWN);
        assertEquals(28, Phone.tile(2, 1));
        Phone.walk(Canvas.RIGHT, 3, 1);
        // Leaving the stone turns it from 28 to 29, which then refuses entry from the right.
        assertEquals(29, Phone.tile(2, 1));
        Phone.refused(Canvas.LEFT);
        Phone.walk(Canvas.DOWN, 3, 2);
        // Stepping on 'r' turns it to 23 and turns every stone once more: 29 back to 28, 24 to 25.
        assertEquals(28, Phone.tile(2, 1));
        assertEquals(25, Phone.tile(1, 2));
        assertEquals(23, Phone.tile(3, 2));
    }

    @Test
    public void aStraightRunIsOneMoveAndEachTurnOneMore()
    {
        // Right two cells is move 1, down two is move 2, left one is move 3.
        Phone.grid("", "#S...", "#....", "#....");
        Phone.walk(Canvas.RIGHT, 3, 1);
        assertEquals(1, Phone.num("levelMoves"));
        Phone.walk(Canvas.DOWN, 3, 3);
        assertEquals(2, Phone.num("levelMoves"));
        Phone.walk(Canvas.LEFT, 2, 3);
        assertEquals(3, Phone.num("levelMoves"));
    }
}
