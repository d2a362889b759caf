/*
 * Tests the menus behind the main menu rows: unlock code entry, the bonus chapter list, options
 * with the sound setting and reset confirmation, text pages, exit with credits, a typed keypad
 * code, and loading progress from the record. Each test starts the application on an empty
 * in-memory store, so the saved values come only from that test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest extends GameHarness {

    /**
     * A state id the harness does not define.
     */
    static final int CREDITS = 16;

    @Test
    public void unlockCodeAtProgressSixRevealsTheLastCodeAndOpensTheBonusList() throws Exception {
        start();
        // At progress 6, the code is revealed digit by digit: after two digits it starts with
        // "20", and the finished code raises progress to 7 and opens the bonus list.
        setProgress(6);
        choose(1);
        until(() -> state() == CODE_ENTRY);
        press(FIRE);
        until(() -> screen.codeDigits == 2);
        assertTrue(screen.codeDisplay.startsWith("20"));
        until(() -> state() == CHAPTER_VIEW);
        assertEquals("2035", screen.codeDisplay);
        assertEquals(7, screen.progress);
    }

    @Test
    public void unlockCodeBelowSixAndItsCancelReturnToTheMainMenu() throws Exception {
        start();
        // Below progress 6, the right soft key cancels, and fire shows one code and returns to the
        // main menu with progress unchanged.
        choose(1);
        until(() -> state() == CODE_ENTRY);
        press(RIGHT_SOFT);
        until(() -> state() == MAIN_MENU);
        choose(1);
        until(() -> state() == CODE_ENTRY);
        press(FIRE);
        until(() -> state() == MAIN_MENU);
        // indexOf on the joined string accepts any one of the four codes.
        assertTrue("1972 3128 2154 1420".indexOf(screen.codeDisplay) >= 0);
        assertEquals(0, screen.progress);
    }

    @Test
    public void bonusListShowsTheUnlockedRowsAndPlaysTheChosenOne() throws Exception {
        start();
        setProgress(8);
        choose(1);
        until(() -> state() == CHAPTER_VIEW);
        // At progress 8, the list shows 2 rows, and three downs stop on index 1, so the selection
        // is clamped, not wrapped. Row 1 then plays chapter 8.
        press(DOWN, DOWN, DOWN);
        assertEquals(2, get("visibleRows"));
        assertEquals(1, get("selectedIndex"));
        press(RIGHT_SOFT);
        choose(1);
        until(() -> state() == CHAPTER_VIEW);
        press(DOWN, FIRE);
        until(() -> state() == PLAY);
        assertEquals(8, screen.chapter);
    }

    @Test
    public void soundSettingIsSavedOnLeavingOptionsAndKeptOnRestart() throws Exception {
        start();
        choose(2);
        until(() -> state() == OPTIONS);
        // Fire on the first options row turns sound off; leaving with the right soft key saves it,
        // and restart reads it back.
        press(FIRE);
        assertFalse(screen.soundEnabled);
        press(RIGHT_SOFT);
        restart();
        assertFalse(screen.soundEnabled);
    }

    @Test
    public void resetConfirmResetsOnlyOnTheRightSoftKey() throws Exception {
        start();
        setProgress(5);
        choose(2);
        until(() -> state() == OPTIONS);
        // Fire turns sound off, then down and fire open the confirmation, where fire cancels and
        // keeps progress 5.
        press(FIRE, DOWN, FIRE);
        until(() -> state() == RESET_CONFIRM);
        press(FIRE);
        until(() -> state() == OPTIONS);
        assertEquals(5, screen.progress);
        press(DOWN, FIRE);
        until(() -> state() == RESET_CONFIRM);
        // Only the right soft key resets: progress 0 is saved and sound is on again, though it was
        // turned off above.
        press(RIGHT_SOFT);
        until(() -> state() == OPTIONS);
        assertEquals(0, screen.progress);
        assertTrue(screen.soundEnabled);
        assertEquals(0, savedProgress());
    }

    @Test
    public void textPagesScrollAndGoBack() throws Exception {
        start();
        for (int row = 3; row <= 4; row++) {
            choose(row);
            until(() -> state() != MAIN_MENU);
            // Rows 3 and 4 show texts 90 and 91 as wrapped by buildLines, and one down scrolls by
            // one line. Row 5 shows a single line that fire leaves.
            assertArrayEquals(screen.buildLines(row == 3 ? 90 : 91, null), lines());
            press(DOWN);
            until(() -> get("scrollOffset").equals(1));
            press(RIGHT_SOFT);
        }
        choose(5);
        until(() -> state() != MAIN_MENU);
        assertArrayEquals(new String[] { "1.0.0" }, lines());
        press(FIRE);
        until(() -> state() == MAIN_MENU);
    }

    @Test
    public void exitShowsTheCreditsThenSavesAndEnds() throws Exception {
        start();
        setProgress(3);
        choose(6);
        until(() -> state() == CREDITS);
        // Exit shows the credits, then saves progress 3 and stops the frame loop on its own.
        until(() -> !screen.running);
        assertEquals(3, savedProgress());
    }

    @Test
    public void keypadCodeSetsProgressTenAndAWrongKeyStartsOver() throws Exception {
        start();
        // Characters are pressed as raw key codes. The first sequence holds an extra '1' and
        // unlocks nothing; the second sets progress 10, so the bonus list shows 4 rows and Play
        // opens the chapter list.
        press('2', '8', '1', '6', '8', '7');
        assertEquals(0, screen.progress);
        press('2', '8', '6', '8', '7');
        assertEquals(10, screen.progress);
        choose(1);
        until(() -> state() == CHAPTER_VIEW);
        assertEquals(4, get("visibleRows"));
        press(RIGHT_SOFT);
        choose(0);
        until(() -> state() == CHAPTER_SELECT);
    }

    @Test
    public void progressLoadsFromTheRecordAndDefaultsWithoutOne() throws Exception {
        start();
        // Without a record, progress is 0, sound is on and no store exists; winning chapter 0
        // saves progress 1, which survives a restart.
        assertEquals(0, screen.progress);
        assertTrue(screen.soundEnabled);
        assertEquals(-1, savedProgress());
        choose(0);
        until(() -> state() == PLAY);
        press(FIRE);
        until(() -> screen.progress == 1);
        restart();
        assertEquals(1, screen.progress);
    }
}
