/*
 * Clears level 1, changes two letters and blanks the last one in the name editor, confirms, and
 * reads the per-level best back from BobbyHighScore.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 6: a new per-level best asks for a name and is kept in BobbyHighScore. */
public class LevelBestTest
{
    @Test
    public void namesAndKeepsTheBest() throws Exception
    {
        Phone.start();
        Phone.newGame("拾取宝石");
        Phone.clearLevel();
        int time = Phone.num("levelTimeCode");
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitFor("the name editor", () -> Phone.num("levelPhase") == 1);
        // The game's own array, so the hold conditions below see each letter change as it happens.
        char[] name = (char[]) Phone.get("nameChars");
        Phone.key(Phone.code(Canvas.LEFT));
        assertEquals(0, Phone.num("nameCursor"));
        // UP and DOWN change the letter under the cursor; each hold lasts only until it differs
        // from A.
        Phone.hold(Phone.code(Canvas.UP), () -> name[0] != 'A');
        Phone.key(Phone.code(Canvas.RIGHT));
        Phone.hold(Phone.code(Canvas.DOWN), () -> name[1] != 'A');
        // Five steps right from the second letter stop at 5, the sixth and last letter.
        for (int i = 0; i < 5; i++)
            Phone.key(Phone.code(Canvas.RIGHT));
        assertEquals(5, Phone.num("nameCursor"));
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals(' ', name[5]);
        String named = new String(name);
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitPlay();
        assertEquals(2, Phone.num("currentLevel"));
        // Record 2 holds level 1's time at byte 0, moves at 4 and the six name bytes at 8; record
        // 1 holds the name alone.
        byte[] bests = Phone.record("BobbyHighScore", 2);
        assertEquals(time, Phone.readInt(bests, 0));
        assertEquals(1, Phone.readInt(bests, 4));
        assertEquals(named, new String(bests, 8, 6, "ISO-8859-1"));
        assertEquals(named, new String(Phone.record("BobbyHighScore", 1), "ISO-8859-1"));
    }
}
