/*
 * Provides a full-screen GameCanvas base class. Its run loop takes at most one queued key per 80
 * ms frame, maps it to a small key code, calls the subclass's runStateMachine while holding the
 * screen's lock, and then flushes the off-screen buffer. Around that loop it offers helpers the
 * state machine calls: a text table loaded on first use, word wrapping, a ten-slot sprite cache,
 * one-record persistence through paired begin and end calls, and a set of flags. The read and
 * write helpers share the store and stream fields, so each beginRead is followed by its reads and
 * endRead, and each beginWrite by its writes and endWrite, without interleaving.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/** The full-screen canvas under MainScreen: frame loop, keys, texts, sprites and the record store. */
public abstract class BaseScreen extends GameCanvas implements Runnable {

    /** Length of one frame in milliseconds. */
    private static final int FRAME_MS = 80;

    public final CMIDlet midlet;
    public final Graphics graphics;
    public final int width;
    public final int height;

    // =========================================================================
    // Keys of this frame: 1 up, 2 down, 5 fire, 10 left soft key, 11 right
    // soft key; lastInput is the raw MIDP key code. 0 is no key.
    // =========================================================================
    public int keyCode;
    /**
     * Set from the queue at the start of a frame and cleared at its end, so a key is seen only in
     * the frame that takes it.
     */
    public int lastInput;
    /** Raw key codes pressed and not yet read, one a frame. */
    final Vector pressedKeys = new Vector();
    /**
     * Volatile because it is cleared from other threads, such as destroyApp or the test harness,
     * and read by the loop once per frame.
     */
    volatile boolean running = true;

    public boolean soundEnabled;
    public boolean vibrationEnabled;
    private int level;

    /**
     * Maps an Integer id to Boolean.TRUE; only the key's presence counts, so setting a flag twice
     * is the same as setting it once.
     */
    private final Hashtable flags = new Hashtable();
    /**
     * Stays null until the first getText call, which then fills the whole table at once.
     */
    private Hashtable texts;
    /**
     * Indexed by image id, so loadSprite accepts ids 0 to 9 only; a larger id throws
     * ArrayIndexOutOfBoundsException.
     */
    private final Sprite[] sprites = new Sprite[10];

    /**
     * Shared by the read and write paths; in is set by beginRead, and outBytes and out are set by
     * beginWrite.
     */
    private RecordStore store;
    private DataInputStream in;
    private ByteArrayOutputStream outBytes;
    private DataOutputStream out;

    protected BaseScreen(CMIDlet midlet) {
        // Passing false keeps key events delivered to keyPressed, which is how keys reach the
        // frame queue.
        super(false);
        // Full-screen mode is switched on before the size is read, so width and height cover the
        // whole display.
        setFullScreenMode(true);
        this.midlet = midlet;
        width = getWidth();
        height = getHeight();
        // The GameCanvas buffer graphics; what is drawn on it appears only when run calls
        // flushGraphics.
        graphics = getGraphics();
    }

    /** Runs one state machine step a frame. */
    public abstract void runStateMachine();

    /** The frame loop: it runs until the MIDlet is destroyed. A frame holds this screen's lock. */
    public void run() {
        while (running) {
            long start = System.currentTimeMillis();
            // Holding the screen's lock makes a frame atomic to any code that synchronizes on the
            // screen, as the test harness does, so such code sees state only between frames.
            synchronized (this) {
                // keyPressed adds to this Vector from the event thread without the lock. Only the
                // first key is taken, so several fast presses are spread over several frames
                // instead of being dropped.
                if (!pressedKeys.isEmpty()) {
                    lastInput = ((Integer) pressedKeys.firstElement()).intValue();
                    pressedKeys.removeElementAt(0);
                }
                // 0 is not a key code, and getGameAction rejects codes that are not valid keys, so
                // an empty frame skips the call.
                int action = lastInput == 0 ? 0 : getGameAction(lastInput);
                // Soft keys are matched by raw code first because they are not game actions; for
                // example, raw -6 gives keyCode 10. Digits and other keys leave keyCode 0 but stay
                // readable in lastInput.
                if (lastInput == -6) keyCode = 10;
                else if (lastInput == -7) keyCode = 11;
                else if (action == UP) keyCode = 1;
                else if (action == DOWN) keyCode = 2;
                else if (action == FIRE) keyCode = 5;
                runStateMachine();
                // Both values are cleared after the step so a key acts in one frame only.
                keyCode = 0;
                lastInput = 0;
            }
            flushGraphics();
            // Sleeps for the rest of the frame. A 30 ms step sleeps 50 ms, while a 100 ms step
            // gives -20 and sleeps 1 ms, with no catching up.
            long rest = FRAME_MS - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(rest > 0 ? rest : 1);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Runs on the event thread and only queues the code, so a key never changes state in the
     * middle of a frame.
     */
    protected void keyPressed(int key) {
        pressedKeys.addElement(new Integer(key));
    }

    // =========================================================================
    // Drawing: the layout is made for a 128 x 160 screen
    // =========================================================================
    public int scaleX(int x) {
        // Multiplies before dividing to keep precision. On a 240 px wide screen, x 64 gives 64 *
        // 240 / 128 = 120.
        return x * width / 128;
    }

    public int scaleY(int y) {
        // On a 320 px high screen, y 80 gives 80 * 320 / 160 = 160; integer division truncates.
        return y * height / 160;
    }

    public void invalidate(int x, int y, int w, int h) {
        repaint(x, y, w, h);
    }

    /** Resets the clip before the frame's text is drawn. */
    public void beginFrame() {
        // Opens the clip to the full screen so a clip left from earlier drawing cannot cut off the
        // text.
        graphics.setClip(0, 0, width, height);
    }

    public void drawText(String text, int x, int y, Graphics g, int color) {
        // Draws on the Graphics that is passed in, not necessarily on this screen's buffer.
        g.setColor(color);
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** Draws the soft-key labels on a bar at the bottom; a null label is not drawn. */
    public void drawFrame(String leftLabel, String rightLabel, boolean fillBar, int barColor, boolean darkLabels) {
        // The bar is one line of whatever font is set on graphics at this moment. With a 16 px
        // font on a 160 px screen, barY is 144 and the bar is 16 px tall.
        int barY = height - graphics.getFont().getHeight();
        if (fillBar) {
            graphics.setColor(barColor);
            graphics.fillRect(0, barY, width, height - barY);
        }
        graphics.setColor(darkLabels ? 0x000000 : 0xFFFFFF);
        if (leftLabel != null)
            graphics.drawString(leftLabel, 2, barY, Graphics.TOP | Graphics.LEFT);
        if (rightLabel != null)
            graphics.drawString(rightLabel, width - 2, barY, Graphics.TOP | Graphics.RIGHT);
    }

    // =========================================================================
    // Texts: the table /texts.txt, UTF-8, one "id=text" a line
    // =========================================================================
    public String getText(int id) {
        if (texts == null) {
            texts = new Hashtable();
            try {
                InputStream stream = getClass().getResourceAsStream("/texts.txt");
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                // Collects all the bytes before decoding, so a multibyte UTF-8 character is never
                // split.
                for (int b = stream.read(); b != -1; b = stream.read())
                    bytes.write(b);
                stream.close();
                Vector lines = split(new String(bytes.toByteArray(), "UTF-8"), '\n');
                for (int i = 0; i < lines.size(); i++) {
                    String line = (String) lines.elementAt(i);
                    // Requiring eq > 0 skips blank lines and lines with no id before the '='. The
                    // id must be a decimal integer, or parseInt throws NumberFormatException.
                    int eq = line.indexOf('=');
                    if (eq > 0)
                        texts.put(new Integer(Integer.parseInt(line.substring(0, eq))), replace(line.substring(eq + 1), "\\n", "\n"));
                }
            } catch (IOException e) {
                throw new RuntimeException(e.toString());
            }
        }
        // An unknown id gives null, which buildLines turns into its fallback.
        return (String) texts.get(new Integer(id));
    }

    /** The parts of text between each separator. */
    private static Vector split(String text, char separator) {
        Vector parts = new Vector();
        // The loop runs while start <= length, so empty parts are kept. "a\n" gives "a" and "",
        // and an empty text gives one empty part.
        for (int start = 0, end; start <= text.length(); start = end + 1) {
            end = text.indexOf(separator, start);
            if (end == -1) end = text.length();
            parts.addElement(text.substring(start, end));
        }
        return parts;
    }

    private static String replace(String text, String from, String to) {
        int at = text.indexOf(from);
        // Searches only the rest after each match, so replaced text is never searched again. For
        // example, a\\nb\\nc becomes three lines.
        return at == -1 ? text : text.substring(0, at) + to + replace(text.substring(at + from.length()), from, to);
    }

    /** Text id split at its line breaks and wrapped to the screen width, or fallback without it. */
    public String[] buildLines(int id, String[] fallback) {
        String text = getText(id);
        if (text == null)
            return fallback;
        // Lines are measured in the small proportional font, not the font set on graphics, so they
        // fit the width only when drawn in that font.
        Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        Vector paragraphs = split(text, '\n');
        Vector lines = new Vector();
        for (int i = 0; i < paragraphs.size(); i++) {
            Vector words = split((String) paragraphs.elementAt(i), ' ');
            String line = "";
            for (int j = 0; j < words.size(); j++) {
                String word = (String) words.elementAt(j);
                // A word starts a new line only when the current line is not empty, so a single
                // word wider than the screen stays whole on its own line.
                if (line.length() > 0 && font.stringWidth(line + " " + word) > width) {
                    lines.addElement(line);
                    line = word;
                } else
                    line = line.length() > 0 ? line + " " + word : word;
            }
            // Each paragraph adds its last line even when it is empty, so a blank line in the text
            // becomes an empty entry.
            lines.addElement(line);
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    // =========================================================================
    // Sprites: image /<id>.png, loaded once
    // =========================================================================
    public Sprite loadSprite(int id) {
        // Loads /3.png for id 3 on first use; later calls return the cached Sprite.
        if (sprites[id] == null) {
            try {
                sprites[id] = new Sprite(Image.createImage("/" + id + ".png"), graphics);
            } catch (IOException e) {
                throw new RuntimeException(e.toString());
            }
        }
        return sprites[id];
    }

    public Sprite releaseSprite(Sprite sprite) {
        // Clears every slot that holds this sprite and returns null, so a caller can write s =
        // releaseSprite(s).
        for (int i = 0; i < sprites.length; i++)
            if (sprites[i] == sprite) sprites[i] = null;
        return null;
    }

    public void unloadResources() {
        // Drops all cached references; the next loadSprite reads the image again.
        for (int i = 0; i < sprites.length; i++)
            sprites[i] = null;
    }

    /** Draws the sprite centred on the screen in each direction asked, moved by x, y. */
    public void drawSprite(Sprite sprite, int x, int y, boolean centerX, int mirror, boolean centerY, int anchor) {
        // Example: on a 128 px wide screen, a 40 px sprite with centerX and x 5 is drawn at (128 -
        // 40) / 2 + 5 = 49. Note the argument order: centerX, mirror, centerY.
        sprite.draw((centerX ? (width - sprite.width) / 2 : 0) + x, (centerY ? (height - sprite.height) / 2 : 0) + y, mirror, anchor);
    }

    // =========================================================================
    // Record store: one record a store
    // =========================================================================
    public boolean beginRead(String storeName) {
        try {
            // With createIfNecessary false, a missing store throws RecordStoreNotFoundException,
            // which is a RecordStoreException, so the method returns false and the caller keeps
            // its defaults.
            store = RecordStore.openRecordStore(storeName, false);
            in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            // After true, the caller reads values in the order and types they were written, then
            // calls endRead.
            return true;
        } catch (RecordStoreException e) {
            return false;
        }
    }

    public int readInt() {
        try {
            // Reading past the last value written throws EOFException, which is rethrown
            // unchecked.
            return in.readInt();
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    public boolean readBoolean() {
        try {
            return in.readBoolean();
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    public void endRead() {
        in = null;
        closeStore();
    }

    private void closeStore() {
        try {
            // Shared by endRead and endWrite; store is set to null afterwards, so a later close
            // with no store open does nothing.
            if (store != null) store.closeRecordStore();
        } catch (RecordStoreException e) {
            throw new RuntimeException(e.toString());
        }
        store = null;
    }

    public void beginWrite() {
        // Starts an empty buffer; values stay in memory until endWrite stores them.
        outBytes = new ByteArrayOutputStream();
        out = new DataOutputStream(outBytes);
    }

    public void writeInt(int value) {
        try {
            out.writeInt(value);
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    public void writeBoolean(boolean value) {
        try {
            out.writeBoolean(value);
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    /** Stores what was written as the store's one record, replacing the old one. */
    public void endWrite(String storeName) {
        byte[] data = outBytes.toByteArray();
        try {
            store = RecordStore.openRecordStore(storeName, true);
            // The first addRecord in a new store gets record id 1, and after that record 1 is
            // overwritten, so the store keeps one record that beginRead's getRecord(1) finds.
            if (store.getNumRecords() == 0)
                store.addRecord(data, 0, data.length);
            else
                store.setRecord(1, data, 0, data.length);
        } catch (RecordStoreException e) {
            throw new RuntimeException(e.toString());
        } finally {
            // The store is closed whether the save works or throws.
            closeStore();
        }
        out = null;
        outBytes = null;
    }

    // =========================================================================
    // Flags and level
    // =========================================================================
    public void setFlag(int id) {
        // The stored value is never read; hasFlag tests only the key.
        flags.put(new Integer(id), Boolean.TRUE);
    }

    public boolean hasFlag(int id) {
        return flags.containsKey(new Integer(id));
    }

    public void clearFlag(int id) {
        flags.remove(new Integer(id));
    }

    public void applySavedLevel(int level) {
        this.level = level;
    }

    /** Undoes what a chapter changed on the screen, so that the menus draw as before. */
    public void returnToMenu() {
        // drawFrame's bar height and later text follow the graphics font, and a chapter may leave
        // another font set, as GameScene does, so the default font is restored first.
        graphics.setFont(Font.getDefaultFont());
        beginFrame();
    }
}
