import javax.microedition.lcdui.Image;

/**
 * Front-end screens driven by a byte state code: cover, about, save slots and the
 * other menu states shown before and between races, drawn over a scrolling star field.
 */
public final class ShopScreen extends GameScreen {
    public boolean animating;
    private int frameCounter;
    private byte tutDialogPointer = 0;
    private short selectedToolIndex = 0;
    private int lastKey = 0;
    public short[] frameBuffer = new short[5];
    // one entry per star: [size, x, y, speed]
    private int[][] palette;
    private byte menuState;
    private Image bgImage;
    private Image[] bgImages;
    private int timer2;
    private String[] labels;
    private boolean confirmPending;
    private int chatDialogueNum;
    private boolean confirmPending2;
    private int scrollOffset2;
    private short[][][] coverFrames;
    private int pageIndex;
    private Image splashImage;
    private int menuCounter;
    private Image[] menuImages;
    private int[][] dropTable;
    private short saveSlot;
    private short[] carIds;
    private Image[] listImages;
    private short[][] chapterData;
    private int selectedIndex;
    private static final int[][] carTypeRanges = {{1, 2}, {1, 3}, {2, 4}, {2, 5}};
    private short[][] mapData = (short[][]) null;
    private short[][][] layerData = (short[][][]) null;
    private Image[][] spriteImages = (Image[][]) null;
    private static final short[] slotX = {187, 189, 190, 192};
    private static final short[] slotTopY;
    private static final short[] slotBottomY;
    private static final short[] shortSlotX;
    private static final short[] shortSlotY;
    private static final short[] listX;
    private static final short[] wideListX;
    private static final short[] listTopY;
    private static final short[] listBottomY;
    private boolean detailShown;
    private Image[] coverImages;
    private Image[] astroImages;
    private boolean pageChanged;
    private short cursorX;
    private short cursorY;
    private byte tabIndex;
    private Image[] bookImages;
    public short selectedItem;
    private short[][] chatScript;
    private byte dialogMode;
    private short itemCount;
    private String[] chatText;
    private short[][][] gridLayers;
    private byte gridMode;
    private byte dialogStep = 0;
    private short[] trackIds;
    private static final String[] softKeyCodes;
    private boolean rewardShown;
    private short rewardIndex;
    private Image[] trophyImages;

    static {
        short[] wideSlotX = {257, 259, 260, 262};
        slotTopY = new short[]{42, 44, 45, 47};
        slotBottomY = new short[]{49, 51, 52, 54};
        shortSlotX = new short[]{190, 192, 193};
        shortSlotY = new short[]{52, 54, 55};
        listX = new short[]{194, 195, 196, 197, 198, 191};
        wideListX = new short[]{263, 264, 265, 266, 267, 261};
        listTopY = new short[]{59, 60, 61, 62, 63, 46};
        listBottomY = new short[]{64, 65, 66, 67, 68, 53};
        softKeyCodes = new String[]{"1489", "489", "0489", "23489", "1589", "589", "0589", "23589", "1689", "689", "0689",
                "23689", "1789", "789", "0789", "23789"};
    }

    public final void releaseGraphics() {
        if (bgImages != null) {
            for (int i = 0; i < bgImages.length; i++) {
                bgImages[i] = null;
            }
            bgImages = null;
        }
        this.mapData = (short[][]) null;
        if (this.layerData != null) {
            for (int i = 0; i < this.layerData.length; i++) {
                this.layerData[i] = (short[][]) null;
            }
            this.layerData = (short[][][]) null;
        }
        super.releaseGraphics();
    }

    private void resetSprite(int index, boolean random) {
        // larger stars are rarer
        int roll;
        if ((roll = randomNonNegative(100)) < 3) {
            this.palette[index][0] = 3;
        } else if (roll < 15) {
            this.palette[index][0] = 2;
        } else if (roll < 50) {
            this.palette[index][0] = 1;
        } else {
            this.palette[index][0] = 0;
        }
        if (random) {
            this.palette[index][1] = randomNonNegative(getScreenWidth()) + (getScreenWidth() >> 1);
            this.palette[index][2] = randomNonNegative(getScreenHeight()) + (getScreenHeight() >> 1);
        } else {
            this.palette[index][1] = randomNonNegative(getScreenWidth());
            this.palette[index][2] = randomNonNegative(getScreenHeight());
        }
        this.palette[index][3] = randomNonNegative(carTypeRanges[this.palette[index][0]][1] - carTypeRanges[this.palette[index][0]][0]) + carTypeRanges[this.palette[index][0]][0];
    }

    public final boolean processReply(byte[] reply) {
        startTimer();
        this.cloudRows = (getScreenHeight() / 80) + 2;
        this.cloudCols = (getScreenWidth() / 80) + 2;
        this.cloudPositions = new int[this.cloudRows * this.cloudCols][2];
        for (int i = 0; i < this.cloudPositions.length; i++) {
            this.cloudPositions[i][0] = (i % this.cloudCols) * 80;
            this.cloudPositions[i][1] = (i / this.cloudCols) * 80;
        }
        this.palette = new int[100][4];
        for (int i2 = 0; i2 < 100; i2++) {
            resetSprite(i2, false);
        }
        loadSpriteData();
        loadImages();
        Car.loadImages();
        Car.loadHatData();
        this.bgImages = ResourceManager.loadImages("bg0", 5);
        this.cloudImages = ResourceManager.loadImages("bg1", 2);
        if (reply == null) {
            enterState((byte) 1);
        } else {
            byte code;
            switch (code = reply[0]) {
                case 1:
                    if (KartGame.getInstance().board.stage == 0 && KartGame.getInstance().board.mode == 3 && KartGame.getInstance().board.unlockFlags[4] == 0) {
                        difficulty = 5;
                        enterState((byte) 81);
                        break;
                    }
                    enterState((byte) 32);
                    break;
                case 3:
                    speedLevel = reply[1];
                    coinCount = reply[2];
                    enterState((byte) 64);
                    break;
                case 5:
                    difficulty = 5;
                    if (KartGame.getInstance().board.level == 0) {
                        enterState((byte) 32);
                        break;
                    } else {
                        coinCount = reply[2];
                        enterState((byte) 34);
                        break;
                    }
                default:
                    enterState((byte) 112);
                    break;
            }
        }
        System.gc();
        stopTimer();
        return true;
    }

    public final void onMenuSelect(int state) {
        pollInput();
        switch (this.initialState) {
            case 1:
                openSmsForm(state);
                break;
            case 2:
                updateTutorial();
                break;
            case 3:
                updateSplash();
                break;
            case 16:
                updateSaveMenu(state);
                break;
            case 17:
                updateNewGame(state);
                break;
            case 18:
                updateSexMenu(state);
                break;
            case 19:
                drawTraffic();
                break;
            case 21:
                drawTraffic();
                graphics.setColor(3394815);
                graphics.drawString(getString(26), 10, getScreenHeight() - getFont().getHeight() - 10, 20);
                break;
            case 32:
                updateZodiacAnimation(state);
                break;
            case 34:
            case 49:
            case 67:
                updateReadyView(state);
                break;
            case 35:
                handleMenuInput(state);
                break;
            case 36:
            case 52:
            case 68:
                handleCarNavigation(state);
                break;
            case 48:
                handleSelectorInput();
                break;
            case 64:
                updateFreeMode(state);
                break;
            case 65:
                updateTrackMode(state);
                break;
            case 66:
                handleEtorInput();
                break;
            case 80:
                animateMenu(state);
                break;
            case 81:
                updateFrame(state);
                break;
            case 82:
                updateBookState(state);
                break;
            case 83:
                handleGridInput();
                break;
            case 84:
                handleMenuKeys(state);
                break;
            case 85:
                onKeyAction(state);
                break;
            case 86:
                updateGrid();
                break;
            case 96:
                handleInput();
                break;
            case 112:
                updateMenuAnimation(state);
                break;
            case 113:
                showTutorialPage();
                handleSmsInput();
                break;
            case 114:
            case 115:
            case 116:
                drawClouds();
                handleSmsInput();
                break;
        }
        ResourceManager.getInstance().tickAll(state);
        if (((Widget2) findLayer("mb")).checked) {
            updateMessageBox(state);
        }
        playTransition(state);
    }

    private void enterState(byte state) {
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
                setupEtorAlt();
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
                initGarageScreen();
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
                initGameMenu();
                break;
            case 113:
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
                initGameMenu();
                state = 112;
                break;
        }
        this.initialState = state;
        System.gc();
    }

    public final void onCommand(byte exitState) {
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
                this.menuImages = null;
                this.dropTable = (int[][]) null;
                setStatusText(2);
                setSecondaryVisible(true);
                setScreenVisible("newcar", false);
                break;
            case 21:
                this.menuImages = null;
                this.dropTable = (int[][]) null;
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
            case 112:
                this.chapterData = (short[][]) null;
                this.listImages = null;
                this.chatText = null;
                this.chatScript = (short[][]) null;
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
            case 84:
                setScreenVisible("syn", false);
            case 83:
            case 86:
            case 96:
                this.bookImages = null;
                this.gridLayers = (short[][][]) null;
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
        enterState(exitState);
    }

    private void showTutorialPage() {
        int count = getScreenWidth() / this.bgImages[4].getWidth();
        for (int n = 0; n < count; n++) {
            graphics.drawImage(this.bgImages[4], n * this.bgImages[4].getWidth(), 0, 20);
        }
        if (this.bgImage != null) {
            graphics.drawImage(this.bgImage, getScreenWidth() - this.bgImage.getWidth() >> 1, getScreenHeight() - this.bgImage.getHeight() >> 1, 20);
        }
        for (int n = 0; n < 100; n++) {
            if (this.palette[n][1] < getScreenWidth() && this.palette[n][2] < getScreenHeight()) {
                graphics.drawImage(this.bgImages[this.palette[n][0]], this.palette[n][1], this.palette[n][2], 20);
            }
            this.palette[n][1] -= this.palette[n][3];
            this.palette[n][2] -= this.palette[n][3];
            if (this.palette[n][1] < -this.bgImages[this.palette[n][0]].getWidth() || this.palette[n][2] < -this.bgImages[this.palette[n][0]].getHeight()) {
                resetSprite(n, true);
            }
        }
    }

    private void initCover() {
        this.coverImages = ResourceManager.loadImages("cover", 7);
        GameDataLoader li;
        if ((li = GameDataLoader.getInstance()).load(new StringBuffer().append(dataPaths[3]).append("cover").toString(), "3d")) {
            this.coverFrames = li.grid3d;
            li.reset();
        }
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
        this.progress = 0;
        this.menuState = 0;
    }

    private void openSmsForm(int delta) {
        if (this.menuState < 8) {
            this.menuState = (byte) (this.menuState + 1);
        } else if (keyPressed(16400)) {
            this.tutorialStep--;
            if (this.tutorialStep < 0) {
                this.tutorialStep = 4;
            }
        } else if (keyPressed(32832)) {
            this.tutorialStep++;
            if (this.tutorialStep == 5) {
                this.tutorialStep = 0;
            }
        } else if (keyPressed(196640)) {
            switch (this.tutorialStep) {
                case 0:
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
            graphics.drawImage(this.coverImages[1], this.coverFrames[0][this.menuState][0], this.coverFrames[0][this.menuState][1], 20);
            graphics.drawImage(this.coverImages[2], this.coverFrames[1][this.menuState][0], this.coverFrames[1][this.menuState][1], 20);
            graphics.drawImage(this.coverImages[3], this.coverFrames[2][this.menuState][0], this.coverFrames[2][this.menuState][1], 20);
            if (this.menuState == 8) {
                if (this.tutorialStep == 4) {
                    drawImageTransformed(graphics, this.coverImages[4], 0, (this.tutorialStep + 1) * 20, 80, 20, 0, 48, 177);
                } else if (this.tutorialStep != 1 || KartGame.getInstance().musicLevel[0] != 0) {
                    drawImageTransformed(graphics, this.coverImages[4], 0, this.tutorialStep * 20, 80, 20, 0, 48, 177);
                } else {
                    drawImageTransformed(graphics, this.coverImages[4], 0, 120, 80, 20, 0, 48, 177);
                }
                int k = this.progress / 100;
                graphics.drawImage(this.coverImages[5], 34 + k, 176, 20);
                graphics.drawImage(this.coverImages[6], 25 - k, 183, 20);
                graphics.drawImage(this.coverImages[5], 132 - k, 176, 20);
                graphics.drawImage(this.coverImages[6], 146 + k, 183, 20);
                this.progress += delta;
                if (this.progress >= 200) {
                    this.progress = 0;
                }
            }
        }
    }

    private void initAbout() {
        drawClouds();
        if (this.splashImage == null) {
            this.splashImage = ResourceManager.loadImage("cwar");
        }
        WidgetGroup ln;
        (ln = findLayer("about")).getControl("ta0").textColor = 3394815;
        ln.getControl("ta0").shadowColor = 6724095;
        ln.getControl("ta0").setText("\u6e38\u620f\u540d\u79f0\uff1a3D\u5361\u4e01\u8f662011\\\u5ba2\u670d\u7535\u8bdd\uff1a000-00000000\\\u5ba2\u670dEmail: support@service.example");
        setSmsCode("4849");
        setG0Visible(false);
        findLayer("g0").getControl("st5").textColor = 13421772;
        findLayer("g0").getControl("st5").shadowColor = 3342438;
        findLayer("g0").getControl("st5").setText(getString(3));
        setScreenVisible("about", true);
        this.returnState = this.initialState;
    }

    private void updateSplash() {
        drawClouds();
        graphics.drawImage(this.splashImage, 5, 194, 20);
        if (keyPressed(786432)) {
            setG0Visible(true);
            onCommand((byte) 1);
        }
    }

    private void initSavedata() {
        drawClouds();
        setSmsCode("34353637");
        String[] ss = {getString(2), getString(3)};
        for (int i = 4; i < 6; i++) {
            findLayer("g0").getControl(new StringBuffer().append("st").append(i).toString()).textColor = 13421772;
            findLayer("g0").getControl(new StringBuffer().append("st").append(i).toString()).shadowColor = 3342438;
            findLayer("g0").getControl(new StringBuffer().append("st").append(i).toString()).setText(ss[i - 4]);
        }
        WidgetGroup ln;
        if ((ln = findLayer("savedata")) != null) {
            for (int i = 0; i < 3; i++) {
                ln.getControl(new StringBuffer().append("st").append(i).toString()).getChild(0).getControl("st0").setCornerRadius(7);
                ln.getControl(new StringBuffer().append("st").append(i).toString()).getChild(0).getControl("st1").setCornerRadius(7);
                ln.getControl(new StringBuffer().append("st").append(i).toString()).getChild(0).getControl("st4").setCornerRadius(7);
                ((Widget2) ln.getControl(new StringBuffer().append("st").append(i).toString()).getChild(0).getControl("st6")).checked = false;
                ln.getControl(new StringBuffer().append("st").append(i).toString()).getChild(0).getControl("st7").setDigits(4, new StringBuffer().append("10111").append(i + 2).toString(), 13, 12);
                ln.getControl(new StringBuffer().append("st").append(i).toString()).getChild(0).getControl("st9").textColor = 3394815;
                ln.getControl(new StringBuffer().append("st").append(i).toString()).getChild(0).getControl("st9").shadowColor = 6724095;
                byte[] bs;
                if ((bs = KartGame.getInstance().trackUnlocks[i])[0] == 0) {
                    ((Widget2) ln.getControl(new StringBuffer().append("st").append(i).toString()).getChild(0).getControl("st8")).checked = false;
                    ln.getControl(new StringBuffer().append("st").append(i).toString()).getChild(0).getControl("st9").setText(getString(8));
                } else {
                    String s = formatStringWithInts(9, new int[]{bs[2] + 1, bs[3]});
                    ((Widget2) ln.getControl(new StringBuffer().append("st").append(i).toString()).getChild(0).getControl("st8")).checked = true;
                    ln.getControl(new StringBuffer().append("st").append(i).toString()).getChild(0).getControl("st8").setFrameAt(0, 10 + KartDriver.nextStage(bs[2], bs[3]));
                    ln.getControl(new StringBuffer().append("st").append(i).toString()).getChild(0).getControl("st9").setText(s);
                }
            }
            this.menuState = 1;
            this.progress = 0;
            ln.getControl("st0").setLeft((short) (168 - (161 * this.progress / 500)));
            ln.getControl("st1").setLeft((short) (188 - (181 * this.progress / 700)));
            selectButton("savedata", -1);
        }
        setScreenVisible("savedata", true);
    }
}
