/*
 * Goes through the pause menu within one level: pause and continue, the ten help pages, the sound
 * toggle with its stored byte, a restart that puts back the gem already taken, and the return to
 * the title.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 8: the pause menu pauses and continues, restarts the level, shows help, sets sound, quits. */
public class PauseMenuTest
{
    @Test
    public void everyPauseEntryWorks() throws Exception
    {
        Phone.start();
        Phone.newGame("拾取宝石");
        // Taking the first gem beforehand lets the restart show gemsLeft back at 2.
        Phone.walk(Canvas.RIGHT, 2, 1);
        Phone.pauseMenu("暂停");
        Phone.waitState(5);
        Phone.pauseMenu("继续");
        Phone.waitState(4);

        Phone.pauseMenu("帮助");
        Phone.waitState(14);
        Phone.key(Phone.code(Canvas.LEFT));
        assertEquals(0, Phone.num("helpPage"));
        // Ten RIGHT presses from page 0 stop at the last page, 9, just as LEFT at page 0 stays
        // put.
        for (int page = 1; page <= 10; page++)
            Phone.key(Phone.code(Canvas.RIGHT));
        assertEquals(9, Phone.num("helpPage"));
        assertEquals(2, Phone.num("helpIconCount"));
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitState(6);

        Phone.select("声音 关闭");
        Phone.waitFor("sound off", () -> !Phone.flag("soundOn"));
        assertArrayEquals(new byte[]{0}, Phone.record("BobbyOptions", 1));
        Phone.select("重启关卡");
        Phone.waitFor("the restart", () -> Phone.num("playerAnim") == 5);
        Phone.waitPlay();
        assertEquals(1, Phone.num("playerCol"));
        assertEquals(2, Phone.num("gemsLeft"));

        Phone.pauseMenu("返回主菜单");
        Phone.waitState(2);
        assertFalse(Phone.flag("soundOn"));
    }
}
