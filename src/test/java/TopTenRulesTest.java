/*
 * Fills six top-ten entries around the player's own result of one level, then checks where that
 * result goes in and that the entries below it shift down.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The top ten ranks more levels, then less time, then fewer moves; an equal result goes after its tie. */
public class TopTenRulesTest
{
    @Test
    public void ranksByLevelsTimeMovesAndAfterATie() throws Exception
    {
        Phone.start();
        Phone.newGame("拾取宝石");
        Phone.clearLevel();
        Phone.pastNewBest();
        int time = Phone.num("totalTimeCode");
        int moves = Phone.num("totalMoves");
        byte[] levels = (byte[]) Phone.get("scoreLevels");
        int[] times = (int[]) Phone.get("scoreTimes");
        int[] counts = (int[]) Phone.get("scoreMoves");
        // Ranked before the result: more levels, less time, fewer moves, and an exact tie; after
        // it: more moves, then more time, so it goes in at index 4.
        int[][] entries = {{2, time + 5, moves + 5}, {1, time - 1, moves + 5}, {1, time, moves - 1}, {1, time, moves}, {1, time, moves + 1}, {1, time + 1, 0}};
        for (int i = 0; i < entries.length; i++)
        {
            levels[i] = (byte) entries[i][0];
            times[i] = entries[i][1];
            counts[i] = entries[i][2];
        }
        Phone.pauseMenu("返回主菜单");
        Phone.waitState(9);
        assertEquals(4, Phone.num("insertIndex"));
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitState(10);
        byte[] top = Phone.record("BobbyHighScore", 4);
        int[] expected = {moves + 5, moves + 5, moves - 1, moves, moves, moves + 1, 0};
        for (int i = 0; i < expected.length; i++)
            assertEquals(expected[i], Phone.readInt(top, i * 15 + 5));
        assertEquals(time + 1, Phone.readInt(top, 6 * 15 + 1));
    }
}
