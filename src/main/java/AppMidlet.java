/*
 * Acts as the MIDlet lifecycle wrapper: the constructor builds the game canvas and starts its
 * thread, startApp shows it, pauseApp hides it and flags suspension, and destroyApp stops the game
 * and clears both static references.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class AppMidlet extends MIDlet {

    private static GameScreen canvas;
    private static Display display;

    public final void startApp() {
        display.setCurrent(canvas);
        canvas.appSuspended = false;
    }

    public final void pauseApp() {
        canvas.hideNotify();
        notifyPaused();
        canvas.appSuspended = true;
    }

    public final void destroyApp(boolean unconditional) {
        // The null checks let destroyApp still finish if the constructor never created the canvas,
        // or if destroyApp runs a second time.
        if (canvas != null) {
            canvas.stopGame();
        }
        canvas = null;
        if (display != null) {
            display.setCurrent(null);
        }
        display = null;
        notifyDestroyed();
    }

    public AppMidlet() {
        display = Display.getDisplay(this);
        try {
            canvas = new GameScreen(this);
            canvas.gameThread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
