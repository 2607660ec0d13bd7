import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the game canvas on the first start and starts its loop, which shows it full screen.
 * Pausing posts event 1, resuming event 2; destroying saves through event 3.
 */
public class GameMIDlet extends MIDlet {

    private MainCanvas canvas;

    protected void startApp() {
        if (canvas == null) {
            canvas = new MainCanvas(this);
            canvas.startLoop();
        } else {
            canvas.postEvent(2);
        }
    }

    protected void pauseApp() {
        if (canvas != null) {
            canvas.postEvent(1);
        }
    }

    protected void destroyApp(boolean unconditional) {
        if (canvas != null) {
            canvas.shutdown();
        }
    }
}
