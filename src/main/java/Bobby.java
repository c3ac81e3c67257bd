import java.util.Timer;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Bobby extends MIDlet
{
	public Display display = Display.getDisplay( this );
	private GameCanvas canvas = new GameCanvas(this);
	private Timer timer;
	private FrameTask frameTask;
    
  public final void startApp() {
      display.setCurrent(canvas);
      canvas.setBacklight();
          
      //start timer
      startTimer();
  }
  
  public final void pauseApp() {}

  public final void destroyApp(boolean unconditional) {
      if (timer != null)
          timer.cancel();
  }
    
  public final void exitApp() {
    // notifyDestroyed does not call destroyApp, so it is called here first.
    destroyApp(true);
    notifyDestroyed();
  }
  
    /**
     * Each call cancels the running Timer, then makes a new Timer and FrameTask; the first tick
     * runs immediately.
     */
    public final void startTimer() {
        if (timer != null)
            timer.cancel();
        timer = new Timer();
        frameTask = new FrameTask(canvas);
        timer.schedule(frameTask, 0, 25); //tick every 25 ms, 40 times per second
    }

}
