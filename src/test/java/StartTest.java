import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Job 1: logo and splash, the loading bar, then the title with the walking player. */
public class StartTest
{
    @Test
    public void splashLoadingThenTitleWithWalkingPlayer()
    {
        Phone.start();
        assertEquals(1, Phone.num("splashStage"));
        assertNull(Phone.get("logoImage"));
        assertNull(Phone.get("splashImage"));
        assertEquals(100, Phone.num("loadProgress"));
        int x = Phone.num("playerPixelX");
        Phone.waitFor("the title player to walk", () -> Phone.num("playerPixelX") != x);
        assertEquals(2, Phone.num("state"));
    }
}
