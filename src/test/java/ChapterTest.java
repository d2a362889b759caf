/*
 * Tests, through the harness, which chapter PLAY starts, how a win advances and saves progress,
 * the order of the bonus chapters, leaving with the right soft key, and pausing. Chapter and
 * progress are read from the screen, and saved progress from the record, between frames.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ChapterTest extends GameHarness {

    @Test
    public void playStartsTheChapterOfProgressThenTheChosenRowOfTheList() throws Exception {
        start();
        // At progress 3, Play starts chapter 3 at once. At progress 6, Play opens the chapter
        // list, where two downs and fire pick row 2, chapter 2.
        setProgress(3);
        choose(0);
        until(() -> state() == PLAY);
        assertEquals(3, screen.chapter);
        press(RIGHT_SOFT);
        setProgress(6);
        choose(0);
        until(() -> state() == CHAPTER_SELECT);
        press(DOWN, DOWN, FIRE);
        until(() -> state() == PLAY);
        assertEquals(2, screen.chapter);
    }

    @Test
    public void winningPlaysTheNextChapterAndAfterTheLastTheEnding() throws Exception {
        start();
        choose(0);
        until(() -> state() == PLAY);
        // Winning chapter 0 starts chapter 1 and saves progress 1 at once.
        press(FIRE);
        until(() -> state() == PLAY && screen.chapter == 1);
        assertEquals(1, screen.progress);
        assertEquals(1, savedProgress());
        press(RIGHT_SOFT);
        // Chapter 5 is the last before the ending; winning it with the left soft key saves 6 and
        // shows the ending.
        setProgress(5);
        choose(0);
        until(() -> state() == PLAY);
        press(LEFT_SOFT);
        until(() -> state() == ENDING);
        assertEquals(6, savedProgress());
        press(FIRE);
        until(() -> state() == MAIN_MENU);
    }

    @Test
    public void bonusChaptersPlaySixEightNineSevenThenTheBonusList() throws Exception {
        start();
        setProgress(7);
        choose(1);
        until(() -> state() == CHAPTER_VIEW);
        press(FIRE);
        int[] order = { 6, 8, 9, 7 };
        // Progress after each win; it stops at 10, and the last win returns to the bonus list.
        int[] progress = { 8, 9, 10, 10 };
        for (int i = 0; i < order.length; i++) {
            // -1 marks the last win, after which the list state is expected instead of another
            // chapter.
            final int next = i + 1 < order.length ? order[i + 1] : -1;
            until(() -> state() == PLAY);
            assertEquals(order[i], screen.chapter);
            press(FIRE);
            until(() -> state() == (next == -1 ? CHAPTER_VIEW : PLAY) && (next == -1 || screen.chapter == next));
            assertEquals(progress[i], screen.progress);
        }
    }

    @Test
    public void rightSoftKeyLeavesTheChapterWithProgressUnchanged() throws Exception {
        start();
        choose(0);
        until(() -> state() == PLAY);
        press(RIGHT_SOFT);
        until(() -> state() == MAIN_MENU);
        assertEquals(0, screen.progress);
        // -1 means no record store exists, so leaving a chapter saves nothing.
        assertEquals(-1, savedProgress());
    }

    @Test
    public void hidingPausesTheChapterAndTheNextKeyOnlyResumesIt() throws Exception {
        start();
        choose(0);
        until(() -> state() == PLAY);
        // pauseApp hides the screen and pauses the scene, so the first fire only resumes and the
        // chapter stays 0; the second fire wins it.
        MIDletBridge.getMIDletAccess().pauseApp();
        press(FIRE);
        assertEquals(PLAY, state());
        assertEquals(0, screen.chapter);
        press(FIRE);
        until(() -> screen.chapter == 1);
        // Hidden on the frame after the chapter is left, while the state is still PLAY
        press(RIGHT_SOFT);
        MIDletBridge.getMIDletAccess().pauseApp();
        // The pause on that frame must not hold the screen in PLAY; it still reaches the main
        // menu.
        until(() -> state() == MAIN_MENU);
    }
}
