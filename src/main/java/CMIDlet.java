import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet that the MIDP host starts: it shows the menu screen and runs its frame loop. */
public final class CMIDlet extends MIDlet {

    private MainScreen screen;

    protected void startApp() {
        if (screen == null) {
            screen = new MainScreen(this);
            Display.getDisplay(this).setCurrent(screen);
            new Thread(screen).start();
        }
    }

    /** The host hides the application: the screen is told as when it is hidden. */
    protected void pauseApp() {
        screen.hideNotify();
    }

    protected void destroyApp(boolean unconditional) {
        screen.running = false;
    }

    /** Called by the EXIT_APP state once it has saved: ends the application. */
    public void goBack() {
        destroyApp(true);
        notifyDestroyed();
    }
}
