import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the play of a chapter, which is not in these files: it shows which chapter is
 * playing and ends it on a key, so that the menus around it run.
 */
public final class GameScene {

    /** 0 is playing; PAUSED holds the scene until a key is pressed. */
    public int phase;
    private static final int PAUSED = 1;

    private final MainScreen screen;
    private final char chapter;
    private final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

    public GameScene(MainScreen screen, char chapter) {
        this.screen = screen;
        this.chapter = chapter;
    }

    public void pause() {
        phase = PAUSED;
    }

    /**
     * Draws the chapter and reads the key of this frame. Returns MainScreen.LEVEL_COMPLETE when the
     * chapter is won (fire or the left soft key), MainScreen.MAIN_MENU when it is left (the right
     * soft key), 0 while it goes on. While paused, a key only resumes play.
     */
    public char step() {
        Graphics g = screen.graphics;
        g.setColor(0x000000);
        g.fillRect(0, 0, screen.width, screen.height);
        g.setFont(font);
        g.setColor(0xFFFFFF);
        g.drawString((phase == PAUSED ? "Paused: chapter " : "Chapter ") + (int) chapter,
                screen.width / 2, screen.height / 2, Graphics.TOP | Graphics.HCENTER);
        screen.drawFrame(screen.getText(121), screen.getText(120), true, 0, false);

        if (phase == PAUSED) {
            if (screen.lastInput != 0)
                phase = 0;
            return 0;
        }
        if (screen.keyCode == 5 || screen.keyCode == 10)
            return MainScreen.LEVEL_COMPLETE;
        if (screen.keyCode == 11)
            return MainScreen.MAIN_MENU;
        return 0;
    }

    /** The stand-in loads nothing of its own to release. */
    public void release() {
    }
}
