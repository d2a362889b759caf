/*
 * Runs the game's front end as a per-frame state machine. Each call to runStateMachine adopts
 * pendingState (if set) into menuState, builds that screen on its entering frame, then draws it
 * and reads the keypad through handleMenuInput, runCodeEntry, drawIntro or drawCredits, turning
 * their return codes into the next pendingState. The cursor, scroll and layout fields are shared
 * by every menu: setMenuLines fills them and leaveMenu clears them, so a screen must be set up
 * before its renderer runs. Progress and the sound and vibration settings persist through
 * loadSaveData and saveData. In the PLAY state, control passes to a GameScene until its step
 * returns a nonzero state.
 */
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Uses BaseScreen's graphics, width, height, keyCode, lastInput and its sprite, text and
 * record-store helpers throughout; state codes are chars so they can be stored directly in
 * pendingState.
 */
public final class MainScreen extends BaseScreen {

    // =========================================================================
    // Menu states
    // =========================================================================
    static final char MAIN_MENU      = 1;
    /**
     * Every state code is nonzero because pendingState uses 0 to mean "stay in the current state";
     * the codes are also the values handlers assign to pendingState.
     */
    private static final char OPTIONS        = 2;
    private static final char ABOUT          = 3;
    private static final char PLAY           = 4;
    private static final char EXIT_APP       = 5;
    private static final char SPLASH         = 6;
    private static final char CHAPTER_SELECT = 7;
    private static final char CHAPTER_VIEW   = 9;
    private static final char CODE_ENTRY     = 10;
    private static final char MEMORY_INFO    = 11;
    private static final char DEV_NOTE       = 12;
    /**
     * Package-visible like MAIN_MENU; the PLAY state stores gameScene.step()'s result straight
     * into pendingState, which is how a finished scene reaches this state.
     */
    static final char LEVEL_COMPLETE = 13;
    private static final char CREDITS        = 16;
    private static final char RESET_CONFIRM  = 17;
    private static final char ENDING         = 18;

    // =========================================================================
    // Debug flag, keypad code tracking and saved level
    // =========================================================================
    public final boolean isDebug;
    /**
     * Index into konamiSequence of the next key expected; it is only meaningful while
     * konamiLastKey is not 255.
     */
    public int konamiStep;
    /**
     * 255 marks "no partial sequence in progress"; trackKonamiCode sets it to 0 once the first key
     * matches.
     */
    public int konamiLastKey;
    public final int[] konamiSequence;
    /**
     * Read from and written back to the record store and handed to applySavedLevel; the reset
     * confirmation zeroes it.
     */
    private int savedLevel;

    // =========================================================================
    // Theme
    // =========================================================================
    public static Font titleFont;
    /**
     * Set only by applyTheme, together with titleFont.
     */
    public static int titleColor;
    /**
     * Created lazily by loadResources or drawSplash and nulled by releaseResources, so any
     * renderer using it needs one of those to have run first.
     */
    public Font textFont;
    public Font headerFont;

    // =========================================================================
    // Screen state
    // =========================================================================
    private final int defaultValue;

    // =========================================================================
    // Game progress
    // =========================================================================
    public char progress;
    /**
     * Level number handed to GameScene; CHAPTER_SELECT yields 0 to 5 and CHAPTER_VIEW yields 6 to
     * 9, which LEVEL_COMPLETE chains in the order 6, 8, 9, 7.
     */
    public char chapter;

    // =========================================================================
    // Menu state
    // =========================================================================
    private char menuState;

    // =========================================================================
    // Sprites
    // =========================================================================
    private Sprite portrait;
    private Sprite bannerSprite;
    private Sprite cursorSprite;
    private Sprite arrowSprite;
    private Sprite logoSprite;

    // =========================================================================
    // Menu layout
    // =========================================================================
    private int topLabelId;
    private int bottomLabelId;

    // =========================================================================
    // Menu content
    // =========================================================================
    private String[] lines;
    /**
     * Allocated only by setMenuLines for scrollable menus and dropped by leaveMenu.
     */
    private int[] rowFlags;

    // =========================================================================
    // Menu display
    // =========================================================================
    private boolean scrollable;
    private int textX;
    /**
     * Top of the list area; CHAPTER_SELECT pushes it down by one line height on its first drawn
     * frame.
     */
    private int listTop;
    /**
     * Set by setMenuLines to the number of rows that fit, but overridden each frame in
     * CHAPTER_VIEW.
     */
    private int visibleRows;
    private int firstRowY;

    /**
     * Timeline counter shared by the intro, the credits and the code reveal; each of those screens
     * resets it when it is entered.
     */
    private char frameCounter;
    /**
     * Set by key 5 on the last intro panel; it lets frame 168 end the intro.
     */
    private boolean skipRequested;
    /**
     * Stops CHAPTER_SELECT from shifting listTop more than once per visit; MAIN_MENU clears it
     * before entering that state.
     */
    private boolean introShown;

    // =========================================================================
    // Code input
    // =========================================================================
    public char codeIndex;
    /**
     * Reveal phase: 0 shows the prompt, 1 rolls digits and 2 shows the result message.
     */
    public char codeStage;
    /**
     * Number of code digits already settled, from 0 to 4.
     */
    public char codeDigits;
    public String codeDisplay;
    public String[] codes;

    private boolean initialized;
    /**
     * When true, the next runStateMachine call only draws the splash card and returns; it is set
     * before transitions so the card shows while the next screen loads.
     */
    public boolean needsSplashInit;
    /**
     * Nonzero means the next frame switches to that state with entering true; 0 keeps the current
     * state.
     */
    private char pendingState;

    // =========================================================================
    // Cursor
    // =========================================================================
    private int selectedIndex;
    private int scrollOffset;
    /**
     * Highlight stored by leaveMenu for a scrollable menu and consumed once by the next scrollable
     * setMenuLines.
     */
    private int savedIndex;
    private Random random;

    /**
     * Cleared by setMenuLines on every menu setup.
     */
    public boolean dirty;

    // =========================================================================
    // Sub-screens
    // =========================================================================
    public final int screenId;
    /**
     * Non-null only while the PLAY state runs a scene; it is released and nulled on the frame the
     * scene returns a state.
     */
    private GameScene gameScene;

    // =========================================================================
    // Theme helper
    // =========================================================================

    /** Sets titleFont and titleColor based on theme type. */
    public static void applyTheme(int theme)
    {
        // Theme -1 gives a small proportional font in white, -2 the same font in grey, and any
        // other value clears titleFont to null with black.
        switch( theme )
        {
            case -1:
                titleFont  = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL );
                titleColor = 0xFFFFFF;
                break;
            case -2:
                titleFont  = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL );
                titleColor = 0x736D6F;
                break;
            default:
                titleFont  = null;
                titleColor = 0x000000;
                break;
        }
    }

    // =========================================================================
    // Menu setup
    // =========================================================================
    /** Always returns 0. */
    public static int pickIndex(int index){
        return 0;
    }

    /** Clears the stored menu highlight position. */
    public void resetSavedIndex() {
        savedIndex = 0;
    }

    /** Sets up a menu from the text lines built for the given text id. */
    public void showMenuFromKey(int key, String[] fallback, int portraitImg,
                                int topLabel, int bottomLabel,
                                boolean isScrollable, int x, int top)
    {
        // The lines built by buildLines from the text id (with fallback, e.g. the version string
        // for ABOUT) go straight to setMenuLines.
        setMenuLines(buildLines(key, fallback), portraitImg, topLabel, bottomLabel, isScrollable, x, top);
    }

    /** Sets up the lines, labels, portrait and layout of the current menu. */
    public void setMenuLines(String[] menuLines, int portraitImg, int topLabel, int bottomLabel,
                             boolean isScrollable, int x, int top)
    {
        // The caller's array is kept, not copied, so the CREDITS adjustment below edits the
        // caller's lines in place.
        this.lines = menuLines;
        // In CREDITS the sixth line moves up into the fifth slot and a blank takes its place; this
        // needs at least six lines.
        if(menuState == CREDITS)
        {
            this.lines[4] = this.lines[5];
            this.lines[5] = " ";
        }
        dirty = false;
        topLabelId    = topLabel;
        bottomLabelId = bottomLabel;
        // -1 means no picture; otherwise the sprite with that id is loaded.
        if(portraitImg != -1)
            portrait = loadSprite( portraitImg );
        else
            portrait = null;
        scrollable = isScrollable;
        textX      = x;
        listTop    = top;

        // Fit as many rows as possible into the list area and center them vertically
        int lineHeight = scaleY( 11 );
        int areaTop    = listTop + 1;
        int areaHeight = scaleY( 90 ) - areaTop;
        visibleRows = areaHeight / lineHeight;
        if(visibleRows > this.lines.length)
            visibleRows = this.lines.length;
        firstRowY = areaTop + (areaHeight - visibleRows * lineHeight) / 2;

        // Non-scrollable menus leave rowFlags as it was; leaveMenu is what nulls it.
        if(isScrollable)
            rowFlags = new int[this.lines.length];
        selectedIndex = 0;
        scrollOffset  = 0;
        // The stored highlight is restored only if it still fits the new list (otherwise it falls
        // back to 0), and it is cleared so it applies only once.
        if(isScrollable)
        {
            // Restore the highlight stored when the menu was last left
            selectedIndex = savedIndex;
            if(selectedIndex > this.lines.length - 1)
                selectedIndex = 0;
            savedIndex = 0;
        }
        // Repaints the whole screen so nothing from the previous menu remains.
        invalidate( 0, 0, width, height );
    }

    /** Leaves the current menu, optionally releasing its portrait and storing the highlight. */
    public void leaveMenu(boolean releasePortrait, int index)
    {
        // With true, the portrait goes through releaseSprite; with false, only the reference is
        // dropped.
        if(releasePortrait)
        {
            if(portrait != null)
                portrait = releaseSprite( portrait );
        }
        else
            portrait = null;
        rowFlags = null;
        // Only scrollable menus record a highlight; every caller here passes 0, so the next menu
        // starts at its first row.
        if(scrollable)
            savedIndex = index;
    }

    // =========================================================================
    // Menu engine
    // =========================================================================

    /**
     * Draws the current menu and handles its input.
     *
     * Return value semantics:
     *   0 — no selection made yet (cursor moved, frame rendered)
     *   1 — key 11 pressed
     *   2 + index — keys 10 or 5 pressed on lines[index]
     * In RESET_CONFIRM it returns 2 on keys 10 or 5 and 3 on key 11.
     */
    public int handleMenuInput()
    {
        // Clears the whole screen to black before the frame and labels are drawn.
        graphics.setColor( 0x000000 );
        graphics.fillRect( 0, 0, width, height );

        drawFrame( ((topLabelId != -1)   ? getText(topLabelId)  : null),((bottomLabelId != -1) ? getText(bottomLabelId) : null), true, 0, false );

        // The bonus level list only shows the levels unlocked so far
        if(menuState == CHAPTER_VIEW)
            visibleRows = progress - 6;

        if(scrollable)
        {
            // Keeps selectedIndex inside the window [scrollOffset, scrollOffset + visibleRows -
            // 1]; e.g. with 4 visible rows, moving to index 5 from offset 0 sets the offset to 5 -
            // 3 = 2.
            if(scrollOffset > selectedIndex)
                scrollOffset = selectedIndex;
            else if(scrollOffset < selectedIndex - (visibleRows - 1))
                scrollOffset = selectedIndex - (visibleRows - 1);
        }
        else
            scrollOffset = selectedIndex;

        // bannerSprite must already be loaded (loadResources) or this call fails.
        bannerSprite.draw( 0, -10, 0, 0 );
        if(portrait != null)
            portrait.draw( scaleX(8) + 9, scaleY(7) + 14, 0, 0 );
        if(logoSprite != null)
            logoSprite.draw( width / 2 - logoSprite.width / 2, height - 42, 0, 0 );
        beginFrame();
        graphics.setFont( textFont );

        int lineHeight = scaleY( 11 );
        // OPTIONS uses its own two-row layout with setting labels, drawn in the else branch.
        if(menuState != OPTIONS)
        {
            for(int row = 0; row < visibleRows; row++)
            {
                int lineIndex = scrollOffset + row;
                if(lineIndex < lines.length)
                {
                    int x = textX;
                    // Level rows are centred per line. When text 99 equals the literal below, rows
                    // are centred on the screen and shifted 30 pixels left; otherwise they are
                    // centred on x = 49.
                    if(menuState == CHAPTER_SELECT || menuState == CHAPTER_VIEW)
                    {
                        if(getText(99).equals("COMBATTIMENTO"))
                            x = width / 2 - textFont.stringWidth( lines[lineIndex] ) / 2 - 30;
                        else
                            x = 41 - textFont.stringWidth( lines[lineIndex] ) / 2 + 8;
                    }
                    // The three text pages get centred blue text with scroll arrows; every other
                    // menu colours rows by highlight.
                    if(menuState != MEMORY_INFO && menuState != DEV_NOTE && menuState != ABOUT)
                    {
                        if(selectedIndex == lineIndex)
                        {
                            // The main menu marks the highlight with the cursor sprite and light
                            // text; other menus show it in black and the rest in grey.
                            if(menuState == MAIN_MENU)
                            {
                                cursorSprite.draw( x + 2, row * (lineHeight + 1) + listTop + 11, 0, 0 );
                                graphics.setColor( 0xF4F4F4 );
                            }
                            else
                                graphics.setColor( 0x000000 );
                        }
                        else
                            graphics.setColor( 0x736D6F );
                    }
                    else
                    {
                        // Centered text pages with scroll arrows
                        x = width / 2 - textFont.stringWidth( lines[lineIndex] ) / 2;
                        graphics.setColor( 0x4795D0 );
                        // The left arrow shows that earlier lines exist and the right arrow that
                        // later lines exist; both sit on a fixed baseline at y = 135.
                        if(scrollOffset != 0)
                            arrowSprite.draw( 20, 135 - arrowSprite.height, 0, 0 );
                        if(scrollOffset < lines.length - visibleRows)
                            arrowSprite.draw( width - 20 - arrowSprite.width, 135 - arrowSprite.height, 1, 0 );
                    }
                    // listTop is reset on the next setMenuLines, so this shift lasts for one visit
                    // and makes room for heading text 92 drawn above row 0.
                    if(menuState == CHAPTER_SELECT && row == 0 && !introShown)
                    {
                        // Leave room for the list heading once
                        listTop += lineHeight;
                        introShown = true;
                    }
                    // Reset confirmation rows are indented by 14 pixels instead of 4.
                    if(menuState == RESET_CONFIRM)
                        drawText( lines[lineIndex], x + 14, row * (lineHeight + 1) + listTop + 11, graphics, graphics.getColor() );
                    else if(menuState == CHAPTER_SELECT && menuState == OPTIONS)
                        drawText( lines[lineIndex], x + 4, row * (lineHeight + 1) + listTop + 11, graphics, graphics.getColor() );
                    else
                        drawText( lines[lineIndex], x + 4, row * (lineHeight + 1) + listTop + 11, graphics, graphics.getColor() );
                    if(menuState == CHAPTER_SELECT && row == 0)
                        drawText( getText(92), x, listTop - lineHeight + 11, graphics, 0 );
                }
            }
        }
        else
        {
            // Every OPTIONS line is drawn, with no scrolling window.
            for(int row = 0; row < lines.length; row++)
            {
                if(selectedIndex == row)
                    graphics.setColor( 0x000000 );
                else
                    graphics.setColor( 0x736D6F );
                graphics.drawString( lines[row], textX + 10, row * (lineHeight + 1) + listTop + 10, Graphics.TOP | Graphics.LEFT );
                if(row == 0)
                {
                    // Setting state label placed after the wider of the first two lines
                    String state = "";
                    int stateX;
                    // The label starts two spaces past the wider of the first two lines and is
                    // pulled back by one space width once that reaches 78; e.g. textX 10 plus a
                    // width of 60 gives 70, which is left as is.
                    if(textFont.stringWidth( lines[0] ) > textFont.stringWidth( lines[1] ))
                        stateX = textX + textFont.stringWidth( lines[0] + "  " );
                    else
                        stateX = textX + textFont.stringWidth( lines[1] + "  " );
                    if(stateX >= 78)
                        stateX -= textFont.stringWidth( " " );
                    // Only row 0 gets a label here: text 85 while sound is on and text 86 while it
                    // is off.
                    if(row == 0)
                    {
                        if(!soundEnabled)
                            state = getText(86);
                        else
                            state = getText(85);
                    }
                    if(row == 1)
                    {
                        if(!vibrationEnabled)
                            state = getText(86);
                        else
                            state = getText(85);
                    }
                    graphics.drawString( state, stateX + 10, row * (lineHeight + 1) + listTop + 10, Graphics.TOP | Graphics.LEFT );
                }
            }
        }

        // The reset prompt has no cursor: keys 10 and 5 return 2 and key 11 returns 3, which
        // runStateMachine treats as perform the reset.
        if(menuState == RESET_CONFIRM)
        {
            if(keyCode != 10 && keyCode != 5)
            {
                if(keyCode == 11)
                    return 3;
                return 0;
            }
            return 2;
        }

        // Move the highlight
        if(keyCode == 1)
        {
            if(selectedIndex > 0)
                selectedIndex--;
        }
        else if(keyCode == 2)
        {
            if(menuState == CHAPTER_VIEW)
            {
                // The bonus list stops at row progress - 7; e.g. progress 9 allows indices 0 to 2.
                if(selectedIndex < progress - 6 - 1)
                    selectedIndex++;
            }
            else if(scrollable)
            {
                if(selectedIndex < lines.length - 1)
                    selectedIndex++;
            }
            else if(selectedIndex < lines.length - visibleRows)
                selectedIndex++;
        }

        // Keys 10 and 5 confirm; e.g. confirming the third main menu line returns 4, which opens
        // OPTIONS.
        if(keyCode != 10 && keyCode != 5)
        {
            if(keyCode == 11)
                return 1;
            return 0;
        }
        return 2 + selectedIndex;
    }

    // =========================================================================
    // Save data
    // =========================================================================

    /** Loads progress and settings from the record store, using defaults when none exist. */
    public void loadSaveData()
    {
        // Defaults are set first so that they stand when no saved record exists.
        soundEnabled     = true;
        vibrationEnabled = true;
        progress         = 0;
        savedLevel       = 0;
        // Fields are read in the exact order saveData writes them; changing one side without the
        // other corrupts the save.
        if(beginRead("rms_irobot_v2"))
        {
            progress         = (char) readInt();
            soundEnabled     = readBoolean();
            vibrationEnabled = readBoolean();
            savedLevel       = (char) readInt();
            applySavedLevel( savedLevel );
        }
        // endRead runs whether or not beginRead found a record.
        endRead();
    }

    /** Writes progress and settings to the record store. */
    public void saveData()
    {
        // Writes the same four fields in the order loadSaveData reads them.
        beginWrite();
        writeInt( progress );
        writeBoolean( soundEnabled );
        writeBoolean( vibrationEnabled );
        writeInt( savedLevel );
        endWrite( "rms_irobot_v2" );
    }

    // =========================================================================
    // Resources
    // =========================================================================

    /** Loads fonts, unlock codes and menu sprites that are not loaded yet. */
    public void loadResources()
    {
        // Each resource is created only when missing, so the repeated calls from MAIN_MENU,
        // SPLASH, CHAPTER_VIEW and ENDING are cheap.
        if(textFont == null)
            textFont = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL );
        if(headerFont == null)
            headerFont = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM );
        if(codes == null)
        {
            // Six entries; CODE_ENTRY indexes them with codeIndex, so the array must be present
            // before the reveal starts.
            codes = new String[6];
            codes[0] = "1972";
            codes[1] = "3128";
            codes[2] = "2154";
            codes[3] = "1420";
            codes[4] = "5823";
            codes[5] = "2035";
        }
        if(cursorSprite == null)
            cursorSprite = loadSprite( 7 );
        if(logoSprite == null)
            logoSprite = loadSprite( 8 );
        if(bannerSprite == null)
            bannerSprite = loadSprite( 6 );
        if(arrowSprite == null)
            arrowSprite = loadSprite( 9 );
        System.gc();
    }

    /** Releases the menu sprites, fonts and code data. */
    public void releaseResources()
    {
        // Each field takes releaseSprite's return value so that loadResources sees it as missing
        // later.
        portrait     = releaseSprite( portrait );
        cursorSprite = releaseSprite( cursorSprite );
        arrowSprite  = releaseSprite( arrowSprite );
        logoSprite   = releaseSprite( logoSprite );
        bannerSprite = releaseSprite( bannerSprite );
        unloadResources();
        // Nulling the fonts and codes makes loadResources recreate them on the next menu entry.
        textFont    = null;
        headerFont  = null;
        codes       = null;
        codeDisplay = null;
        System.gc();
    }

    /** Lifecycle callback — MIDlet is leaving foreground. */
    public synchronized void hideNotify() {
        // Waits for the running frame; gameScene is already null in the frame after a scene ends.
        if(menuState == PLAY && gameScene != null) gameScene.pause();
    }

    // =========================================================================
    // Lifecycle
    // =========================================================================

    public MainScreen(CMIDlet midlet)
    {
        super(midlet);
        isDebug               = false;
        defaultValue          = 0;
        random                = new Random(System.currentTimeMillis());
        screenId              = 1;
        konamiStep            = 0;
        // 255 starts the tracker idle, waiting for the first key of the sequence.
        konamiLastKey         = 255;
        konamiSequence        = new int[]{KEY_NUM2, KEY_NUM8, KEY_NUM6, KEY_NUM8, KEY_NUM7};
        initialized           = false;
        // The first frame only draws the splash card; the frame after that enters SPLASH.
        needsSplashInit       = true;
        pendingState          = SPLASH;
        skipRequested         = false;
    }

    /** One-time initialization run on first tick after construction. */
    private void initGame()
    {
        // Called once, from runStateMachine, after the first splash frame has been drawn, so save
        // data loads behind the splash.
        resetSavedIndex();
        loadSaveData();
        initialized = true;
    }

    // -------------------------------------------------------------------------
    // Menu state machine — run every frame
    // -------------------------------------------------------------------------

    public void runStateMachine()
    {
        // Splash: draw once
        if(needsSplashInit)
        {
            // Returning right after drawing leaves the card on screen for this frame; loading for
            // the next state happens on the following call.
            drawSplash();
            needsSplashInit = false;
            return;
        }

        if(!initialized)
            initGame();

        String[] menuLines = null;

        // entering is true only on the frame a new state is adopted. Clearing pendingState lets
        // the handler decide again, and setting it to the current state re-runs that state's
        // setup.
        boolean entering = pendingState != 0;
        if(entering) menuState = pendingState;
        pendingState = 0;

        switch(menuState)
        {
        case MAIN_MENU:
            // ---- MAIN_MENU ----
            if(entering)
            {
                loadResources();
                menuLines = new String[7];
                // Seven rows; confirming row n returns n + 2, and the switch below maps each of
                // these to a state.
                menuLines[0] = getText(75); 
                menuLines[1] = getText(76);
                menuLines[2] = getText(77); 
                menuLines[3] = getText(78);
                menuLines[4] = getText(122); 
                menuLines[5] = getText(125);
                menuLines[6] = getText(79); 
                setMenuLines(menuLines, 3, 121, 0, true, scaleX(50), scaleY(8));
            }
            // Runs before handleMenuInput and reads lastInput, so the sequence can be typed while
            // the menu is shown.
            trackKonamiCode();
            switch(handleMenuInput())
            {
                // Key 11 (return value 1) has no case here, so the main menu cannot be left with
                // it.
                case 2:
                    introShown  = false;
                    pendingState = CHAPTER_SELECT;
                    leaveMenu(true, 0);
                    break;
                case 3:
                    // Below 7, the second row opens the code reveal; from 7 on it opens the bonus
                    // level list.
                    if(progress < 7)
                        pendingState = CODE_ENTRY;
                    else
                        pendingState = CHAPTER_VIEW;
                    leaveMenu(true, 0);
                    break;
                case 4:
                    pendingState = OPTIONS;
                    leaveMenu(true, 0);
                    break;
                case 5:
                    pendingState = DEV_NOTE;
                    leaveMenu(true, 0);
                    break;
                case 6:
                    pendingState = MEMORY_INFO;
                    leaveMenu(true, 0);
                    break;
                case 7:
                    pendingState = ABOUT;
                    leaveMenu(true, 0);
                    break;
                case 8:
                    pendingState = CREDITS;
                    leaveMenu(true, 0);
                    break;
            }
            break;

        case OPTIONS:
            // ---- OPTIONS ----
            if(entering)
            {
                menuLines = new String[2];
                menuLines[0] = getText(82); 
                menuLines[1] = getText(87);
                setMenuLines(menuLines, 5, 121, 120, true, scaleX(10), scaleY(10));
            }
            // Confirming the first row toggles sound and stays in OPTIONS; the second row opens
            // the reset prompt, and key 11 returns to the main menu.
            switch(handleMenuInput())
            {
                case 1:
                    pendingState = MAIN_MENU;
                    leaveMenu(false, 0);
                    break;
                case 2:
                    soundEnabled = !soundEnabled;
                    break;
                case 3:
                    pendingState = RESET_CONFIRM;
                    leaveMenu(false, 0);
                    break;
            }
            // The settings are saved only when OPTIONS is being left, so a sound toggle is stored
            // on exit.
            if(pendingState != 0) saveData();
            break;

        case ABOUT:
            // ---- ABOUT ----
            if(entering)
                showMenuFromKey(119, new String[]{ midlet.getAppProperty("MIDlet-Version") }, -1, -1, 120, false, 0, scaleY(10));
            // Any key that handleMenuInput reports, whether key 11 or a confirm key, returns to
            // the main menu.
            if(handleMenuInput() != 0)
            {
                pendingState = MAIN_MENU;
                leaveMenu(false, 0);
            }
            break;

        case PLAY:
            // ---- PLAY ----
            if(entering)
            {
                // The menu sprites and fonts are freed before the scene is created.
                releaseResources();
                gameScene = new GameScene(this, chapter);
                gameScene.phase = 0;
            }
            // A nonzero result ends the scene; it is released in the same frame, and the returned
            // state is entered on the next frame.
            pendingState = gameScene.step();
            if(pendingState != 0)
            {
                gameScene.release();
                gameScene = null;
                System.gc();
                returnToMenu();
            }
            break;

        case EXIT_APP:
            // ---- EXIT_APP ----
            saveData();
            midlet.goBack();
            break;

        case SPLASH:
            // ---- SPLASH ----
            if(entering)
            {
                loadResources();
                // Portrait sprite 1 is the first intro panel; passing true for scrollable is what
                // lets drawIntro draw portrait frames instead of a blank black screen.
                showMenuFromKey(75, menuLines, 1, 121, 120, true, 0, 0);
                frameCounter = 0;
            }
            // The splash frame is drawn again before the menu loads.
            pendingState = drawIntro();
            // Setting needsSplashInit makes the next frame draw the splash card before MAIN_MENU
            // loads its resources.
            if(pendingState != 0) needsSplashInit = true;
            frameCounter++;
            break;

        case CHAPTER_SELECT:
            // ---- CHAPTER_SELECT ----
            if(entering)
            {
                // Before the level list unlocks, the player goes straight to level progress; the
                // break leaves the switch before any menu input is handled.
                if(progress <= 5)
                {
                    chapter         = progress;
                    pendingState    = PLAY;
                    needsSplashInit = true;
                    break;
                }
                else
                {
                    menuLines = new String[6];
                    menuLines[0] = "1 - 1"; 
                    menuLines[1] = "1 - 2";
                    menuLines[2] = "2 - 1"; 
                    menuLines[3] = "2 - 2";
                    menuLines[4] = "3 - 1"; 
                    menuLines[5] = "3 - 2";
                    setMenuLines(menuLines, 5, 121, 120, true, 0, scaleY(10));
                }
            }
            int choice = handleMenuInput();
            switch(choice)
            {
                case 1:
                    pendingState = MAIN_MENU;
                    leaveMenu(true, 0);
                    break;
                // Rows map to levels 0 to 5; e.g. the row "2 - 1" has index 2, returns 4 and so
                // plays level 2.
                case 2: case 3: case 4:
                case 5: case 6: case 7:
                    pendingState    = PLAY;
                    chapter         = (char)(choice - 2);
                    leaveMenu(true, 0);
                    needsSplashInit = true;
                    break;
            }
            break;

        case CHAPTER_VIEW:
            // ---- CHAPTER_VIEW ----
            if(entering)
            {
                loadResources();
                menuLines = new String[4];
                menuLines[0] = getText(99); menuLines[1] = getText(101);
                menuLines[2] = getText(102); menuLines[3] = getText(100);
                setMenuLines(menuLines, 5, 121, 120, true, 0, scaleY(10));
            }
            // choice is the local declared in the CHAPTER_SELECT case, reused here because the
            // switch cases share one scope.
            choice = handleMenuInput();
            switch(choice)
            {
                case 1:
                    pendingState = MAIN_MENU;
                    leaveMenu(true, 0);
                    break;
                // Rows return 2 to 5, giving levels 6 to 9, which are then remapped 7→8, 8→9 and
                // 9→7; e.g. the third row returns 4, becomes 8 and plays level 9.
                case 2: case 3: case 4: case 5:
                    needsSplashInit = true;
                    pendingState    = PLAY;
                    chapter         = (char)((choice - 2) + 6);
                    if(chapter > 6)
                    {
                        if(chapter == 7)       chapter = 8;
                        else if(chapter == 8)  chapter = 9;
                        else if(chapter == 9)  chapter = 7;
                    }
                    leaveMenu(true, 0);
                    break;
            }
            break;

        case CODE_ENTRY:
            // ---- CODE_ENTRY ----
            if(entering)
            {
                menuLines = new String[5];
                menuLines[0] = getText(93); 
                menuLines[1] = getText(94);
                menuLines[2] = getText(97); 
                menuLines[3] = getText(96);
                menuLines[4] = getText(95);
                setMenuLines(menuLines, 4, 121, 120, true, 0, 0);
                // Progress 6 selects codes[5]; otherwise the remainder of nextInt() % 4 lies in
                // -3..3, and its absolute value picks an index from 0 to 3.
                if(progress == 6) codeIndex = 5;
                else              codeIndex = (char)Math.abs(random.nextInt() % 4);
                codeDigits = 0;
                codeStage  = 0;
            }
            // Cancelling (1) and a finished reveal below progress 6 (2) both go back to the main
            // menu; a finished reveal at 6 or more (3) opens the bonus list.
            switch(runCodeEntry())
            {
                case 1: case 2:
                    pendingState = MAIN_MENU;
                    leaveMenu(true, 0);
                    break;
                case 3:
                    pendingState = CHAPTER_VIEW;
                    leaveMenu(true, 0);
                    break;
            }
            break;

        case MEMORY_INFO:
        case DEV_NOTE:
            // ---- MEMORY_INFO / DEV_NOTE ----
            // Scrollable wrapped-text viewer.
            // handleMenuInput() returns 1 on key 11 — exit on 1.
            if(entering)
            {
                // Text 91 or 90 is wrapped into lines, and the page is set up non-scrollable so
                // the arrow keys scroll it.
                menuLines = buildLines((menuState == MEMORY_INFO) ? 91 : 90, null);
                setMenuLines(menuLines, -1, -1, 120, false, 0, scaleY(10));
            }
            switch(handleMenuInput())
            {
                case 1:
                    pendingState = MAIN_MENU;
                    leaveMenu(true, 0);
                    break;
            }
            break;

        case LEVEL_COMPLETE:
            // ---- LEVEL_COMPLETE ----
            if(entering)
            {
                // The whole decision happens on the entering frame, and every path below sets
                // pendingState, so this state lasts one frame.
                if(chapter < 6)
                {
                    pendingState = PLAY;
                    chapter++;
                    // Progress rises and is saved only when the next level is new; e.g. finishing
                    // level 3 with progress 3 sets both to 4.
                    if(progress < chapter)
                    {
                        progress = chapter;
                        saveData();
                    }
                    if(chapter == 6)
                    {
                        // Reaching 6 with progress exactly 6 (main levels just finished) shows
                        // ENDING; a replay with progress above 6 returns to the main menu.
                        if(progress == 6)
                            pendingState = ENDING;
                        else
                            pendingState = MAIN_MENU;
                    }
                }
                else if(chapter == 7)
                {
                    // Level 7 is last in the bonus chain, so finishing it returns to the bonus
                    // list without saving.
                    pendingState = CHAPTER_VIEW;
                }
                else if(chapter == 6)
                {
                    // Each bonus level raises progress to at least the next floor (8, 9, then 10)
                    // and saves before the next level starts.
                    if(progress < 8) progress = 8;
                    saveData();
                    chapter      = 8;
                    pendingState = PLAY;
                }
                else if(chapter == 8)
                {
                    if(progress < 9) progress = 9;
                    saveData();
                    chapter      = 9;
                    pendingState = PLAY;
                }
                else if(chapter == 9)
                {
                    if(progress < 10) progress = 10;
                    saveData();
                    chapter      = 7;
                    pendingState = PLAY;
                }
            }
            break;

        case CREDITS:
            // ---- CREDITS ----
            if(entering)
            {
                menuLines = buildLines(98, null);
                // No portrait or labels are used, and the text starts lower (at scaleY(35)) to
                // leave room for the logo drawn by drawCredits.
                setMenuLines(menuLines, -1, -1, -1, false, 0, scaleY(35));
                frameCounter = 0;
            }
            // The credits page ends the application: once drawCredits reports EXIT_APP, the next
            // frame saves and exits.
            if(drawCredits() == EXIT_APP)
            {
                pendingState = EXIT_APP;
                leaveMenu(true, 0);
            }
            break;

        case RESET_CONFIRM:
            // ---- RESET_CONFIRM ----
            if(entering)
            {
                menuLines = buildLines(88, menuLines);
                setMenuLines(menuLines, 5, 81, 80, false, scaleX(10), scaleY(10));
            }
            // Confirm keys (2) go back to OPTIONS unchanged; key 11 (3) restores the default
            // settings, zeroes progress and savedLevel and saves.
            switch(handleMenuInput())
            {
                case 0:
                    pendingState = 0;
                    break;
                case 2:
                    pendingState = OPTIONS;
                    leaveMenu(false, 0);
                    break;
                case 3:
                    soundEnabled     = true;
                    vibrationEnabled = true;
                    progress         = 0;
                    savedLevel       = 0;
                    saveData();
                    pendingState = OPTIONS;
                    leaveMenu(false, 0);
                    break;
            }
            break;

        case ENDING:
            // ---- ENDING ----
            if(entering)
            {
                // The sprites are reloaded because the ending follows a released game scene.
                loadResources();
                menuLines = buildLines(130, menuLines);
                setMenuLines(menuLines, 5, -1, 120, false, scaleX(20), scaleY(10));
            }
            // Any reported key returns to the main menu.
            if(handleMenuInput() != 0)
            {
                pendingState = MAIN_MENU;
                leaveMenu(false, 0);
            }
            break;
        }
    }

    // =========================================================================
    // Code reveal screen
    // =========================================================================

    /**
     * Renders the code screen and reveals the unlock code digit by digit.
     *
     * Return value semantics:
     *   0 — still running
     *   1 — key 11 pressed before the reveal started
     *   2 — reveal finished, progress below 6
     *   3 — reveal finished, progress 6 or more (progress is increased)
     */
    public int runCodeEntry()
    {
        // Background
        graphics.setColor( 0x000000 );
        // Only the area below the banner is filled, and the banner is redrawn only when a portrait
        // is set.
        graphics.fillRect( 0, bannerSprite.height, width, height - bannerSprite.height );

        drawFrame( ((topLabelId != -1)   ? getText(topLabelId)  : null),((bottomLabelId != -1) ? getText(bottomLabelId) : null), true, 0, false );

        if(portrait != null)
        {
            bannerSprite.draw( 0,  -10,  0, 0 );
            portrait.draw( scaleX(8) + 9, scaleY(7) + 14, 0, 0 );
        }

        graphics.setFont( headerFont );
        graphics.setColor( 0xA4B5 );
        // lines[0] must contain a newline: it is split there into two heading lines, so text 93
        // without one would throw.
        graphics.drawString(lines[0].substring(0, lines[0].indexOf("\n")), scaleX(10) + 10, scaleY(12) + 10, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(lines[0].substring(lines[0].indexOf("\n") + 1), scaleX(10) + 10, scaleY(25) + 10, Graphics.TOP | Graphics.LEFT);
        graphics.setFont( textFont );
        graphics.setColor( 0xF66F00 );

        if(codeStage == 0)
        {
            graphics.drawString(lines[1], width / 2 - textFont.stringWidth(lines[1]) / 2, scaleY(46), Graphics.TOP | Graphics.LEFT);
        }
        else if(codeStage == 1)
        {
            // Each frame a random digit is appended after the settled prefix, so the last shown
            // digit keeps rolling; e.g. with codeDigits 2 the display is the first two code
            // characters plus the random digit.
            graphics.drawString(lines[2], width / 2 - textFont.stringWidth(lines[2]) / 2, scaleY(46) + textFont.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
            frameCounter++;
            int digit = Math.abs( random.nextInt() % 10 );
            codeDisplay = codes[codeIndex].substring(0, codeDigits) + digit;

            // A digit settles once frameCounter exceeds 12, that is on every 13th frame; after 4
            // digits the reveal moves to stage 2.
            if(frameCounter > 12)
            {
                frameCounter = 0;
                codeDigits++;
                // The display is replaced by the settled prefix unless the random digit already
                // matched it.
                if(!codeDisplay.equals(codes[codeIndex].substring(0, codeDigits)))
                    codeDisplay = codes[codeIndex].substring(0, codeDigits);
                if(codeDigits == 4) codeStage++;
            }
        }
        // Result message once all digits are shown
        else if(codeStage == 2)
        {
            frameCounter++;
            // Progress 6 shows message lines[3] and anything else lines[4]; embedded newlines are
            // flattened so each message fits on one row.
            if(progress == 6)
            {
                lines[3] = lines[3].replace('\n', ' ');
                drawText(lines[3],width / 2 - textFont.stringWidth(lines[3]) / 2, scaleY(46) + textFont.getHeight() / 2,graphics, graphics.getColor());
            }
            else
            {
                lines[4] = lines[4].replace('\n', ' ');
                drawText(lines[4],width / 2 - textFont.stringWidth(lines[4]) / 2, scaleY(46) + textFont.getHeight() / 2,graphics, graphics.getColor());
            }
            if(frameCounter > 12)
            {
                // From progress 6 on, finishing raises progress by one; e.g. 6 becomes 7, which
                // from then on sends the main menu's second row to the bonus list.
                if(progress >= 6) { progress++; return 3; }
                else              return 2;
            }
        }
        // The code is drawn only once the reveal has started, because codeDisplay is first set
        // when that happens.
        if(codeStage != 0)
            graphics.drawString( codeDisplay, scaleX(49), scaleY(67) + textFont.getHeight() / 2, Graphics.TOP | Graphics.LEFT );

        // ---- Key input -------------------------------------------------------
        if(keyCode == 10 || keyCode == 5)
        {
            // Start revealing digits on first confirm
            if(codeStage == 0)
            {
                // Only the first confirm acts; frameCounter is reset so the first digit also takes
                // 13 frames to settle.
                codeStage++;
                codeDigits   = 0;
                codeDisplay  = "0";
                frameCounter = 0;
            }
        }
        // Cancel on key 11 when still on the first screen
        if(keyCode == 11 && codeStage == 0)
            return 1;

        return 0;
    }

    // =========================================================================
    // Splash screen (one-frame)
    // =========================================================================
    public void drawSplash()
    {
        // Drawn on needsSplashInit frames, which can follow releaseResources, so the font is
        // recreated here if needed.
        beginFrame();
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, width, height);

        if(textFont == null)
            textFont = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL );
        graphics.setFont( textFont );

        // Text 129 must produce at least two lines. The first line is centred vertically, e.g.
        // height 208 and font height 14 give y = 97, and the second line sits at 111.
        String[] splashText = buildLines( 129, null );
        graphics.setColor( 0xFFFFFF );
        int textWidth = textFont.stringWidth( splashText[0] );
        int lineY     = (height - textFont.getHeight()) >> 1;
        drawText( splashText[0], (width >> 1) - (textWidth >> 1), lineY, graphics, graphics.getColor() );
        lineY += textFont.getHeight();
        textWidth = textFont.stringWidth( splashText[1] );
        drawText( splashText[1], (width >> 1) - (textWidth >> 1), lineY, graphics, graphics.getColor() );
    }

    // =========================================================================
    // Splash / intro animation
    // =========================================================================
    /**
     * Renders the intro/splash screen.
     * Returns MAIN_MENU when the animation is complete, 0 while in progress.
     */
    public char drawIntro()
    {
        // The panel drawn depends on which sprite portrait currently holds; an unrecognised
        // sprite, including the first panel from SPLASH, is drawn on white.
        if(!scrollable)
        {
            graphics.setColor( 0x000000 );
            graphics.fillRect( 0, 0, width, height );
        }
        else if(portrait == loadSprite(2))
        {
            graphics.setColor( 0x000000 );
            graphics.fillRect( 0, 0, width, height );
            drawSprite( portrait, 0, 0, true, 0, true, 0 );
            logoSprite.draw( width / 2 - logoSprite.width / 2, scaleY(92) - 7, 0, 0 );
            String panelText = getText(127);
            int textWidth = textFont.stringWidth( panelText.substring(0, panelText.indexOf("\n")) );
            graphics.setColor( 0xFFFFFF );
            drawText( panelText.substring(0, panelText.indexOf("\n")), width / 2 - textWidth / 2, height - textFont.getHeight(), graphics, graphics.getColor() );
            // Key 5 on the final panel requests a skip and jumps the timeline to frame 168.
            if(keyCode == 5) { skipRequested = true; frameCounter = 168; }
        }
        else if(portrait == loadSprite(0))
        {
            graphics.setColor( 0x000000 );
            graphics.fillRect( 0, 0, width, height );
            drawSprite( portrait, 0, 0, true, 0, true, 0 );
            String panelText = getText(127);
            int textWidth = textFont.stringWidth( panelText.substring(0, panelText.indexOf("\n")) );
            graphics.setColor( 0xFFFFFF );
            drawText( panelText.substring(0, panelText.indexOf("\n")), width / 2 - textWidth / 2, height - textFont.getHeight() * 2, graphics, graphics.getColor() );
            textWidth = textFont.stringWidth( panelText.substring(panelText.indexOf("\n") + 1) );
            drawText( panelText.substring(panelText.indexOf("\n") + 1), width / 2 - textWidth / 2, height - textFont.getHeight(), graphics, graphics.getColor() );
        }
        else
        {
            graphics.setColor( 0xFFFFFF );
            graphics.fillRect( 0, 0, width, height );
            drawSprite( portrait, 0, 0, true, 0, true, 0 );
        }

        // Timeline
        if(frameCounter == 36)
        {
            // SPLASH adds one after this call, so frames 37 to 71 are skipped and the next frame
            // is 72.
            frameCounter = 71;
        }
        else if(frameCounter == 72)
        {
            portrait = releaseSprite( portrait );
            // At frame 72 the second panel (sprite 0) replaces the first.
            portrait = loadSprite( 0 );
        }
        else if(frameCounter == 108)
        {
            portrait = releaseSprite( portrait );
            portrait = loadSprite( 2 );
            // At frame 108 the final panel (sprite 2) loads and flag 146 is set, which makes frame
            // 168 wait for a skip.
            setFlag( 146 );
        }
        else if(frameCounter == 168)
        {
            // If the intro cannot end yet, the decrement and SPLASH's increment hold the counter
            // at 168, keeping the final panel on screen.
            if(!hasFlag(146) || skipRequested)
            {
                portrait = releaseSprite( portrait );
                clearFlag( 146 );
                return MAIN_MENU;
            }
            frameCounter--;
        }

        return 0;
    }

    // =========================================================================
    // Credits renderer
    // =========================================================================
    /**
     * Renders the credits page.
     * Returns EXIT_APP once 36 frames have passed, 0 before.
     */
    public int drawCredits()
    {
        // CREDITS resets frameCounter to 0 on entry, so the 36th call returns EXIT_APP.
        graphics.setColor( 0x000000 );
        graphics.fillRect( 0, 0, width, height );
        logoSprite.draw( width / 2 - logoSprite.width / 2, 5, 0, 0 );
        graphics.setFont( textFont );

        int lineHeight = scaleY( 11 );
        // Every line is drawn with a spacing of lineHeight + 4, and text 127 must contain a
        // newline for the two-line footer.
        for(int row = 0; row < lines.length; row++)
        {
            int lineIndex = scrollOffset + row;
            if(lineIndex < lines.length)
            {
                int startX = (width / 2) - (textFont.stringWidth( lines[lineIndex] ) / 2);
                graphics.setColor( 0x4795D0 );
                drawText( lines[lineIndex], startX, row * (lineHeight + 4) + listTop, graphics, graphics.getColor() );
                String panelText = getText(127);
                int textWidth = textFont.stringWidth( panelText.substring(0, panelText.indexOf("\n")) );
                graphics.setColor( 0xFFFFFF );
                drawText( panelText.substring(0, panelText.indexOf("\n")), width / 2 - textWidth / 2, height - textFont.getHeight() * 2, graphics, graphics.getColor() );
                textWidth = textFont.stringWidth( panelText.substring(panelText.indexOf("\n") + 1) );
                drawText( panelText.substring(panelText.indexOf("\n") + 1), width / 2 - textWidth / 2, height - textFont.getHeight(), graphics, graphics.getColor() );
            }
        }

        frameCounter++;
        // The counter keeps rising after 36, so EXIT_APP is returned on one frame only.
        if(frameCounter == 36)
            return EXIT_APP;

        return 0;
    }

    // =========================================================================
    // Konami code tracking
    // =========================================================================
    /**
     * Tracks keypad sequence: 2 8 6 8 7 → sets progress to 10.
     */
    public void trackKonamiCode()
    {
        // A lastInput of 0 means no key this frame and leaves the match untouched.
        if(lastInput == 0) return;

        if(konamiLastKey == 255)
        {
            // Waiting for the first key
            for(int i = 0; i < 1; i++)
            {
                // The loop runs once (i is 0), so a first key that matches sets konamiLastKey to
                // 0, which marks a match as being in progress.
                if(lastInput == konamiSequence[0])
                {
                    konamiLastKey = i;
                    konamiStep    = 1;
                    break;
                }
            }
            return;
        }

        // Each following key must equal the next entry. A wrong key resets everything and does not
        // itself count as a new first key.
        if(lastInput == konamiSequence[konamiStep])
        {
            konamiStep++;
            if(konamiStep >= konamiSequence.length)
            {
                // Full sequence matched
                progress      = 10;
                konamiStep    = 0;
                konamiLastKey = 255;
            }
        }
        else
        {
            konamiLastKey = 255;
            konamiStep    = 0;
        }
    }
}
