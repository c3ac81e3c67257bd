/*
 * Each timer tick advances the canvas state; only a true result triggers a repaint, which
 * serviceRepaints then completes before returning.
 */
import java.util.TimerTask;

public final class FrameTask extends TimerTask
{
	private GameCanvas canvas;
	
	public FrameTask(GameCanvas canvas) {
		 this.canvas = canvas;
	}
	
	public final void run() {
      if(canvas.runStateTick()) {
        canvas.repaint();
        canvas.serviceRepaints();
      }
	}

}
