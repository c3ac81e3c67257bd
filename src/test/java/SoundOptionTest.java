/*
 * Turns sound off from the main menu, checks the label and the stored byte, quits and starts again
 * to see the setting read back.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Job 12: sound on/off from the main menu is kept in BobbyOptions across starts. */
public class SoundOptionTest
{
    @Test
    public void soundOffOutlivesARestart() throws Exception
    {
        Phone.start();
        assertArrayEquals(new byte[]{1}, Phone.record("BobbyOptions", 1));
        Phone.mainMenu();
        Phone.select("声音 关闭");
        Phone.waitFor("sound off", () -> !Phone.flag("soundOn"));
        assertEquals("声音 开启", ((String[]) Phone.get("menuLabels"))[3]);
        assertArrayEquals(new byte[]{0}, Phone.record("BobbyOptions", 1));
        Phone.select("退出游戏");
        // The second start re-initialises the MIDlet on the same emulator, whose in-memory store
        // still holds the 0.
        Phone.start();
        assertFalse(Phone.flag("soundOn"));
    }
}
