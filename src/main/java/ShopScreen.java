/*
 * Runs the game's front-end menus as one state machine keyed by a byte code. enterState sets up a
 * screen and records the code in initialState, paintFrame calls that screen's update every frame,
 * and onCommand hides the current screen's layer and frees its data before entering the next code.
 * Screens share scratch fields: tutorialStep as the cursor, progress as accumulated frame time for
 * slides, and menuState, animState, subState and scrollOffset as phase and list state, so each
 * setup resets the ones it uses. Player data lives in KartGame's board, and purchases, equipping,
 * unlocking and synthesis change it and then call its save. Backdrops are either a drifting star
 * field or scrolling clouds, drawn by each update.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Front-end screens driven by a byte state code: cover, about, save slots and the
 * other menu states shown before and between races, drawn over a scrolling star field.
 */
public final class ShopScreen extends GameScreen {
    /**
     * Set while the zodiac map marker travels from one chapter node to the next. playChat's opcode
     * 7 turns it on, and updateZodiacAnimation turns it off once the marker arrives and the view
     * has caught up.
     */
    public boolean animating;
    /**
     * Vertical distance the marker covers in one map step, taken from two chapterData rows five
     * apart; markerStepX is its horizontal partner and is filled the same way.
     */
    private int markerStepY;
    private byte tutDialogPointer = 0;
    private short selectedToolIndex = 0;
    /**
     * Map coordinate of the marker's centre. It is drawn at markerY - viewTop, so it stays put in
     * map space while the view scrolls.
     */
    private int markerY = 0;
    // one entry per star: [size, x, y, speed]
    private int[][] stars;
    /**
     * Phase of the current screen. In most screens 0 waits for input and other values run a slide
     * or turn animation, but each screen gives the numbers its own meaning, so a value is only
     * valid for the screen that set it.
     */
    private byte menuState;
    /**
     * Backdrop drawn centred by drawStarField whenever it is loaded; the astro screen loads it and
     * clears it again when that screen is left.
     */
    private Image bgImage;
    /**
     * Five bg0 images. Indexes 0 to 3 are the star sprites for sizes 0 to 3 (stars[n][0]), and
     * index 4 is the strip tiled across the top of the star field.
     */
    private Image[] bgImages;
    /**
     * Left edge of the zodiac map viewport in map coordinates; viewTop is its vertical partner.
     * Both are clamped at 0 when a chapter is first placed.
     */
    private int viewLeft;
    /**
     * Track description strings from the tinf table, one per track index; cleared when the track
     * screen is left.
     */
    private String[] labels;
    private int chatDialogueNum;
    /**
     * True while the 'now worn' notice is up. handleShopInput checks it before anything else and
     * closes the box on the 983072 mask.
     */
    private boolean wornNoticeOpen;
    private int markerStepX;
    /**
     * Cover intro offsets as [layer][frame][x or y] for the three sliding layers; updateCover
     * reads frames 0 to 8, one per menuState value.
     */
    private short[][][] coverFrames;
    private int markerX;
    /**
     * Picture drawn at the bottom of the about screen; loaded once on entry and released on
     * leaving.
     */
    private Image splashImage;
    /**
     * Save slot a new game will be written to; enterCarScene passes it to fillSaveSlot once the
     * first car is assigned.
     */
    private int newGameSlot;
    /**
     * Stone index passed as the last argument of purchase state 115; set from the synthesis list
     * when a recipe cannot be made.
     */
    private short saveSlot;
    /**
     * Fourteen zodiac map images: chapterData[i][0] picks one for each node, and index 13 is the
     * marker.
     */
    private Image[] zodiacImages;
    /**
     * Zodiac map nodes, each row holding [image index, x, y]. Chapters advance five rows at a
     * time, so chapter c (c > 0) starts at row (c - 1) * 5 and its journey ends at row (c - 1) * 5
     * + 5.
     */
    private short[][] chapterData;
    /**
     * Entry highlighted on the six-slot game menu ring, 0 to 5. The back mask sets it to -1 so the
     * closing animation falls into the branch that returns to the caller.
     */
    private int selectedIndex;
    /**
     * Speed span for each star size as {minimum, upper}; resetStar adds randomNonNegative(upper -
     * minimum) to the minimum, so larger stars are faster.
     */
    private static final int[][] starSpeedRanges = {{1, 2}, {1, 3}, {2, 4}, {2, 5}};
    /**
     * Icon frame per entry of the four-entry main menu; index i of this array, mainMenuFrames and
     * mainMenuTitleIds all describe entry i.
     */
    private static final short[] mainMenuIconFrames;
    private static final short[] mainMenuFrames;
    /**
     * Title string ids for the three actions of the ready screen, indexed by subState; readyFrames
     * holds the matching slot frames.
     */
    private static final short[] readyTitleIds;
    private static final short[] readyFrames;
    /**
     * Title string ids for the six game menu entries. menuDescIds, menuIconFrames and menuFrames
     * are parallel, and entry i leads to state 81 + i.
     */
    private static final short[] menuTitleIds;
    private static final short[] menuDescIds;
    private static final short[] menuIconFrames;
    private static final short[] menuFrames;
    /**
     * Glyph strings for recipe ingredients, indexed by the ingredient's stone id; showSynthesis
     * hands them to setDigits unchanged.
     */
    private static final String[] stoneNameDigits;
    private boolean detailShown;
    /**
     * Seven cover images: a background, three layers that slide in, the option strip, and two
     * decorations that shift back and forth. Null means the cover has been left, and updateCover
     * then draws nothing.
     */
    private Image[] coverImages;
    private boolean pageChanged;
    private byte tabIndex;
    private byte dialogMode;
    private short itemCount;
    /**
     * Chat lines from the chat table; a script row's argument column indexes this array.
     */
    private String[] chatText;
    /**
     * Shop stock as two lists: [0] holds shop rows whose column 2 is a stone id, [1] is the dress
     * table. Grid positions cover all of [0] first, then [1], so position p is a dress when p >=
     * shopItems[0].length.
     */
    private short[][][] shopItems;
    private byte gridMode;
    private byte dialogStep = 0;
    private short[] trackIds;
    private boolean rewardShown;
    private short rewardIndex;
    private Image[] trophyImages;

    static {
        // Each group of parallel tables below describes menu entries by index, so an entry added
        // to one must be added to every table of its group.
        mainMenuIconFrames = new short[]{42, 44, 45, 47};
        mainMenuFrames = new short[]{49, 51, 52, 54};
        readyTitleIds = new short[]{190, 192, 193};
        readyFrames = new short[]{52, 54, 55};
        menuTitleIds = new short[]{194, 195, 196, 197, 198, 191};
        menuDescIds = new short[]{263, 264, 265, 266, 267, 261};
        menuIconFrames = new short[]{59, 60, 61, 62, 63, 46};
        menuFrames = new short[]{64, 65, 66, 67, 68, 53};
        // Sixteen entries, one for each ingredient id showSynthesis may look up.
        stoneNameDigits = new String[]{"1489", "489", "0489", "23489", "1589", "589", "0589", "23589", "1689", "689", "0689",
                "23689", "1789", "789", "0789", "23789"};
    }

    /**
     * Drops the star images and the sprite tables, then lets the base class release its graphics.
     * spriteImages is kept, and loadSpriteData rebuilds the tables on the next processReply
     * because spriteParts is null again.
     */
    public final void releaseGraphics() {
        if (bgImages != null) {
            for (int i = 0; i < bgImages.length; i++) {
                bgImages[i] = null;
            }
            bgImages = null;
        }
        // Clearing spriteParts is what makes loadSpriteData reload; leaving it set would skip the
        // reload and keep spriteLayouts null.
        this.spriteParts = null;
        if (this.spriteLayouts != null) {
            for (int i = 0; i < this.spriteLayouts.length; i++) {
                this.spriteLayouts[i] = null;
            }
            this.spriteLayouts = null;
        }
        super.releaseGraphics();
    }

    /**
     * Gives star index a new size, position and speed. With respawn false it lands anywhere on
     * screen; with respawn true the position is shifted half a screen right and down, so stars
     * that drifted off the top or left come back in from the right and bottom.
     */
    private void resetStar(int index, boolean respawn) {
        // larger stars are rarer
        int roll;
        // Thresholds on the roll: below 3 gives size 3, below 15 size 2, below 50 size 1,
        // otherwise size 0, so each larger size takes a smaller band.
        if ((roll = randomNonNegative(100)) < 3) {
            this.stars[index][0] = 3;
        } else if (roll < 15) {
            this.stars[index][0] = 2;
        } else if (roll < 50) {
            this.stars[index][0] = 1;
        } else {
            this.stars[index][0] = 0;
        }
        if (respawn) {
            // Example: on a 176-wide screen x becomes 88 plus a roll under 176, so most respawned
            // stars start right of the edge and only enter after moving left.
            this.stars[index][1] = randomNonNegative(getScreenWidth()) + (getScreenWidth() >> 1);
            this.stars[index][2] = randomNonNegative(getScreenHeight()) + (getScreenHeight() >> 1);
        } else {
            this.stars[index][1] = randomNonNegative(getScreenWidth());
            this.stars[index][2] = randomNonNegative(getScreenHeight());
        }
        // Speed is the size's minimum plus a roll over its span: size 1 uses {1, 3}, so speed is 1
        // plus randomNonNegative(2).
        this.stars[index][3] = randomNonNegative(starSpeedRanges[this.stars[index][0]][1] - starSpeedRanges[this.stars[index][0]][0]) + starSpeedRanges[this.stars[index][0]][0];
    }

    /**
     * Prepares the backdrops, loads sprite and image data, then enters the first screen chosen
     * from reply; a null reply opens the cover. The timer brackets all the loading, and the method
     * always returns true.
     */
    public final boolean processReply(byte[] reply) {
        startTimer();
        // Cloud tiles are 80 pixels apart with two extra rows and columns beyond the screen; a
        // 176x208 screen gives 208 / 80 + 2 = 4 rows and 176 / 80 + 2 = 4 columns.
        this.cloudRows = (getScreenHeight() / 80) + 2;
        this.cloudCols = (getScreenWidth() / 80) + 2;
        this.cloudPositions = new int[this.cloudRows * this.cloudCols][2];
        for (int i = 0; i < this.cloudPositions.length; i++) {
            // Tile i sits at column i % cloudCols and row i / cloudCols, 80 pixels per step; with
            // 4 columns tile 5 starts at (80, 80).
            this.cloudPositions[i][0] = (i % this.cloudCols) * 80;
            this.cloudPositions[i][1] = (i / this.cloudCols) * 80;
        }
        // All 100 stars start at random on screen; only later resets use the shifted respawn
        // placement.
        this.stars = new int[100][4];
        for (int i = 0; i < 100; i++) {
            resetStar(i, false);
        }
        loadSpriteData();
        loadImages();
        Car.loadImages();
        Car.loadHatData();
        this.bgImages = ResourceManager.loadImages("bg0", 5);
        this.cloudImages = ResourceManager.loadImages("bg1", 2);
        // reply[0] picks the entry screen. Code 3 also carries raceType in reply[1] and trackIndex
        // in reply[2]; code 5 carries its track in reply[2].
        if (reply == null) {
            enterState((byte) 1);
        } else {
            switch (reply[0]) {
                case 1:
                    // While route 3 has no tutorial race and tutorial entry 4 is unseen, the
                    // player goes straight to the astro screen in mode 5; initAstroScreen marks
                    // entry 4 as shown, so this happens once.
                    if (KartGame.getInstance().board.tutorialRace == 0 && KartGame.getInstance().board.mRouteIndex == 3 && KartGame.getInstance().board.tutorialsShown[4] == 0) {
                        gameMode = 5;
                        enterState((byte) 81);
                        break;
                    }
                    enterState((byte) 32);
                    break;
                case 3:
                    raceType = reply[1];
                    trackIndex = reply[2];
                    enterState((byte) 64);
                    break;
                case 5:
                    // Mode 5 returns to the story map while tutorialRace is 0, otherwise to the
                    // ready screen for the track in reply[2].
                    gameMode = 5;
                    if (KartGame.getInstance().board.tutorialRace == 0) {
                        enterState((byte) 32);
                        break;
                    } else {
                        trackIndex = reply[2];
                        enterState((byte) 34);
                        break;
                    }
                default:
                    // Every other reply code lands on the main menu.
                    enterState((byte) 112);
                    break;
            }
        }
        System.gc();
        stopTimer();
        return true;
    }

    /**
     * Per-frame dispatch on initialState. Each branch draws its backdrop and reads keys;
     * afterwards resources tick, the message box is advanced if shown, and the transition is
     * played on top. Some states share one handler, which then tells them apart by initialState.
     */
    public final void paintFrame(int dt) {
        beginFrame();
        switch (this.initialState) {
            case 1:
                updateCover(dt);
                break;
            case 2:
                updateTutorial();
                break;
            case 3:
                updateAbout();
                break;
            case 16:
                updateSaveMenu(dt);
                break;
            case 17:
                updateNewGame(dt);
                break;
            case 18:
                updateSexMenu(dt);
                break;
            case 19:
                drawCarScene();
                break;
            case 21:
                drawCarScene();
                // State 21 reuses the new-car scene and adds string 26 near the bottom left, 10
                // pixels in from the edges.
                graphics.setColor(3394815);
                graphics.drawString(getString(26), 10, getScreenHeight() - getFont().getHeight() - 10, 20);
                break;
            case 32:
                updateZodiacAnimation(dt);
                break;
            case 34:
            // The three ready states run the same update; they differ only in where back leads
            // and, through gameMode, which backdrop is drawn.
            case 49:
            case 67:
                updateReadyView(dt);
                break;
            case 35:
                handleMenuInput(dt);
                break;
            case 36:
            case 52:
            case 68:
                handleCarNavigation(dt);
                break;
            case 48:
                handleSelectorInput();
                break;
            case 64:
                updateFreeMode(dt);
                break;
            case 65:
                updateTrackMode(dt);
                break;
            case 66:
                handleRaceTypeSelect();
                break;
            case 80:
                animateMenu(dt);
                break;
            case 81:
                updateAstroScreen(dt);
                break;
            case 82:
                updateBookState(dt);
                break;
            case 83:
                handleGridInput();
                break;
            case 84:
                handleSynthesisInput(dt);
                break;
            case 85:
                updateTrophies(dt);
                break;
            case 86:
                handleShopInput();
                break;
            case 96:
                handleInput();
                break;
            case 112:
                updateMenuAnimation(dt);
                break;
            case 113:
                // Purchase state 113 draws the star field, states 114 to 116 draw clouds;
                // handleSmsInput drives all four.
                drawStarField();
                handleSmsInput();
                break;
            case 114:
            case 115:
            case 116:
                drawClouds();
                handleSmsInput();
                break;
        }
        // Resource ticks run after the screen's update so animations advance once per frame
        // whichever state ran.
        ResourceManager.getInstance().tickAll(dt);
        // The message box layer is advanced only while visible, so a hidden box keeps its state.
        if (findLayer("mb").visible) {
            updateMessageBox(dt);
        }
        playTransition(dt);
    }

    /**
     * Runs the setup for state and records it in initialState afterwards, so a setup can still
     * read the state being left and pick its starting selection from it. An unknown code falls
     * back to the main menu and is recorded as 112.
     */
    private void enterState(byte state) {
        // tutorialStep is the shared cursor of most screens, so it starts at 0; setups that need
        // another start overwrite it.
        tutorialStep = 0;
        switch (state) {
            case 1:
                initCover();
                break;
            case 2:
                showAbout();
                break;
            case 3:
                initAbout();
                break;
            case 16:
                initSavedata();
                break;
            case 17:
                startNewGame();
                break;
            case 18:
                showSexMenu();
                break;
            case 19:
                enterCarScene();
                break;
            // These codes have no setup of their own and only change initialState.
            case 20:
            case 33:
            case 50:
            case 51:
                break;
            case 21:
                initTables();
                break;
            case 32:
                showZodiacMap();
                break;
            case 34:
            case 49:
            case 67:
                setupReadyView();
                break;
            case 35:
                initMenu();
                break;
            case 36:
            case 52:
            case 68:
                initCarSelect();
                break;
            case 48:
                setupSelector();
                break;
            case 64:
                setupFreeMode();
                break;
            case 65:
                setupTrackMode();
                break;
            case 66:
                setupRaceTypeSelect();
                break;
            case 80:
                showGameMenu();
                break;
            case 81:
                initAstroScreen();
                break;
            case 82:
                resetBook();
                break;
            case 83:
                openGrid();
                break;
            case 84:
                initSynthesisScreen();
                break;
            case 85:
                showTrophies();
                break;
            case 86:
                openShop();
                break;
            case 96:
                showKartScreen();
                break;
            case 112:
                initMainMenu();
                break;
            case 113:
                // States 113 to 116 start a purchase with fixed arguments; only 115 passes a
                // variable value, the stone index stored in saveSlot by the synthesis screen.
                startPurchase(0, 4, 2, 185, 0);
                break;
            case 114:
                startPurchase(1, 2, 1, 246, 0);
                break;
            case 115:
                startPurchase(2, 1, 1, 248, this.saveSlot);
                break;
            case 116:
                startPurchase(3, 2, 1, 252, 0);
                break;
            default:
                initMainMenu();
                state = 112;
                break;
        }
        // Recorded last because the setups above read the previous value.
        this.initialState = state;
        System.gc();
    }

    /**
     * Leaves the current screen, hiding its layer and releasing data used only there, then enters
     * nextState. Screens switch through this rather than calling enterState directly, so the old
     * layer is always hidden before the new one is set up.
     */
    public final void onCommand(byte nextState) {
        switch (this.initialState) {
            case 1:
                this.coverImages = null;
                break;
            case 3:
                this.splashImage = null;
                setG0Visible(true);
                setScreenVisible("about", false);
                break;
            case 16:
                setScreenVisible("savedata", false);
                break;
            case 17:
                setScreenVisible("newdata", false);
                break;
            case 18:
                setScreenVisible("newsex", false);
                break;
            case 19:
                // The car scene's particles and status text are undone here; the secondary bar
                // hidden by enterCarScene is shown again.
                this.particleImages = null;
                this.particles = null;
                setStatusText(2);
                setSecondaryVisible(true);
                setScreenVisible("newcar", false);
                break;
            case 21:
                this.particleImages = null;
                this.particles = null;
                break;
            case 32:
                setScreenVisible("chat", false);
                System.gc();
                break;
            case 34:
            case 49:
            case 67:
                setScreenVisible("ready", false);
                setScreenVisible("lock2", false);
                break;
            case 35:
            case 48:
            case 66:
                setScreenVisible("etor", false);
                break;
            case 36:
            case 52:
            case 68:
                setScreenVisible("carsel", false);
                break;
            case 64:
                setScreenVisible("free", false);
                break;
            case 65:
                this.labels = null;
                setScreenVisible("ftrack", false);
                break;
            // Case 112 deliberately runs into case 80 because both use the gamemenu layer.
            // Clearing chapterData, zodiacImages and the chat data here makes the next map visit
            // reload them and re-place the marker.
            case 112:
                this.chapterData = null;
                this.zodiacImages = null;
                this.chatText = null;
                this.chatScript = null;
                setScreenVisible("lock", false);
            case 80:
                setScreenVisible("gamemenu", false);
                break;
            case 81:
                setStatusText(2);
                setScreenVisible("astro", false);
                this.astroImages = null;
                this.bgImage = null;
                System.gc();
                break;
            case 82:
                this.bookImages = null;
                setScreenVisible("book", false);
                setG0Visible(true);
                setStatusText(2);
                break;
            // Case 84 continues into the grid cases, since synthesis shares the grid layer with
            // the bag, shop and kart screens and also needs it hidden.
            case 84:
                setScreenVisible("syn", false);
            case 83:
            case 86:
            case 96:
                this.bookImages = null;
                this.shopItems = null;
                setStatusText(2);
                setScreenVisible("grid", false);
                break;
            case 85:
                setScreenVisible("trophy", false);
                setG0Visible(true);
                break;
            default:
                break;
        }
        enterState(nextState);
    }

    /**
     * Tiles bgImages[4] across the top, centres bgImage if loaded, then draws every star and moves
     * it up and to the left by its speed, resetting any star that has left the screen.
     */
    private void drawStarField() {
        // count is the screen width divided by the tile width, rounded down; a 176-wide screen
        // with 40-wide tiles draws 4 tiles.
        int count = getScreenWidth() / this.bgImages[4].getWidth();
        for (int n = 0; n < count; n++) {
            graphics.drawImage(this.bgImages[4], n * this.bgImages[4].getWidth(), 0, 20);
        }
        if (this.bgImage != null) {
            graphics.drawImage(this.bgImage, getScreenWidth() - this.bgImage.getWidth() >> 1, getScreenHeight() - this.bgImage.getHeight() >> 1, 20);
        }
        for (int n = 0; n < 100; n++) {
            // Only the right and bottom edges are tested, so freshly respawned stars are skipped
            // until they move in, while a star partly past the left or top edge is still drawn.
            if (this.stars[n][1] < getScreenWidth() && this.stars[n][2] < getScreenHeight()) {
                graphics.drawImage(this.bgImages[this.stars[n][0]], this.stars[n][1], this.stars[n][2], 20);
            }
            // Both coordinates shrink by the same speed, so every star moves diagonally at 45
            // degrees.
            this.stars[n][1] -= this.stars[n][3];
            this.stars[n][2] -= this.stars[n][3];
            // A star is reset only once its whole image is past the left or top edge.
            if (this.stars[n][1] < -this.bgImages[this.stars[n][0]].getWidth() || this.stars[n][2] < -this.bgImages[this.stars[n][0]].getHeight()) {
                resetStar(n, true);
            }
        }
    }

    /**
     * Loads the cover art and its slide offsets, picks the highlighted option from the screen
     * being left, and restarts the intro at frame 0.
     */
    private void initCover() {
        this.coverImages = ResourceManager.loadImages("cover", 7);
        GameDataLoader loader;
        // When the load fails, coverFrames keeps whatever it held before.
        if ((loader = GameDataLoader.getInstance()).load(new StringBuffer().append(dataPaths[3]).append("cover").toString(), "3d")) {
            this.coverFrames = loader.grid3d;
            loader.reset();
        }
        // initialState still names the state being left, because enterState records the new state
        // after this call; returning from about (3) highlights option 3 again.
        switch (this.initialState) {
            case 2:
                this.tutorialStep = 2;
                break;
            case 3:
                this.tutorialStep = 3;
                break;
            case 4:
                this.tutorialStep = 4;
                break;
            case 112:
                this.tutorialStep = 0;
                break;
            default:
                this.tutorialStep = 0;
                break;
        }
        // progress drives the decoration swing and menuState counts the intro frames 0 to 8.
        this.progress = 0;
        this.menuState = 0;
    }

    /**
     * For the first frames it only advances the intro; after that two masks cycle the five options
     * and confirm acts on the highlighted one. Drawing comes after input, so a confirm that clears
     * coverImages draws nothing this frame.
     */
    private void updateCover(int delta) {
        // One intro frame per call; input is ignored until menuState reaches 8.
        if (this.menuState < 8) {
            this.menuState = (byte) (this.menuState + 1);
        } else if (isKeyPressed(16400)) {
            // Options wrap over 0 to 4: stepping back from 0 lands on 4, stepping forward from 4
            // lands on 0.
            this.tutorialStep--;
            if (this.tutorialStep < 0) {
                this.tutorialStep = 4;
            }
        } else if (isKeyPressed(32832)) {
            this.tutorialStep++;
            if (this.tutorialStep == 5) {
                this.tutorialStep = 0;
            }
        } else if (isKeyPressed(196640)) {
            // Option 0 opens the save slots, 1 toggles music, 2 enters state 2, 3 opens about, and
            // 4 switches the game to its state 4.
            switch (this.tutorialStep) {
                case 0:
                    // coverImages is dropped before leaving so the drawing below is skipped this
                    // frame.
                    if (this.coverImages != null) {
                        this.coverImages = null;
                    }
                    onCommand((byte) 16);
                    break;
                case 1:
                    KartGame.getInstance().toggleMusic();
                    break;
                case 2:
                    if (this.coverImages != null) {
                        this.coverImages = null;
                    }
                    onCommand((byte) 2);
                    break;
                case 3:
                    if (this.coverImages != null) {
                        this.coverImages = null;
                    }
                    onCommand((byte) 3);
                    break;
                case 4:
                    KartGame.getInstance().setState((byte) 4);
                    break;
            }
        }
        if (this.coverImages != null) {
            graphics.drawImage(this.coverImages[0], 0, 0, 20);
            // Each sliding layer takes its position from coverFrames[layer][menuState], so the
            // intro frames move all three layers together.
            graphics.drawImage(this.coverImages[1], this.coverFrames[0][this.menuState][0], this.coverFrames[0][this.menuState][1], 20);
            graphics.drawImage(this.coverImages[2], this.coverFrames[1][this.menuState][0], this.coverFrames[1][this.menuState][1], 20);
            graphics.drawImage(this.coverImages[3], this.coverFrames[2][this.menuState][0], this.coverFrames[2][this.menuState][1], 20);
            if (this.menuState == 8) {
                // The option strip in coverImages[4] is a column of 20-pixel rows: option n
                // normally shows row n, option 4 shows row 5 (y 100), and option 1 with music
                // level 0 shows row 6 (y 120).
                if (this.tutorialStep == 4) {
                    drawImageTransformed(graphics, this.coverImages[4], 0, (this.tutorialStep + 1) * 20, 80, 20, 0, 48, 177);
                } else if (this.tutorialStep != 1 || KartGame.getInstance().musicLevel[0] != 0) {
                    drawImageTransformed(graphics, this.coverImages[4], 0, this.tutorialStep * 20, 80, 20, 0, 48, 177);
                } else {
                    drawImageTransformed(graphics, this.coverImages[4], 0, 120, 80, 20, 0, 48, 177);
                }
                // k is progress / 100, so 0 or 1; each decoration shifts one pixel, the pairs
                // moving in opposite directions.
                int k = this.progress / 100;
                graphics.drawImage(this.coverImages[5], 34 + k, 176, 20);
                graphics.drawImage(this.coverImages[6], 25 - k, 183, 20);
                graphics.drawImage(this.coverImages[5], 132 - k, 176, 20);
                graphics.drawImage(this.coverImages[6], 146 + k, 183, 20);
                this.progress += delta;
                // progress wraps at 200, giving two positions per cycle.
                if (this.progress >= 200) {
                    this.progress = 0;
                }
            }
        }
    }

    /**
     * Sets up the about page: fills and colours its text, hides the g0 layer, relabels g0's st5
     * soft key with string 3, then shows the about layer.
     */
    private void initAbout() {
        drawClouds();
        if (this.splashImage == null) {
            this.splashImage = ResourceManager.loadImage("cwar");
        }
        WidgetGroup about;
        (about = findLayer("about")).getControl("ta0").textColor = 3394815;
        about.getControl("ta0").shadowColor = 6724095;
        about.getControl("ta0").setText("\u6e38\u620f\u540d\u79f0\uff1a3D\u5361\u4e01\u8f662011\\\u5ba2\u670d\u7535\u8bdd\uff1a000-00000000\\\u5ba2\u670dEmail: support@service.example");
        setTitleGlyphs("4849");
        setG0Visible(false);
        findLayer("g0").getControl("st5").textColor = 13421772;
        findLayer("g0").getControl("st5").shadowColor = 3342438;
        findLayer("g0").getControl("st5").setText(getString(3));
        setScreenVisible("about", true);
        // initialState still names the screen being left here, so returnState records where about
        // was opened from.
        this.returnState = this.initialState;
    }

    /**
     * Draws clouds and the picture each frame; the 786432 mask shows g0 again and returns to the
     * cover.
     */
    private void updateAbout() {
        drawClouds();
        graphics.drawImage(this.splashImage, 5, 194, 20);
        if (isKeyPressed(786432)) {
            setG0Visible(true);
            onCommand((byte) 1);
        }
    }

    /**
     * Labels the soft keys, fills the three slot panels from saveSlots, and starts the slide-in
     * (menuState 1) with no highlight.
     */
    private void initSavedata() {
        drawClouds();
        setTitleGlyphs("34353637");
        String[] softKeyLabels = {getString(2), getString(3)};
        // g0's soft-key controls st4 and st5 get strings 2 and 3.
        for (int i = 4; i < 6; i++) {
            findLayer("g0").getControl(new StringBuffer().append("st").append(i).toString()).textColor = 13421772;
            findLayer("g0").getControl(new StringBuffer().append("st").append(i).toString()).shadowColor = 3342438;
            findLayer("g0").getControl(new StringBuffer().append("st").append(i).toString()).setText(softKeyLabels[i - 4]);
        }
        WidgetGroup savedata;
        if ((savedata = findLayer("savedata")) != null) {
            // Panel i is control st<i>, and the same child controls are styled in each one.
            for (int i = 0; i < 3; i++) {
                savedata.getControl(new StringBuffer().append("st").append(i).toString()).getChild(0).getControl("st0").setCornerRadius(7);
                savedata.getControl(new StringBuffer().append("st").append(i).toString()).getChild(0).getControl("st1").setCornerRadius(7);
                savedata.getControl(new StringBuffer().append("st").append(i).toString()).getChild(0).getControl("st4").setCornerRadius(7);
                savedata.getControl(new StringBuffer().append("st").append(i).toString()).getChild(0).getControl("st6").visible = false;
                // The st7 glyph string ends with i + 2, so each panel gets its own.
                savedata.getControl(new StringBuffer().append("st").append(i).toString()).getChild(0).getControl("st7").setDigits(4, new StringBuffer().append("10111").append(i + 2).toString(), 13, 12);
                savedata.getControl(new StringBuffer().append("st").append(i).toString()).getChild(0).getControl("st9").textColor = 3394815;
                savedata.getControl(new StringBuffer().append("st").append(i).toString()).getChild(0).getControl("st9").shadowColor = 6724095;
                byte[] slotInfo;
                // saveSlots[i][0] == 0 marks an empty slot: the sign icon st8 is hidden and st9
                // shows string 8.
                if ((slotInfo = KartGame.getInstance().saveSlots[i])[0] == 0) {
                    savedata.getControl(new StringBuffer().append("st").append(i).toString()).getChild(0).getControl("st8").visible = false;
                    savedata.getControl(new StringBuffer().append("st").append(i).toString()).getChild(0).getControl("st9").setText(getString(8));
                } else {
                    // A used slot shows string 9 filled with byte 2 + 1 and byte 3, and a sign
                    // frame of 10 plus zodiacSign of those bytes; byte 2 is zero-based, so a
                    // stored 4 prints as 5.
                    String s = formatStringWithInts(9, new int[]{slotInfo[2] + 1, slotInfo[3]});
                    savedata.getControl(new StringBuffer().append("st").append(i).toString()).getChild(0).getControl("st8").visible = true;
                    savedata.getControl(new StringBuffer().append("st").append(i).toString()).getChild(0).getControl("st8").setFrameAt(0, 10 + KartDriver.zodiacSign(slotInfo[2], slotInfo[3]));
                    savedata.getControl(new StringBuffer().append("st").append(i).toString()).getChild(0).getControl("st9").setText(s);
                }
            }
            this.menuState = 1;
            this.progress = 0;
            // With progress 0 these place st0 at 168 and st1 at 188, to the right of their resting
            // x of 7.
            savedata.getControl("st0").setLeft((short) (168 - (161 * this.progress / 500)));
            savedata.getControl("st1").setLeft((short) (188 - (181 * this.progress / 700)));
            // -1 removes the highlight while the panels slide.
            selectButton("savedata", -1);
        }
        setScreenVisible("savedata", true);
    }

    private boolean active;
    private byte subState = 0;

    /**
     * Updates the save slot selection menu with highlight animation and
     * key handling. Controls the slide-in/slide-out transitions.
     */
    private void updateSaveMenu(int tick) {
        switch (menuState) {
            default:
                // While the delete box is up only confirm is read; a yes empties
                // saveSlots[tutorialStep], writes the config and blanks that panel, and any answer
                // closes the box.
                if (findLayer("mb").visible) {
                    if (isKeyPressed(196640)) {
                        if (isConfirmed()) {
                            KartGame.getInstance().saveSlots[tutorialStep][0] = 0;
                            KartGame.getInstance().saveConfig();
                            findLayer("savedata").getControl("st" + tutorialStep).getChild(0).getControl("st8").visible = false;
                            findLayer("savedata").getControl("st" + tutorialStep).getChild(0).getControl("st9").setText(getString(8));
                        }
                        closeMessageBox();
                    }
                } else if (isKeyPressed(4100)) {
                    tutorialStep--;
                    if (tutorialStep < 0) {
                        tutorialStep = 2;
                    }
                    selectButton("savedata", tutorialStep);
                } else if (isKeyPressed(8448)) {
                    tutorialStep++;
                    if (tutorialStep > 2) {
                        tutorialStep = 0;
                    }
                    selectButton("savedata", tutorialStep);
                } else if (isKeyPressed(196640)) {
                    menuState = 2;
                    progress = 0;
                    selectButton("savedata", -1);
                } else if (isKeyPressed(786432)) {
                    onCommand((byte) 1);
                } else if (isKeyPressed(1)) {
                    if (KartGame.getInstance().saveSlots[tutorialStep][0] == 0) {
                        openMessageBox("\u65e0\u5b58\u6863\u53ef\u5220\u9664", (byte) 0);
                    } else {
                        openMessageBox(getString(233), (byte) 1);
                    }
                }
                break;

            case 1:
                // Slide-in: st0 reaches x 7 at progress 500 and st1 at 700, so they land in turn.
                // At progress 250 st0 is at 168 - 80 = 88 and st1 at 188 - 64 = 124.
                progress += tick;
                if (progress < 500) {
                    findLayer("savedata").getControl("st0").setLeft(168 - (161 * progress) / 500);
                    findLayer("savedata").getControl("st1").setLeft(188 - (181 * progress) / 700);
                } else if (progress >= 500 && progress < 700) {
                    findLayer("savedata").getControl("st0").setLeft(7);
                    findLayer("savedata").getControl("st1").setLeft(188 - (181 * progress) / 700);
                } else if (progress >= 700 && progress < 900) {
                    findLayer("savedata").getControl("st0").setLeft(7);
                    findLayer("savedata").getControl("st1").setLeft(7);
                } else {
                    tutorialStep = 0;
                    progress = 0;
                    selectButton("savedata", tutorialStep);
                    findLayer("savedata").getControl("st0").setLeft(7);
                    findLayer("savedata").getControl("st1").setLeft(7);
                    menuState = 0;
                }
                break;

            case 2:
                progress += tick;
                // Slide-out staggers the panels: st0 starts at once, st1 after 200 and st2 after
                // 400. At progress 300 st0 is at 7 - 108 = -101 and st1 at 7 - 36 = -29.
                if (progress < 500) {
                    findLayer("savedata").getControl("st0").setLeft(7 - (181 * progress) / 500);
                    if (progress >= 200) {
                        findLayer("savedata").getControl("st1").setLeft(7 - (181 * (progress - 200)) / 500);
                    }
                    if (progress >= 400) {
                        findLayer("savedata").getControl("st2").setLeft(7 - (181 * (progress - 400)) / 500);
                    }
                } else if (progress >= 500 && progress < 700) {
                    findLayer("savedata").getControl("st0").setLeft(-174);
                    findLayer("savedata").getControl("st1").setLeft(7 - (181 * (progress - 200)) / 500);
                    findLayer("savedata").getControl("st2").setLeft(7 - (181 * (progress - 400)) / 500);
                } else if (progress >= 700 && progress < 900) {
                    findLayer("savedata").getControl("st0").setLeft(-174);
                    findLayer("savedata").getControl("st1").setLeft(-174);
                    findLayer("savedata").getControl("st2").setLeft(7 - (181 * progress) / 900);
                } else {
                    progress = 0;
                    findLayer("savedata").getControl("st0").setLeft(7);
                    findLayer("savedata").getControl("st1").setLeft(7);
                    findLayer("savedata").getControl("st2").setLeft(7);
                    byte[] slotData = KartGame.getInstance().saveSlots[tutorialStep];
                    if (slotData[0] == 0) {
                        newGameSlot = tutorialStep;
                        onCommand((byte) 17);
                    } else {
                        // A fresh KartDriver is loaded with slotData[1]; if that load fails the
                        // slot is treated as new.
                        KartGame.getInstance().board = new KartDriver();
                        if (KartGame.getInstance().board.load(slotData[1])) {
                            onCommand((byte) 21);
                        } else {
                            newGameSlot = tutorialStep;
                            onCommand((byte) 17);
                        }
                    }
                }
                break;
        }
        // Clouds and the hint string are drawn after the positions are set; the hint is centred
        // horizontally, 3 pixels above the bottom.
        drawClouds();
        graphics.setColor(3394815);
        graphics.drawString(getString(232), (getScreenWidth() - getStringWidth(getString(232))) >> 1, (getScreenHeight() - getFont().getHeight()) - 3, 20);
    }

    /**
     * Adjusts the date (month or day) in the new game date-setting screen.
     * direction: -1 for decrement, +1 for increment.
     */
    private void adjustDate(int direction) {
        KartDriver saveData = KartGame.getInstance().board;
        // Days per month (0-11)
        byte[] monthDays = {31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
        WidgetGroup widgetGroup = findLayer("g5");
        // tutorialStep 0 edits the zero-based month and 1 the day; both wrap.
        if (tutorialStep == 0) {
            saveData.birthMonth += direction;
            if (saveData.birthMonth < 0) {
                saveData.birthMonth = 11;
            } else if (saveData.birthMonth > 11) {
                saveData.birthMonth = 0;
            }
            // After a month change the day is clamped to that month's length: day 31 moved to
            // month index 3 becomes 30. February allows 29.
            if (saveData.birthDay > monthDays[saveData.birthMonth]) {
                saveData.birthDay = monthDays[saveData.birthMonth];
                StringBuffer sb = new StringBuffer();
                sb.append(saveData.birthDay);
                widgetGroup.getControl("st2").setDigits(9, sb.toString(), 10, 17);
            }
            StringBuffer sb2 = new StringBuffer();
            // The month is shown one-based with a leading zero: index 8 prints 09, index 9 prints
            // 10.
            if (saveData.birthMonth < 9) {
                sb2.append(0);
            }
            sb2.append(saveData.birthMonth + 1);
            widgetGroup.getControl("st1").setDigits(9, sb2.toString(), 10, 17);
        } else if (tutorialStep == 1) {
            saveData.birthDay += direction;
            // The day wraps within the month: below 1 it jumps to the month's last day, past the
            // last day it returns to 1.
            if (saveData.birthDay < 1) {
                saveData.birthDay = monthDays[saveData.birthMonth];
            } else if (saveData.birthDay > monthDays[saveData.birthMonth]) {
                saveData.birthDay = 1;
            }
            StringBuffer sb = new StringBuffer();
            if (saveData.birthDay < 10) {
                sb.append(0);
            }
            sb.append(saveData.birthDay);
            widgetGroup.getControl("st2").setDigits(9, sb.toString(), 10, 17);
        }
        // The preview icon is refreshed from currentStage after every change.
        findLayer("newdata").getControl("st0").getChild(0).getControl("st7").setFrameAt(0, 10 + saveData.currentStage());
    }

    /**
     * Creates a new game save and sets up the date selection screen.
     */
    private void startNewGame() {
        // Initialize board
        if (KartGame.getInstance().board == null) {
            // An existing board is kept, so coming back from the gender screen keeps the date
            // already chosen.
            KartGame.getInstance().board = new KartDriver();
        }
        setTitleGlyphs("52531854");
        WidgetGroup widgetGroup = findLayer("newdata");
        if (widgetGroup != null) {
            KartDriver saveData = KartGame.getInstance().board;
            // Set date display
            StringBuffer sb = new StringBuffer();
            if (saveData.birthMonth < 9) {
                sb.append(0);
            }
            sb.append(saveData.birthMonth + 1);
            findLayer("g5").getControl("st1").setDigits(9, sb.toString(), 10, 17);
            StringBuffer sb2 = new StringBuffer();
            if (saveData.birthDay < 10) {
                sb2.append(0);
            }
            sb2.append(saveData.birthDay);
            findLayer("g5").getControl("st2").setDigits(9, sb2.toString(), 10, 17);
            widgetGroup.getControl("st0").getChild(0).getControl("st0").setCornerRadius(7);
            widgetGroup.getControl("st0").getChild(0).getControl("st1").setCornerRadius(7);
            widgetGroup.getControl("st0").getChild(0).getControl("st4").setCornerRadius(7);
            widgetGroup.getControl("st0").getChild(0).getControl("st6").setDigits(4, "0809", 13, 12);
            widgetGroup.getControl("st0").getChild(0).getControl("st7").visible = true;
            widgetGroup.getControl("st0").getChild(0).getControl("st7").setFrameAt(0, 10 + saveData.currentStage());
            widgetGroup.getControl("ta0").visible = false;
            // Coming back from the gender screen (18) runs menuState 3 from progress 500, sliding
            // in from x -174 on the left; otherwise menuState 1 slides in from x 168 on the right.
            if (initialState == 18) {
                menuState = 3;
                progress = 500;
                widgetGroup.getControl("st0").setLeft(7 - (181 * progress) / 500);
                widgetGroup.getControl("st1").setLeft(7 - (181 * progress) / 500);
            } else {
                menuState = 1;
                progress = 0;
                widgetGroup.getControl("st0").setLeft(168 - (161 * progress) / 500);
                widgetGroup.getControl("st1").setLeft(168 - (161 * progress) / 500);
            }
            // -1 leaves no field highlighted until the slide-in ends.
            selectButton("newdata", -1);
        }
        setScreenVisible("newdata", true);
        KartGame.getInstance().playMusic("menu");
    }

    /**
     * Updates the new game date selection screen.
     */
    private void updateNewGame(int tick) {
        switch (menuState) {
            default:
                // A yes to the quit box drops the unfinished board and returns to the save slots.
                if (findLayer("mb").visible) {
                    if (isKeyPressed(196640)) {
                        if (isConfirmed()) {
                            KartGame.getInstance().board = null;
                            onCommand((byte) 16);
                        }
                        closeMessageBox();
                    }
                } else if (isKeyPressed(16400)) {
                    tutorialStep = 0;
                    selectButton("newdata", tutorialStep);
                } else if (isKeyPressed(32832)) {
                    tutorialStep = 1;
                    selectButton("newdata", tutorialStep);
                } else if (isKeyPressed(4100)) {
                    progress = 0;
                    adjustDate(-1);
                } else if (isKeyPressed(8448)) {
                    progress = 0;
                    adjustDate(1);
                } else if (isKeyHeld(4100)) {
                    // While held, progress collects frame time and the date changes again each
                    // time it reaches 100; with 30-unit frames the first repeat comes five frames
                    // after the press and then every four.
                    if (progress >= 100) {
                        progress = 0;
                        adjustDate(-1);
                    }
                    progress += tick;
                } else if (isKeyHeld(8448)) {
                    if (progress >= 100) {
                        progress = 0;
                        adjustDate(1);
                    }
                    progress += tick;
                } else if (isKeyPressed(196640)) {
                    menuState = 2;
                    selectButton("newdata", -1);
                } else if (isKeyPressed(786432)) {
                    openMessageBox(getString(10), (byte) 1);
                }
                break;

            case 1:
                progress += tick;
                // Slide-in from the right: at progress 250 both panels are at 168 - 80 = 88.
                if (progress < 500) {
                    findLayer("newdata").getControl("st0").setLeft(168 - (161 * progress) / 500);
                    findLayer("newdata").getControl("st1").setLeft(168 - (161 * progress) / 500);
                } else {
                    tutorialStep = 0;
                    progress = 0;
                    selectButton("newdata", tutorialStep);
                    findLayer("newdata").getControl("st0").setLeft(7);
                    findLayer("newdata").getControl("st1").setLeft(7);
                    // The description stays hidden during slides and appears once the panels
                    // settle.
                    findLayer("newdata").getControl("ta0").visible = true;
                    menuState = 0;
                }
                break;

            case 2:
                progress += tick;
                if (progress < 500) {
                    findLayer("newdata").getControl("st0").setLeft(7 - (181 * progress) / 500);
                    findLayer("newdata").getControl("st1").setLeft(7 - (181 * progress) / 500);
                    findLayer("newdata").getControl("ta0").visible = false;
                } else {
                    progress = 0;
                    findLayer("newdata").getControl("st0").setLeft(7);
                    findLayer("newdata").getControl("st1").setLeft(7);
                    onCommand((byte) 18);
                }
                break;

            case 3:
                // menuState 3 counts progress down from 500, so the panels move from -174 back to
                // 7.
                progress -= tick;
                if (progress > 0) {
                    findLayer("newdata").getControl("st0").setLeft(7 - (181 * progress) / 500);
                    findLayer("newdata").getControl("st1").setLeft(7 - (181 * progress) / 500);
                } else {
                    tutorialStep = 0;
                    progress = 0;
                    selectButton("newdata", tutorialStep);
                    findLayer("newdata").getControl("st0").setLeft(7);
                    findLayer("newdata").getControl("st1").setLeft(7);
                    findLayer("newdata").getControl("ta0").visible = true;
                    menuState = 0;
                }
                break;
        }
        drawClouds();
    }

    /**
     * Shows the character selection menu.
     */
    private void showSexMenu() {
        WidgetGroup widgetGroup = findLayer("newsex");
        if (widgetGroup != null) {
            widgetGroup.getControl("st0").getChild(0).getControl("st6").setDigits(4, "0607", 13, 12);
            // The gender picture is frame 22 plus gender, 0 or 1.
            widgetGroup.getControl("st2").setFrameAt(0, 22 + KartGame.getInstance().board.gender);
            menuState = 1;
            progress = 0;
            // The three controls start 161 pixels right of their resting x of 7, 45 and 64.
            widgetGroup.getControl("st0").setLeft(168 - (161 * progress) / 500);
            widgetGroup.getControl("st1").setLeft(206 - (161 * progress) / 500);
            widgetGroup.getControl("st2").setLeft(225 - (161 * progress) / 500);
        }
        setScreenVisible("newsex", true);
    }

    /**
     * Updates the character selection menu (male/female).
     */
    private void updateSexMenu(int tick) {
        switch (menuState) {
            default:
                // A yes starts the slide-out that leads to the new car scene.
                if (findLayer("mb").visible) {
                    if (isKeyPressed(196640)) {
                        if (isConfirmed()) {
                            menuState = 2;
                        }
                        closeMessageBox();
                    }
                } else if (isKeyPressed(16400)) {
                    // Toggle character selection
                    KartGame.getInstance().board.gender = (byte) ((KartGame.getInstance().board.gender + 1) % 2);
                    findLayer("newsex").getControl("st2").setFrameAt(0, 22 + KartGame.getInstance().board.gender);
                } else if (isKeyPressed(32832)) {
                    // Toggle character selection
                    KartGame.getInstance().board.gender = (byte) ((KartGame.getInstance().board.gender + 1) % 2);
                    findLayer("newsex").getControl("st2").setFrameAt(0, 22 + KartGame.getInstance().board.gender);
                } else if (isKeyPressed(196640)) {
                    openMessageBox(getString(11), (byte) 1);
                } else if (isKeyPressed(786432)) {
                    menuState = 3;
                    progress = 500;
                }
                break;

            case 1:
                progress += tick;
                // At progress 250 st0 is at 168 - 80 = 88 and the others keep their offsets of 38
                // and 57 from it.
                if (progress < 500) {
                    findLayer("newsex").getControl("st0").setLeft(168 - (161 * progress) / 500);
                    findLayer("newsex").getControl("st1").setLeft(206 - (161 * progress) / 500);
                    findLayer("newsex").getControl("st2").setLeft(225 - (161 * progress) / 500);
                } else {
                    progress = 0;
                    findLayer("newsex").getControl("st0").setLeft(7);
                    findLayer("newsex").getControl("st1").setLeft(45);
                    findLayer("newsex").getControl("st2").setLeft(64);
                    menuState = 0;
                }
                break;

            case 2:
                progress += tick;
                if (progress < 500) {
                    // The slide-out moves all three 181 pixels left, off the screen.
                    findLayer("newsex").getControl("st0").setLeft(7 - (181 * progress) / 500);
                    findLayer("newsex").getControl("st1").setLeft(45 - (181 * progress) / 500);
                    findLayer("newsex").getControl("st2").setLeft(64 - (181 * progress) / 500);
                } else {
                    // Resting positions are restored before leaving so the next visit starts from
                    // them.
                    progress = 0;
                    findLayer("newsex").getControl("st0").setLeft(7);
                    findLayer("newsex").getControl("st1").setLeft(45);
                    findLayer("newsex").getControl("st2").setLeft(64);
                    onCommand((byte) 19);
                }
                break;

            case 3:
                progress -= tick;
                if (progress > 0) {
                    // Reverse of the slide-in: as progress falls the controls move back toward
                    // 168, 206 and 225.
                    findLayer("newsex").getControl("st0").setLeft(168 - (161 * progress) / 500);
                    findLayer("newsex").getControl("st1").setLeft(206 - (161 * progress) / 500);
                    findLayer("newsex").getControl("st2").setLeft(225 - (161 * progress) / 500);
                } else {
                    progress = 0;
                    findLayer("newsex").getControl("st0").setLeft(7);
                    findLayer("newsex").getControl("st1").setLeft(45);
                    findLayer("newsex").getControl("st2").setLeft(64);
                    onCommand((byte) 17);
                }
                break;
        }
        drawClouds();
    }

    /** Sprite part records per sprite set, five values each. */
    private short[][] spriteParts = null;
    /** Sprite part layouts per sprite set and gender, four values per part. */
    private short[][][] spriteLayouts = null;
    /** Sprite images: the shared set images, then the two gender images. */
    private Image[][] spriteImages = null;

    /**
     * Loads the sprite part data for each of the twelve sprite sets.
     */
    private void loadSpriteData() {
        // Returns early when the tables are already loaded, so they survive screen changes until
        // releaseGraphics clears spriteParts.
        if (spriteParts != null) {
            return;
        }
        spriteParts = new short[12][];
        spriteLayouts = new short[12][][];
        for (int i = 0; i < 12; i++) {
            // Each zs_<i> resource is read into a 200-byte buffer, and pos carries the read
            // position from the parts array to the layout matrix stored after it.
            byte[] buf = new byte[200];
            int[] pos = new int[1];
            readResource(buf, "zs/zs_" + i, 0);
            spriteParts[i] = readShortArray(buf, spriteParts[i], pos);
            spriteLayouts[i] = readShortMatrix(buf, spriteLayouts[i], pos);
        }
    }

    /**
     * Loads the sprite images.
     */
    private void loadImages() {
        // Row 0 holds the twelve zs images, rows 1 and 2 hold one image each; drawSpriteFrames
        // picks the row from a part's sprite type.
        spriteImages = new Image[3][];
        spriteImages[0] = ResourceManager.loadImages("zs", 12);
        spriteImages[1] = new Image[1];
        spriteImages[2] = new Image[1];
        spriteImages[1][0] = DataSource.loadImage((byte) 5, "nan");
        spriteImages[2][0] = DataSource.loadImage((byte) 5, "nv");
    }

    /** Particle sprite frames. */
    private Image[] particleImages;
    /** Falling particle data: [frame, speed, x, y], indexed by particle. */
    private int[][] particles;

    /**
     * Enters the new car scene after selecting a character.
     * Places the car and sets up the falling particles.
     */
    private void enterCarScene() {
        // Set up the game scene
        PlayScene scene = new PlayScene();
        // The car is spawned for the board's current stage at a fixed scene position.
        scene.spawn(KartGame.getInstance().board.currentStage(), new Vector3(88, 0, 181), 2);
        // Load 2D data for the current stage
        GameDataLoader loader = GameDataLoader.getInstance();
        // If the stage's 2d data loads, its grid becomes board.nodes, the node table the astro
        // screen reads and edits.
        if (loader.load(dataPaths[3] + "a" + KartGame.getInstance().board.currentStage(), "2d")) {
            KartGame.getInstance().board.nodes = loader.grid2d;
            loader.reset();
        }
        // Configure player state
        KartGame.getInstance().board.selectedKart = scene.carType;
        KartGame.getInstance().board.ownedKarts[scene.carType] = 1;
        KartGame.getInstance().fillSaveSlot(newGameSlot);
        KartGame.getInstance().board.car = scene;
        // Load particle sprites
        particleImages = ResourceManager.loadImages("pt", 15);
        // Initialize particles
        particles = new int[20][4];
        // Particles start with a frame that is a multiple of 5, a speed of at least 1, and a y
        // that may be above the screen, so they fall in at different times.
        for (int i = 0; i < particles.length; i++) {
            particles[i][0] = randomNonNegative(3) * 5;
            particles[i][1] = randomNonNegative(5) + 1;
            particles[i][2] = randomNonNegative(176);
            particles[i][3] = randomNonNegative(208) - 104;
        }
        WidgetGroup widgetGroup = findLayer("newcar");
        if (widgetGroup != null) {
            widgetGroup.getControl("ta0").textColor = 0xffffff;
            widgetGroup.getControl("ta0").shadowColor = 3394815;
            widgetGroup.getControl("ta0").setText(formatStringWithString(25, getString(13 + KartGame.getInstance().board.currentStage()) + "\u5361\u4e01\u8f66\uff01\\\u8bf7\u597d\u597d\u4f7f\u7528\u5b83\u5f00\u59cb\u661f\u5ea7\u4e4b\u65c5\u5427~"));
        }
        // Status text 26 and the hidden secondary bar last until onCommand leaves state 19, which
        // restores both.
        setStatusText(26);
        setSecondaryVisible(false);
        setScreenVisible("newcar", true);
    }

    /** Scratch record for one sprite part. */
    public short[] frameBuffer = new short[5];

    /**
     * Draws the selected sprite set's parts at the given offset.
     */
    private void drawSpriteFrames(int offsetX, int offsetY) {
        byte kart = KartGame.getInstance().board.selectedKart;
        // Layout row 1 is used when gender is 0, row 0 otherwise.
        int genderIdx = KartGame.getInstance().board.gender == 0 ? 1 : 0;
        // Each part takes four shorts in the layout: part index, x, y and direction, so length >>
        // 2 is the part count.
        for (int i = 0; i < (spriteLayouts[kart][genderIdx].length >> 2); i++) {
            // Extract part parameters
            short partIndex = spriteLayouts[kart][genderIdx][i << 2];
            short dir = spriteLayouts[kart][genderIdx][(i << 2) + 3];
            // Copy this part's five-value sprite record
            System.arraycopy(spriteParts[kart], partIndex * 5, frameBuffer, 0, frameBuffer.length);
            short spriteType = frameBuffer[0];
            int x0 = offsetX + spriteLayouts[kart][genderIdx][(i << 2) + 1];
            int y0 = offsetY + spriteLayouts[kart][genderIdx][(i << 2) + 2];
            // Draw sprite part
            if (spriteType > 0) {
                drawFrame(graphics, frameBuffer, x0, y0, dir, spriteImages[spriteType][0]);
            } else {
                drawFrame(graphics, frameBuffer, x0, y0, dir, spriteImages[spriteType][kart]);
            }
        }
    }

    /**
     * Draws the new car scene with falling particles.
     */
    private void drawCarScene() {
        // Draws clouds, the driver sprite at (90, 130) and the falling particles, then leaves for
        // the main menu on confirm.
        drawClouds();
        // Draw main scene
        drawSpriteFrames(90, 130);
        // Particle effect
        for (int i = 0; i < particles.length; i++) {
            // Frames cycle inside a group of five: a particle based at 5 runs 6, 7, 8, 9 and
            // returns to 5 when it would reach 10.
            particles[i][0]++;
            if (particles[i][0] % 5 == 0) {
                particles[i][0] -= 5;
            }
            // Each frame x moves by -5 plus a roll under 10, giving a sideways jitter.
            particles[i][2] += -5 + randomNonNegative(10);
            particles[i][3] += particles[i][1];
            // A particle past the bottom restarts near the top at any x up to 240, with a speed of
            // 10 or more, faster than the starting speeds.
            if (particles[i][3] > getScreenHeight()) {
                particles[i][0] = randomNonNegative(3) * 5;
                particles[i][1] = randomNonNegative(10) + 10;
                particles[i][2] = randomNonNegative(240);
                particles[i][3] = randomNonNegative(20);
            }
            graphics.drawImage(particleImages[particles[i][0]], particles[i][2], particles[i][3], 20);
        }
        // Handle input
        if (isKeyPressed(196640)) {
            onCommand((byte) 112);
        }
    }

    /**
     * Picks the game menu entry from the previous state and sets up the game menu screen.
     */
    private void showGameMenu() {
        // Entering from states 81 to 86 highlights the entry that leads to that screen, so coming
        // back from the shop keeps entry 5 selected; any other state starts at 0.
        switch (initialState) {
            default:
                tutorialStep = 0;
                break;

            case 0x51:
                tutorialStep = 0;
                break;

            case 0x52:
                tutorialStep = 1;
                break;

            case 0x53:
                tutorialStep = 2;
                break;

            case 0x54:
                tutorialStep = 3;
                break;

            case 0x55:
                tutorialStep = 4;
                break;

            case 0x56:
                tutorialStep = 5;
                break;
        }
        selectedIndex = tutorialStep;
        // menuState 5 plays the spread-out animation before input is read.
        menuState = 5;
        progress = 0;
        WidgetGroup widgetGroup = findLayer("gamemenu");
        if (widgetGroup != null) {
            setTitleGlyphs("0203");
            widgetGroup.getControl("st0").getChild(0).getControl("st0").setFrameAt(0, menuFrames[tutorialStep]);
            widgetGroup.getControl("st0").getChild(0).getControl("st1").setFrameAt(0, menuIconFrames[tutorialStep]);
            widgetGroup.getControl("st0").getChild(0).getControl("st1").visible = false;
            // Every item starts near the centre for the spread animation; the final ring positions
            // are set when it ends.
            widgetGroup.getControl("st0").setLeft(45);
            widgetGroup.getControl("st0").setTop(117);
            short frameIndex;
            // Slots st1 to st5 show the entries after the selected one, wrapping past 5: with
            // entry 4 selected they show 5, 0, 1, 2, 3.
            for (int i = 1; i < 6; i++) {
                if (tutorialStep + i >= 6) {
                    frameIndex = menuFrames[(tutorialStep + i) - 6];
                } else {
                    frameIndex = menuFrames[tutorialStep + i];
                }
                widgetGroup.getControl("st" + i).setLeft(70);
                widgetGroup.getControl("st" + i).setTop(75);
                widgetGroup.getControl("st" + i).setFrameAt(0, frameIndex);
                widgetGroup.getControl("st" + i).visible = true;
            }
            widgetGroup.getControl("st6").setTop(72);
            widgetGroup.getControl("st7").setTop(79);
            widgetGroup.getControl("st7").textColor = 0xffffff;
            widgetGroup.getControl("st7").shadowColor = 3394815;
            widgetGroup.getControl("st7").setText(getString(menuTitleIds[tutorialStep]));
            widgetGroup.getControl("st10").shadowColor = 4533454;
            widgetGroup.getControl("st10").textColor = 0xffffff;
            widgetGroup.getControl("st10").setText(getString(menuDescIds[tutorialStep]));
            // The icon and description stay hidden until the spread ends.
            widgetGroup.getControl("st10").visible = false;
        }
        setScreenVisible("gamemenu", true);
    }

    private boolean awaitingConfirm;

    private int viewTop;

    private byte chatStep;

    /**
     * Animates the six-slot ring of the game menu. A turn is two 250-unit halves; at the midpoint
     * the slots jump to a mirrored layout and take the frames of the new selectedIndex, so the
     * second half slides the new entries into place. Holding the key when a turn ends chains
     * another one. The star field is drawn last.
     */
    private void animateMenu(int deltaTime) {
        switch (menuState) {

        case 1:
            // Ring of menu items turning towards the previous entry
            progress += deltaTime;
            // First half of a backward turn: each slot moves linearly from its rest position
            // toward its neighbour's; at progress 125 st0 is at 46 - 5 = 41.
            if (progress < 250) {

                WidgetGroup c = findLayer("gamemenu");
                c.getControl("st0").setLeft((short) (46 - 11 * progress / 250));
                c.getControl("st0").setTop((short) (104 - 10 * progress / 250));

                c.getControl("st1").setLeft((short) (2 + 3 * progress / 250));
                c.getControl("st1").setTop((short) (87 - 24 * progress / 250));

                c.getControl("st2").setLeft((short) (9 + 30 * progress / 250));
                c.getControl("st2").setTop((short) (38 - 6 * progress / 250));

                c.getControl("st3").setLeft((short) (68 + 30 * progress / 250));
                c.getControl("st3").setTop((short) (26 + 6 * progress / 250));

                c.getControl("st4").setLeft((short) (127 + 3 * progress / 250));
                c.getControl("st4").setTop((short) (38 + 25 * progress / 250));

                c.getControl("st5").setLeft((short) (134 - 24 * progress / 250));
                c.getControl("st5").setTop((short) (87 + 20 * progress / 250));
            } else {

                // Midpoint: slots jump to their mirrored places and the centre frames, surrounding
                // frames, title and description switch to the new selectedIndex.
                menuState = 2;
                progress = 0;
                WidgetGroup c = findLayer("gamemenu");
                c.getControl("st0").setLeft(80);
                c.getControl("st0").setTop(90);
                c.getControl("st1").setLeft(35);
                c.getControl("st1").setTop(110);
                c.getControl("st2").setLeft(5);
                c.getControl("st2").setTop(63);
                c.getControl("st3").setLeft(39);
                c.getControl("st3").setTop(32);
                c.getControl("st4").setLeft(98);
                c.getControl("st4").setTop(32);
                c.getControl("st5").setLeft(130);
                c.getControl("st5").setTop(63);
                c.getControl("st0").getChild(0)
                        .getControl("st0").setFrameAt(0, menuFrames[selectedIndex]);
                c.getControl("st0").getChild(0)
                        .getControl("st1").setFrameAt(0, menuIconFrames[selectedIndex]);
                // The other five slots show the following items, wrapping around
                for (int i = 1; i < 6; i++) {
                    short j;
                    if (selectedIndex + i >= 6) {
                        j = menuFrames[selectedIndex + i - 6];
                    } else {
                        j = menuFrames[selectedIndex + i];
                    }
                    c.getControl("st" + i).setFrameAt(0, j);
                }
                c.getControl("st7").setText(getString(menuTitleIds[selectedIndex]));
                c.getControl("st10").setText(getString(menuDescIds[selectedIndex]));
            }
            break;

        case 2:

            // The second half ends in the rest layout every animation returns to, with st0 at (46,
            // 104).
            progress += deltaTime;
            if (progress < 250) {

                WidgetGroup c = findLayer("gamemenu");

                c.getControl("st0").setLeft((short) (80 - 34 * progress / 250));
                c.getControl("st0").setTop((short) (90 + 14 * progress / 250));

                c.getControl("st1").setLeft((short) (35 - 33 * progress / 250));
                c.getControl("st1").setTop((short) (104 - 17 * progress / 250));

                c.getControl("st2").setLeft((short) (5 + 4 * progress / 250));
                c.getControl("st2").setTop((short) (63 - 25 * progress / 250));

                c.getControl("st3").setLeft((short) (39 + 29 * progress / 250));
                c.getControl("st3").setTop((short) (32 - 6 * progress / 250));

                c.getControl("st4").setLeft((short) (98 + 29 * progress / 250));
                c.getControl("st4").setTop((short) (32 + 6 * progress / 250));

                c.getControl("st5").setLeft((short) (130 + 4 * progress / 250));
                c.getControl("st5").setTop((short) (63 + 24 * progress / 250));

            } else {
                WidgetGroup c = findLayer("gamemenu");
                c.getControl("st0").setLeft(46);
                c.getControl("st0").setTop(104);
                c.getControl("st1").setLeft(2);
                c.getControl("st1").setTop(87);
                c.getControl("st2").setLeft(9);
                c.getControl("st2").setTop(38);
                c.getControl("st3").setLeft(68);
                c.getControl("st3").setTop(26);
                c.getControl("st4").setLeft(127);
                c.getControl("st4").setTop(38);
                c.getControl("st5").setLeft(134);
                c.getControl("st5").setTop(87);

                // Key still held: keep turning
                if (isKeyHeld(41280)) {
                    menuState = 1;
                    progress = 0;
                    selectedIndex--;
                    if (selectedIndex < 0) {
                        selectedIndex = 5;
                    }
                } else {
                    // The icon and description hidden when the turn began reappear only when the
                    // ring stops.
                    menuState = 0;
                    progress = 0;
                    c.getControl("st0").getChild(0).getControl("st1").visible = true;
                    c.getControl("st10").visible = true;
                }
            }
            break;
        case 3:
            // Ring of menu items turning towards the next entry
            progress += deltaTime;
            // The forward turn mirrors the backward one: each slot heads for the position on the
            // other side.
            if (progress < 250) {

                WidgetGroup c = findLayer("gamemenu");

                c.getControl("st0").setLeft((short) (46 + 34 * progress / 250));
                c.getControl("st0").setTop((short) (104 - 14 * progress / 250));

                c.getControl("st1").setLeft((short) (2 + 33 * progress / 250));
                c.getControl("st1").setTop((short) (87 + 17 * progress / 250));

                c.getControl("st2").setLeft((short) (9 - 4 * progress / 250));
                c.getControl("st2").setTop((short) (38 + 25 * progress / 250));

                c.getControl("st3").setLeft((short) (68 - 29 * progress / 250));
                c.getControl("st3").setTop((short) (26 + 6 * progress / 250));

                c.getControl("st4").setLeft((short) (127 - 29 * progress / 250));
                c.getControl("st4").setTop((short) (38 - 6 * progress / 250));

                c.getControl("st5").setLeft((short) (134 - 4 * progress / 250));
                c.getControl("st5").setTop((short) (87 - 24 * progress / 250));

            } else {

                // As in the backward turn, the frames for the new selectedIndex are applied at the
                // midpoint.
                menuState = 4;
                progress = 0;
                WidgetGroup c = findLayer("gamemenu");
                c.getControl("st0").setLeft(24);
                c.getControl("st0").setTop(95);
                c.getControl("st1").setLeft(5);
                c.getControl("st1").setTop(63);
                c.getControl("st2").setLeft(39);
                c.getControl("st2").setTop(32);
                c.getControl("st3").setLeft(98);
                c.getControl("st3").setTop(32);
                c.getControl("st4").setLeft(130);
                c.getControl("st4").setTop(63);
                c.getControl("st5").setLeft(100);
                c.getControl("st5").setTop(110);
                c.getControl("st0").getChild(0)
                        .getControl("st0").setFrameAt(0, menuFrames[selectedIndex]);
                c.getControl("st0").getChild(0)
                        .getControl("st1").setFrameAt(0, menuIconFrames[selectedIndex]);
                for (int i = 1; i < 6; i++) {
                    short j;
                    if (selectedIndex + i >= 6) {
                        j = menuFrames[selectedIndex + i - 6];
                    } else {
                        j = menuFrames[selectedIndex + i];
                    }
                    c.getControl("st" + i).setFrameAt(0, j);
                }
                c.getControl("st7").setText(getString(menuTitleIds[selectedIndex]));
                c.getControl("st10").setText(getString(menuDescIds[selectedIndex]));
            }
            break;

        case 4:

            progress += deltaTime;
            if (progress < 250) {

                WidgetGroup c = findLayer("gamemenu");

                c.getControl("st0").setLeft((short) (24 + 22 * progress / 250));
                c.getControl("st0").setTop((short) (95 + 9 * progress / 250));

                c.getControl("st1").setLeft((short) (5 - 3 * progress / 250));
                c.getControl("st1").setTop((short) (63 + 24 * progress / 250));

                c.getControl("st2").setLeft((short) (39 - 30 * progress / 250));
                c.getControl("st2").setTop((short) (32 + 6 * progress / 250));

                c.getControl("st3").setLeft((short) (98 - 30 * progress / 250));
                c.getControl("st3").setTop((short) (32 - 6 * progress / 250));

                c.getControl("st4").setLeft((short) (130 - 3 * progress / 250));
                c.getControl("st4").setTop((short) (63 - 25 * progress / 250));

                c.getControl("st5").setLeft((short) (100 + 34 * progress / 250));
                c.getControl("st5").setTop((short) (110 - 23 * progress / 250));

            } else {
                WidgetGroup c = findLayer("gamemenu");
                c.getControl("st0").setLeft(46);
                c.getControl("st0").setTop(104);
                c.getControl("st1").setLeft(2);
                c.getControl("st1").setTop(87);
                c.getControl("st2").setLeft(9);
                c.getControl("st2").setTop(38);
                c.getControl("st3").setLeft(68);
                c.getControl("st3").setTop(26);
                c.getControl("st4").setLeft(127);
                c.getControl("st4").setTop(38);
                c.getControl("st5").setLeft(134);
                c.getControl("st5").setTop(87);

                // 20500 still held: advance once more, wrapping from 5 to 0.
                if (isKeyHeld(20500)) {
                    menuState = 3;
                    progress = 0;
                    selectedIndex++;
                    if (selectedIndex == 6) {
                        selectedIndex = 0;
                    }
                } else {
                    menuState = 0;
                    progress = 0;
                    c.getControl("st0").getChild(0).getControl("st1").visible = true;
                    c.getControl("st10").visible = true;
                }
            }
            break;

        case 5:
            // Items spreading out from the centre into the ring
            progress += deltaTime;
            // At progress 0 every slot sits at (70, 75), and each spreads to its ring position by
            // 250.
            if (progress < 250) {

                WidgetGroup c = findLayer("gamemenu");

                c.getControl("st0").setLeft((short) (70 - 24 * progress / 250));
                c.getControl("st0").setTop((short) (75 + 29 * progress / 250));

                c.getControl("st1").setLeft((short) (70 - 68 * progress / 250));
                c.getControl("st1").setTop((short) (75 + 12 * progress / 250));

                c.getControl("st2").setLeft((short) (70 - 61 * progress / 250));
                c.getControl("st2").setTop((short) (75 - 37 * progress / 250));

                c.getControl("st3").setLeft((short) (70 - 2 * progress / 250));
                c.getControl("st3").setTop((short) (75 - 49 * progress / 250));

                c.getControl("st4").setLeft((short) (70 + 57 * progress / 250));
                c.getControl("st4").setTop((short) (75 - 37 * progress / 250));

                c.getControl("st5").setLeft((short) (70 + 64 * progress / 250));
                c.getControl("st5").setTop((short) (75 + 12 * progress / 250));

            } else {

                menuState = 0;
                progress = 0;
                WidgetGroup c = findLayer("gamemenu");
                c.getControl("st0").setLeft(46);
                c.getControl("st0").setTop(104);
                c.getControl("st1").setLeft(2);
                c.getControl("st1").setTop(87);
                c.getControl("st2").setLeft(9);
                c.getControl("st2").setTop(38);
                c.getControl("st3").setLeft(68);
                c.getControl("st3").setTop(26);
                c.getControl("st4").setLeft(127);
                c.getControl("st4").setTop(38);
                c.getControl("st5").setLeft(134);
                c.getControl("st5").setTop(87);
                c.getControl("st0").getChild(0).getControl("st1").visible = true;
                c.getControl("st10").visible = true;
            }

            break;

        case 6:
            // Items collapsing into the centre, then the chosen entry is opened
            progress += deltaTime;
            // The collapse keeps st0 at x 45 and draws the others into (70, 75); when it ends the
            // chosen entry opens.
            if (progress < 250) {

                WidgetGroup c = findLayer("gamemenu");

                c.getControl("st0").setLeft(45);
                c.getControl("st0").setTop((short) (104 - 50 * progress / 250));

                c.getControl("st1").setLeft((short) (2 + 68 * progress / 250));
                c.getControl("st1").setTop((short) (75 + 12 * progress / 250));

                c.getControl("st2").setLeft((short) (9 + 61 * progress / 250));
                c.getControl("st2").setTop((short) (38 + 37 * progress / 250));

                c.getControl("st3").setLeft((short) (68 + 2 * progress / 250));
                c.getControl("st3").setTop((short) (26 + 49 * progress / 250));

                c.getControl("st4").setLeft((short) (127 - 57 * progress / 250));
                c.getControl("st4").setTop((short) (38 + 37 * progress / 250));

                c.getControl("st5").setLeft((short) (134 - 64 * progress / 250));
                c.getControl("st5").setTop((short) (87 - 12 * progress / 250));

            } else {

                menuState = 0;
                progress = 0;

                // Entries 0 to 5 open the astro, book, bag, synthesis, trophy and shop screens,
                // states 81 to 86.
                switch (selectedIndex) {
                case 0:

                    onCommand((byte) 81);
                    break;

                case 1:

                    onCommand((byte) 82);
                    break;

                case 2:

                    onCommand((byte) 83);
                    break;

                case 3:

                    onCommand((byte) 84);
                    break;

                case 4:

                    onCommand((byte) 85);
                    break;

                case 5:

                    onCommand((byte) 86);
                    break;

                default:
                    // Backed out of the menu: return according to the current mode
                    switch (gameMode) {
                    case 1:
                    case 5:
                        onCommand((byte) 34);
                        break;
                    case 2:
                        onCommand((byte) 49);
                        break;
                    case 3:
                        onCommand((byte) 67);
                        break;
                    case 4:
                        onCommand((byte) 112);
                        break;
                    default:
                        break;
                    }

                    break;
                }
            }

            break;

        default:

            // Each action first hides the centre icon and description; they come back when the
            // animation settles.
            if (isKeyPressed(41280)) {
                findLayer("gamemenu").getControl("st0").getChild(0).getControl("st1").visible = false;
                findLayer("gamemenu").getControl("st10").visible = false;
                menuState = 1;
                progress = 0;
                selectedIndex--;
                if (selectedIndex < 0) {
                    selectedIndex = 5;
                }
            } else if (isKeyPressed(20500)) {
                findLayer("gamemenu").getControl("st0").getChild(0).getControl("st1").visible = false;
                findLayer("gamemenu").getControl("st10").visible = false;
                menuState = 3;
                progress = 0;
                selectedIndex++;
                if (selectedIndex == 6) {
                    selectedIndex = 0;
                }
            } else if (isKeyPressed(196640)) {
                findLayer("gamemenu").getControl("st0").getChild(0).getControl("st1").visible = false;
                findLayer("gamemenu").getControl("st10").visible = false;
                menuState = 6;
                progress = 0;
            } else if (isKeyPressed(786432)) {
                findLayer("gamemenu").getControl("st0").getChild(0).getControl("st1").visible = false;
                findLayer("gamemenu").getControl("st10").visible = false;
                menuState = 6;
                progress = 0;
                // -1 selects no entry, so the collapse ends in the back branch.
                selectedIndex = -1;
            }

            break;
        }

        drawStarField();
    }

    /**
     * Sets up the two-button etor layer for story mode (gameMode 1) with strings 27 and 28 and the
     * first button highlighted.
     */
    private void initMenu() {
        gameMode = 1;
        selectedIndex = 0;

        setTitleGlyphs("20212223");

        WidgetGroup group = null;

        if ((group = findLayer("etor")) != null) {

            for (int i = 0; i < 2; i++) {

                group.getControl("st" + i).getChild(0)
                        .getControl("st0").setCornerRadius(7);

                group.getControl("st" + i).getChild(0)
                        .getControl("st1").setCornerRadius(7);

                group.getControl("st" + i).getChild(0)
                        .getControl("st4").setCornerRadius(7);

                // st5 and st7 of each button panel are hidden in every etor setup, leaving only
                // the text st9.
                group.getControl("st" + i).getChild(0)
                        .getControl("st5").visible = false;

                group.getControl("st" + i).getChild(0)
                        .getControl("st7").visible = false;

                group.getControl("st" + i).getChild(0)
                        .getControl("st9").textColor = 0x33ccff;

                group.getControl("st" + i).getChild(0)
                        .getControl("st9").shadowColor = 0x6699ff;

                group.getControl("st" + i).getChild(0)
                        .getControl("st9").setText(getString(27 + i));
            }

            selectButton("etor", selectedIndex);
        }

        setScreenVisible("etor", true);
    }

    /**
     * Two-button chooser: 4100 highlights the first button, 8448 the second, back returns to the
     * main menu and confirm opens the zodiac map.
     */
    private void handleMenuInput(int deltaTime) {
        if (isKeyPressed(4100)) {
            selectedIndex = 0;
            selectButton("etor", selectedIndex);
        } else if (isKeyPressed(8448)) {
            selectedIndex = 1;
            selectButton("etor", selectedIndex);
        } else if (isKeyPressed(786432)) {
            onCommand((byte) 112);
        } else if (isKeyPressed(196640)) {
            // Second entry starts the story over
            if (selectedIndex == 1) {
                // Resetting the route and tutorial flags makes the map and its script start again
                // from chapter 0.
                KartGame.getInstance().board.mRouteIndex = 0;
                KartGame.getInstance().board.tutorialRace = 0;
            }

            onCommand((byte) 32);
        }

        drawStarField();
    }

    /**
     * Loads the map images, node data and chat, places the marker on the current chapter's node
     * and centres the view there, then starts the chapter's script.
     */
    private void showZodiacMap() {
        gameMode = 1;
        raceType = 0;

        if (zodiacImages == null) {
            zodiacImages = ResourceManager.loadImages("zodiac", 14);
        }

        // Marker and view are computed only when chapterData is reloaded; it is cleared when the
        // main menu state is left.
        if (chapterData == null) {

            GameDataLoader dataLoader = GameDataLoader.getInstance();

            if (dataLoader.load(dataPaths[3] + "zodiac", "2d")) {
                chapterData = dataLoader.grid2d;
                dataLoader.reset();
            }

            byte chapter = KartGame.getInstance().board.mRouteIndex;
            // Chapter c > 0 starts at node (c - 1) * 5, so chapter 3 starts at node 10; chapters 0
            // and 1 both use node 0.
            int x = chapter == 0 ? chapter : (chapter - 1) * 5;

            // The marker is the centre of that node's image; the view places the node's top-left
            // at screen centre, clamped at 0.
            markerX = chapterData[x][1]
                    + (zodiacImages[chapterData[x][0]].getWidth() >> 1);
            markerY = chapterData[x][2]
                    + (zodiacImages[chapterData[x][0]].getHeight() >> 1);
            viewLeft = chapterData[x][1] - (getScreenWidth() >> 1);
            viewTop = chapterData[x][2] - (getScreenHeight() >> 1);

            if (viewLeft < 0) {
                viewLeft = 0;
            }

            if (viewTop < 0) {
                viewTop = 0;
            }
        }

        progress = 0;
        trackIndex = KartGame.getInstance().board.mRouteIndex;

        WidgetGroup c = findLayer("chat");
        c.getControl("st2").textColor = 0xffffff;
        c.getControl("st5").textColor = 0xffffff;
        c.getControl("ta0").textColor = 0xffffff;
        // ta0 plays its text once here; playChat sets forward play before each line it shows.
        c.getControl("ta0").playMode = Widget.MODE_ONCE;

        // The script row is the route index, so each chapter has its own script.
        loadChat("story", KartGame.getInstance().board.mRouteIndex);

    }

    /**
     * While animating, moves the marker from its node toward the node five rows on over 1000 units
     * of progress, scrolling the view to follow; after that the view keeps scrolling until the
     * marker is inside its margins, and only then does the script continue. When idle it draws the
     * map and lets confirm step the script.
     */
    private void updateZodiacAnimation(int deltaTime) {
        drawStarField();

        if (animating) {

            progress += deltaTime;

            if (progress < 1000) {

                // Example: with markerStepX 100, progress 250 puts the marker 25 pixels along.
                int x = markerX + markerStepX * progress / 1000;
                int y = markerY + markerStepY * progress / 1000;
                // Scroll the view to keep the marker on screen
                if (x - viewLeft > getScreenWidth() >> 1) {
                    viewLeft += 4;
                } else if (x - viewLeft < 40) {
                    viewLeft -= 4;
                }

                if (y - viewTop > getScreenHeight() >> 1) {
                    viewTop += 2;
                } else if (y - viewTop < 30) {
                    viewTop -= 2;
                }

                // Only nodes whose image overlaps the screen are drawn.
                for (int i = 0; i < chapterData.length; i++) {

                    int screenX = chapterData[i][1] - viewLeft;
                    int screenY = chapterData[i][2] - viewTop;

                    if (screenX >= -zodiacImages[chapterData[i][0]].getWidth()
                            && screenX < getScreenWidth()
                            && screenY >= -zodiacImages[chapterData[i][0]].getHeight()
                            && screenY < getScreenHeight()) {
                        graphics.drawImage(zodiacImages[chapterData[i][0]], screenX,
                                screenY, Graphics.TOP | Graphics.LEFT);
                    }
                }
                graphics.drawImage(zodiacImages[13], x - viewLeft, y - viewTop,
                        Graphics.VCENTER | Graphics.HCENTER);

            } else {
                // Past 1000 the marker is drawn at its destination while the view catches up 4
                // pixels a frame.
                int x = markerX + markerStepX;
                int y = markerY + markerStepY;
                if (y - viewTop > getScreenHeight() >> 1) {
                    viewTop += 4;
                } else if (y - viewTop < 30) {
                    viewTop -= 4;
                } else {
                    // y is set to the destination without changing markerY yet.
                    markerY += markerStepY;
                    y = markerY;
                    markerY -= markerStepY;
                }

                if (x - viewLeft > getScreenWidth() >> 1) {
                    viewLeft += 4;
                } else if (x - viewLeft < 40) {
                    viewLeft -= 4;
                } else {
                    // Marker reached its target and the view has caught up
                    progress = 0;
                    animating = false;
                    // markerX and markerY move to the destination only once the view has caught
                    // up, and the next script row runs.
                    chatStep++;
                    playChat();
                    x = markerX + markerStepX;
                    markerX += markerStepX;
                    y = markerY + markerStepY;
                    markerY += markerStepY;
                }

                for (int i = 0; i < chapterData.length; i++) {

                    int screenX = chapterData[i][1] - viewLeft;
                    int screenY = chapterData[i][2] - viewTop;

                    if (screenX >= -zodiacImages[chapterData[i][0]].getWidth()
                            && screenX < getScreenWidth()
                            && screenY >= -zodiacImages[chapterData[i][0]].getHeight()
                            && screenY < getScreenHeight()) {
                        graphics.drawImage(zodiacImages[chapterData[i][0]], screenX,
                                screenY, Graphics.TOP | Graphics.LEFT);
                    }
                }
                graphics.drawImage(zodiacImages[13], x - viewLeft, y - viewTop,
                        Graphics.VCENTER | Graphics.HCENTER);
            }
        } else {
            for (int i = 0; i < chapterData.length; i++) {
                int screenX = chapterData[i][1] - viewLeft;
                int screenY = chapterData[i][2] - viewTop;
                if (screenX >= -zodiacImages[chapterData[i][0]].getWidth()
                        && screenX < getScreenWidth()
                        && screenY >= -zodiacImages[chapterData[i][0]].getHeight()
                        && screenY < getScreenHeight()) {
                    graphics.drawImage(zodiacImages[chapterData[i][0]], screenX, screenY,
                            Graphics.TOP | Graphics.LEFT);
                }
            }

            graphics.drawImage(zodiacImages[13], markerX - viewLeft, markerY - viewTop,
                    Graphics.VCENTER | Graphics.HCENTER);
            if (isKeyPressed(196640)) {

                // Rows with opcode below 3 step forward on confirm; other rows wait for the
                // message box they opened to be closed.
                if (chatScript[chatStep][1] < 3) {
                    chatStep++;
                    playChat();
                    return;
                }
                if (findLayer("mb").visible) {
                    closeMessageBox();
                    chatStep++;
                    playChat();
                }
            }
        }
    }

    private int[][] valueTable;
    // Slide animation phase of the current view; 0 means idle and waiting for input.
    private byte animState;
    private byte status = 0;

    /**
     * Sets up the etor layer for gameMode 2 with strings 29 and 30, highlighting the button stored
     * in lives.
     */
    private void setupSelector() {
        gameMode = 2;
        subState = lives;
        setTitleGlyphs("08093637");

        WidgetGroup group;
        if ((group = this.findLayer("etor")) != null) {
            for (int i = 0; i < 2; ++i) {
                group.getControl("st" + i).getChild(0).getControl("st0").setCornerRadius(7);
                group.getControl("st" + i).getChild(0).getControl("st1").setCornerRadius(7);
                group.getControl("st" + i).getChild(0).getControl("st4").setCornerRadius(7);
                group.getControl("st" + i).getChild(0).getControl("st5").visible = false;
                group.getControl("st" + i).getChild(0).getControl("st7").visible = false;
                group.getControl("st" + i).getChild(0).getControl("st9").textColor = 3394815;
                group.getControl("st" + i).getChild(0).getControl("st9").shadowColor = 6724095;
                group.getControl("st" + i).getChild(0).getControl("st9").setText(this.getString(29 + i));
            }

            selectButton("etor", (int) subState);
        }

        this.setScreenVisible("etor", true);
    }

    /**
     * Confirm stores the highlighted button in lives and opens ready state 49; back returns to the
     * main menu.
     */
    private void handleSelectorInput() {
        if (this.isKeyPressed(4100)) {
            subState = 0;
            selectButton("etor", (int) subState);
        } else if (this.isKeyPressed(8448)) {
            subState = 1;
            selectButton("etor", (int) subState);
        } else if (this.isKeyPressed(786432)) {
            this.onCommand((byte) 112);
        } else if (this.isKeyPressed(196640)) {
            lives = subState;
            this.onCommand((byte) 49);
        }

        this.drawClouds();
    }

    /**
     * Fills the free mode layer for trackIndex and raceType. Coming from the track screen (65) or
     * the ready screen (67) plays the drop-in (animState 2) with the buttons hidden; coming from
     * race type select (66) highlights the second button; otherwise all is shown at once.
     */
    private void setupFreeMode() {
        gameMode = 3;
        WidgetGroup group;
        if ((group = this.findLayer("free")) != null) {
            setTitleGlyphs("24252223");
            // Column 2 of the track row picks the track icon, frame 25 plus that value; the track
            // and ready screens use the same formula.
            int frame = 25 + KartGame.getInstance().trackData[trackIndex][2];
            group.getControl("st0").getChild(0).getControl("st1").setFrameAt(0, frame);
            group.getControl("st0").getChild(0).getControl("st3").setDigits(4, "0203", 13, 12);
            group.getControl("st1").getChild(0).getControl("st1").setFrameAt(0, 57);
            group.getControl("st1").getChild(0).getControl("st3").setDigits(4, "0001", 13, 12);
            group.getControl("st2").getChild(0).getControl("st0").setCornerRadius(5);
            group.getControl("st2").getChild(0).getControl("st1").setCornerRadius(5);
            group.getControl("st3").setFrameAt(0, 30 + trackIndex);
            group.getControl("st4").textColor = 16777215;
            group.getControl("st4").shadowColor = 16737624;
            group.getControl("st4").setText(this.getString(31 + raceType));
            if (initialState != 65 && initialState != 67) {
                if (initialState == 66) {
                    subState = 1;
                } else {
                    subState = 0;
                    animState = 0;
                    progress = 0;
                    group.getControl("st1").visible = true;
                    group.getControl("st2").visible = true;
                    group.getControl("st4").visible = true;
                }
            } else {
                subState = 0;
                animState = 2;
                progress = 0;
                group.getControl("st0").setTop(46);
                group.getControl("st3").setTop(53);
                group.getControl("st1").visible = false;
                group.getControl("st2").visible = false;
                group.getControl("st4").visible = false;
            }

            selectButton("free", (int) subState);
        }

        this.setScreenVisible("free", true);
    }

    /**
     * animState 1 lowers the track panel 24 pixels before leaving for state 65 or 67, animState 2
     * raises it and reveals the buttons, and 0 navigates three buttons.
     */
    private void updateFreeMode(int elapsed) {
        switch (animState) {
            case 1:
                progress += elapsed;
                // Over 200 units st0 goes from 46 to 70 and st3 from 53 to 77.
                if (progress < 200) {
                    WidgetGroup group = this.findLayer("free");
                    group.getControl("st0").setTop((short) (46 + 24 * progress / 200));
                    group.getControl("st3").setTop((short) (53 + 24 * progress / 200));
                } else {
                    progress = 0;
                    WidgetGroup group = this.findLayer("free");
                    group.getControl("st0").setTop(56);
                    group.getControl("st3").setTop(66);
                    // subState 0 opens the track chooser and 2 the ready screen; button 1 opens
                    // race type select directly and never starts this animation.
                    if (subState == 0) {
                        this.onCommand((byte) 65);
                    } else if (subState == 2) {
                        this.onCommand((byte) 67);
                    }
                }
                break;
            case 2:
                progress += elapsed;
                if (progress < 200) {
                    WidgetGroup group = this.findLayer("free");
                    group.getControl("st0").setTop((short) (80 - 24 * progress / 200));
                    group.getControl("st3").setTop((short) (90 - 24 * progress / 200));
                } else {
                    progress = 0;
                    WidgetGroup group = this.findLayer("free");
                    group.getControl("st0").setTop(46);
                    group.getControl("st3").setTop(53);
                    group.getControl("st1").visible = true;
                    group.getControl("st2").visible = true;
                    group.getControl("st4").visible = true;
                    animState = 0;
                }
                break;
            default:
                // The selection is clamped to 0..2 rather than wrapped.
                if (this.isKeyPressed(4100)) {
                    if (subState > 0) {
                        --subState;
                    }

                    selectButton("free", (int) subState);
                } else if (this.isKeyPressed(8448)) {
                    if (subState < 2) {
                        ++subState;
                    }

                    selectButton("free", (int) subState);
                } else if (this.isKeyPressed(196640)) {
                    switch (subState) {
                        case 0:
                        case 2:
                            animState = 1;
                            progress = 0;
                            WidgetGroup group;
                            (group = this.findLayer("free")).getControl("st1").visible = false;
                            group.getControl("st2").visible = false;
                            group.getControl("st4").visible = false;
                            selectButton("free", -1);
                            this.drawClouds();
                            return;
                        case 1:
                            this.onCommand((byte) 66);
                            this.drawClouds();
                            return;
                        default:
                            this.drawClouds();
                            return;
                    }
                } else if (this.isKeyPressed(786432)) {
                    this.onCommand((byte) 112);
                }
        }

        this.drawClouds();
    }

    /**
     * Loads the track descriptions and shows the track in trackIndex; subState is the browsing
     * position and becomes trackIndex only on confirm.
     */
    private void setupTrackMode() {
        animState = 0;
        subState = trackIndex;
        GameDataLoader loader = GameDataLoader.getInstance();
        if (loader.load(dataPaths[3] + "tinf", "cwa")) {
            labels = loader.getCellStrings()[0];
            loader.reset();
        }

        WidgetGroup group;
        if ((group = this.findLayer("ftrack")) != null) {
            this.setTitleGlyphs("29473637");
            int frame = 25 + KartGame.getInstance().trackData[subState][2];
            group.getControl("st0").getChild(0).getControl("st1").setFrameAt(0, frame);
            group.getControl("st0").getChild(0).getControl("st2").visible = false;
            group.getControl("st0").getChild(0).getControl("st3").visible = false;
            group.getControl("st1").setFrameAt(0, 30 + subState);
            group.getControl("ta0").textColor = 16777215;
            group.getControl("ta0").shadowColor = 3394815;
            // The description is format string 239 filled with the track name (string 33 + track)
            // and its tinf label.
            String[] args = new String[]{this.getString(subState + 33), this.labels[subState]};
            group.getControl("ta0").setText(this.formatStringWithStrings(239, args));
        }

        this.setScreenVisible("ftrack", true);
    }

    /**
     * Browsing slides the panel out one side, swaps in the next track and slides it back from the
     * other side; holding the key keeps cycling through trackData with wraparound. animState 1 and
     * 2 go forward, 3 and 4 backward.
     */
    private void updateTrackMode(int elapsed) {
        WidgetGroup group;
        switch (animState) {
            case 1:
                progress += elapsed;
                if (progress < 250) {
                    (group = this.findLayer("ftrack")).getControl("st0").setLeft((short) (30 - 176 * progress / 250));
                    group.getControl("st1").setLeft((short) (57 - 176 * progress / 250));
                } else {
                    animState = 2;
                    progress = 0;
                    (group = this.findLayer("ftrack")).getControl("st0").setLeft(176);
                    group.getControl("st1").setLeft(216);
                    int frame = 25 + KartGame.getInstance().trackData[subState][2];
                    group.getControl("st0").getChild(0).getControl("st1").setFrameAt(0, frame);
                    group.getControl("st1").setFrameAt(0, 30 + subState);
                    String[] args = new String[]{this.getString(subState + 33), this.labels[subState]};
                    group.getControl("ta0").setText(this.formatStringWithStrings(239, args));
                }
                break;
            case 2:
                progress += elapsed;
                // Slides back from 176 to rest at 30 for st0 and 57 for st1.
                if (progress < 250) {
                    (group = this.findLayer("ftrack")).getControl("st0").setLeft((short) (176 - 146 * progress / 250));
                    group.getControl("st1").setLeft((short) (176 - 119 * progress / 250));
                } else {
                    // Holding 32832 when the slide ends chains another step forward; otherwise st2
                    // reappears and input resumes.
                    if (this.isKeyHeld(32832)) {
                        animState = 1;
                        progress = 0;
                        ++subState;
                        if (subState == KartGame.getInstance().trackData.length) {
                            subState = 0;
                        }
                    } else {
                        animState = 0;
                        progress = 0;
                        (group = this.findLayer("ftrack")).getControl("st0").setLeft(30);
                        group.getControl("st1").setLeft(57);
                        group.getControl("st2").visible = true;
                    }
                }
                break;
            case 3:
                progress += elapsed;
                if (progress < 250) {
                    (group = this.findLayer("ftrack")).getControl("st0").setLeft((short) (30 + 146 * progress / 250));
                    group.getControl("st1").setLeft((short) (57 + 119 * progress / 250));
                } else {
                    animState = 4;
                    progress = 0;
                    (group = this.findLayer("ftrack")).getControl("st0").setLeft(-146);
                    group.getControl("st1").setLeft(-119);
                    int frame = 25 + KartGame.getInstance().trackData[subState][2];
                    group.getControl("st0").getChild(0).getControl("st1").setFrameAt(0, frame);
                    group.getControl("st1").setFrameAt(0, 30 + subState);
                    String[] args = new String[]{this.getString(subState + 33), this.labels[subState]};
                    group.getControl("ta0").setText(this.formatStringWithStrings(239, args));
                }
                break;
            case 4:
                progress += elapsed;
                if (progress < 250) {
                    (group = this.findLayer("ftrack")).getControl("st0").setLeft((short) (-146 + 176 * progress / 250));
                    group.getControl("st1").setLeft((short) (-119 + 176 * progress / 250));
                } else {
                    if (this.isKeyHeld(16400)) {
                        animState = 3;
                        progress = 0;
                        --subState;
                        if (subState < 0) {
                            subState = (byte) (KartGame.getInstance().trackData.length - 1);
                        }
                    } else {
                        animState = 0;
                        progress = 0;
                        (group = this.findLayer("ftrack")).getControl("st0").setLeft(30);
                        group.getControl("st1").setLeft(57);
                        group.getControl("st2").visible = true;
                    }
                }
                break;
            default:
                if (this.isKeyPressed(32832)) {
                    this.findLayer("ftrack").getControl("st2").visible = false;
                    animState = 1;
                    progress = 0;
                    ++subState;
                    if (subState == KartGame.getInstance().trackData.length) {
                        subState = 0;
                    }
                } else if (this.isKeyPressed(16400)) {
                    this.findLayer("ftrack").getControl("st2").visible = false;
                    animState = 3;
                    progress = 0;
                    --subState;
                    if (subState < 0) {
                        subState = (byte) (KartGame.getInstance().trackData.length - 1);
                    }
                }

                // Confirm adopts the browsed track; back returns to free mode without changing
                // trackIndex.
                if (this.isKeyPressed(196640)) {
                    trackIndex = subState;
                    this.onCommand((byte) 64);
                } else if (this.isKeyPressed(786432)) {
                    this.onCommand((byte) 64);
                }
        }

        this.drawClouds();
    }

    /**
     * Etor layer with strings 31 and 32 and the current raceType highlighted.
     */
    private void setupRaceTypeSelect() {
        subState = raceType;
        this.setTitleGlyphs("22233637");

        WidgetGroup group;
        if ((group = this.findLayer("etor")) != null) {
            for (int i = 0; i < 2; ++i) {
                group.getControl("st" + i).getChild(0).getControl("st0").setCornerRadius(7);
                group.getControl("st" + i).getChild(0).getControl("st1").setCornerRadius(7);
                group.getControl("st" + i).getChild(0).getControl("st4").setCornerRadius(7);
                group.getControl("st" + i).getChild(0).getControl("st5").visible = false;
                group.getControl("st" + i).getChild(0).getControl("st7").visible = false;
                group.getControl("st" + i).getChild(0).getControl("st9").textColor = 3394815;
                group.getControl("st" + i).getChild(0).getControl("st9").shadowColor = 6724095;
                group.getControl("st" + i).getChild(0).getControl("st9").setText(this.getString(31 + i));
            }

            selectButton("etor", (int) subState);
        }

        this.setScreenVisible("etor", true);
    }

    /**
     * Confirm writes the highlighted button to raceType; back returns to free mode and leaves
     * raceType as it was.
     */
    private void handleRaceTypeSelect() {
        if (this.isKeyPressed(4100)) {
            subState = 0;
            selectButton("etor", (int) subState);
        } else if (this.isKeyPressed(8448)) {
            subState = 1;
            selectButton("etor", (int) subState);
        } else if (this.isKeyPressed(786432)) {
            this.onCommand((byte) 64);
        } else if (this.isKeyPressed(196640)) {
            raceType = subState;
            this.onCommand((byte) 64);
        }

        this.drawClouds();
    }

    /**
     * Picks the highlighted action from the state being left (80 gives 0, 96 gives 1, others 2),
     * moves tutorial races onto their track in mode 5, and fills the ready layer.
     */
    private void setupReadyView() {
        switch (initialState) {
            case 80:
                subState = 0;
                break;
            case 96:
                subState = 1;
                break;
            default:
                subState = 2;
        }

        animState = 0;
        // With tutorialRace 1 outside modes 2 and 3, the track becomes mRouteIndex + 3 and the
        // mode 5.
        if (KartGame.getInstance().board.tutorialRace == 1 && gameMode != 2 && gameMode != 3) {
            trackIndex = (byte) (KartGame.getInstance().board.mRouteIndex + 3);
            gameMode = 5;
        }

        WidgetGroup group;
        if ((group = this.findLayer("ready")) != null) {
            this.setTitleGlyphs("29555657");
            int value;
            // Mode 2 shows the fixed frame 57 and clears st1 with -1 instead of a track picture.
            if (gameMode == 2) {
                group.getControl("st0").getChild(0).getControl("st1").setFrameAt(0, 57);
                group.getControl("st1").setFrameAt(0, -1);
            } else {
                value = 25 + KartGame.getInstance().trackData[trackIndex][2];
                group.getControl("st1").setFrameAt(0, 30 + trackIndex);
                group.getControl("st0").getChild(0).getControl("st1").setFrameAt(0, value);
            }

            group.getControl("st0").getChild(0).getControl("st2").visible = false;
            group.getControl("st0").getChild(0).getControl("st3").visible = false;
            group.getControl("st9").textColor = 16777215;
            group.getControl("st9").shadowColor = 3394815;
            group.getControl("st9").setText(this.getString(33 + (int) trackIndex));

            // Fill the three visible slots around the selection, wrapping at both ends.
            short slot;
            // The three slots show the previous, current and next action with wraparound: subState
            // 0 gives readyFrames 2, 0, 1, and subState 2 gives 1, 2, 0.
            for (value = 0; value < 3; ++value) {
                if (subState - 1 + value < 0) {
                    slot = readyFrames[subState + 2 + value];
                } else if (subState - 1 + value >= 3) {
                    slot = readyFrames[subState - 4 + value];
                } else {
                    slot = readyFrames[subState - 1 + value];
                }

                group.getControl("st" + (value + 3)).setFrameAt(0, slot);
            }

            group.getControl("st7").textColor = 16777215;
            group.getControl("st7").shadowColor = 3394815;
            group.getControl("st7").setText(this.getString(readyTitleIds[subState]));
        }

        this.setScreenVisible("ready", true);
        // configVersion 0 shows the lock2 overlay; the same value disables browsing and the kart
        // shop action in updateReadyView.
        if (KartGame.getInstance().configVersion == 0) {
            this.setScreenVisible("lock2", true);
        }

    }

    /**
     * Cycles the three actions with a two-half slide, then on confirm opens the game menu, the
     * kart shop, or the start path for the current mode. Back returns to the screen that opened
     * this ready state.
     */
    private void updateReadyView(int elapsed) {
        WidgetGroup group;
        switch (animState) {
            case 1:
                progress += elapsed;
                if (progress < 250) {
                    (group = this.findLayer("ready")).getControl("st3").setLeft((short) (27 - 20 * progress / 250));
                    group.getControl("st4").setLeft((short) (67 - 20 * progress / 250));
                    group.getControl("st5").setLeft((short) (107 - 20 * progress / 250));
                } else {
                    animState = 2;
                    progress = 0;
                    (group = this.findLayer("ready")).getControl("st3").setLeft(47);
                    group.getControl("st4").setLeft(87);
                    group.getControl("st5").setLeft(127);
                    group.getControl("st7").setText(this.getString(readyTitleIds[subState]));

                    short slot;
                    for (int i = 0; i < 3; ++i) {
                        if (subState - 1 + i < 0) {
                            slot = readyFrames[subState + 2 + i];
                        } else if (subState - 1 + i >= 3) {
                            slot = readyFrames[subState - 4 + i];
                        } else {
                            slot = readyFrames[subState - 1 + i];
                        }

                        group.getControl("st" + (i + 3)).setFrameAt(0, slot);
                    }
                }
                break;
            case 2:
                progress += elapsed;
                if (progress < 250) {
                    (group = this.findLayer("ready")).getControl("st3").setLeft((short) (47 - 20 * progress / 250));
                    group.getControl("st4").setLeft((short) (87 - 20 * progress / 250));
                    group.getControl("st5").setLeft((short) (127 - 20 * progress / 250));
                } else {
                    animState = 0;
                    progress = 0;
                    (group = this.findLayer("ready")).getControl("st3").setLeft(27);
                    group.getControl("st4").setLeft(67);
                    group.getControl("st5").setLeft(107);
                    group.getControl("st2").visible = true;
                    group.getControl("st6").visible = true;
                }
                break;
            case 3:
                progress += elapsed;
                if (progress < 250) {
                    (group = this.findLayer("ready")).getControl("st3").setLeft((short) (27 + 20 * progress / 250));
                    group.getControl("st4").setLeft((short) (67 + 20 * progress / 250));
                    group.getControl("st5").setLeft((short) (107 + 20 * progress / 250));
                } else {
                    animState = 4;
                    progress = 0;
                    (group = this.findLayer("ready")).getControl("st3").setLeft(7);
                    group.getControl("st4").setLeft(47);
                    group.getControl("st5").setLeft(87);
                    group.getControl("st7").setText(this.getString(readyTitleIds[subState]));

                    short slot;
                    for (int i = 0; i < 3; ++i) {
                        if (subState - 1 + i < 0) {
                            slot = readyFrames[subState + 2 + i];
                        } else if (subState - 1 + i >= 3) {
                            slot = readyFrames[subState - 4 + i];
                        } else {
                            slot = readyFrames[subState - 1 + i];
                        }

                        group.getControl("st" + (i + 3)).setFrameAt(0, slot);
                    }
                }
                break;
            case 4:
                progress += elapsed;
                if (progress < 250) {
                    (group = this.findLayer("ready")).getControl("st3").setLeft((short) (7 + 20 * progress / 250));
                    group.getControl("st4").setLeft((short) (47 + 20 * progress / 250));
                    group.getControl("st5").setLeft((short) (87 + 20 * progress / 250));
                } else {
                    animState = 0;
                    progress = 0;
                    (group = this.findLayer("ready")).getControl("st3").setLeft(27);
                    group.getControl("st4").setLeft(67);
                    group.getControl("st5").setLeft(107);
                    group.getControl("st2").visible = true;
                    group.getControl("st6").visible = true;
                }
                break;
            default:
                // With the box up, yes starts the race in mode 5 through the game's state 13, no
                // opens car select, and back just closes the box.
                if (this.findLayer("mb").visible) {
                    if (this.isKeyPressed(196640)) {
                        if (this.isConfirmed()) {
                            this.setScreenVisible("lock2", false);
                            this.setScreenVisible("ready", false);
                            gameMode = 5;
                            this.closeMessageBox();
                            KartGame.getInstance().setState((byte) 13);
                        } else {
                            this.closeMessageBox();
                            this.onCommand((byte) 36);
                        }
                    } else if (this.isKeyPressed(786432)) {
                        this.closeMessageBox();
                    }
                } else if (KartGame.getInstance().configVersion != 0 && this.isKeyPressed(32832)) {
                    this.findLayer("ready").getControl("st2").visible = false;
                    this.findLayer("ready").getControl("st6").visible = false;
                    animState = 1;
                    progress = 0;
                    ++subState;
                    if (subState == 3) {
                        subState = 0;
                    }
                } else if (KartGame.getInstance().configVersion != 0 && this.isKeyPressed(16400)) {
                    this.findLayer("ready").getControl("st2").visible = false;
                    this.findLayer("ready").getControl("st6").visible = false;
                    animState = 3;
                    progress = 0;
                    --subState;
                    if (subState < 0) {
                        subState = 2;
                    }
                } else if (this.isKeyPressed(786432)) {
                    switch (initialState) {
                        case 34:
                            this.onCommand((byte) 112);
                            break;
                        case 49:
                            this.onCommand((byte) 48);
                            break;
                        case 67:
                            this.onCommand((byte) 64);
                    }
                } else if (this.isKeyPressed(196640)) {
                    // Action 0 opens the game menu; action 1 opens the kart shop only when
                    // configVersion is not 0, otherwise string 200 is shown.
                    switch (subState) {
                        case 0:
                            this.onCommand((byte) 80);
                            break;
                        case 1:
                            if (KartGame.getInstance().configVersion != 0) {
                                this.onCommand((byte) 96);
                            } else {
                                this.openMessageBox(this.getString(200), (byte) 0);
                            }
                            break;
                        case 2:
                            // Outside mode 2: story mode with attempts or a route past 1 goes to
                            // car select, or to purchase 113 when configVersion is 0; a fresh
                            // story asks whether to play the tutorial, or with configVersion 0
                            // starts in mode 5 at once; mode 5 starts directly; others open car
                            // select 68.
                            if (gameMode != 2) {
                                if (gameMode == 1) {
                                    KartDriver driver;
                                    if ((driver = KartGame.getInstance().board).mAttempts > 0 || driver.mRouteIndex > 1) {
                                        if (KartGame.getInstance().configVersion == 0) {
                                            this.onCommand((byte) 113);
                                        } else {
                                            this.onCommand((byte) 36);
                                        }
                                    } else {
                                        if (KartGame.getInstance().configVersion == 0) {
                                            this.setScreenVisible("lock2", false);
                                            this.setScreenVisible("ready", false);
                                            gameMode = 5;
                                            KartGame.getInstance().setState((byte) 13);
                                            break;
                                        }

                                        this.openMessageBox("是否需要教学？", (byte) 1);
                                    }
                                } else if (gameMode == 5) {
                                    this.setScreenVisible("lock2", false);
                                    this.setScreenVisible("ready", false);
                                    KartGame.getInstance().setState((byte) 13);
                                } else {
                                    this.onCommand((byte) 68);
                                }
                            }
                    }
                }
        }

        // Story modes 1 and 5 draw the star field, the others clouds.
        if (gameMode != 1 && gameMode != 5) {
            this.drawClouds();
        } else {
            this.drawStarField();
        }

    }

    private int[][] grid;
	// main menu titles
    private static final short[] mainMenuTitleIds = {187, 189, 190, 192};

	// astro
	private short cursorX;
	/**
	 * Astro cursor position in pixels, with cursorX; movement keeps it between 20 and width - 20
	 * horizontally and between 60 and height - 90 vertically.
	 */
	private short cursorY;
	/**
	 * Quantity taken from the shop picker, kept between the two confirmation boxes of a stone
	 * purchase.
	 */
	private byte buyQuantity = 0;
    // more specific images
    private Image[] astroImages;

	/**
	 * Sets up the four-entry main menu on the gamemenu layer using st0 to st3 and hiding st4 and
	 * st5. Coming back from 64, 80 or 96 highlights the entry that leads there, and gameMode and
	 * trackIndex are reset.
	 */
	private void initMainMenu() {
		gameMode = 0;
		switch (initialState) {
		case 64:
			tutorialStep = 1;
			break;
		case 80:
			tutorialStep = 2;
			break;
		case 96:
			tutorialStep = 3;
			break;
		default:
			tutorialStep = 0;
			break;
		}
		menuState = 5;
    	progress = 0;
    	trackIndex = 0;
    	
		final WidgetGroup layer = this.findLayer("gamemenu");
		if (layer != null) {
			this.setTitleGlyphs("131415");
			layer.getControl("st0").getChild(0).getControl("st0").setFrameAt(0, mainMenuFrames[tutorialStep]);
			layer.getControl("st0").getChild(0).getControl("st1").setFrameAt(0, mainMenuIconFrames[tutorialStep]);
			layer.getControl("st0").getChild(0).getControl("st1").visible = false;
			layer.getControl("st0").setLeft(45);
			layer.getControl("st0").setTop(117);
			layer.getControl("st4").visible = false;
			layer.getControl("st5").visible = false;
			// Slots st1 to st3 show the following entries mod 4; with entry 3 selected they show
			// 0, 1, 2.
			for (int i = 1; i < 4; i++) {
				short s;
				if (tutorialStep + i >= 4) {
					s = mainMenuFrames[tutorialStep + i - 4];
				}
				else {
					s = mainMenuFrames[tutorialStep + i];
				}
				layer.getControl("st" + i).setLeft(87);
				layer.getControl("st" + i).setTop(93);
				layer.getControl("st" + i).setFrameAt(0, s);
				layer.getControl("st" + i).visible = true;
			}
			layer.getControl("st7").textColor = 16777215;
			layer.getControl("st7").shadowColor = 3394815;
			layer.getControl("st7").setText(getString(mainMenuTitleIds[tutorialStep]));
			layer.getControl("st10").visible = false;
		}
		this.setScreenVisible("gamemenu", true);
	}

	/**
	 * Same two-half turn as animateMenu on four slots, with tutorialStep as the selected entry.
	 * menuState 5 spreads the items out, 6 collapses them and then opens the entry; an entry of -1
	 * drops the board and returns to the cover.
	 */
	private void updateMenuAnimation(final int timeElapsed) {
    	switch (menuState) {
    	// move to the previous entry
    	case 1:
	    	progress += timeElapsed;
	    	// Midpoint: the frames and title for the new entry are set as the slots jump to their
	    	// mirrored layout.
	    	if (progress >= 250) {
	        	menuState = 2;
	        	progress = 0;
	        	WidgetGroup layer = this.findLayer("gamemenu");
	        	layer.getControl("st0").setLeft(73);
	        	layer.getControl("st0").setTop(90);
	        	layer.getControl("st1").setLeft(25);
	        	layer.getControl("st1").setTop(99);
	        	layer.getControl("st2").setLeft(36);
	        	layer.getControl("st2").setTop(55);
	        	layer.getControl("st3").setLeft(100);
	        	layer.getControl("st3").setTop(55);
	        	layer.getControl("st0").getChild(0).getControl("st0").setFrameAt(0, mainMenuFrames[tutorialStep]);
	        	layer.getControl("st0").getChild(0).getControl("st1").setFrameAt(0, mainMenuIconFrames[tutorialStep]);
				for (int i = 1; i < 4; i++) {
					short s;
					if (tutorialStep + i >= 4) {
						s = mainMenuFrames[tutorialStep + i - 4];
					}
					else {
						s = mainMenuFrames[tutorialStep + i];
					}
					layer.getControl("st" + i).setFrameAt(0, s);
				}
				layer.getControl("st7").setText(getString(mainMenuTitleIds[tutorialStep]));
	    	}
	    	else {
	        	final WidgetGroup layer = this.findLayer("gamemenu");
	        	layer.getControl("st0").setLeft((short) (45 - 20 * progress / 250));
	        	layer.getControl("st0").setTop((short) (117 - 18 * progress / 250));
	        	layer.getControl("st1").setLeft((short) (4 + 32 * progress / 250));
	        	layer.getControl("st1").setTop((short) (80 - 25 * progress / 250));
	        	layer.getControl("st2").setLeft((short) (68 + 32 * progress / 250));
	        	layer.getControl("st2").setTop((short) (29 + 26 * progress / 250));
	        	layer.getControl("st3").setLeft((short) (135 - 45 * progress / 250));
	        	layer.getControl("st3").setTop((short) (80 + 19 * progress / 250));
	    	}
    		break;
    	case 2:
	    	progress += timeElapsed;
	    	if (progress >= 250) {
	    		final WidgetGroup layer = this.findLayer("gamemenu");
	        	layer.getControl("st0").setLeft(45);
	        	layer.getControl("st0").setTop(117);
	        	layer.getControl("st1").setLeft(4);
	        	layer.getControl("st1").setTop(80);
	        	layer.getControl("st2").setLeft(68);
	        	layer.getControl("st2").setTop(29);
	        	layer.getControl("st3").setLeft(135);
	        	layer.getControl("st3").setTop(80);
		    	// Holding 41280 keeps turning backward, wrapping from 0 to 3.
		    	if (isKeyHeld(41280)) {
		    		menuState = 1;
		    		progress = 0;
					tutorialStep--;
					if (tutorialStep < 0) {
						tutorialStep = 3;
					}
		    	}
		    	else {
			    	menuState = 0;
			    	progress = 0;
		        	layer.getControl("st0").getChild(0).getControl("st1").visible = true;
		    	}
	    	}
	    	else {
	        	final WidgetGroup layer = this.findLayer("gamemenu");
	        	layer.getControl("st0").setLeft((short) (73 - 28 * progress / 250));
	        	layer.getControl("st0").setTop((short) (90 + 27 * progress / 250));
	        	layer.getControl("st1").setLeft((short) (25 - 21 * progress / 250));
	        	layer.getControl("st1").setTop((short) (99 - 19 * progress / 250));
	        	layer.getControl("st2").setLeft((short) (36 + 32 * progress / 250));
	        	layer.getControl("st2").setTop((short) (55 - 26  * progress / 250));
	        	layer.getControl("st3").setLeft((short) (100 + 35 * progress / 250));
	        	layer.getControl("st3").setTop((short) (55 + 25 * progress / 250));
	    	}
    		break;
    	case 3:
	    	progress += timeElapsed;
	    	if (progress >= 250) {
	        	menuState = 4;
	        	progress = 0;
	        	WidgetGroup layer = this.findLayer("gamemenu");
	        	layer.getControl("st0").setLeft(25);
	        	layer.getControl("st0").setTop(99);
	        	layer.getControl("st1").setLeft(36);
	        	layer.getControl("st1").setTop(55);
	        	layer.getControl("st2").setLeft(100);
	        	layer.getControl("st2").setTop(55);
	        	layer.getControl("st3").setLeft(112);
	        	layer.getControl("st3").setTop(100);
	        	layer.getControl("st0").getChild(0).getControl("st0").setFrameAt(0, mainMenuFrames[tutorialStep]);
	        	layer.getControl("st0").getChild(0).getControl("st1").setFrameAt(0, mainMenuIconFrames[tutorialStep]);
				for (int i = 1; i < 4; i++) {
					short s;
					if (tutorialStep + i >= 4) {
						s = mainMenuFrames[tutorialStep + i - 4];
					}
					else {
						s = mainMenuFrames[tutorialStep + i];
					}
					layer.getControl("st" + i).setFrameAt(0, s);
				}
				layer.getControl("st7").setText(getString(mainMenuTitleIds[tutorialStep]));
	    	}
	    	else {
	        	final WidgetGroup layer = this.findLayer("gamemenu");
	        	layer.getControl("st0").setLeft((short) (45 + 45 * progress / 250));
	        	layer.getControl("st0").setTop((short) (117 - 17 * progress / 250));
	        	layer.getControl("st1").setLeft((short) (4 + 21 * progress / 250));
	        	layer.getControl("st1").setTop((short) (80 + 19 * progress / 250));
	        	layer.getControl("st2").setLeft((short) (68 - 32 * progress / 250));
	        	layer.getControl("st2").setTop((short) (29 + 26  * progress / 250));
	        	layer.getControl("st3").setLeft((short) (135 - 35 * progress / 250));
	        	layer.getControl("st3").setTop((short) (80 - 25 * progress / 250));
	    	}
    		break;
    	case 4:
	    	progress += timeElapsed;
	    	if (progress >= 250) {
	    		final WidgetGroup layer = this.findLayer("gamemenu");
	        	layer.getControl("st0").setLeft(45);
	        	layer.getControl("st0").setTop(117);
	        	layer.getControl("st1").setLeft(4);
	        	layer.getControl("st1").setTop(80);
	        	layer.getControl("st2").setLeft(68);
	        	layer.getControl("st2").setTop(29);
	        	layer.getControl("st3").setLeft(135);
	        	layer.getControl("st3").setTop(80);
		    	if (isKeyHeld(20500)) {
		    		menuState = 3;
		    		progress = 0;
					tutorialStep++;
					if (tutorialStep == 4) {
						tutorialStep = 0;
					}
		    	}
		    	else {
			    	menuState = 0;
			    	progress = 0;
		        	layer.getControl("st0").getChild(0).getControl("st1").visible = true;
		    	}
	    	}
	    	else {
	        	final WidgetGroup layer = this.findLayer("gamemenu");
	        	layer.getControl("st0").setLeft((short) (25 + 20 * progress / 250));
	        	layer.getControl("st0").setTop((short) (99 + 18 * progress / 250));
	        	layer.getControl("st1").setLeft((short) (36 - 32 * progress / 250));
	        	layer.getControl("st1").setTop((short) (55 + 25 * progress / 250));
	        	layer.getControl("st2").setLeft((short) (100 - 32 * progress / 250));
	        	layer.getControl("st2").setTop((short) (55 - 26  * progress / 250));
	        	layer.getControl("st3").setLeft((short) (112 + 23 * progress / 250));
	        	layer.getControl("st3").setTop((short) (100 - 20 * progress / 250));
	    	}
    		break;
    	// show
    	case 5:
	    	progress += timeElapsed;
	    	if (progress >= 250) {
		    	menuState = 0;
		    	progress = 0;
	        	final WidgetGroup layer = this.findLayer("gamemenu");
	        	layer.getControl("st0").setLeft(45);
	        	layer.getControl("st0").setTop(117);
	        	layer.getControl("st1").setLeft(4);
	        	layer.getControl("st1").setTop(80);
	        	layer.getControl("st2").setLeft(68);
	        	layer.getControl("st2").setTop(29);
	        	layer.getControl("st3").setLeft(135);
	        	layer.getControl("st3").setTop(80);
	        	layer.getControl("st0").getChild(0).getControl("st1").visible = true;
	        	// The lock overlay appears only when the spread ends and configVersion is 0.
	        	if (KartGame.getInstance().configVersion == 0) {
	    			this.setScreenVisible("lock", true);
	    		}
	    	}
	    	else {
	        	final WidgetGroup layer = this.findLayer("gamemenu");
	        	layer.getControl("st0").setLeft(45);
	        	layer.getControl("st0").setTop((short) (93 + 24 * progress / 250));
	        	layer.getControl("st1").setLeft((short) (87 - 83 * progress / 250));
	        	layer.getControl("st1").setTop((short) (93 - 13 * progress / 250));
	        	layer.getControl("st2").setLeft(68);
	        	layer.getControl("st2").setTop((short) (93 - 64  * progress / 250));
	        	layer.getControl("st3").setLeft((short) (87 + 48 * progress / 250));
	        	layer.getControl("st3").setTop((short) (93 - 13 * progress / 250));
	    	}
    		break;
    	case 6:
	    	progress += timeElapsed;
	    	if (progress >= 250) {
		    	menuState = 0;
		    	progress = 0;
		    	// Entry 0 opens the story map on route 0 and the two-button story menu otherwise;
		    	// entries 1 and 3 need configVersion not 0; entry 2 sets gameMode 4 and opens the
		    	// game menu.
		    	switch (tutorialStep) {
		    	case 0:
		    		if (KartGame.getInstance().board.mRouteIndex == 0) {
		    			this.onCommand((byte) 32);
		    		} else {
		    			this.onCommand((byte) 35);
		    		}
		    		break;
		    	case 1:
		    		if (KartGame.getInstance().configVersion != 0) {
		    			this.onCommand((byte) 64);
		    		} else {
		    			openMessageBox(getString(200), (byte) 0);
		    		}
		    		break;
		    	case 2:
		    		gameMode = 4;
		    		this.onCommand((byte) 80);
		    		break;
		    	case 3:
		    		if (KartGame.getInstance().configVersion != 0) {
		    			this.onCommand((byte) 96);
		    		} else {
		    			openMessageBox(getString(200), (byte) 0);
		    		}
		    		break;
				// tutorialStep -1 comes from the exit box; the board is dropped before returning
				// to the cover.
				default:
					KartGame.getInstance().board = null;
					this.onCommand((byte) 1);
					break;
		    	}
	    	}
	    	else {
	        	WidgetGroup layer = this.findLayer("gamemenu");
	        	layer.getControl("st0").setLeft(45);
	        	layer.getControl("st0").setTop((short) (117 - 24 * progress / 250));
	        	layer.getControl("st1").setLeft((short) (4 + 83 * progress / 250));
	        	layer.getControl("st1").setTop((short) (80 + 13 * progress / 250));
	        	layer.getControl("st2").setLeft(68);
	        	layer.getControl("st2").setTop((short) (29 + 64  * progress / 250));
	        	layer.getControl("st3").setLeft((short) (135 - 48 * progress / 250));
	        	layer.getControl("st3").setTop((short) (80 + 13 * progress / 250));
	    	}
    		break;
    	default:
    		// A yes to the exit box collapses the menu with entry -1; no replays the spread
    		// animation.
    		if (this.findLayer("mb").visible) {
				if (isKeyPressed(196640)) {
					if (isConfirmed()) {
			    		if (KartGame.getInstance().configVersion == 0) {
			    			this.setScreenVisible("lock", false);
			    		}
			    		this.findLayer("gamemenu").getControl("st0").getChild(0).getControl("st1").visible = false;
			    		menuState = 6;
			    		progress = 0;
			    		tutorialStep = -1;
					}
					else {
			    		if (KartGame.getInstance().configVersion == 0) {
			    			this.setScreenVisible("lock", false);
			    		}
				    	menuState = 5;
				    	progress = 0;
					}
					// close the message box
					this.closeMessageBox();
	    		}
				break;
    		} else if (KartGame.getInstance().configVersion != 0 && isKeyPressed(41280)) {
				this.findLayer("gamemenu").getControl("st0").getChild(0).getControl("st1").visible = false;
				menuState = 1;
		    	progress = 0;
				tutorialStep--;
				if (tutorialStep < 0) {
					tutorialStep = 3;
				}
			} else if (KartGame.getInstance().configVersion != 0 && isKeyPressed(20500)) {
				this.findLayer("gamemenu").getControl("st0").getChild(0).getControl("st1").visible = false;
	    		menuState = 3;
				progress = 0;
	    		tutorialStep++;
	    		if (tutorialStep == 4) {
	    			tutorialStep = 0;
	    		}
			} else if (isKeyPressed(196640)) {
	    		if (KartGame.getInstance().configVersion == 0) {
	    			this.setScreenVisible("lock", false);
	    		}
				this.findLayer("gamemenu").getControl("st0").getChild(0).getControl("st1").visible = false;
	    		menuState = 6;
	    		progress = 0;
			} else if (isKeyPressed(786432)) {
				// Back asks for confirmation with string 12 before leaving.
				openMessageBox(getString(12), (byte) 1);
			}
    		break;
    	}
		this.drawStarField();
	}

	/** show the description of the selected star slot */
	private void showStarInfo() {
		// Describes the astro node at tutorialStep: a locked node (column 6 = -1) shows its price
		// from column 3, an empty node (-2) names the colour of stone it takes from column 2, and
		// a filled node shows the stone's name and effect.
		final WidgetGroup layer = this.findLayer("astro");
		
		if (KartGame.getInstance().board.nodes[tutorialStep][6] == -1) {
			layer.getControl("ta0").setText(formatStringWithInt(204, KartGame.getInstance().board.nodes[tutorialStep][3]));
			}
		else if (KartGame.getInstance().board.nodes[tutorialStep][6] == -2) {
			switch (KartGame.getInstance().board.nodes[tutorialStep][2]) {
			case 0:
				layer.getControl("ta0").setText("红色星孔，可镶嵌红色星石。");
				break;
			case 1:
				layer.getControl("ta0").setText("黄色星孔，可镶嵌黄色星石。");
				break;
			case 2:
				layer.getControl("ta0").setText("蓝色星孔，可镶嵌蓝色星石。");
				break;
			case 3:
				layer.getControl("ta0").setText("绿色星孔，可镶嵌绿色星石。");
				break;
			case 4:
				layer.getControl("ta0").setText("白色星孔，可镶嵌除多彩星石之外的其他星石。");
				break;
			case 5:
				layer.getControl("ta0").setText("多彩星孔，可镶嵌多彩星石。");
				break;
			}
		}
		else {
			// Column 6 then holds the stone index; its name is string [2] followed by string [1].
			String s = getString(KartGame.getInstance().stoneData[KartGame.getInstance().board.nodes[tutorialStep][6]][2])+getString(KartGame.getInstance().stoneData[KartGame.getInstance().board.nodes[tutorialStep][6]][1])+"，";
			short textId = KartGame.getInstance().stoneData[KartGame.getInstance().board.nodes[tutorialStep][6]][15];
			// Effect text ids 82 to 85 take string 69 + value as argument, id 88 takes none, all
			// others take the number; formatPair applies the same rule.
			if (textId>=82 && textId<86) {
				s = s+formatStringWithString(textId, getString(69+KartGame.getInstance().stoneData[KartGame.getInstance().board.nodes[tutorialStep][6]][14]));
			}
			else if (textId == 88) {
				s = s+getString(textId);
			}
			else {
				s = s+formatStringWithInt(textId, KartGame.getInstance().stoneData[KartGame.getInstance().board.nodes[tutorialStep][6]][14]);
			}
			layer.getControl("ta0").setText(s);
		}
	}

	/** set up the astro screen and show the tutorial page on the first visit */
	private void initAstroScreen() {
    	if (bgImage == null) {
    		bgImage = ResourceManager.loadImage("a0");
    	}
    	if (astroImages == null) {
    		astroImages = ResourceManager.loadImages("sdx", 2);
    	}
    	// find the start point
    	for (byte i = 0; i < KartGame.getInstance().board.nodes.length; i++) {
    		if (KartGame.getInstance().board.nodes[i][1] == -1) {
    			tutorialStep = i;
    			cursorX = KartGame.getInstance().board.nodes[this.tutorialStep][4];
    			cursorY = KartGame.getInstance().board.nodes[this.tutorialStep][5];
    		}
    	}
    	// init UI and status bar
		this.setStatusText(45);
		final WidgetGroup layer = this.findLayer("astro");
		if (layer != null) {
			this.setTitleGlyphs("0203");
			layer.getControl("st1").setDigits(106, "1617", 13, 13);
			layer.getControl("st2").setDigits(112, "" + KartGame.getInstance().board.mGold, 7, 10);
			layer.getControl("ta0").textColor = 16777215;
			layer.getControl("ta0").shadowColor = 3394815;
			layer.getControl("st3").textColor = 16777215;
			layer.getControl("st3").shadowColor = 3394815;
			layer.getControl("st3").setText(getString(13 + KartGame.getInstance().board.currentStage()));
			this.showStarInfo();
		}
    	this.setScreenVisible("astro", true);
    	// show help message if necessary
    	if (KartGame.getInstance().board.tutorialsShown[4] == 0) {
    		KartGame.getInstance().board.tutorialsShown[4] = 1;
			KartGame.getInstance().board.save();
    		{
    			final WidgetGroup tuto = this.findLayer("tuto");
    			tuto.getControl("st0").getChild(0).getControl("st0").setCornerRadius(7);
    			tuto.getControl("st0").getChild(0).getControl("st1").setCornerRadius(7);
    			tuto.getControl("st0").getChild(0).getControl("st4").setCornerRadius(7);
    			tuto.getControl("st0").getChild(0).getControl("st6").setDigits(4, "1516", 13, 12);
    			tuto.getControl("ta3").textColor = 6375110;
    			tuto.getControl("ta3").setText(getString(227));
    			tuto.getControl("ta3").visible = true;
    			tuto.getControl("st4").visible = false;
    			tuto.getControl("st4").textColor = 6375110;
    			tuto.getControl("st4").setText("按\"5\"键继续");
    			for (int i = 0; i < 3; i++) {
    				tuto.getControl("st" + (i+1)).visible = false;
    				tuto.getControl("ta" + i).visible = false;
    			}
    			this.setScreenVisible("tuto", true);
    			tutorialTimer = -1;
    	    	progress = 0;
    		}
    	}
	}

    private boolean effectActive;
    private short savedIndex = 0;
    private short[] stoneChoices;

    /**
     * One frame of the astro board. Input goes to the first visible layer among tutorial, stone
     * list and message box, else to cursor movement, snapping and node actions; drawing follows.
     * Unlocking pays column 3 gold and sets column 6 to -2, inserting a stone calls setNodeItem;
     * both save and start a 500-unit flash.
     */
    private void updateAstroScreen(int dt)
    {
        Graphics g = this.graphics;
        /* ---- 教程场景 ---- */
        if (findLayer("tuto").visible)
        {
            // tutorialTimer runs 0 to 1000 and the prompt st4 shows from 500 to 999; at 1000 it
            // resets, so the prompt blinks.
            if (tutorialTimer >= 0 && tutorialTimer < 1000)
            {
                if (tutorialTimer < 1000)
                {
                    tutorialTimer += dt;
                    if (tutorialTimer / 500 % 2 == 1) { findLayer("tuto").getControl("st4").visible = true; }
                    else { findLayer("tuto").getControl("st4").visible = false; }
                }
            }
            else { tutorialTimer = 0; }
            if (isKeyPressed(196640))
            {
                // progress 0 means page one; confirm shows page two (string 228) and the next
                // confirm closes the tutorial.
                if (progress == 0)
                {
                    findLayer("tuto").getControl("ta3").setText(getString(228));
                    progress += 1;
                }
                else
                {
                    findLayer("tuto").getControl("ta3").visible = false;
                    setScreenVisible("tuto", false);
                }
            }
        }
        /* ---- 宝石选择列表 ---- */
        else if (findLayer("stse").visible)
        {
            if (findLayer("mb").visible)
            {
                if (isKeyPressed(196640))
                {
                    // Yes to the replace warning inserts the stone saved in savedIndex; no puts
                    // the list cursor back on it.
                    if (isConfirmed())
                    {
                        KartGame.getInstance().board.setNodeItem((int) tutorialStep, stoneChoices[savedIndex]);
                        effectActive = true;
                        savedIndex = 0;
                        progress = 0;
                        KartGame.getInstance().board.save();
                        setScreenVisible("stse", false);
                        setStatusText(45);
                        showStarInfo();
                    }
                    else
                    {
                        progress = savedIndex;
                        savedIndex = 0;
                    }
                    closeMessageBox();
                }
            }
            else
            {
                // Up moves within the visible rows, or at the top row scrolls the list back one
                // entry.
                if (isKeyPressed(4100))
                {
                    if (progress > (int) scrollOffset)
                    {
                        progress -= 1;
                        selectButton("stse", progress - (int) scrollOffset);
                    }
                    else if (scrollOffset > 0)
                    {
                        progress -= 1;
                        scrollOffset -= 1;
                        refreshItemList(false);
                    }
                    String desc = "";
                    short textId;

                    if ((textId = KartGame.getInstance().stoneData[stoneChoices[progress]][15]) >= 82 && textId < 86) { desc = desc + formatStringWithString((int) textId, getString(69
                                        + (int) KartGame.getInstance().stoneData[stoneChoices[progress]][14])); }
                    else if (textId == 88) { desc = desc + getString((int) textId); }
                    else { desc = desc + formatStringWithInt((int) textId, (int) KartGame.getInstance().stoneData[stoneChoices
                                            [progress]][14]); }
                    findLayer("astro").getControl("ta0").setText(desc);
                }
                else if (isKeyPressed(8448))
                {
                    // Down scrolls once the cursor would reach the fifth row, so four rows stay
                    // visible.
                    if (progress < stoneChoices.length - 1)
                    {
                        progress += 1;
                        if (progress - (int) scrollOffset == 4)
                        {
                            scrollOffset += 1;
                            refreshItemList(false);
                        }
                        else { selectButton("stse", progress - (int) scrollOffset); }
                    }
                    selectButton("stse", progress - (int) scrollOffset);
                    String desc = "";
                    short textId;

                    if ((textId = KartGame.getInstance().stoneData[stoneChoices[progress]][15]) >= 82 && textId < 86) { desc = desc + formatStringWithString((int) textId, getString(69
                                        + (int) KartGame.getInstance().stoneData[stoneChoices[progress]][14])); }
                    else if (textId == 88) { desc = desc + getString((int) textId); }
                    else { desc = desc + formatStringWithInt((int) textId, (int) KartGame.getInstance().stoneData[stoneChoices
                                            [progress]][14]); }
                    findLayer("astro").getControl("ta0").setText(desc);
                }
                else if (isKeyPressed(786432))
                {
                    setScreenVisible("stse", false);
                    setStatusText(45);
                    showStarInfo();
                }
                else if (isKeyPressed(196640))
                {
                    // A filled node asks before replacing its stone; an empty one takes the stone
                    // at once.
                    if (KartGame.getInstance().board.nodes[tutorialStep][6] >= 0)
                    {
                        savedIndex = progress;
                        openMessageBox("替换宝石将使原宝石消失是否替换", (byte) 1);
                    }
                    else
                    {
                        KartGame.getInstance().board.setNodeItem((int) tutorialStep, stoneChoices[progress]);
                        effectActive = true;
                        savedIndex = 0;
                        progress = 0;
                        KartGame.getInstance().board.save();
                        setScreenVisible("stse", false);
                        setStatusText(45);
                        showStarInfo();
                    }
                }
            }
        }
        /* ---- 解锁节点确认框 ---- */
        else if (findLayer("mb").visible)
        {
            if (isKeyPressed(196640))
            {
                if (isConfirmed())
                {
                    // Unlock: -2 marks the node empty and ready for a stone, and the price in
                    // column 3 is paid.
                    KartGame.getInstance().board.nodes[tutorialStep][6] = -2;
                    KartGame.getInstance().board.mGold
                            -= (int) KartGame.getInstance().board.nodes[tutorialStep][3];
                    KartGame.getInstance().board.save();
                    findLayer("astro").getControl("st2").setDigits(112, "" + KartGame.getInstance().board.mGold, 7, 10);
                    showStarInfo();
                    effectActive = true;
                    progress = 0;
                }
                closeMessageBox();
                // confirmPending is set when gold was short; closing that notice opens purchase
                // state 114.
                if (confirmPending)
                {
                    confirmPending = false;
                    onCommand((byte) 114);
                }
            }
        }
        /* ---- 移动光标 ---- */
        else if (isKeyHeld(62430))
        {
            // Movement is 4 pixels a frame on one axis or 3 on each axis diagonally, clamped to
            // the board area.
            if (isKeyHeld(16400))
            { if (cursorX > 20) { cursorX -= 4; } }
            else if (isKeyHeld(32832))
            { if (cursorX < getScreenWidth() - 20) { cursorX += 4; } }
            else if (isKeyHeld(4100))
            { if (cursorY > 60) { cursorY -= 4; } }
            else if (isKeyHeld(8448))
            { if (cursorY < getScreenHeight() - 90) { cursorY += 4; } }
            else if (isKeyHeld(2))
            {
                if (cursorX > 20) { cursorX -= 3; }
                if (cursorY > 60) { cursorY -= 3; }
            }
            else if (isKeyHeld(8))
            {
                if (cursorX < getScreenWidth() - 20) { cursorX += 3; }
                if (cursorY > 60) { cursorY -= 3; }
            }
            else if (isKeyHeld(128))
            {
                if (cursorX > 20) { cursorX -= 3; }
                if (cursorY < getScreenHeight() - 90) { cursorY += 3; }
            }
            else if (isKeyHeld(512))
            {
                if (cursorX < getScreenWidth() - 20) { cursorX += 3; }
                if (cursorY < getScreenHeight() - 90) { cursorY += 3; }
            }
        }
        /* ---- 松开方向键：光标吸附到最近的节点 ---- */
        else if (isKeyReleased(62430))
        {
            // On release the cursor snaps to the nearest node, and the status and description
            // follow it.
            findNearestSlot();
            cursorX = KartGame.getInstance().board.nodes[tutorialStep][4];
            cursorY = KartGame.getInstance().board.nodes[tutorialStep][5];
            if ((int) KartGame.getInstance().board.nodes[tutorialStep][6] == -1)
            {
                setStatusText(46);
            }
            else
            {
                setStatusText(45);
            }
            showStarInfo();
        }
        /* ---- 选择节点 ---- */
        else if (isKeyPressed(196640))
        {
            if (KartGame.getInstance().board.nodes[tutorialStep][6] == -1)
            {
                // A locked node whose parent (column 1) is still locked cannot be bought;
                // otherwise gold decides between the purchase box and a not-enough notice.
                if ((int) KartGame.getInstance().board.nodes[tutorialStep][1] != -1 &&
                                        KartGame.getInstance().board.nodes[(int) KartGame.getInstance().board.nodes
                                        [tutorialStep][1]][6] == -1)
                {
                    openMessageBox(getString(201), (byte) 0);
                }
                else if (KartGame.getInstance().board.mGold >= (int) KartGame.getInstance().board.nodes[tutorialStep][3])
                {
                    openMessageBox(getString(238), (byte) 1);
                }
                else
                {
                    openMessageBox(getString(202), (byte) 0);
                    confirmPending = true;
                }
            }
            else
            {
                // An unlocked node opens the stone list filtered by its colour.
                scrollOffset = 0;
                progress = 0;
                refreshItemList(true);
            }
        }
        else if (isKeyPressed(786432))
        {
            // In mode 5 back goes to the main menu, otherwise to the game menu.
            if (gameMode == 5)
            {
                onCommand((byte) 112);
            }
            else
            {
                onCommand((byte) 80);
            }
        }
        /* ---- 绘制 ---- */
        drawStarField();
        KartGame.getInstance().board.paint(g);
        g.drawImage(ResourceManager.getInstance().getImage(6), (int) cursorX, (int) cursorY, 20);
        // The flash draws astroImages[0] as four quadrants at (0, 0), (88, 0), (88, 104) and (0,
        // 104) with transforms 0, 2, 3 and 1 until progress passes 500.
        if (effectActive)
        {
            drawImageTransformed(g, astroImages[0], 0, 0, 88, 104, 0, 0, 0);
            drawImageTransformed(g, astroImages[0], 0, 0, 88, 104, 2, 88, 0);
            drawImageTransformed(g, astroImages[0], 0, 0, 88, 104, 3, 88, 104);
            drawImageTransformed(g, astroImages[0], 0, 0, 88, 104, 1, 0, 104);
            progress += dt;
            if (progress > 500)
            {
                progress = 0;
                effectActive = false;
            }
            // Filling or unlocking a colour 5 node shows its one-time tutorial; progress 1 makes
            // the tutorial handler treat it as page two, so one confirm closes it.
            if ((int) KartGame.getInstance().board.nodes[tutorialStep][2] == 5 &&
                    KartGame.getInstance().board.tutorialsShown[1] == 0)
            {
                KartGame.getInstance().board.tutorialsShown[1] = 1;
                /* 首次到达此类节点时显示教程 */
                WidgetGroup tuto;
                (tuto = findLayer("tuto")).getControl("st0").getChild(0).getControl("st0")
                        .setCornerRadius(7);
                tuto.getControl("st0").getChild(0).getControl("st1").setCornerRadius(7);
                tuto.getControl("st0").getChild(0).getControl("st4").setCornerRadius(7);
                tuto.getControl("st0").getChild(0).getControl("st6")
                        .setDigits(4, "1516", 13, 12);
                tuto.getControl("ta3").textColor = 6375110;
                tuto.getControl("ta3").setText(getString(235));
                tuto.getControl("ta3").visible = true;
                tuto.getControl("st4").visible = false;
                tuto.getControl("st4").textColor = 6375110;
                tuto.getControl("st4").setText("按\"5\"键继续");
                for (int i = 0; i < 3; i++)
                {
                    tuto.getControl("st" + (i + 1)).visible = false;
                    tuto.getControl("ta" + i).visible = false;
                }
                setScreenVisible("tuto", true);
                tutorialTimer = -1;
                progress = 1;
                KartGame.getInstance().board.save();
            }
        }
    }

    /**
     * 刷新物品
     */
    private void refreshItemList(boolean openList)
    {
        // With openList, fetches the stones matching the node's colour and shows the list, or a
        // notice if there are none; then fills the four rows from scrollOffset and shows the
        // description of the stone at progress.
        if (openList)
        {
            stoneChoices = KartGame.getInstance().board.findItemsByColour(KartGame.getInstance().board.nodes
                                    [tutorialStep][2]);
            if (stoneChoices == null)
            {
                openMessageBox(getString(203), (byte) 0);
                return;
            }
            setStatusText(2);
            setScreenVisible("stse", true);
        }

        int textId;
        WidgetGroup stoneList = findLayer("stse");
        for (int i = 0; i < 4; i++)
        {
            // Row i uses st(2 + 2i) for the icon and st(3 + 2i) for the name, so row 1 is st4 and
            // st5.
            int base = 2 + i * 2;

            if (i >= stoneChoices.length)
            {
                stoneList.getControl("st" + base).setFrameAt(0, -1);
                stoneList.getControl("st" + (base + 1)).setText(null);
            }
            else
            {
                stoneList.getControl("st" + base).setFrameAt(0, (int) KartGame.getInstance().
                    stoneData[stoneChoices[scrollOffset + i]][3]);
                stoneList.getControl("st" + (base + 1)).textColor = 65433;
                stoneList.getControl("st" + (base + 1)).shadowColor = 13311;
                stoneList.getControl("st" + (base + 1)).setText(
                    getString((int) KartGame.getInstance().stoneData[stoneChoices[scrollOffset + i]][2])
                    + getString((int) KartGame.getInstance().stoneData[stoneChoices[scrollOffset + i]][1]));
            }
        }

        String desc = "";
        if ((textId = (int) KartGame.getInstance().stoneData[stoneChoices
                [progress]][15]) >= 82 && textId < 86)
        {
            desc = desc + formatStringWithString(textId, getString(69 + (int) KartGame.getInstance()
                                .stoneData[stoneChoices[progress]][14]));
        }
        else if (textId == 88)
        {
            desc = desc + getString(textId);
        }
        else
        {
            desc = desc + formatStringWithInt(textId, (int) KartGame.getInstance()
                                .stoneData[stoneChoices[progress]][14]);
        }
        findLayer("astro").getControl("ta0").setText(desc);
        selectButton("stse", progress - (int) scrollOffset);
    }

    /**
     * 查找离光标最近的节点
     */
    private void findNearestSlot()
    {
        // Picks the node closest to the cursor by isqrt of the squared distance; only a strictly
        // smaller distance replaces the best, so a tie keeps the earlier node. Example: cursor
        // (30, 70) and a node at (33, 74) give distance 5.
        int minDist = 65535;

        for (byte i = 0; i < KartGame.getInstance().board.nodes.length; i++)
        {
            int dist = MathUtil.isqrt(
                    (cursorX - (int) KartGame.getInstance().board.nodes[i][4])
                            * (cursorX - (int) KartGame.getInstance().board.nodes[i][4]) +
                            (cursorY - (int) KartGame.getInstance().board.nodes[i][5])
                                    * (cursorY - (int) KartGame.getInstance().board.nodes[i][5]));
            if (dist < minDist)
            {
                minDist = dist;
                tutorialStep = i;
            }
        }
    }

    /**
     * 打开我的背包页面
     */
    private void openGrid()
    {
        // Bag screen on the shared grid layer: scroll and cursor reset, slots sl16 to sl19 hidden
        // so 16 show, and the first item's details appear unless the bag is empty
        // (ownedItems[0][0] == -1).
        WidgetGroup grid;
        scrollOffset = 0;
        tutorialStep = 0;
        setTitleGlyphs("0239");
        setStatusText(209);
        if ((grid = findLayer("grid")) != null)
        {
            grid.getControl("st0").getChild(0).getControl("st0").setCornerRadius(7);
            grid.getControl("st0").getChild(0).getControl("st1").setCornerRadius(7);
            grid.getControl("st0").getChild(0).getControl("st4").setCornerRadius(7);
            grid.getControl("st0").getChild(0).getControl("sl16").visible =
                    false;
            grid.getControl("st0").getChild(0).getControl("sl17").visible =
                    false;
            grid.getControl("st0").getChild(0).getControl("sl18").visible =
                    false;
            grid.getControl("st0").getChild(0).getControl("sl19").visible =
                    false;
            ((ScrollBar) grid.getControl("st0").getChild(0).getControl("sb0"))
                    .setFrameCount(13);
            grid.getControl("st5").setDigits(106, "1617", 13, 13);
            grid.getControl("st6").setDigits(112, "" + KartGame.getInstance().board.mGold, 7, 10);
            if (KartGame.getInstance().board.ownedItems[0][0] == -1)
            {
                /* 背包为空 */
                grid.getControl("st2").visible = false;
                grid.getControl("st3").visible = false;
                grid.getControl("st4").visible = false;
                grid.getControl("st7").visible = false;
            }
            else
            {
                // Slot position is column (index % 4) * 31 + 25 and row (index / 4) * 31 + 63;
                // index 5 sits at (56, 94).
                int slotX = (tutorialStep - (int) scrollOffset) % 4 * 31 + 25;
                int slotY = (tutorialStep - (int) scrollOffset) / 4 * 31 + 63;
                grid.getControl("st3").setLayout(2);
                grid.getControl("st3").setLeft(slotX);
                grid.getControl("st3").setTop(slotY);
                // Markers st2 and st4 sit at 16 + column * 10, 12 pixels below the slot.
                int labelX = (tutorialStep - (int) scrollOffset) % 4 * 10 + 16;
                grid.getControl("st2").setLeft(labelX);
                grid.getControl("st2").setTop(slotY + 12);
                grid.getControl("st4").setLeft(labelX);
                grid.getControl("st4").setTop(slotY + 12);
                grid.getControl("st2").visible = true;
                grid.getControl("st3").visible = true;
                grid.getControl("st4").visible = true;
                grid.getControl("st7").visible = false;
                // Column 7 of the stone table is shown as the price in the bag.
                showItemDetail(KartGame.getInstance().board.ownedItems[0][0], true, (byte) 7);
            }
            refreshGridRows();
        }
        setScreenVisible("grid", true);
    }

    /**
     * 刷新网格行数据
     */
    private void refreshGridRows()
    {
        // Fills the 20 grid slots from ownedItems starting at scrollOffset: each shows the stone's
        // frame from column 3 and its count, and slots past itemCount are cleared. With itemCount
        // 23 and scrollOffset 8, fifteen slots are filled.
        WidgetGroup panel = findLayer("grid");
        short[][] stones = KartGame.getInstance().stoneData;
        byte[][] items = KartGame.getInstance().board.ownedItems;
        int count = KartGame.getInstance().board.itemCount - scrollOffset < 20
                ? KartGame.getInstance().board.itemCount - scrollOffset
                : 20;
        for (int i = 0; i < 20; i++)
        {
            if (i < count)
            {
                ((GridSlot) panel.getControl("st0").getChild(0).getControl("sl" + i))
                        .setFrame(stones[items[scrollOffset + i][0]][3]);
                ((GridSlot) panel.getControl("st0").getChild(0).getControl("sl" + i)).shadowColor = 6697728;
                ((GridSlot) panel.getControl("st0").getChild(0).getControl("sl" + i)).textColor = 16777215;
                ((GridSlot) panel.getControl("st0").getChild(0).getControl("sl" + i))
                        .setCount(items[scrollOffset + i][1]);
            }
            else
            {
                ((GridSlot) panel.getControl("st0").getChild(0).getControl("sl" + i)).image = null;
                ((GridSlot) panel.getControl("st0").getChild(0).getControl("sl" + i)).label = null;
                ((GridSlot) panel.getControl("st0").getChild(0).getControl("sl" + i)).setCount(0);
            }
        }
    }

    /**
     * 处理背包网格的按键
     */
    private void handleGridInput()
    {
        // Moves the bag cursor, scrolling by whole rows of four, keeps the scrollbar and detail
        // panel in step, and sells stones through the picker.
        WidgetGroup grid = findLayer("grid");
        if (findLayer("mb").visible)
        {
            if (isKeyPressed(196640))
            {
                if (isConfirmed())
                {
                    // selectedItem is the picker's quantity; selling removes that many stones,
                    // pays column 7 gold for each, saves and rebuilds the screen, which also moves
                    // the cursor back to 0.
                    byte quantity = selectedItem;
                    short[][] db = KartGame.getInstance().stoneData;
                    byte[][] items = KartGame.getInstance().board.ownedItems;
                    byte stoneId = items[tutorialStep][0];
                    KartGame.getInstance().board.updateItem(stoneId, -quantity);
                    KartGame.getInstance().board.mGold += db[stoneId][7] * quantity;
                    KartGame.getInstance().board.save();
                    openGrid();
                }
                closeMessageBox();
            }
        }
        else if (isKeyPressed(32832))
        {
            if (tutorialStep < KartGame.getInstance().board.itemCount - 1)
            {
                tutorialStep += 1;
            }
            // Once the cursor passes the fourth visible row, the view scrolls one row of four.
            if (tutorialStep - (int) scrollOffset >= 16)
            {
                scrollOffset += 4;
                refreshGridRows();
            }
            if (KartGame.getInstance().board.itemCount > 0)
            {
                ((ScrollBar) grid.getControl("st0").getChild(0).getControl("sb0"))
                        .setIndex(tutorialStep / 4);
                updateCursor(KartGame.getInstance().board.ownedItems[tutorialStep][0]);
                showItemDetail(KartGame.getInstance().board.ownedItems[tutorialStep][0], true,
                        (byte) 7);
            }
        }
        else if (isKeyPressed(16400))
        {
            if (tutorialStep > 0)
            {
                tutorialStep -= 1;
            }
            if (tutorialStep < (int) scrollOffset)
            {
                scrollOffset -= 4;
                refreshGridRows();
            }
            if (KartGame.getInstance().board.itemCount > 0)
            {
                ((ScrollBar) grid.getControl("st0").getChild(0).getControl("sb0"))
                        .setIndex(tutorialStep / 4);
                updateCursor(KartGame.getInstance().board.ownedItems[tutorialStep][0]);
                showItemDetail(KartGame.getInstance().board.ownedItems[tutorialStep][0], true,
                        (byte) 7);
            }
        }
        else if (isKeyPressed(4100))
        {
            if (tutorialStep >= 4)
            {
                tutorialStep -= 4;
                ((ScrollBar) grid.getControl("st0").getChild(0).getControl("sb0"))
                        .stepBack();
            }
            if (tutorialStep < (int) scrollOffset)
            {
                scrollOffset -= 4;
                refreshGridRows();
            }
            if (KartGame.getInstance().board.itemCount > 0)
            {
                updateCursor(KartGame.getInstance().board.ownedItems[tutorialStep][0]);
                showItemDetail(KartGame.getInstance().board.ownedItems[tutorialStep][0], true,
                        (byte) 7);
            }
        }
        else if (isKeyPressed(8448))
        {
            if (tutorialStep < KartGame.getInstance().board.itemCount - 4)
            {
                tutorialStep += 4;
                if (tutorialStep >= KartGame.getInstance().board.itemCount)
                {
                    tutorialStep = (byte) (KartGame.getInstance().board.itemCount - 1);
                }
                ((ScrollBar) grid.getControl("st0").getChild(0).getControl("sb0"))
                        .stepForward();
            }
            if (tutorialStep - (int) scrollOffset >= 16)
            {
                scrollOffset += 4;
                refreshGridRows();
            }
            if (KartGame.getInstance().board.itemCount > 0)
            {
                updateCursor(KartGame.getInstance().board.ownedItems[tutorialStep][0]);
                showItemDetail(KartGame.getInstance().board.ownedItems[tutorialStep][0], true,
                        (byte) 7);
            }
        }
        else if (isKeyPressed(786432))
        {
            onCommand((byte) 80);
        }
        else if (isKeyPressed(131072) && KartGame.getInstance().board.itemCount != 0)
        {
            // The 131072 mask opens a picker with 1 and the owned count of the stone as its
            // arguments.
            openPicker(1, (int) KartGame.getInstance().board.ownedItems[tutorialStep][1],
                    (byte) 2);
        }
        drawClouds();
    }

    /**
     * 显示服装详情
     */
    private void showDressDetail(byte dressIdx, boolean updateLabels)
    {
        // Fills the shared detail panel for dress dressIdx with its name, price from column 7, and
        // one 12 glyph pair for each point of column 6.
        short[][] db = KartGame.getInstance().dressData;
        WidgetGroup panel = findLayer("grid").getControl("st4").getChild(0);
        if (updateLabels)
        {
            panel.getControl("st0").textColor = 65433;
            panel.getControl("st0").shadowColor = 13311;
            panel.getControl("st1").setDigits(106, "0304", 13, 13);
            panel.getControl("st3").setDigits(106, "1617", 13, 13);
        }
        panel.getControl("st0").setText(getString((int) db[dressIdx][1]));
        String priceStr = "" + db[dressIdx][7];
        panel.getControl("st4").setDigits(112, priceStr, 7, 10);
        String starStr = "";
        // A rating of 3 gives the string 121212.
        for (int i = 0; i < (int) db[dressIdx][6]; i++)
        {
            starStr = starStr + "12";
        }
        panel.getControl("st5").setDigits(106, starStr, 13, 13);
    }

    /**
     * 显示宝石详情
     */
    private void showItemDetail(byte itemIdx, boolean updateLabels, byte priceColumn)
    {
        // priceColumn selects the stone column shown as price: 6 in the shop and 7 in the bag,
        // while 8 shows the fixed 200 gold synthesis cost instead.
        short[][] db = KartGame.getInstance().stoneData;
        WidgetGroup panel = findLayer("grid").getControl("st4").getChild(0);
        if (updateLabels)
        {
            panel.getControl("st0").textColor = 65433;
            panel.getControl("st0").shadowColor = 13311;
            panel.getControl("st1").setDigits(106, "0304", 13, 13);
            panel.getControl("st3").setDigits(106, "1617", 13, 13);
        }
        panel.getControl("st0").setText(
            getString((int) db[itemIdx][2])
                    + getString((int) db[itemIdx][1]));
        String priceStr = (priceColumn == 8) ? "200"
                : "" + db[itemIdx][priceColumn];
        panel.getControl("st4").setDigits(112, priceStr, 7, 10);
        String starStr = "";
        for (int j = 0; j < (int) db[itemIdx][5]; j++)
        {
            starStr = starStr + "12";
        }
        panel.getControl("st5").setDigits(106, starStr, 13, 13);
    }

	private int[][] cellTable;
	private Image[] bookImages;       // the 38 icons shown in the book
	
	private short chatScript[][]; // rows of the running chat script: [1] opcode, [2] argument
	
	/**
	 * Current book page; page p shows dress slots 2p and 2p + 1, and stones follow once the
	 * dresses run out.
	 */
	public short bookPage;
	private short tutorialTimer;    // tutorial blink phase (0..1000)

	/**
	 * Moves the highlight st3 and markers st2 and st4 to grid index tutorialStep - scrollOffset;
	 * itemId -1 hides them. In the lower two visible rows layout 1 is used with top 32 + row * 31
	 * and markers 49 above, so row 2 gives top 94 and markers at 45.
	 */
	private void updateCursor(int itemId) {
		WidgetGroup g = findLayer("grid");
		if (itemId == -1) {
			g.getControl("st2").visible = false;
			g.getControl("st3").visible = false;
			g.getControl("st4").visible = false;
			return;
		}
		if (tutorialStep - scrollOffset >= 8) {
			int slotY = 32 + (((tutorialStep - scrollOffset) / 4) * 31);
			int slotX = 25 + (((tutorialStep - scrollOffset) % 4) * 31);
			g.getControl("st3").setLayout(1);
			g.getControl("st3").setLeft(slotX);
			g.getControl("st3").setTop(slotY);
			g.getControl("st2").setLeft(16 + ((tutorialStep - scrollOffset) % 4 * 10));
			g.getControl("st2").setTop(slotY - 49);
			g.getControl("st4").setLeft(16 + ((tutorialStep - scrollOffset) % 4 * 10));
			g.getControl("st4").setTop(slotY - 49);
		}
		else {
			int slotY = 63 + (((tutorialStep - scrollOffset) / 4) * 31);
			int slotX = 25 + (((tutorialStep - scrollOffset) % 4) * 31);
			g.getControl("st3").setLayout(2);
			g.getControl("st3").setLeft(slotX);
			g.getControl("st3").setTop(slotY);
			g.getControl("st2").setLeft(16 + ((tutorialStep - scrollOffset) % 4 * 10));
			g.getControl("st2").setTop(slotY + 12);
			g.getControl("st4").setLeft(16 + ((tutorialStep - scrollOffset) % 4 * 10));
			g.getControl("st4").setTop(slotY + 12);
		}
		g.getControl("st2").visible = true;
		g.getControl("st3").visible = true;
		g.getControl("st4").visible = true;
	}

	/**
	 * Shows two entries per page. slot = page * 2 indexes dressData while inside it; beyond that
	 * stones follow at index slot - dress count. Uncollected entries show question marks and no
	 * picture, and collected dresses that are worn get a marker and status 268.
	 */
	private void showBookPage(short page) {
		// Load the 38 icons once.
		if (bookImages == null) {
			bookImages = ResourceManager.loadImages("icons", 38);
		}
		WidgetGroup g = findLayer("book");
		int slot;
		// Example: with 20 dresses, page 11 gives slot 22 and shows stones 2 and 3.
		if ((slot = page << 1) >= KartGame.getInstance().dressData.length) {
			g.getControl("st17").setText("");
			g.getControl("st18").setText("");
			setG0Visible(false);
			g.getControl("st1").setClip(29, 0);
			int stone = slot - KartGame.getInstance().dressData.length;
			if (KartGame.getInstance().board.collected[1][stone] == 1) {
				g.getControl("st7").setFrameAt(0, (int) KartGame.getInstance().stoneData[stone][3]);
				WidgetGroup entry = g.getControl("st9").getChild(0);
				entry.getControl("st0").textColor = 65433;
				entry.getControl("st0").shadowColor = 13311;
				entry.getControl("st0").setText(new StringBuffer(String.valueOf(getString((int) KartGame.getInstance().stoneData[stone][2]))).append(getString((int) KartGame.getInstance().stoneData[stone][1])).toString());
				entry.getControl("st1").setDigits(106, "0304", 13, 13);
				entry.getControl("st2").setDigits(106, "000102", 13, 13);
				entry.getControl("st3").setDigits(106, "1617", 13, 13);
				entry.getControl("st4").setDigits(112, new StringBuffer("").append(KartGame.getInstance().stoneData[stone][6]).toString(), 7, 10);
				String starStr = "";
				for (int k = 0; k < KartGame.getInstance().stoneData[stone][5]; k++) {
					starStr = new StringBuffer(String.valueOf(starStr)).append("12").toString();
				}
				entry.getControl("st5").setDigits(106, starStr, 13, 13);
			}
			else {
				g.getControl("st7").setFrameAt(0, -1);
				WidgetGroup entry = g.getControl("st9").getChild(0);
				entry.getControl("st0").textColor = 65433;
				entry.getControl("st0").shadowColor = 13311;
				entry.getControl("st0").setText("\uFF1F\uFF1F\uFF1F");
				entry.getControl("st1").setDigits(106, "0304", 13, 13);
				entry.getControl("st2").setDigits(106, "000102", 13, 13);
				entry.getControl("st3").setDigits(106, "1617", 13, 13);
				entry.getControl("st4").setDigits(112, new StringBuffer("").append(KartGame.getInstance().stoneData[stone][6]).toString(), 7, 10);
				String starStr = "";
				for (int k = 0; k < KartGame.getInstance().stoneData[stone][5]; k++) {
					starStr = new StringBuffer(String.valueOf(starStr)).append("12").toString();
				}
				entry.getControl("st5").setDigits(106, starStr, 13, 13);
			}
			// Second entry of a stone page; past the end of the stone list it is hidden.
			stone++;
			if (stone >= KartGame.getInstance().board.collected[1].length || KartGame.getInstance().board.collected[1][stone] != 1) {
				if (stone < KartGame.getInstance().board.collected[1].length) {
					g.getControl("st8").setFrameAt(0, -1);
					g.getControl("st10").visible = true;
					WidgetGroup entry = g.getControl("st10").getChild(0);
					entry.getControl("st0").textColor = 65433;
					entry.getControl("st0").shadowColor = 13311;
					entry.getControl("st0").setText("\uFF1F\uFF1F\uFF1F");
					entry.getControl("st1").setDigits(106, "0304", 13, 13);
					entry.getControl("st2").setDigits(106, "000102", 13, 13);
					entry.getControl("st3").setDigits(106, "1617", 13, 13);
					entry.getControl("st4").setDigits(112, new StringBuffer("").append(KartGame.getInstance().stoneData[stone][6]).toString(), 7, 10);
					String starStr = "";
					for (int k = 0; k < KartGame.getInstance().stoneData[stone][5]; k++) {
						starStr = new StringBuffer(String.valueOf(starStr)).append("12").toString();
					}
					entry.getControl("st5").setDigits(106, starStr, 13, 13);
				}
				else {
					g.getControl("st8").setFrameAt(0, -1);
					g.getControl("st10").visible = false;
				}
			}
			else {
				g.getControl("st8").setFrameAt(0, (int) KartGame.getInstance().stoneData[stone][3]);
				g.getControl("st10").visible = true;
				WidgetGroup entry = g.getControl("st10").getChild(0);
				entry.getControl("st0").textColor = 65433;
				entry.getControl("st0").shadowColor = 13311;
				entry.getControl("st0").setText(new StringBuffer(String.valueOf(getString((int) KartGame.getInstance().stoneData[stone][2]))).append(getString((int) KartGame.getInstance().stoneData[stone][1])).toString());
				entry.getControl("st1").setDigits(106, "0304", 13, 13);
				entry.getControl("st2").setDigits(106, "000102", 13, 13);
				entry.getControl("st3").setDigits(106, "1617", 13, 13);
				entry.getControl("st4").setDigits(112, new StringBuffer("").append(KartGame.getInstance().stoneData[stone][6]).toString(), 7, 10);
				String starStr = "";
				for (int k = 0; k < KartGame.getInstance().stoneData[stone][5]; k++) {
					starStr = new StringBuffer(String.valueOf(starStr)).append("12").toString();
				}
				entry.getControl("st5").setDigits(106, starStr, 13, 13);
			}
		}
		else {
			g.getControl("st1").setClip(0, 0);
			if (KartGame.getInstance().board.collected[0][slot] == 1) {
				setG0Visible(true);
				g.getControl("st7").setImage(bookImages[(int) KartGame.getInstance().dressData[slot][0]]);
				if (KartGame.getInstance().board.wornDress == slot || KartGame.getInstance().board.wornOtherDress == slot) {
					g.getControl("st17").textColor = 16732417;
					g.getControl("st17").shadowColor = 10097152;
					g.getControl("st17").setText(getString(256));
					setStatusText(268);
				}
				else {
					g.getControl("st17").setText("");
					setStatusText(199);
				}
				WidgetGroup entry = g.getControl("st9").getChild(0);
				entry.getControl("st0").textColor = 65433;
				entry.getControl("st0").shadowColor = 13311;
				entry.getControl("st0").setText(getString((int) KartGame.getInstance().dressData[slot][1]));
				entry.getControl("st1").setDigits(106, "0304", 13, 13);
				entry.getControl("st2").setDigits(106, "000102", 13, 13);
				entry.getControl("st3").setDigits(106, "1617", 13, 13);
				entry.getControl("st4").setDigits(112, new StringBuffer("").append(KartGame.getInstance().dressData[slot][7]).toString(), 7, 10);
				String starStr = "";
				for (int k = 0; k < KartGame.getInstance().dressData[slot][6]; k++) {
					starStr = new StringBuffer(String.valueOf(starStr)).append("12").toString();
				}
				entry.getControl("st5").setDigits(106, starStr, 13, 13);
			}
			else {
				setG0Visible(false);
				g.getControl("st7").setFrameAt(0, -1);
				g.getControl("st17").setText("");
				WidgetGroup entry = g.getControl("st9").getChild(0);
				entry.getControl("st0").textColor = 65433;
				entry.getControl("st0").shadowColor = 13311;
				entry.getControl("st0").setText("\uFF1F\uFF1F\uFF1F");
				entry.getControl("st1").setDigits(106, "0304", 13, 13);
				entry.getControl("st2").setDigits(106, "000102", 13, 13);
				entry.getControl("st3").setDigits(106, "1617", 13, 13);
				entry.getControl("st4").setDigits(112, new StringBuffer("").append(KartGame.getInstance().dressData[slot][7]).toString(), 7, 10);
				String starStr = "";
				for (int k = 0; k < KartGame.getInstance().dressData[slot][6]; k++) {
					starStr = new StringBuffer(String.valueOf(starStr)).append("12").toString();
				}
				entry.getControl("st5").setDigits(106, starStr, 13, 13);
			}
			// The second dress is hidden when slot + 1 runs past the collection.
			if (++slot >= KartGame.getInstance().board.collected[0].length) {
				g.getControl("st8").setFrameAt(0, -1);
				g.getControl("st10").visible = false;
				g.getControl("st18").setText("");
			}
			else if (KartGame.getInstance().board.collected[0][slot] == 1) {
				g.getControl("st8").setImage(bookImages[(int) KartGame.getInstance().dressData[slot][0]]);
				if (KartGame.getInstance().board.wornDress == slot || KartGame.getInstance().board.wornOtherDress == slot) {
					g.getControl("st18").textColor = 16732417;
					g.getControl("st18").shadowColor = 10097152;
					g.getControl("st18").setText(getString(256));
					setStatusText(268);
				}
				else {
					g.getControl("st18").setText("");
					setStatusText(199);
				}
				g.getControl("st10").visible = true;
				WidgetGroup entry = g.getControl("st10").getChild(0);
				entry.getControl("st0").textColor = 65433;
				entry.getControl("st0").shadowColor = 13311;
				entry.getControl("st0").setText(getString((int) KartGame.getInstance().dressData[slot][1]));
				entry.getControl("st1").setDigits(106, "0304", 13, 13);
				entry.getControl("st2").setDigits(106, "000102", 13, 13);
				entry.getControl("st3").setDigits(106, "1617", 13, 13);
				entry.getControl("st4").setDigits(112, new StringBuffer("").append(KartGame.getInstance().dressData[slot][7]).toString(), 7, 10);
				String starStr = "";
				for (int k = 0; k < KartGame.getInstance().dressData[slot][6]; k++) {
					starStr = new StringBuffer(String.valueOf(starStr)).append("12").toString();
				}
				entry.getControl("st5").setDigits(106, starStr, 13, 13);
			}
			else {
				g.getControl("st8").setFrameAt(0, -1);
				g.getControl("st10").visible = true;
				g.getControl("st18").setText("");
				WidgetGroup entry = g.getControl("st10").getChild(0);
				entry.getControl("st0").textColor = 65433;
				entry.getControl("st0").shadowColor = 13311;
				entry.getControl("st0").setText("\uFF1F\uFF1F\uFF1F");
				entry.getControl("st1").setDigits(106, "0304", 13, 13);
				entry.getControl("st2").setDigits(106, "000102", 13, 13);
				entry.getControl("st3").setDigits(106, "1617", 13, 13);
				entry.getControl("st4").setDigits(112, new StringBuffer("").append(KartGame.getInstance().dressData[slot][7]).toString(), 7, 10);
				String starStr = "";
				for (int k = 0; k < KartGame.getInstance().dressData[slot][6]; k++) {
					starStr = new StringBuffer(String.valueOf(starStr)).append("12").toString();
				}
				entry.getControl("st5").setDigits(106, starStr, 13, 13);
			}
		}
	}

	/**
	 * Entering from the game menu (80) starts at page 0 with the page-turn intro; page turns call
	 * it again with menuState 1 or 3, which decides where the cover st15 starts. tutorialStep
	 * returns to the first entry of the page.
	 */
	private void resetBook() {
		WidgetGroup g = findLayer("book");
		if (initialState == 80) {
			bookPage = 0;
			menuState = 1;
			g.getControl("st11").getChild(0).getControl("st1").setDigits(106, "080910", 13, 13);
			g.getControl("st11").getChild(0).getControl("st2").setDigits(106, "14", 13, 13);
			g.getControl("st12").getChild(0).getControl("st1").setDigits(106, "110910", 13, 13);
			g.getControl("st12").getChild(0).getControl("st2").setDigits(106, "15", 13, 13);
		}
		tutorialStep = 0;
		setTitleGlyphs("101112");
		if (g != null) {
			if (menuState == 1) {
				g.getControl("st14").visible = true;
			}
			else if (menuState == 3) {
				g.getControl("st15").visible = true;
				g.getControl("st15").setLeft(-58);
			}
		}
		showBookPage(bookPage);
		progress = 0;
		selectButton("book", -1);
		setScreenVisible("book", true);
	}

	/**
	 * menuState 1 and 3 slide the page cover st15 across for the next or previous page, 4 hides
	 * st14 for one frame, and 0 reads input; holding the key when a slide ends turns another page.
	 */
	private void updateBookState(int elapsed) {
		WidgetGroup g = findLayer("book");
		switch (menuState) {
			case 1:
				g.getControl("st14").visible = false;
				g.getControl("st15").visible = true;
				menuState = 2;
				break;
			case 2:
				// Going forward st15 slides from 63 to -58 over 250 units; at 125 it is at 63 - 60
				// = 3.
				if (progress < 250) {
					g.getControl("st15").setLeft(63 - (progress * 121 / 250));
					progress += elapsed;
				}
				else if (isKeyHeld(32832)) {
					// Pages stop where page * 2 reaches the number of dresses plus stones.
					if (++bookPage * 2 >= KartGame.getInstance().dressData.length + KartGame.getInstance().stoneData.length) {
						bookPage--;
					}
					else {
						menuState = 1;
						resetBook();
					}
				}
				else {
					g.getControl("st15").setLeft(63);
					g.getControl("st15").visible = false;
					selectButton("book", (int) tutorialStep);
					menuState = 0;
				}
				break;
			case 3:
				if (progress < 250) {
					g.getControl("st15").setLeft(-58 + (progress * 121 / 250));
					progress += elapsed;
				}
				else if (isKeyHeld(16400)) {
					if (bookPage > 0) {
						bookPage--;
						menuState = 3;
						resetBook();
					}
				}
				else {
					g.getControl("st15").setLeft(63);
					g.getControl("st15").visible = false;
					g.getControl("st14").visible = true;
					selectButton("book", (int) tutorialStep);
					menuState = 4;
				}
				break;
			case 4:
				g.getControl("st14").visible = false;
				menuState = 0;
				break;
			default:
				// The book tutorial is shown on the first visit and its flag saved.
				if (KartGame.getInstance().board.tutorialsShown[0] == 0) {
					WidgetGroup tuto = findLayer("tuto");
					tuto.getControl("st0").getChild(0).getControl("st0").setCornerRadius(7);
					tuto.getControl("st0").getChild(0).getControl("st1").setCornerRadius(7);
					tuto.getControl("st0").getChild(0).getControl("st4").setCornerRadius(7);
					tuto.getControl("st0").getChild(0).getControl("st6").setDigits(4, "1516", 13, 12);
					tuto.getControl("ta3").textColor = 6375110;
					tuto.getControl("ta3").setText(getString(234));
					tuto.getControl("ta3").visible = true;
					tuto.getControl("st4").visible = false;
					tuto.getControl("st4").textColor = 6375110;
					tuto.getControl("st4").setText("\u6309\"5\"\u952E\u7EE7\u7EED");
					for (int k = 0; k < 3; k++) {
						tuto.getControl(new StringBuffer("st").append(k + 1).toString()).visible = false;
						tuto.getControl(new StringBuffer("ta").append(k).toString()).visible = false;
					}
					setScreenVisible("tuto", true);
					KartGame.getInstance().board.tutorialsShown[0] = 1;
					KartGame.getInstance().board.save();
					tutorialTimer = -1;
					progress = 0;
				}
				else if (findLayer("tuto").visible) {
					if (tutorialTimer >= 0 && tutorialTimer < 1000) {
						if (tutorialTimer < 1000) {
							tutorialTimer += elapsed;
							if (tutorialTimer / 500 % 2 == 1) {
								findLayer("tuto").getControl("st4").visible = true;
							}
							else {
								findLayer("tuto").getControl("st4").visible = false;
							}
						}
					}
					else {
						tutorialTimer = 0;
					}
					if (isKeyPressed(196640)) {
						findLayer("tuto").getControl("ta3").visible = false;
						setScreenVisible("tuto", false);
					}
				}
				else if (isKeyPressed(4100)) {
					if (tutorialStep > 0) {
						tutorialStep--;
						selectButton("book", (int) tutorialStep);
						int slot;
						if ((slot = bookPage * 2 + tutorialStep) < KartGame.getInstance().dressData.length && KartGame.getInstance().board.collected[0][slot] == 1) {
							setG0Visible(true);
							if (KartGame.getInstance().board.wornDress == slot || KartGame.getInstance().board.wornOtherDress == slot) {
								setStatusText(268);
							}
							else {
								setStatusText(199);
							}
						}
						else {
							setG0Visible(false);
						}
					}
				}
				else if (isKeyPressed(8448)) {
					if (tutorialStep < 1) {
						tutorialStep++;
						selectButton("book", (int) tutorialStep);
						int slot;
						if ((slot = bookPage * 2 + tutorialStep) < KartGame.getInstance().dressData.length && KartGame.getInstance().board.collected[0][slot] == 1) {
							setG0Visible(true);
							if (KartGame.getInstance().board.wornDress == slot || KartGame.getInstance().board.wornOtherDress == slot) {
								setStatusText(268);
							}
							else {
								setStatusText(199);
							}
						}
						else {
							setG0Visible(false);
						}
					}
				}
				else if (isKeyPressed(32832)) {
					if (++bookPage * 2 >= KartGame.getInstance().dressData.length + KartGame.getInstance().stoneData.length) {
						bookPage--;
					}
					else {
						menuState = 1;
						resetBook();
					}
				}
				else if (isKeyPressed(16400)) {
					if (bookPage > 0) {
						bookPage--;
						menuState = 3;
						resetBook();
					}
				}
				else if (isKeyPressed(196640)) {
					short slot;
					// Confirm on a collected dress toggles it: if worn it is taken off, otherwise
					// it goes to wornDress when column 3 is 0 and to wornOtherDress when it is
					// not.
					if ((slot = (short) (bookPage * 2 + tutorialStep)) < KartGame.getInstance().dressData.length && KartGame.getInstance().board.collected[0][slot] == 1) {
						if (KartGame.getInstance().board.wornDress == slot) {
							KartGame.getInstance().board.wornDress = -1;
						}
						else if (KartGame.getInstance().board.wornOtherDress == slot) {
							KartGame.getInstance().board.wornOtherDress = -1;
						}
						else if (KartGame.getInstance().dressData[slot][3] == 0) {
							KartGame.getInstance().board.wornDress = slot;
						}
						else {
							KartGame.getInstance().board.wornOtherDress = slot;
						}
						wornNoticeOpen = true;
						KartGame.getInstance().board.save();
						showBookPage(bookPage);
						setStatusText(2);
					}
				}
				else if (isKeyPressed(786432)) {
					onCommand((byte) 80);
				}
				break;
		}
		drawClouds();
	}

	/**
	 * Loads the chat lines once and, if no script is loaded, row scriptIndex of the named table,
	 * resetting chatStep; then plays the current step. A failed script load returns without
	 * playing.
	 */
	private void loadChat(String scriptName, byte scriptIndex) {
		GameDataLoader loader = GameDataLoader.getInstance();
		if (chatText == null) {
			if (loader.load(new StringBuffer(String.valueOf(dataPaths[3])).append("chat").toString(), "cwa")) {
				chatText = loader.getCellStrings()[0];
				loader.reset();
			}
		}
		if (chatScript == null) {
			if (loader.load(new StringBuffer(String.valueOf(dataPaths[3])).append(scriptName).toString(), "3d")) {
				chatScript = loader.grid3d[scriptIndex];
				loader.reset();
				chatStep = 0;
			}
			else {
				return;
			}
		}
		playChat();
	}

	/**
	 * Runs script row chatStep by its opcode in column 1 with its argument in column 2, stopping
	 * at the end. Opcodes 0 and 5 show a chat line, 6 switches state, 7 starts the marker move, 8
	 * awards the next unowned kart, and 9 shows a line only before the first completed attempt.
	 */
	private void playChat() {
		if (chatStep == chatScript.length) {
			return;
		}
		WidgetGroup g = findLayer("chat");
		switch (chatScript[chatStep][1]) {
			case 0:
			case 5:
				for (int k = 0; k < 6; k++) {
					g.getControl(new StringBuffer("st").append(k).toString()).visible = false;
				}
				g.getControl("ta0").playMode = Widget.MODE_FORWARD;
				g.getControl("ta0").setText(chatText[chatScript[chatStep][2]]);
				setScreenVisible("chat", true);
				break;
			case 1:
				break;
			case 2:
				break;
			case 3:
				break;
			case 4:
				break;
			case 6:
				// Argument 112 ends the story: route back to 0, attempts counted up to a cap of
				// 100, saved, then the main menu.
				if (chatScript[chatStep][2] == 112) {
					KartGame.getInstance().board.mRouteIndex = 0;
					if (KartGame.getInstance().board.mAttempts < 100) {
						KartGame.getInstance().board.mAttempts++;
					}
					KartGame.getInstance().board.save();
				}
				onCommand((byte) chatScript[chatStep][2]);
				break;
			case 7:
				setScreenVisible("chat", false);
				int route;
				// The step is the offset from the chapter's first node to the node five rows
				// later; chapter 2 goes from node 5 to node 10.
				int base = (route = (int) KartGame.getInstance().board.mRouteIndex) == 0 ? 0 : (route - 1) * 5;
				animating = true;
				progress = 0;
				markerStepX = chapterData[base + 5][1] - chapterData[base][1];
				markerStepY = chapterData[base + 5][2] - chapterData[base][2];
				break;
			case 8:
				int kart = 0;
				// Finds the first kart not owned; when all are owned the loop stops at the array
				// length and nothing is awarded.
				while (KartGame.getInstance().board.ownedKarts[kart] == 1) {
					kart++;
					if (kart == KartGame.getInstance().board.ownedKarts.length) {
						break;
					}
				}
				if (kart < KartGame.getInstance().board.ownedKarts.length) {
					KartGame.getInstance().board.ownedKarts[kart] = 1;
					openMessageBox(formatStringWithString(25, new StringBuffer("\u5956\u52B1\uFF1A\\").append(getString(13 + kart)).append("\u5361\u4E01\u8F66").toString()), (byte) 0);
				}
				break;
			case 9:
				if (KartGame.getInstance().board.mAttempts < 1) {
					openMessageBox(chatText[chatScript[chatStep][2]], (byte) 0);
				}
				else {
					chatStep++;
					playChat();
				}
				break;
		}
	}

    private byte buyStep;
    private byte buyToggle = 0;
    private int totalPrice = 0;

    /**
     * Fills 20 grid slots from the combined list, stones first with their frame from column 3,
     * then dresses with their icon and the sold label from collected[0].
     */
    private void refreshShopSlots() {
        WidgetGroup grid = findLayer("grid");
        short[][] stoneData = KartGame.getInstance().stoneData;
        int max = 16;
        // max is the number of remaining entries when fewer than 16 remain: 10 stones and 20
        // dresses at offset 20 leave 10.
        if (shopItems[0].length + shopItems[1].length - scrollOffset < 16) {
            max = shopItems[0].length + shopItems[1].length - this.scrollOffset;
        }
        for (int i = 0; i < 20; i++) {
            if (this.scrollOffset < shopItems[0].length) {
                if (this.scrollOffset + i < shopItems[0].length) {
                    ((GridSlot) grid.getControl("st0").getChild(0).getControl(new StringBuffer().append("sl").append(i).toString())).setFrame(stoneData[shopItems[0][this.scrollOffset + i][2]][3]);
                    ((GridSlot) grid.getControl("st0").getChild(0).getControl(new StringBuffer().append("sl").append(i).toString())).label = null;
                    ((GridSlot) grid.getControl("st0").getChild(0).getControl(new StringBuffer().append("sl").append(i).toString())).setCount(0);
                } else {
                    ((GridSlot) grid.getControl("st0").getChild(0).getControl(new StringBuffer().append("sl").append(i).toString())).image = this.bookImages[shopItems[1][(this.scrollOffset + i) - shopItems[0].length][0]];
                    grid.getControl("st0").getChild(0).getControl(new StringBuffer().append("sl").append(i).toString()).textColor = 16777215;
                    grid.getControl("st0").getChild(0).getControl(new StringBuffer().append("sl").append(i).toString()).shadowColor = 6697728;
                    if (KartGame.getInstance().board.collected[0][(this.scrollOffset + i) - shopItems[0].length] == 1) {
                        ((GridSlot) grid.getControl("st0").getChild(0).getControl(new StringBuffer().append("sl").append(i).toString())).label = "已售";
                    } else {
                        ((GridSlot) grid.getControl("st0").getChild(0).getControl(new StringBuffer().append("sl").append(i).toString())).label = null;
                        ((GridSlot) grid.getControl("st0").getChild(0).getControl(new StringBuffer().append("sl").append(i).toString())).setCount(0);
                    }
                }
            } else if (i < max) {
                ((GridSlot) grid.getControl("st0").getChild(0).getControl(new StringBuffer().append("sl").append(i).toString())).image = this.bookImages[shopItems[1][(this.scrollOffset + i) - shopItems[0].length][0]];
                grid.getControl("st0").getChild(0).getControl(new StringBuffer().append("sl").append(i).toString()).textColor = 16777215;
                grid.getControl("st0").getChild(0).getControl(new StringBuffer().append("sl").append(i).toString()).shadowColor = 6697728;
                if (KartGame.getInstance().board.collected[0][(this.scrollOffset + i) - shopItems[0].length] == 1) {
                    ((GridSlot) grid.getControl("st0").getChild(0).getControl(new StringBuffer().append("sl").append(i).toString())).label = "已售";
                } else {
                    ((GridSlot) grid.getControl("st0").getChild(0).getControl(new StringBuffer().append("sl").append(i).toString())).label = null;
                    ((GridSlot) grid.getControl("st0").getChild(0).getControl(new StringBuffer().append("sl").append(i).toString())).setCount(0);
                }
            } else {
                ((GridSlot) grid.getControl("st0").getChild(0).getControl(new StringBuffer().append("sl").append(i).toString())).image = null;
                ((GridSlot) grid.getControl("st0").getChild(0).getControl(new StringBuffer().append("sl").append(i).toString())).label = null;
                ((GridSlot) grid.getControl("st0").getChild(0).getControl(new StringBuffer().append("sl").append(i).toString())).setCount(0);
            }
        }
    }

    /**
     * Loads the stone stock, attaches the dress table as the second list, resets the cursor and
     * purchase steps, and shows the first stone with price column 6 and its effect text.
     */
    private void openShop() {
        this.shopItems = new short[2][][];
        GameDataLoader loader;
        if ((loader = GameDataLoader.getInstance()).load(new StringBuffer().append(dataPaths[3]).append("shop").toString(), "2d")) {
            this.shopItems[0] = loader.grid2d;
            loader.reset();
            // The dress table is attached only when the shop data loads.
            this.shopItems[1] = KartGame.getInstance().dressData;
        }
        if (this.bookImages == null) {
            this.bookImages = ResourceManager.loadImages("icons", 38);
        }
        this.scrollOffset = 0;
        this.tutorialStep = 0;
        this.buyStep = (byte) 0;
        this.wornNoticeOpen = false;
        setTitleGlyphs("515905");
        setStatusText(210);
        WidgetGroup grid = findLayer("grid");
        if (grid != null) {
            grid.getControl("st0").getChild(0).getControl("st0").setCornerRadius(7);
            grid.getControl("st0").getChild(0).getControl("st1").setCornerRadius(7);
            grid.getControl("st0").getChild(0).getControl("st4").setCornerRadius(7);
            grid.getControl("st0").getChild(0).getControl("sl16").visible = false;
            grid.getControl("st0").getChild(0).getControl("sl17").visible = false;
            grid.getControl("st0").getChild(0).getControl("sl18").visible = false;
            grid.getControl("st0").getChild(0).getControl("sl19").visible = false;
            ((ScrollBar) grid.getControl("st0").getChild(0).getControl("sb0")).setFrameCount(9);
            grid.getControl("st5").setDigits(106, "1617", 13, 13);
            grid.getControl("st6").setDigits(112, new StringBuffer().append("").append(KartGame.getInstance().board.mGold).toString(), 7, 10);
            int slotX = ((this.tutorialStep - this.scrollOffset) % 4) * 31 + 25;
            int slotY = 63 + ((this.tutorialStep - this.scrollOffset) / 4) * 31;
            grid.getControl("st3").setLayout(2);
            grid.getControl("st3").setLeft(slotX);
            grid.getControl("st3").setTop(slotY);
            int labelX = 16 + ((this.tutorialStep - this.scrollOffset) % 4) * 10;
            int labelY = 12 + slotY;
            grid.getControl("st2").setLeft(labelX);
            grid.getControl("st2").setTop(labelY);
            grid.getControl("st4").setLeft(labelX);
            grid.getControl("st4").setTop(labelY);
            grid.getControl("st2").visible = true;
            grid.getControl("st3").visible = true;
            grid.getControl("st4").visible = true;
            refreshShopSlots();
            showItemDetail((byte) this.shopItems[0][0][2], true, (byte) 6);
            grid.getControl("st7").visible = true;
            grid.getControl("st7").shadowColor = 4533454;
            grid.getControl("st7").textColor = 16777215;
            grid.getControl("st7").setText(formatPair((int) KartGame.getInstance().stoneData[this.shopItems[0][0][2]][15], (int) KartGame.getInstance().stoneData[this.shopItems[0][0][2]][14]));
        }
        setScreenVisible("grid", true);
    }

    /**
     * A stone takes two yes answers: the first, after the picker, records the quantity and shows
     * the total, and the second pays if gold allows. A dress is paid at once and then offered for
     * wearing (buyStep 1). Cursor keys move over stones, then dresses.
     */
    private void handleShopInput() {
        WidgetGroup grid = findLayer("grid");
        if (this.wornNoticeOpen) {
            if (isKeyPressed(983072)) {
                closeMessageBox();
                this.wornNoticeOpen = false;
            }
        } else if (findLayer("mb").visible) {
            if (isKeyPressed(196640)) {
                if (isConfirmed()) {
                    if (this.buyStep == 0 && this.tutorialStep < this.shopItems[0].length) {
                        short[][] stones = KartGame.getInstance().stoneData;
                        // buyToggle 0 means this yes answers the picker; selectedItem holds the
                        // quantity, and a zero quantity ends the purchase.
                        if (this.buyToggle == 0) {
                            this.buyToggle = (byte) 1;
                            this.buyQuantity = this.selectedItem;
                            closeMessageBox();
                            if (this.buyQuantity > 0) {
                                // Total is stone column 6 times the quantity: 50 each for 3 stones
                                // gives 150.
                                this.totalPrice = stones[this.shopItems[0][this.tutorialStep][2]][6] * this.buyQuantity;
                                openMessageBox(new StringBuffer().append("花费").append(this.totalPrice).append("金币购买").append(this.buyQuantity).append("个").append(getString(stones[this.shopItems[0][this.tutorialStep][2]][2])).append(getString(stones[this.shopItems[0][this.tutorialStep][2]][1])).toString(), (byte) 1);
                            }
                        } else if (this.buyToggle == 1) {
                            this.buyToggle = (byte) 0;
                            closeMessageBox();
                            if (KartGame.getInstance().board.mGold >= this.totalPrice) {
                                KartGame.getInstance().board.updateItem(this.shopItems[0][this.tutorialStep][2], this.buyQuantity);
                                KartGame.getInstance().board.mGold -= this.totalPrice;
                                KartGame.getInstance().board.save();
                                grid.getControl("st6").setDigits(112, new StringBuffer().append("").append(KartGame.getInstance().board.mGold).toString(), 7, 10);
                                openMessageBox(formatStringWithString(25, new StringBuffer().append(getString(stones[this.shopItems[0][this.tutorialStep][2]][2])).append(getString(stones[this.shopItems[0][this.tutorialStep][2]][1])).toString()), (byte) 0);
                            } else {
                                openMessageBox(getString(211), (byte) 0);
                                this.confirmPending = true;
                            }
                        }
                    } else if (this.buyStep == 0) {
                        closeMessageBox();
                        this.totalPrice = this.shopItems[1][this.tutorialStep - this.shopItems[0].length][7];
                        if (KartGame.getInstance().board.mGold >= this.totalPrice) {
                            KartGame.getInstance().board.collectDress(this.shopItems[1][this.tutorialStep - this.shopItems[0].length][0]);
                            KartGame.getInstance().board.mGold -= this.totalPrice;
                            KartGame.getInstance().board.save();
                            grid.getControl("st6").setDigits(112, new StringBuffer().append("").append(KartGame.getInstance().board.mGold).toString(), 7, 10);
                            refreshShopSlots();
                            // buyStep 1 makes the next yes equip the dress just bought.
                            this.buyStep = (byte) 1;
                            openMessageBox(getString(269), (byte) 1);
                        } else {
                            openMessageBox(getString(211), (byte) 0);
                            this.confirmPending = true;
                        }
                    } else if (this.buyStep == 1) {
                        closeMessageBox();
                        int dressIndex = this.tutorialStep - this.shopItems[0].length;
                        // Column 3 of 0 puts the dress in wornDress, any other value in
                        // wornOtherDress, as in the book.
                        if (this.shopItems[1][dressIndex][3] == 0) {
                            KartGame.getInstance().board.wornDress = (short) dressIndex;
                        } else {
                            KartGame.getInstance().board.wornOtherDress = (short) dressIndex;
                        }
                        this.wornNoticeOpen = true;
                        this.buyStep = (byte) 0;
                        openMessageBox(getString(256), (byte) 0);
                        KartGame.getInstance().board.save();
                    }
                } else {
                    // Any other answer resets both purchase steps; if the gold notice set
                    // confirmPending, closing it opens state 114.
                    closeMessageBox();
                    this.buyToggle = (byte) 0;
                    this.buyStep = (byte) 0;
                    if (this.confirmPending) {
                        this.confirmPending = false;
                        onCommand((byte) 114);
                    }
                }
            }
        } else if (isKeyPressed(32832)) {
            if (this.tutorialStep < (this.shopItems[0].length + this.shopItems[1].length) - 1) {
                this.tutorialStep++;
            }
            if (this.tutorialStep - this.scrollOffset >= 16) {
                this.scrollOffset += 4;
                refreshShopSlots();
            }
            ((ScrollBar) grid.getControl("st0").getChild(0).getControl("sb0")).setIndex(this.tutorialStep / 4);
            if (this.tutorialStep < this.shopItems[0].length) {
                updateCursor(this.shopItems[0][this.tutorialStep][2]);
                showItemDetail((byte) this.shopItems[0][this.tutorialStep][2], true, (byte) 6);
                grid.getControl("st7").setText(formatPair((int) KartGame.getInstance().stoneData[this.shopItems[0][this.tutorialStep][2]][15], (int) KartGame.getInstance().stoneData[this.shopItems[0][this.tutorialStep][2]][14]));
            } else {
                updateCursor(this.shopItems[1][this.tutorialStep - this.shopItems[0].length][0]);
                showDressDetail((byte) (this.tutorialStep - this.shopItems[0].length), true);
                grid.getControl("st7").setText(getString((int) this.shopItems[1][this.tutorialStep - this.shopItems[0].length][8]));
            }
        } else if (isKeyPressed(16400)) {
            if (this.tutorialStep > 0) {
                this.tutorialStep--;
            }
            if (this.tutorialStep < this.scrollOffset) {
                this.scrollOffset -= 4;
                refreshShopSlots();
            }
            ((ScrollBar) grid.getControl("st0").getChild(0).getControl("sb0")).setIndex(this.tutorialStep / 4);
            if (this.tutorialStep < this.shopItems[0].length) {
                updateCursor(this.shopItems[0][this.tutorialStep][2]);
                showItemDetail((byte) this.shopItems[0][this.tutorialStep][2], true, (byte) 6);
                grid.getControl("st7").setText(formatPair((int) KartGame.getInstance().stoneData[this.shopItems[0][this.tutorialStep][2]][15], (int) KartGame.getInstance().stoneData[this.shopItems[0][this.tutorialStep][2]][14]));
            } else {
                updateCursor(this.shopItems[1][this.tutorialStep - this.shopItems[0].length][0]);
                showDressDetail((byte) (this.tutorialStep - this.shopItems[0].length), true);
                grid.getControl("st7").setText(getString((int) this.shopItems[1][this.tutorialStep - this.shopItems[0].length][8]));
            }
        } else if (isKeyPressed(4100)) {
            if (this.tutorialStep >= 4) {
                this.tutorialStep -= 4;
                ((ScrollBar) grid.getControl("st0").getChild(0).getControl("sb0")).stepBack();
            }
            if (this.tutorialStep < this.scrollOffset) {
                this.scrollOffset -= 4;
                refreshShopSlots();
            }
            if (this.tutorialStep < this.shopItems[0].length) {
                updateCursor(this.shopItems[0][this.tutorialStep][2]);
                showItemDetail((byte) this.shopItems[0][this.tutorialStep][2], true, (byte) 6);
                grid.getControl("st7").setText(formatPair((int) KartGame.getInstance().stoneData[this.shopItems[0][this.tutorialStep][2]][15], (int) KartGame.getInstance().stoneData[this.shopItems[0][this.tutorialStep][2]][14]));
            } else {
                updateCursor(this.shopItems[1][this.tutorialStep - this.shopItems[0].length][0]);
                showDressDetail((byte) (this.tutorialStep - this.shopItems[0].length), true);
                grid.getControl("st7").setText(getString((int) this.shopItems[1][this.tutorialStep - this.shopItems[0].length][8]));
            }
        } else if (isKeyPressed(8448)) {
            if (this.tutorialStep < (this.shopItems[0].length + this.shopItems[1].length) - 4) {
                this.tutorialStep += 4;
                ((ScrollBar) grid.getControl("st0").getChild(0).getControl("sb0")).stepForward();
            } else {
                // Jump to the last item when a full row down is not available
                this.tutorialStep += ((this.shopItems[0].length + this.shopItems[1].length) - this.tutorialStep) - 1;
                ((ScrollBar) grid.getControl("st0").getChild(0).getControl("sb0")).stepForward();
            }
            if (this.tutorialStep - this.scrollOffset >= 16) {
                this.scrollOffset += 4;
                refreshShopSlots();
            }
            if (this.tutorialStep < this.shopItems[0].length) {
                updateCursor(this.shopItems[0][this.tutorialStep][2]);
                showItemDetail((byte) this.shopItems[0][this.tutorialStep][2], true, (byte) 6);
                grid.getControl("st7").setText(formatPair((int) KartGame.getInstance().stoneData[this.shopItems[0][this.tutorialStep][2]][15], (int) KartGame.getInstance().stoneData[this.shopItems[0][this.tutorialStep][2]][14]));
            } else {
                updateCursor(this.shopItems[1][this.tutorialStep - this.shopItems[0].length][0]);
                showDressDetail((byte) (this.tutorialStep - this.shopItems[0].length), true);
                grid.getControl("st7").setText(getString((int) this.shopItems[1][this.tutorialStep - this.shopItems[0].length][8]));
            }
        } else if (isKeyPressed(786432)) {
            onCommand((byte) 80);
        } else if (isKeyPressed(196640)) {
            if (this.tutorialStep < this.shopItems[0].length) {
                byte owned;
                // A stone is capped at 99 carried, so the picker offers up to 99 minus the owned
                // count.
                if ((owned = KartGame.getInstance().board.getItemCount(this.shopItems[0][this.tutorialStep][2])) < 99) {
                    openPicker(1, 99 - owned, (byte) 2);
                } else {
                    openMessageBox("已达携带上限", (byte) 0);
                }
            } else if (KartGame.getInstance().board.collected[0][this.tutorialStep - this.shopItems[0].length] == 1) {
                openMessageBox(getString(255), (byte) 0);
            } else {
                openMessageBox(formatStringWithString(254, getString((int) this.shopItems[1][this.tutorialStep - this.shopItems[0].length][1])), (byte) 1);
            }
        }
        drawClouds();
    }

    private void handleSynthesisInput(int elapsed) {
        WidgetGroup grid = findLayer("grid");
        // Closing a notice restores the grid markers unless the synthesis panel is still up; then
        // awaitingConfirm (missing ingredients) opens purchase 115 for that stone, and
        // confirmPending (short of gold) opens 114.
        if (findLayer("mb").visible) {
            if (isKeyPressed(196640)) {
                closeMessageBox();
                if (!findLayer("syn").visible) {
                    grid.getControl("st2").visible = true;
                    grid.getControl("st3").visible = true;
                    grid.getControl("st4").visible = true;
                }
                if (this.awaitingConfirm) {
                    this.awaitingConfirm = false;
                    this.saveSlot = this.carIds[this.tutorialStep];
                    onCommand((byte) 115);
                } else if (this.confirmPending) {
                    this.confirmPending = false;
                    onCommand((byte) 114);
                }
            }
        } else if (findLayer("tuto").visible) {
            // Blink the tutorial prompt every 500 ms
            if (this.tutorialTimer < 0 || this.tutorialTimer >= 1000) {
                this.tutorialTimer = (short) 0;
            } else if (this.tutorialTimer < 1000) {
                this.tutorialTimer = (short) (this.tutorialTimer + elapsed);
                if ((this.tutorialTimer / 500) % 2 == 1) {
                    findLayer("tuto").getControl("st4").visible = true;
                } else {
                    findLayer("tuto").getControl("st4").visible = false;
                }
            }
            if (isKeyPressed(196640)) {
                findLayer("tuto").getControl("ta3").visible = false;
                setScreenVisible("tuto", false);
            }
        } else if (findLayer("syn").visible) {
            if (isKeyPressed(196640)) {
                // Synthesis costs 200 gold plus the recipe, whose four (stone, count) pairs sit in
                // columns 16 to 23.
                if (this.canSynthesize && KartGame.getInstance().board.mGold >= 200) {
                    short[] value = KartGame.getInstance().stoneData[this.carIds[this.tutorialStep]];
                    // Consume the recipe ingredients stored as (item, count) pairs
                    for (int i = 16; i < 24; i += 2) {
                        KartGame.getInstance().board.updateItem(value[i], -value[i + 1]);
                    }
                    KartGame.getInstance().board.updateItem(this.carIds[this.tutorialStep], 1);
                    KartGame.getInstance().board.mGold -= 200;
                    // stats[4] counts completed syntheses; the trophy screen shows it as a row.
                    KartGame.getInstance().board.stats[4]++;
                    KartGame.getInstance().board.save();
                    grid.getControl("st6").setDigits(112, new StringBuffer().append("").append(KartGame.getInstance().board.mGold).toString(), 7, 10);
                    setScreenVisible("syn", false);
                    openMessageBox(formatStringWithString(213, new StringBuffer().append(getString((int) value[2])).append(getString((int) value[1])).toString()), (byte) 0);
                    if (KartGame.getInstance().board.tutorialsShown[3] == 0) {
                        WidgetGroup tuto = findLayer("tuto");
                        tuto.getControl("st0").getChild(0).getControl("st0").setCornerRadius(7);
                        tuto.getControl("st0").getChild(0).getControl("st1").setCornerRadius(7);
                        tuto.getControl("st0").getChild(0).getControl("st4").setCornerRadius(7);
                        tuto.getControl("st0").getChild(0).getControl("st6").setDigits(4, "1516", 13, 12);
                        tuto.getControl("ta3").textColor = 6375110;
                        tuto.getControl("ta3").setText(getString(237));
                        tuto.getControl("ta3").visible = true;
                        tuto.getControl("st4").visible = false;
                        tuto.getControl("st4").textColor = 6375110;
                        tuto.getControl("st4").setText("按\"5\"键继续");
                        for (int i = 0; i < 3; i++) {
                            tuto.getControl(new StringBuffer().append("st").append(i + 1).toString()).visible = false;
                            tuto.getControl(new StringBuffer().append("ta").append(i).toString()).visible = false;
                        }
                        setScreenVisible("tuto", true);
                        KartGame.getInstance().board.tutorialsShown[3] = 1;
                        KartGame.getInstance().board.save();
                        this.tutorialTimer = (short) -1;
                        this.progress = (byte) 0;
                    }
                } else if (this.canSynthesize) {
                    if (KartGame.getInstance().board.mGold < 200) {
                        openMessageBox(getString(211), (byte) 0);
                        this.confirmPending = true;
                    }
                } else {
                    openMessageBox(getString(212), (byte) 0);
                    this.awaitingConfirm = true;
                }
            } else if (isKeyPressed(786432)) {
                setScreenVisible("syn", false);
                grid.getControl("st2").visible = true;
                grid.getControl("st3").visible = true;
                grid.getControl("st4").visible = true;
            }
        } else if (isKeyPressed(32832)) {
            // The list has 42 entries, 0 to 41.
            if (this.tutorialStep < 41) {
                this.tutorialStep++;
            }
            if (this.tutorialStep - this.scrollOffset >= 16) {
                this.scrollOffset += 4;
                refreshRecipeSlots();
            }
            ((ScrollBar) grid.getControl("st0").getChild(0).getControl("sb0")).setIndex(this.tutorialStep / 4);
            updateCursor((byte) this.carIds[this.tutorialStep]);
            showItemDetail((byte) this.carIds[this.tutorialStep], true, (byte) 8);
        } else if (isKeyPressed(16400)) {
            if (this.tutorialStep > 0) {
                this.tutorialStep--;
            }
            if (this.tutorialStep < this.scrollOffset) {
                this.scrollOffset -= 4;
                refreshRecipeSlots();
            }
            ((ScrollBar) grid.getControl("st0").getChild(0).getControl("sb0")).setIndex(this.tutorialStep / 4);
            updateCursor((byte) this.carIds[this.tutorialStep]);
            showItemDetail((byte) this.carIds[this.tutorialStep], true, (byte) 8);
        } else if (isKeyPressed(4100)) {
            if (this.tutorialStep >= 4) {
                this.tutorialStep -= 4;
                ((ScrollBar) grid.getControl("st0").getChild(0).getControl("sb0")).stepBack();
            }
            if (this.tutorialStep < this.scrollOffset) {
                this.scrollOffset -= 4;
                refreshRecipeSlots();
            }
            updateCursor((byte) this.carIds[this.tutorialStep]);
            showItemDetail((byte) this.carIds[this.tutorialStep], true, (byte) 8);
        } else if (isKeyPressed(8448)) {
            // A row down is allowed only below 38, so from 37 the cursor reaches 41 and stays in
            // range.
            if (this.tutorialStep < 38) {
                this.tutorialStep += 4;
                ((ScrollBar) grid.getControl("st0").getChild(0).getControl("sb0")).stepForward();
            }
            if (this.tutorialStep - this.scrollOffset >= 16) {
                this.scrollOffset += 4;
                refreshRecipeSlots();
            }
            updateCursor((byte) this.carIds[this.tutorialStep]);
            showItemDetail((byte) this.carIds[this.tutorialStep], true, (byte) 8);
        } else if (isKeyPressed(786432)) {
            onCommand((byte) 80);
        } else if (isKeyPressed(196640)) {
            // A recipe opens only once the stone's column 8 level has been unlocked.
            if (KartGame.getInstance().stoneData[this.carIds[this.tutorialStep]][8] <= KartGame.getInstance().board.getUnlockedLevel(false)) {
                showSynthesis(this.carIds[this.tutorialStep]);
            } else {
                openMessageBox(getString(200), (byte) 0);
            }
        }
        drawClouds();
    }

    private void collectItemIndices() {
        this.carIds = new short[42];
        int count = 0;
        // Items whose data row is longer than 16 entries carry a synthesis recipe
        for (short i = 0; i < KartGame.getInstance().stoneData.length; i = (short) (i + 1)) {
            if (KartGame.getInstance().stoneData[i].length > 16) {
                this.carIds[count] = i;
                count++;
            }
        }
    }

    /** Stone effect text: stoneData[id][15] is the text id, [14] its value. */
    private String formatPair(int textId, int value) {
        if (textId >= 82 && textId < 86) {
            return formatStringWithString(textId, getString(69 + value));
        } else if (textId == 88) {
            return getString(textId);
        }
        return formatStringWithInt(textId, value);
    }

    /** Set when the not-enough-money message is shown; closing it then switches to state 114. */
    private boolean confirmPending;

    /** Stone data indices, in grid order. */
    private short[] carIds;
    /** Animation frame counter for the first two slots of the kart grid. */
    private short animFrame;
    /** Current scroll offset of the grid and the car list. */
    private byte scrollOffset;
    /** Whether every ingredient of the shown synthesis is available. */
    private boolean canSynthesize;
    private Image[] iconImages;

    /**
     * Sets up the synthesis screen and, on the first visit,
     * shows the tutorial overlay.
     */
    private void initSynthesisScreen() {
        // carIds must be gathered first because the grid and detail panel index it.
        collectItemIndices();
        scrollOffset = 0;
        tutorialStep = 0;
        setTitleGlyphs("3858");
        setStatusText(197);
        WidgetGroup grid;
        if ((grid = findLayer("grid")) != null) {
            grid.getControl("st0").getChild(0)
                    .getControl("st0").setCornerRadius(7);
            grid.getControl("st0").getChild(0)
                    .getControl("st1").setCornerRadius(7);
            grid.getControl("st0").getChild(0)
                    .getControl("st4").setCornerRadius(7);
            grid.getControl("st0").getChild(0)
                            .getControl("sl16").visible = false;
            grid.getControl("st0").getChild(0)
                            .getControl("sl17").visible = false;
            grid.getControl("st0").getChild(0)
                            .getControl("sl18").visible = false;
            grid.getControl("st0").getChild(0)
                            .getControl("sl19").visible = false;
            ((ScrollBar) grid.getControl("st0").getChild(0)
                            .getControl("sb0")).setFrameCount(11);
            grid.getControl("st5").setDigits(106, "1617", 13, 13);
            grid.getControl("st6").setDigits(112, "" + KartGame.getInstance().board.mGold, 7, 10);
            int slotX = (tutorialStep - scrollOffset) % 4 * 31 + 25;
            int slotY = (tutorialStep - scrollOffset) / 4 * 31 + 63;
            grid.getControl("st3").setLayout(2);
            grid.getControl("st3").setLeft(slotX);
            grid.getControl("st3").setTop(slotY);
            int labelX = (tutorialStep - scrollOffset) % 4 * 10 + 16;
            grid.getControl("st2").setLeft(labelX);
            grid.getControl("st2").setTop(slotY + 12);
            grid.getControl("st4").setLeft(labelX);
            grid.getControl("st4").setTop(slotY + 12);
            grid.getControl("st2").visible = true;
            grid.getControl("st3").visible = true;
            grid.getControl("st4").visible = true;
            refreshRecipeSlots();
            showItemDetail((byte) carIds[tutorialStep], true, (byte) 8);
            grid.getControl("st7").shadowColor = 4533454;
            grid.getControl("st7").textColor = 16777215;
            // st7 stays hidden on this screen; the synthesis panel shows the effect text instead.
            grid.getControl("st7").visible = false;
        }
        setScreenVisible("grid", true);
        if (KartGame.getInstance().board.tutorialsShown[2] == 0) {
            WidgetGroup tuto;
            (tuto = findLayer("tuto")).getControl("st0").getChild(0)
                    .getControl("st0").setCornerRadius(7);
            tuto.getControl("st0").getChild(0)
                    .getControl("st1").setCornerRadius(7);
            tuto.getControl("st0").getChild(0)
                    .getControl("st4").setCornerRadius(7);
            tuto.getControl("st0").getChild(0)
                    .getControl("st6").setDigits(4, "1516", 13, 12);
            tuto.getControl("ta3").textColor = 6375110;
            tuto.getControl("ta3").setText(getString(236));
            tuto.getControl("ta3").visible = true;
            tuto.getControl("st4").visible = false;
            tuto.getControl("st4").textColor = 6375110;
            tuto.getControl("st4").setText("按\"5\"键继续");
            for (int j = 0; j < 3; j++) {
                tuto.getControl("st" + (j + 1))
                        .visible = false;
                tuto.getControl("ta" + j).visible = false;
            }
            setScreenVisible("tuto", true);
            KartGame.getInstance().board.tutorialsShown[2] = 1;
            KartGame.getInstance().board.save();
            tutorialTimer = -1;
            progress = 0;
        }
    }

    /**
     * Refreshes the grid slots with the stone frames for the current scroll
     * position; stones above the required level show frame 166.
     */
    private void refreshRecipeSlots() {
        WidgetGroup grid = findLayer("grid");
        short[][] stones = KartGame.getInstance().stoneData;
        for (int i = 0; i < 20; i++) {
            // Slots beyond entry 41 are cleared.
            if (scrollOffset + i > 41) {
                ((GridSlot) grid.getControl("st0").getChild(0).getControl("sl" + i)).image = null;
            } else {
                GridSlot slot = (GridSlot) grid.getControl("st0").getChild(0).getControl("sl" + i);
                if (stones[carIds[scrollOffset + i]][8] <= KartGame.getInstance().board.getUnlockedLevel(false)) {
                    slot.setFrame(stones[carIds[scrollOffset + i]][3]);
                } else {
                    slot.setFrame(166);
                }
                ((GridSlot) grid.getControl("st0").getChild(0).getControl("sl" + i)).label = null;
                ((GridSlot) grid.getControl("st0").getChild(0).getControl("sl" + i)).setCount(0);
            }
        }
    }

    /**
     * Shows the synthesis panel for the stone at the given index together
     * with its required ingredients.
     */
    private void showSynthesis(int index) {
        WidgetGroup syn = findLayer("syn");
        canSynthesize = true;
        short[] data = KartGame.getInstance().stoneData[index];
        syn.getControl("st1").setFrameAt(0, data[3]);
        syn.getControl("st2").textColor = 12386510;
        syn.getControl("st2").setText(getString((int) data[2]) + getString((int) data[1]));
        syn.getControl("ta0").textColor = 3520255;
        syn.getControl("ta0").playMode = Widget.MODE_ONCE;
        // The effect text takes a number for indices below 16 and from 48, and string 69 + value
        // for 16 to 47.
        if (index < 16) {
            syn.getControl("ta0").setText("效果：" + formatStringWithInt((int) data[15], (int) data[14]));
        } else if (index < 48) {
            syn.getControl("ta0").setText("效果：" + formatStringWithString(data[15], getString(69 + data[14])));
        } else {
            syn.getControl("ta0").setText("效果：" + formatStringWithInt((int) data[15], (int) data[14]));
        }
        for (int i = 0; i < 4; i++) {
            // Ingredient i uses column 16 + 2i for the stone and 17 + 2i for the count; a count of
            // 0 or less hides both its controls.
            if (data[17 + (i << 1)] <= 0) {
                syn.getControl("st" + (4 + i)).visible = false;
                syn.getControl("st" + (8 + i)).visible = false;
            } else {
                syn.getControl("st" + (4 + i)).visible = true;
                syn.getControl("st" + (8 + i)).visible = true;
                syn.getControl("st" + (4 + i)).setDigits(133, stoneNameDigits[data[16 + (i << 1)]], 13, 13);
                // A short ingredient shows have and need with prefix 0 digits and clears
                // canSynthesize; a met one shows need and need with prefix 1.
                if (KartGame.getInstance().board.getItemCount(data[16 + (i << 1)]) < data[17 + (i << 1)]) {
                    String str = formatNumber(0, KartGame.getInstance().board.getItemCount(data[16 + (i << 1)])) + "20" + formatNumber(0, data[17 + (i << 1)]);
                    syn.getControl("st" + (8 + i)).setDigits(134, str, 7, 11);
                    canSynthesize = false;
                } else {
                    String str = formatNumber(1, data[17 + (i << 1)]) + "21" + formatNumber(1, data[17 + (i << 1)]);
                    syn.getControl("st" + (8 + i)).setDigits(134, str, 7, 11);
                }
            }
        }
        setScreenVisible("syn", true);
        WidgetGroup grid;
        (grid = findLayer("grid")).getControl("st2").visible = false;
        grid.getControl("st3").visible = false;
        grid.getControl("st4").visible = false;
    }

    /**
     * Encodes each decimal digit of number as a frame code, prefixing
     * every digit with prefix.
     */
    private String formatNumber(int prefix, int number) {
        // Recursion emits the digits most significant first: formatNumber(1, 25) gives 1215.
        String result = "";
        if (number < 10) {
            result = result + prefix + "" + number;
        } else {
            result = result + formatNumber(prefix, number / 10);
            result = result + prefix + "" + number % 10;
        }
        return result;
    }

    /**
     * Loads the "pt" images and fills particles with 20 randomized entries.
     */
    private void initTables() {
        // Same particle setup as enterCarScene, for state 21, which draws the same scene.
        particleImages = ResourceManager.loadImages("pt", 15);
        particles = new int[20][4];
        for (int i = 0; i < particles.length; i++) {
            particles[i][0] = randomNonNegative(3) *  5;
            particles[i][1] = randomNonNegative(5) + 1;
            particles[i][2] = randomNonNegative(176);
            particles[i][3] = randomNonNegative(208) - 104;
        }
    }

    /** Displays the trophy screen, filling each row with its statistic. */
    private void showTrophies() {
        WidgetGroup trophy = findLayer("trophy");
        short[] stats = KartGame.getInstance().board.stats;
        // Row i uses st(2 + i) for the label and st(8 + i) for the value.
        for (int i = 0; i < stats.length; i++) {
            trophy.getControl("st" + (2 + i)).textColor = 65433;
            trophy.getControl("st" + (2 + i)).shadowColor = 13311;
            trophy.getControl("st" + (8 + i)).textColor = 65433;
            trophy.getControl("st" + (8 + i)).shadowColor = 13311;
            if (i == 5) {

                // Row 5 shows its count against the dress total, such as 7/20.
                trophy.getControl("st" + (8 + i)).setText("" + stats[i] + "/" + KartGame.getInstance().board.collected[0].length);
            } else {
                trophy.getControl("st" + (8 + i)).setText("" + stats[i]);
            }
        }
        setG0Visible(false);
        setTitleGlyphs("0001");
        setScreenVisible("trophy", true);
    }

    /**
     * Switches to state 80 when a back key is pressed, then updates the screen.
     */
    private void updateTrophies(int elapsed) {
        if (isKeyPressed(786432)) {
            onCommand((byte) 80);
        }
        drawStarField();
    }

    /** Shows the kart shop screen, setting up the grid with kart previews. */
    private void showKartScreen() {
        scrollOffset = 0;
        tutorialStep = 0;
        setTitleGlyphs("40410405");
        setStatusText(210);
        WidgetGroup grid;
        if ((grid = findLayer("grid")) != null) {
            grid.getControl("st0").getChild(0)
                    .getControl("st0").setCornerRadius(7);
            grid.getControl("st0").getChild(0)
                    .getControl("st1").setCornerRadius(7);
            grid.getControl("st0").getChild(0)
                    .getControl("st4").setCornerRadius(7);
            grid.getControl("st0").getChild(0)
                            .getControl("sl16").visible = false;
            grid.getControl("st0").getChild(0)
                            .getControl("sl17").visible = false;
            grid.getControl("st0").getChild(0)
                            .getControl("sl18").visible = false;
            grid.getControl("st0").getChild(0)
                            .getControl("sl19").visible = false;
            ((ScrollBar) grid.getControl("st0").getChild(0)
                            .getControl("sb0")).setFrameCount(1);
            grid.getControl("st5").setDigits(106, "1617", 13, 13);
            grid.getControl("st6").setDigits(112, "" + KartGame.getInstance().board.mGold, 7, 10);
            int slotX = (tutorialStep - scrollOffset) % 4 * 31 + 25;
            int slotY = (tutorialStep - scrollOffset) / 4 * 31 + 63;
            grid.getControl("st3").setLayout(2);
            grid.getControl("st3").setLeft(slotX);
            grid.getControl("st3").setTop(slotY);
            int labelX = (tutorialStep - scrollOffset) % 4 * 10 + 16;
            grid.getControl("st2").setLeft(labelX);
            grid.getControl("st2").setTop(slotY + 12);
            grid.getControl("st4").setLeft(labelX);
            grid.getControl("st4").setTop(slotY + 12);
            grid.getControl("st2").visible = true;
            grid.getControl("st3").visible = true;
            grid.getControl("st4").visible = true;
            iconImages = ResourceManager.loadImages("kart", 12);
            animFrame = 0;
            // Slots 0 and 1 are two special entries with animated frames; slots 2 to 13 show karts
            // 0 to 11 once the player has an attempt, with the sold label on owned ones.
            for (int j = 0; j < 20; j++) {
                ((GridSlot) grid.getControl("st0").getChild(0).getControl("sl" + j)).textColor = 16777215;
                ((GridSlot) grid.getControl("st0").getChild(0).getControl("sl" + j)).shadowColor = 255;
                switch (j) {
                    case 0:
                        ((GridSlot) grid.getControl("st0").getChild(0).getControl("sl" + j)).setFrame(168);
                        ((GridSlot) grid.getControl("st0").getChild(0).getControl("sl" + j)).setCount(10);
                        ((GridSlot) grid.getControl("st0").getChild(0).getControl("sl" + j)).label = null;
                        break;
                    case 1:
                        ((GridSlot) grid.getControl("st0").getChild(0).getControl("sl" + j)).setFrame(176);
                        ((GridSlot) grid.getControl("st0").getChild(0).getControl("sl" + j)).setCount(0);
                        ((GridSlot) grid.getControl("st0").getChild(0).getControl("sl" + j)).label = null;
                        break;
                    default:
                        if (KartGame.getInstance().board.mAttempts > 0 && j < 14) {
                            ((GridSlot) grid.getControl("st0").getChild(0).getControl("sl" + j)).image = iconImages[j - 2];
                            ((GridSlot) grid.getControl("st0").getChild(0).getControl("sl" + j)).setCount(0);
                            ((GridSlot) grid.getControl("st0").getChild(0).getControl("sl" + j)).label = KartGame.getInstance().board.ownedKarts[j - 2] == 1 ? "\u5df2\u552e" : null;
                        } else {
                            ((GridSlot) grid.getControl("st0").getChild(0).getControl("sl" + j)).image = null;
                            ((GridSlot) grid.getControl("st0").getChild(0).getControl("sl" + j)).setCount(0);
                            ((GridSlot) grid.getControl("st0").getChild(0).getControl("sl" + j)).label = null;
                        }
                        break;
                }
            }
            showCarInfo(0, true, 2);
            grid.getControl("st7").visible = false;
        }
        setScreenVisible("grid", true);
    }

    /** Populates the info panel with the selected entry's name and value, optionally restyling it. */
    private void showCarInfo(int carIndex, boolean updateLabels, int price) {
        WidgetGroup ctrl = findLayer("grid").getControl("st4").getChild(0);
        if (updateLabels) {
            ctrl.getControl("st0").textColor = 65433;
            ctrl.getControl("st0").shadowColor = 13311;
            ctrl.getControl("st1").setDigits(106, "0304", 13, 13);
            if (carIndex < 2) {
                ctrl.getControl("st3").setDigits(106, "05", 13, 13);
            } else {
                ctrl.getControl("st3").setDigits(106, "1617", 13, 13);
            }
        }
        // Entries 0 and 1 use strings 270 and 271; karts use name string 11 + index and a suffix,
        // so entry 2 uses string 13, the first kart's name.
        if (carIndex == 0) {
            ctrl.getControl("st0").setText(getString(270));
        } else if (carIndex == 1) {
            ctrl.getControl("st0").setText(getString(271));
        } else {
            ctrl.getControl("st0").setText(getString(11 + carIndex) + "外观");
        }
        ctrl.getControl("st4").setDigits(112, "" + price, 7, 10);
        ctrl.getControl("st5").setDigits(106, "1212121212", 13, 13);
    }

    /**
     * Manages keyboard navigation and interaction within the go-kart shop.
     * Handles cursor movement, purchase confirmation and entry.
     */
    private void handleInput() {
        if (findLayer("mb").visible) {
            if (isKeyPressed(196640)) {
                if (isConfirmed()) {
                    closeMessageBox();
                    // Each kart costs 8000 gold, and grid entry n is kart n - 2.
                    if (KartGame.getInstance().board.mGold >= 8000) {
                        KartGame.getInstance().board.mGold -= 8000;
                        KartGame.getInstance().board.ownedKarts[tutorialStep - 2] = 1;
                        KartGame.getInstance().board.save();
                        findLayer("grid").getControl("st6")
                                .setDigits(112, "" + KartGame.getInstance().board.mGold, 7, 10);
                        ((GridSlot) findLayer("grid").getControl("st0").getChild(0).getControl("sl" + tutorialStep)).label = "\u5df2\u552e";
                    } else {

                        openMessageBox(getString(211), (byte) 0);
                        confirmPending = true;
                    }

                } else {

                    closeMessageBox();
                    if (confirmPending) {
                        confirmPending = false;
                        onCommand((byte) 114);
                    }
                }
            }
        } else if (isKeyPressed(16400)) {

            if (tutorialStep > 0) {
                tutorialStep--;
                updateCursor(tutorialStep);
                if (tutorialStep < 2) {
                    showCarInfo(tutorialStep, true, 2);
                } else {

                    showCarInfo(tutorialStep, true, 8000);
                }
            }
        } else if (isKeyPressed(32832)) {

            // Without an attempt only the two special entries can be reached.
            int maxIndex = KartGame.getInstance().board.mAttempts > 0 ? 13 : 1;
            if (tutorialStep < maxIndex) {
                tutorialStep++;
                updateCursor(tutorialStep);
                if (tutorialStep < 2) {
                    showCarInfo(tutorialStep, true, 2);
                } else {

                    showCarInfo(tutorialStep, true, 8000);
                }

            }
        } else if (isKeyPressed(4100)) {
            if (tutorialStep >= 4) {
                tutorialStep -= 4;
                updateCursor(tutorialStep);
                if (tutorialStep < 2) {
                    showCarInfo(tutorialStep, true, 2);
                } else {
                    showCarInfo(tutorialStep, true, 8000);
                }
            }
        } else if (isKeyPressed(8448)) {
            // With attempts a row down is allowed below 10, so it reaches at most 13.
            int maxIndex = KartGame.getInstance().board.mAttempts > 0 ? 10 : -3;
            if (tutorialStep < maxIndex) {
                tutorialStep += 4;
                updateCursor(tutorialStep);
                if (tutorialStep < 2) {
                    showCarInfo(tutorialStep, true, 2);
                } else {
                    showCarInfo(tutorialStep, true, 8000);
                }
            }
        } else if (isKeyPressed(196640)) {
            // Entry 0 starts purchase 116 and entry 1 purchase 114.
            if (tutorialStep == 0) {
                onCommand((byte) 116);
            } else if (tutorialStep == 1) {
                onCommand((byte) 114);
            } else if (KartGame.getInstance().board.ownedKarts[tutorialStep - 2] == 1) {
                openMessageBox(getString(255), (byte) 0);
            } else {
                openMessageBox(formatStringWithString(254, getString(11 + tutorialStep) + "外观"), (byte) 1);
            }
        } else if (isKeyPressed(786432)) {

            switch (gameMode) {
                case 1:
                case 5:
                    onCommand((byte) 34);
                    break;
                case 2:
                    onCommand((byte) 49);
                    break;
                case 3:
                    onCommand((byte) 67);
                    break;
                default:
                    onCommand((byte) 112);
                    break;
            }
        }
        // Slots 0 and 1 animate every frame through frames 168 to 171 and 176 to 178; animFrame
        // wraps at 12, a multiple of both cycle lengths, so neither cycle jumps.
        WidgetGroup grid;
        ((GridSlot) (grid = findLayer("grid")).getControl("st0").getChild(0).getControl("sl0")).setFrame(168 + animFrame % 4);
        ((GridSlot) grid.getControl("st0").getChild(0).getControl("sl1")).setFrame(176 + animFrame % 3);
        animFrame++;
        if (animFrame == 12) {
            animFrame = 0;
        }
        drawClouds();
    }

    /**
     * Initializes the car selection screen, placing the cursor on the current
     * car and showing one button per available car.
     */
    private void initCarSelect() {
        tutorialStep = KartGame.getInstance().board.countKartsBeforeSelected();
        scrollOffset = 0;
        // scrollOffset moves until the selected button is at most the third visible, but not past
        // the last two owned karts; buttons bt0 to bt4 show for the first five owned.
        while (tutorialStep - scrollOffset > 2 && tutorialStep < KartGame.getInstance().board.countOwnedKarts() - 2) {
            scrollOffset++;
        }
        selectButton("carsel", tutorialStep - scrollOffset);
        setTitleGlyphs("06073637");
        WidgetGroup carsel = findLayer("carsel");
        for (int i = 0; i < 5; i++) {
            if (i < KartGame.getInstance().board.countOwnedKarts()) {
                carsel.getControl("bt" + i).visible = true;
            } else {
                carsel.getControl("bt" + i).visible = false;
            }
        }
        setScreenVisible("carsel", true);
    }

    /**
     * Handles car selection input: left and right cycle through the cars whose
     * flag is set, back returns to the calling state and confirm starts with
     * the chosen car.
     */
    private void handleCarNavigation(int elapsed) {
        // The story ready state 36 keeps the star field, the others draw clouds.
        if (initialState == 36) {
            drawStarField();
        } else {
            drawClouds();
        }
        drawSpriteFrames(90, 130);
        if (isKeyPressed(16400)) {

            KartDriver board = KartGame.getInstance().board;
            byte selected = board.selectedKart;
            // Steps to the previous owned kart, wrapping to the last one and jumping scrollOffset
            // to the end of the list.
            do {
                if (--selected < 0) {
                    selected = (byte) (board.ownedKarts.length - 1);
                    scrollOffset = (byte) (board.countOwnedKarts() - 2);
                }
            } while (board.ownedKarts[selected] == 0);
            if (board.selectedKart != selected) {
                board.selectedKart = selected;
                tutorialStep = board.countKartsBeforeSelected();
                // Then scrolls back until the cursor is visible again.
                while (tutorialStep - 2 < scrollOffset && scrollOffset > 0) {
                    scrollOffset--;
                }
                selectButton("carsel", tutorialStep - scrollOffset);
            }
        } else if (isKeyPressed(32832)) {

            KartDriver board = KartGame.getInstance().board;
            byte selected = board.selectedKart;
            do {
                if (++selected == board.ownedKarts.length) {
                    selected = 0;
                    scrollOffset = 0;
                }
            } while (board.ownedKarts[selected] == 0);
            if (board.selectedKart != selected) {
                board.selectedKart = selected;
                tutorialStep = board.countKartsBeforeSelected();
                while (tutorialStep - scrollOffset > 2 && tutorialStep < board.countOwnedKarts() - 2) {
                    scrollOffset++;
                }
                selectButton("carsel", tutorialStep - scrollOffset);
            }
        } else if (isKeyPressed(786432)) {

            switch (initialState) {
                case 36:
                    onCommand((byte) 34);
                    break;
                case 52:
                    onCommand((byte) 49);
                    break;
                case 68:
                    onCommand((byte) 67);
                    break;
                default:
                    break;
            }
        }
        // Confirm hides the chooser, starts the car with the selected kart and switches the game
        // to its state 13.
        if (isKeyPressed(196640)) {
            setScreenVisible("carsel", false);
            KartGame.getInstance().board.car.start(KartGame.getInstance().board.selectedKart);
            KartGame.getInstance().setState((byte) 13);
        }
    }
}
