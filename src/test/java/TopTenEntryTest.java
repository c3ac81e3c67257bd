/*
 * Clears level 1, leaves through the pause menu, changes the first letter in the top-ten name
 * entry and checks the stored list.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 9: leaving a game with a qualifying result asks for a name, then shows the top ten. */
public class TopTenEntryTest
{
    @Test
    public void leavingAfterAClearedLevelEntersTheTopTen() throws Exception
    {
        Phone.start();
        Phone.newGame("拾取宝石");
        Phone.clearLevel();
        Phone.pastNewBest();
        Phone.pauseMenu("返回主菜单");
        Phone.waitState(9);
        assertEquals(0, Phone.num("insertIndex"));
        char[] name = (char[]) Phone.get("nameChars");
        Phone.hold(Phone.code(Canvas.UP), () -> name[0] != 'A');
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitState(10);
        // Each entry is 15 bytes: levels at 0, time at 1, moves at 5 and six name bytes at 9; byte
        // 15 is the next entry's level, 0 here, so the second entry is empty.
        byte[] top = Phone.record("BobbyHighScore", 4);
        assertEquals(1, top[0]);
        assertEquals(Phone.num("totalTimeCode"), Phone.readInt(top, 1));
        assertEquals(1, Phone.readInt(top, 5));
        assertEquals(new String(name), new String(top, 9, 6, "ISO-8859-1"));
        assertEquals(0, top[15]);
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitState(2);
    }
}
