/*
 * Checks that the splash and intro lead to the main menu and that it shows its seven rows in
 * order.
 */
import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class StartTest extends GameHarness {

    @Test
    public void splashAndIntroLeadToTheMainMenuRows() throws Exception {
        start();
        assertArrayEquals(new String[] { "Play", "Bonus", "Options", "Developer note", "Memory", "About", "Exit" }, lines());
    }
}
