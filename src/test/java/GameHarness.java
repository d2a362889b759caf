import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/** Runs CMIDlet in MicroEmulator's headless mode and presses its keys frame by frame. */
public abstract class GameHarness {

    static final int UP = -1, DOWN = -2, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static final int MAIN_MENU = 1, OPTIONS = 2, PLAY = 4, CHAPTER_SELECT = 7, CHAPTER_VIEW = 9,
            CODE_ENTRY = 10, RESET_CONFIRM = 17, ENDING = 18;

    MainScreen screen;

    interface Condition {
        boolean holds() throws Exception;
    }

    /** Starts the application with an empty record store and leads it through the intro to the main menu. */
    void start() throws Exception {
        Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system",
                "--propertiesjad", "target/classes/META-INF/MANIFEST.MF", "CMIDlet" });
        toMainMenu();
    }

    /** Ends the application and starts it again on the same record store. */
    void restart() throws Exception {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        toMainMenu();
    }

    private void toMainMenu() throws Exception {
        final MainScreen old = screen;
        until(() -> {
            MIDlet midlet = MIDletBridge.getCurrentMIDlet();
            return midlet instanceof CMIDlet && Display.getDisplay(midlet).getCurrent() != old
                    && Display.getDisplay(midlet).getCurrent() instanceof MainScreen;
        });
        screen = (MainScreen) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
        // The last intro panel stays until fire is pressed
        until(() -> get("frameCounter").equals(new Character((char) 168)));
        press(FIRE);
        until(() -> state() == MAIN_MENU);
    }

    @After
    public void stop() {
        if (screen != null)
            screen.running = false;
    }

    /** Presses each key on a frame of its own and waits until that frame has ended. */
    void press(int... keys) throws Exception {
        for (int key : keys) {
            screen.keyPressed(key);
            until(() -> screen.pressedKeys.isEmpty());
        }
    }

    /** Waits, at frame boundaries, until the condition holds. */
    void until(Condition condition) throws Exception {
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            if (screen == null ? condition.holds() : atFrameBoundary(condition))
                return;
        }
        fail("timed out");
    }

    private boolean atFrameBoundary(Condition condition) throws Exception {
        synchronized (screen) {
            return condition.holds();
        }
    }

    /** Waits for the main menu and picks its row, counted from 0. */
    void choose(int row) throws Exception {
        until(() -> state() == MAIN_MENU);
        for (int i = 0; i < row; i++)
            press(DOWN);
        press(FIRE);
    }

    /** Sets progress between two frames. */
    void setProgress(int progress) {
        synchronized (screen) {
            screen.progress = (char) progress;
        }
    }

    int state() throws Exception {
        return ((Character) get("menuState")).charValue();
    }

    String[] lines() throws Exception {
        return (String[]) get("lines");
    }

    Object get(String name) throws Exception {
        Field field = MainScreen.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(screen);
    }

    /** The progress stored in the record, or -1 without a record. */
    int savedProgress() throws Exception {
        String[] names = RecordStore.listRecordStores();
        if (names == null)
            return -1;
        RecordStore store = RecordStore.openRecordStore(names[0], false);
        try {
            return new DataInputStream(new ByteArrayInputStream(store.getRecord(1))).readInt();
        } finally {
            store.closeRecordStore();
        }
    }
}
