import javax.microedition.lcdui.Image;

public final class ShopScreen extends GameScreen {

    private boolean active;
    private static final short[] labelIds;
    private static final short[] subLabelIds;
    private static final short[] frameXs;
    private static final short[] frameYs;
    private byte menuState;
    private int menuCounter;
    private byte subState = 0;

    /**
     * Updates the save slot selection menu with highlight animation and
     * key handling. Controls the slide-in/slide-out transitions.
     */
    private void updateSaveMenu(int tick) {
        switch (menuState) {
            default:
                if (((Widget2) findLayer("mb")).visible) {
                    if (isKeyPressed(196640)) {
                        if (isConfirmed()) {
                            KartGame.getInstance().slotState[tutorialStep][0] = 0;
                            ((Widget2) findLayer("savedata").getControl("st" + tutorialStep).getChild(0).getControl("st8")).visible = false;
                            findLayer("savedata").getControl("st" + tutorialStep).getChild(0).getControl("st9").setText(getText(8));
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
                    if (KartGame.getInstance().slotState[tutorialStep][0] == 0) {
                        openMessageBox("\u65e0\u5b58\u6863\u53ef\u5220\u9664", (byte) 0);
                    } else {
                        openMessageBox(getText(233), (byte) 1);
                    }
                }
                break;

            case 1:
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
                    byte[] slotData = KartGame.getInstance().slotState[tutorialStep];
                    if (slotData[0] == 0) {
                        menuCounter = tutorialStep;
                        onCommand((byte) 17);
                    } else {
                        KartGame.getInstance().board = new KartDriver();
                        if (KartGame.getInstance().board.load(slotData[1])) {
                            onCommand((byte) 21);
                        } else {
                            menuCounter = tutorialStep;
                            onCommand((byte) 17);
                        }
                    }
                }
                break;
        }
        drawClouds();
        graphics.setColor(3394815);
        graphics.drawString(getText(232), (screenWidth() - stringWidth(getText(232))) >> 1, (screenHeight() - getFont().getHeight()) - 3, 20);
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
        if (tutorialStep == 0) {
            saveData.saveVersion += direction;
            if (saveData.saveVersion < 0) {
                saveData.saveVersion = 11;
            } else if (saveData.saveVersion > 11) {
                saveData.saveVersion = 0;
            }
            if (saveData.stageKey > monthDays[saveData.saveVersion]) {
                saveData.stageKey = monthDays[saveData.saveVersion];
                StringBuffer sb = new StringBuffer();
                sb.append(saveData.stageKey);
                widgetGroup.getControl("st2").setDigits(9, sb.toString(), 10, 17);
            }
            StringBuffer sb2 = new StringBuffer();
            if (saveData.saveVersion < 9) {
                sb2.append(0);
            }
            sb2.append(saveData.saveVersion + 1);
            widgetGroup.getControl("st1").setDigits(9, sb2.toString(), 10, 17);
        } else if (tutorialStep == 1) {
            saveData.stageKey += direction;
            if (saveData.stageKey < 1) {
                saveData.stageKey = monthDays[saveData.saveVersion];
            } else if (saveData.stageKey > monthDays[saveData.saveVersion]) {
                saveData.stageKey = 1;
            }
            StringBuffer sb = new StringBuffer();
            if (saveData.stageKey < 10) {
                sb.append(0);
            }
            sb.append(saveData.stageKey);
            widgetGroup.getControl("st2").setDigits(9, sb.toString(), 10, 17);
        }
        findLayer("newdata").getControl("st0").getChild(0).getControl("st7").setFrameAt(0, 10 + saveData.currentStage());
    }

    /**
     * Creates a new game save and sets up the date selection screen.
     */
    private void startNewGame() {
        // Initialize board
        if (KartGame.getInstance().board == null) {
            KartGame.getInstance().board = new KartDriver();
        }
        setSmsCode("52531854");
        WidgetGroup widgetGroup = findLayer("newdata");
        if (widgetGroup != null) {
            KartDriver saveData = KartGame.getInstance().board;
            // Set date display
            StringBuffer sb = new StringBuffer();
            if (saveData.saveVersion < 9) {
                sb.append(0);
            }
            sb.append(saveData.saveVersion + 1);
            findLayer("g5").getControl("st1").setDigits(9, sb.toString(), 10, 17);
            StringBuffer sb2 = new StringBuffer();
            if (saveData.stageKey < 10) {
                sb2.append(0);
            }
            sb2.append(saveData.stageKey);
            findLayer("g5").getControl("st2").setDigits(9, sb2.toString(), 10, 17);
            widgetGroup.getControl("st0").getChild(0).getControl("st0").setCornerRadius(7);
            widgetGroup.getControl("st0").getChild(0).getControl("st1").setCornerRadius(7);
            widgetGroup.getControl("st0").getChild(0).getControl("st4").setCornerRadius(7);
            widgetGroup.getControl("st0").getChild(0).getControl("st6").setDigits(4, "0809", 13, 12);
            ((Widget2) widgetGroup.getControl("st0").getChild(0).getControl("st7")).visible = true;
            widgetGroup.getControl("st0").getChild(0).getControl("st7").setFrameAt(0, 10 + saveData.currentStage());
            ((Widget2) widgetGroup.getControl("ta0")).visible = false;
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
                if (((Widget2) findLayer("mb")).visible) {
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
                    openMessageBox(getText(10), (byte) 1);
                }
                break;

            case 1:
                progress += tick;
                if (progress < 500) {
                    findLayer("newdata").getControl("st0").setLeft(168 - (161 * progress) / 500);
                    findLayer("newdata").getControl("st1").setLeft(168 - (161 * progress) / 500);
                } else {
                    tutorialStep = 0;
                    progress = 0;
                    selectButton("newdata", tutorialStep);
                    findLayer("newdata").getControl("st0").setLeft(7);
                    findLayer("newdata").getControl("st1").setLeft(7);
                    ((Widget2) findLayer("newdata").getControl("ta0")).visible = true;
                    menuState = 0;
                }
                break;

            case 2:
                progress += tick;
                if (progress < 500) {
                    findLayer("newdata").getControl("st0").setLeft(7 - (181 * progress) / 500);
                    findLayer("newdata").getControl("st1").setLeft(7 - (181 * progress) / 500);
                    ((Widget2) findLayer("newdata").getControl("ta0")).visible = false;
                } else {
                    progress = 0;
                    findLayer("newdata").getControl("st0").setLeft(7);
                    findLayer("newdata").getControl("st1").setLeft(7);
                    onCommand((byte) 18);
                }
                break;

            case 3:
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
                    ((Widget2) findLayer("newdata").getControl("ta0")).visible = true;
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
            widgetGroup.getControl("st2").setFrameAt(0, 22 + KartGame.getInstance().board.progress);
            menuState = 1;
            progress = 0;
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
                if (((Widget2) findLayer("mb")).visible) {
                    if (isKeyPressed(196640)) {
                        if (isConfirmed()) {
                            menuState = 2;
                        }
                        closeMessageBox();
                    }
                } else if (isKeyPressed(16400)) {
                    // Toggle character selection
                    KartGame.getInstance().board.progress = (byte) ((KartGame.getInstance().board.progress + 1) % 2);
                    findLayer("newsex").getControl("st2").setFrameAt(0, 22 + KartGame.getInstance().board.progress);
                } else if (isKeyPressed(32832)) {
                    // Toggle character selection
                    KartGame.getInstance().board.progress = (byte) ((KartGame.getInstance().board.progress + 1) % 2);
                    findLayer("newsex").getControl("st2").setFrameAt(0, 22 + KartGame.getInstance().board.progress);
                } else if (isKeyPressed(196640)) {
                    openMessageBox(getText(11), (byte) 1);
                } else if (isKeyPressed(786432)) {
                    menuState = 3;
                    progress = 500;
                }
                break;

            case 1:
                progress += tick;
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
                    findLayer("newsex").getControl("st0").setLeft(7 - (181 * progress) / 500);
                    findLayer("newsex").getControl("st1").setLeft(45 - (181 * progress) / 500);
                    findLayer("newsex").getControl("st2").setLeft(64 - (181 * progress) / 500);
                } else {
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
    private short[][] mapData = (short[][]) null;
    /** Sprite part layouts per sprite set and gender, four values per part. */
    private short[][][] layerData = (short[][][]) null;
    /** Sprite images: the shared set images, then the two gender images. */
    private Image[][] spriteImages = (Image[][]) null;
    private int[][] palette;

    /**
     * Loads the sprite part data for each of the twelve sprite sets.
     */
    private void loadSpriteData() {
        if (mapData != null) {
            return;
        }
        mapData = new short[12][];
        layerData = new short[12][][];
        for (int i = 0; i < 12; i++) {
            byte[] buf = new byte[200];
            int[] pos = new int[1];
            readResourceBytes(buf, "zs/zs_" + i, 0);
            mapData[i] = readShortArray(buf, mapData[i], pos);
            layerData[i] = readShortMatrix(buf, layerData[i], pos);
        }
    }

    /**
     * Loads the sprite images.
     */
    private void loadImages() {
        spriteImages = new Image[3][];
        spriteImages[0] = ResourceManager.loadImages("zs", 12);
        spriteImages[1] = new Image[1];
        spriteImages[2] = new Image[1];
        spriteImages[1][0] = DataSource.loadImage((byte) 5, "nan");
        spriteImages[2][0] = DataSource.loadImage((byte) 5, "nv");
    }

    /** Particle sprite frames. */
    private Image[] menuImages;
    /** Falling particle data: [frame, speed, x, y], indexed by particle. */
    private int[][] dropTable;

    /**
     * Enters the new car scene after selecting a character.
     * Places the car and sets up the falling particles.
     */
    private void enterCarScene() {
        // Set up the game scene
        PlayScene scene = new PlayScene();
        scene.spawn(KartGame.getInstance().board.currentStage(), new Vector3(88, 0, 181), 2);
        // Load 2D data for the current stage
        GameDataLoader loader = GameDataLoader.getInstance();
        if (loader.load(paths[3] + "a" + KartGame.getInstance().board.currentStage(), "2d")) {
            KartGame.getInstance().board.nodes = loader.grid2d;
            loader.reset();
        }
        // Configure player state
        KartGame.getInstance().board.flagCount = scene.index;
        KartGame.getInstance().board.flags[scene.index] = 1;
        KartGame.getInstance().unlockTrack(menuCounter);
        KartGame.getInstance().board.track = scene;
        // Load particle sprites
        menuImages = ResourceManager.loadImages("pt", 15);
        // Initialize particles
        dropTable = new int[20][4];
        for (int i = 0; i < dropTable.length; i++) {
            dropTable[i][0] = randomValue(3) * 5;
            dropTable[i][1] = randomValue(5) + 1;
            dropTable[i][2] = randomValue(176);
            dropTable[i][3] = randomValue(208) - 104;
        }
        WidgetGroup widgetGroup = findLayer("newcar");
        if (widgetGroup != null) {
            widgetGroup.getControl("ta0").textColor = 0xffffff;
            widgetGroup.getControl("ta0").shadowColor = 3394815;
            widgetGroup.getControl("ta0").setText(formatText(25, getText(13 + KartGame.getInstance().board.currentStage()) + "\u5361\u4e01\u8f66\uff01\\\u8bf7\u597d\u597d\u4f7f\u7528\u5b83\u5f00\u59cb\u661f\u5ea7\u4e4b\u65c5\u5427~"));
        }
        setStatusText(26);
        setSecondaryVisible(false);
        setScreenVisible("newcar", true);
    }

    /** Scratch record for one sprite part. */
    public short[] frameBuffer = new short[5];

    /**
     * Draws the selected sprite set's parts at the given offset.
     */
    private void drawSpriteFrames(int frameIndex, int offsetY) {
        int clipX = 0;
        int clipY = 0;
        int clipW = 0;
        int clipH = 0;
        int pivotX = 0;
        byte shopIndex = KartGame.getInstance().board.flagCount;
        int genderIdx = KartGame.getInstance().board.progress == 0 ? 1 : 0;
        for (int i = 0; i < (layerData[shopIndex][genderIdx].length >> 2); i++) {
            // Extract part parameters
            short imgIdx = layerData[shopIndex][genderIdx][i << 2];
            short framePart = layerData[shopIndex][genderIdx][(i << 2) + 3];
            // Copy this part's five-value sprite record
            System.arraycopy(mapData[shopIndex], imgIdx * 5, frameBuffer, 0, frameBuffer.length);
            short spriteType = frameBuffer[0];
            int x0 = frameIndex + layerData[shopIndex][genderIdx][(i << 2) + 1];
            int y0 = offsetY + layerData[shopIndex][genderIdx][(i << 2) + 2];
            // Draw sprite part
            if (spriteType > 0) {
                drawFrame(graphics, frameBuffer, x0, y0, framePart, spriteImages[spriteType][0]);
            } else {
                drawFrame(graphics, frameBuffer, x0, y0, framePart, spriteImages[spriteType][shopIndex]);
            }
        }
    }

    /**
     * Draws the new car scene with falling particles.
     */
    private void drawTraffic() {
        drawClouds();
        // Draw main scene
        drawSpriteFrames(90, 130);
        // Particle effect
        for (int i = 0; i < dropTable.length; i++) {
            dropTable[i][0]++;
            if (dropTable[i][0] % 5 == 0) {
                dropTable[i][0] -= 5;
            }
            dropTable[i][2] += -5 + randomValue(10);
            dropTable[i][3] += dropTable[i][1];
            if (dropTable[i][3] > screenHeight()) {
                dropTable[i][0] = randomValue(3) * 5;
                dropTable[i][1] = randomValue(10) + 10;
                dropTable[i][2] = randomValue(240);
                dropTable[i][3] = randomValue(20);
            }
            graphics.drawImage(menuImages[dropTable[i][0]], dropTable[i][2], dropTable[i][3], 20);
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
        menuState = 5;
        progress = 0;
        WidgetGroup widgetGroup = findLayer("gamemenu");
        if (widgetGroup != null) {
            setSmsCode("0203");
            widgetGroup.getControl("st0").getChild(0).getControl("st0").setFrameAt(0, frameYs[tutorialStep]);
            widgetGroup.getControl("st0").getChild(0).getControl("st1").setFrameAt(0, frameXs[tutorialStep]);
            ((Widget2) widgetGroup.getControl("st0").getChild(0).getControl("st1")).visible = false;
            widgetGroup.getControl("st0").setLeft(45);
            widgetGroup.getControl("st0").setTop(117);
            short frameIndex;
            for (int i = 1; i < 6; i++) {
                if (tutorialStep + i >= 6) {
                    frameIndex = frameYs[(tutorialStep + i) - 6];
                } else {
                    frameIndex = frameYs[tutorialStep + i];
                }
                widgetGroup.getControl("st" + i).setLeft(70);
                widgetGroup.getControl("st" + i).setTop(75);
                widgetGroup.getControl("st" + i).setFrameAt(0, frameIndex);
                ((Widget2) widgetGroup.getControl("st" + i)).visible = true;
            }
            widgetGroup.getControl("st6").setTop(72);
            widgetGroup.getControl("st7").setTop(79);
            widgetGroup.getControl("st7").textColor = 0xffffff;
            widgetGroup.getControl("st7").shadowColor = 3394815;
            widgetGroup.getControl("st7").setText(getText(labelIds[tutorialStep]));
            widgetGroup.getControl("st10").shadowColor = 4533454;
            widgetGroup.getControl("st10").textColor = 0xffffff;
            widgetGroup.getControl("st10").setText(getText(subLabelIds[tutorialStep]));
            ((Widget2) widgetGroup.getControl("st10")).visible = false;
        }
        setScreenVisible("gamemenu", true);
    }
}
