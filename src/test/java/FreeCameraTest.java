/*
 * Frees the camera with FIRE, holds arrows until it reaches both far edges, checks the player
 * never moved, then FIRE brings the view back to the player at the top-left start.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 16: FIRE in play frees the camera, the arrows scroll the view, FIRE again follows the player. */
public class FreeCameraTest
{
    @Test
    public void arrowsScrollTheFreeCamera()
    {
        Phone.start();
        Phone.newGame("拾取宝石");
        assertEquals(0, Phone.num("cameraX"));
        Phone.key(Phone.code(Canvas.FIRE));
        Phone.hold(Phone.code(Canvas.RIGHT), () -> Phone.num("cameraX") == Phone.num("maxCameraX"));
        Phone.hold(Phone.code(Canvas.DOWN), () -> Phone.num("cameraY") == Phone.num("maxCameraY"));
        // The arrows moved only the view: the player is still on its start cell.
        assertEquals(1, Phone.num("playerCol"));
        assertEquals(1, Phone.num("playerRow"));
        Phone.key(Phone.code(Canvas.FIRE));
        assertFalse(Phone.flag("freeCamera"));
        assertEquals(0, Phone.num("cameraX"));
        assertEquals(0, Phone.num("cameraY"));
    }
}
