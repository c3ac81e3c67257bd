/**
 * Runs the canvas's game initialisation on its own thread once started.
 */
public final class RenderThread extends Thread
{	
  private GameCanvas canvas;
	
	public RenderThread( GameCanvas canvas ) {
    super();
    
    this.canvas = canvas;
	}
	
	public final void run() {
    canvas.initGame();
	}

}
