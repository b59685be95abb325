import javax.microedition.lcdui.Image;

public final class ShopScreen extends GameScreen {

    // ── instance fields ───────────────────────────────────────────────────────
    private byte lastTick = 0;
    /** Set when the not-enough-money message is shown; closing it then switches to state 114. */
    private boolean confirmPending;
    private boolean awaitingConfirm;

    /** Stone data indices, in grid order. */
    private short[] carIds;
    /** Animation frame counter for the first two slots of the kart grid. */
    private short animFrame;
    private short tutorialTimer;
    /** Current scroll offset of the grid and the car list. */
    private byte scrollOffset;
    private Image[] menuImages;
    private int[][] dropTable;
    private static final String[] comboPatterns;
    /** Whether every ingredient of the shown synthesis is available. */
    private boolean canSynthesize;
    private Image[] iconImages;

    /**
     * Sets up the stone grid screen and, on the first visit,
     * shows the tutorial overlay.
     */
    private void initGarageScreen() {
        collectItemIndices();
        scrollOffset = 0;
        tutorialStep = 0;
        setSmsCode("3858");
        setTitle(197);
        WidgetGroup grid;
        if ((grid = findLayer("grid")) != null) {
            grid.getControl("st0").getChild(0)
                    .getControl("st0").setCornerRadius(7);
            grid.getControl("st0").getChild(0)
                    .getControl("st1").setCornerRadius(7);
            grid.getControl("st0").getChild(0)
                    .getControl("st4").setCornerRadius(7);
            ((Widget2) grid.getControl("st0").getChild(0)
                            .getControl("sl16")).visible = false;
            ((Widget2) grid.getControl("st0").getChild(0)
                            .getControl("sl17")).visible = false;
            ((Widget2) grid.getControl("st0").getChild(0)
                            .getControl("sl18")).visible = false;
            ((Widget2) grid.getControl("st0").getChild(0)
                            .getControl("sl19")).visible = false;
            ((ScrollBar) grid.getControl("st0").getChild(0)
                            .getControl("sb0")).setFrameCount(11);
            grid.getControl("st5").setDigits(106, "1617", 13, 13);
            grid.getControl("st6").setDigits(112, "" + KartGame.getInstance().board.score, 7, 10);
            int slotX = (tutorialStep - scrollOffset) % 4 * 31 + 25;
            int slotY = (tutorialStep - scrollOffset) / 4 * 31 + 63;
            grid.getControl("st3").setLayout(2);
            grid.getControl("st3").setLeft(slotX);
            grid.getControl("st3").setTop(slotY);
            int paddedSlot = (tutorialStep - scrollOffset) % 4 * 10 + 16;
            grid.getControl("st2").setLeft(paddedSlot);
            grid.getControl("st2").setTop(slotY + 12);
            grid.getControl("st4").setLeft(paddedSlot);
            grid.getControl("st4").setTop(slotY + 12);
            ((Widget2) grid.getControl("st2")).visible = true;
            ((Widget2) grid.getControl("st3")).visible = true;
            ((Widget2) grid.getControl("st4")).visible = true;
            refreshSlots2();
            showItemInfo((byte) carIds[tutorialStep], true, (byte) 8);
            grid.getControl("st7").shadowColor = 4533454;
            grid.getControl("st7").textColor = 16777215;
            ((Widget2) grid.getControl("st7")).visible = false;
        }
        setScreenVisible("grid", true);
        if (KartGame.getInstance().board.slotData[2] == 0) {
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
            ((Widget2) tuto.getControl("ta3")).visible = true;
            ((Widget2) tuto.getControl("st4")).visible = false;
            tuto.getControl("st4").textColor = 6375110;
            tuto.getControl("st4").setText("按\"5\"键继续");
            for (int j = 0; j < 3; j++) {
                ((Widget2) tuto.getControl("st" + (j + 1)))
                        .visible = false;
                ((Widget2) tuto.getControl("ta" + j)).visible = false;
            }
            setScreenVisible("tuto", true);
            KartGame.getInstance().board.slotData[2] = 1;
            KartGame.getInstance().board.save();
            tutorialTimer = -1;
            progress = 0;
        }
    }

    /**
     * Refreshes the grid slots with the stone frames for the current scroll
     * position; stones above the required level show frame 166.
     */
    private void refreshSlots2() {
        WidgetGroup grid = findLayer("grid");
        short[][] stones = KartGame.getInstance().stoneData;
        for (int i = 0; i < 20; i++) {
            if (scrollOffset + i > 41) {
                ((GridSlot) grid.getControl("st0").getChild(0).getControl("sl" + i)).icon = null;
            } else {
                GridSlot slot = (GridSlot) grid.getControl("st0").getChild(0).getControl("sl" + i);
                if (stones[carIds[scrollOffset + i]][8] <= KartGame.getInstance().board.getRetryPenalty(false)) {
                    slot.setSlotFrame(stones[carIds[scrollOffset + i]][3]);
                } else {
                    slot.setSlotFrame(166);
                }
                ((GridSlot) grid.getControl("st0").getChild(0).getControl("sl" + i)).badge = null;
                ((GridSlot) grid.getControl("st0").getChild(0).getControl("sl" + i)).setSlotState(0);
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
        syn.getControl("ta0").playMode = WrappedText.ALIGN_DEFAULT;
        if (index < 16) {
            syn.getControl("ta0").setText("效果：" + formatString((int) data[15], (int) data[14]));
        } else if (index < 48) {
            syn.getControl("ta0").setText("效果：" + formatString(data[15], getString(69 + data[14])));
        } else {
            syn.getControl("ta0").setText("效果：" + formatString((int) data[15], (int) data[14]));
        }
        for (int i = 0; i < 4; i++) {
            if (data[17 + (i << 1)] <= 0) {
                ((Widget2) syn.getControl("st" + (4 + i))).visible = false;
                ((Widget2) syn.getControl("st" + (8 + i))).visible = false;
            } else {
                ((Widget2) syn.getControl("st" + (4 + i))).visible = true;
                ((Widget2) syn.getControl("st" + (8 + i))).visible = true;
                syn.getControl("st" + (4 + i)).setDigits(133, comboPatterns[data[16 + (i << 1)]], 13, 13);
                if (KartGame.getInstance().board.getItemLevel(data[16 + (i << 1)]) < data[17 + (i << 1)]) {
                    String str = formatNumber(0, KartGame.getInstance().board.getItemLevel(data[16 + (i << 1)])) + "20" + formatNumber(0, data[17 + (i << 1)]);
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
        ((Widget2) (grid = findLayer("grid")).getControl("st2")).visible = false;
        ((Widget2) grid.getControl("st3")).visible = false;
        ((Widget2) grid.getControl("st4")).visible = false;
    }

    /**
     * Encodes each decimal digit of number as a frame code, prefixing
     * every digit with seed.
     */
    private String formatNumber(int seed, int number) {
        String result = "";
        if (number < 10) {
            result = result + seed + "" + number;
        } else {
            result = result + formatNumber(seed, number / 10);
            result = result + seed + "" + number % 10;
        }
        return result;
    }

    /**
     * Loads the "pt" images and fills dropTable with 20 randomized entries.
     */
    private void initTables() {
        menuImages = ResourceManager.loadImages("pt", 15);
        dropTable = new int[20][4];
        for (int i = 0; i < dropTable.length; i++) {
            dropTable[i][0] = randomInt(3) *  5;
            dropTable[i][1] = randomInt(5) + 1;
            dropTable[i][2] = randomInt(176);
            dropTable[i][3] = randomInt(208) - 104;
        }
    }

    /** Displays the trophy screen, filling each row with its statistic. */
    private void showTrophies() {
        WidgetGroup trophy = findLayer("trophy");
        short[] stats = KartGame.getInstance().board.stats;
        for (int i = 0; i < stats.length; i++) {
            trophy.getControl("st" + (2 + i)).textColor = 65433;
            trophy.getControl("st" + (2 + i)).shadowColor = 13311;
            trophy.getControl("st" + (8 + i)).textColor = 65433;
            trophy.getControl("st" + (8 + i)).shadowColor = 13311;
            if (i == 5) {

                trophy.getControl("st" + (8 + i)).setText("" + stats[i] + "/" + KartGame.getInstance().board.visitFlags[0].length);
            } else {
                trophy.getControl("st" + (8 + i)).setText("" + stats[i]);
            }
        }
        setG0Visible(false);
        setSmsCode("0001");
        setScreenVisible("trophy", true);
    }

    /**
     * Switches to state 80 when a back key is pressed, then updates the screen.
     */
    private void onKeyAction(int key) {
        if (isKeyPressed(786432)) {
            onCommand((byte) 80);
        }
        showTutorialPage();
    }

    /** Shows the kart shop screen, setting up the grid with kart previews. */
    private void showKartScreen() {
        scrollOffset = 0;
        tutorialStep = 0;
        setSmsCode("40410405");
        setTitle(210);
        WidgetGroup grid;
        if ((grid = findLayer("grid")) != null) {
            grid.getControl("st0").getChild(0)
                    .getControl("st0").setCornerRadius(7);
            grid.getControl("st0").getChild(0)
                    .getControl("st1").setCornerRadius(7);
            grid.getControl("st0").getChild(0)
                    .getControl("st4").setCornerRadius(7);
            ((Widget2) grid.getControl("st0").getChild(0)
                            .getControl("sl16")).visible = false;
            ((Widget2) grid.getControl("st0").getChild(0)
                            .getControl("sl17")).visible = false;
            ((Widget2) grid.getControl("st0").getChild(0)
                            .getControl("sl18")).visible = false;
            ((Widget2) grid.getControl("st0").getChild(0)
                            .getControl("sl19")).visible = false;
            ((ScrollBar) grid.getControl("st0").getChild(0)
                            .getControl("sb0")).setFrameCount(1);
            grid.getControl("st5").setDigits(106, "1617", 13, 13);
            grid.getControl("st6").setDigits(112, "" + KartGame.getInstance().board.score, 7, 10);
            int slotX = (tutorialStep - scrollOffset) % 4 * 31 + 25;
            int slotY = (tutorialStep - scrollOffset) / 4 * 31 + 63;
            grid.getControl("st3").setLayout(2);
            grid.getControl("st3").setLeft(slotX);
            grid.getControl("st3").setTop(slotY);
            int paddedSlot = (tutorialStep - scrollOffset) % 4 * 10 + 16;
            grid.getControl("st2").setLeft(paddedSlot);
            grid.getControl("st2").setTop(slotY + 12);
            grid.getControl("st4").setLeft(paddedSlot);
            grid.getControl("st4").setTop(slotY + 12);
            ((Widget2) grid.getControl("st2")).visible = true;
            ((Widget2) grid.getControl("st3")).visible = true;
            ((Widget2) grid.getControl("st4")).visible = true;
            iconImages = ResourceManager.loadImages("kart", 12);
            animFrame = 0;
            for (int j = 0; j < 20; j++) {
                ((GridSlot) grid.getControl("st0").getChild(0).getControl("sl" + j)).textColor = 16777215;
                ((GridSlot) grid.getControl("st0").getChild(0).getControl("sl" + j)).shadowColor = 255;
                switch (j) {
                    case 0:
                        ((GridSlot) grid.getControl("st0").getChild(0).getControl("sl" + j)).setSlotFrame(168);
                        ((GridSlot) grid.getControl("st0").getChild(0).getControl("sl" + j)).setSlotState(10);
                        ((GridSlot) grid.getControl("st0").getChild(0).getControl("sl" + j)).badge = null;
                        break;
                    case 1:
                        ((GridSlot) grid.getControl("st0").getChild(0).getControl("sl" + j)).setSlotFrame(176);
                        ((GridSlot) grid.getControl("st0").getChild(0).getControl("sl" + j)).setSlotState(0);
                        ((GridSlot) grid.getControl("st0").getChild(0).getControl("sl" + j)).badge = null;
                        break;
                    default:
                        if (KartGame.getInstance().board.retryCount > 0 && j < 14) {
                            ((GridSlot) grid.getControl("st0").getChild(0).getControl("sl" + j)).icon = iconImages[j - 2];
                            ((GridSlot) grid.getControl("st0").getChild(0).getControl("sl" + j)).setSlotState(0);
                            ((GridSlot) grid.getControl("st0").getChild(0).getControl("sl" + j)).badge = KartGame.getInstance().board.flags[j - 2] == 1 ? "\u5df2\u552e" : null;
                        } else {
                            ((GridSlot) grid.getControl("st0").getChild(0).getControl("sl" + j)).icon = null;
                            ((GridSlot) grid.getControl("st0").getChild(0).getControl("sl" + j)).setSlotState(0);
                            ((GridSlot) grid.getControl("st0").getChild(0).getControl("sl" + j)).badge = null;
                        }
                        break;
                }
            }
            showCarInfo(0, true, 2);
            ((Widget2) grid.getControl("st7")).visible = false;
        }
        setScreenVisible("grid", true);
    }

    /** Populates the info panel with the selected entry's name and value, optionally restyling it. */
    private void showCarInfo(int carIndex, boolean alwaysShow, int some) {
        WidgetGroup ctrl = findLayer("grid").getControl("st4").getChild(0);
        if (alwaysShow) {
            ctrl.getControl("st0").textColor = 65433;
            ctrl.getControl("st0").shadowColor = 13311;
            ctrl.getControl("st1").setDigits(106, "0304", 13, 13);
            if (carIndex < 2) {
                ctrl.getControl("st3").setDigits(106, "05", 13, 13);
            } else {
                ctrl.getControl("st3").setDigits(106, "1617", 13, 13);
            }
        }
        if (carIndex == 0) {
            ctrl.getControl("st0").setText(getString(270));
        } else if (carIndex == 1) {
            ctrl.getControl("st0").setText(getString(271));
        } else {
            ctrl.getControl("st0").setText(getString(11 + carIndex) + "外观");
        }
        ctrl.getControl("st4").setDigits(112, "" + some, 7, 10);
        ctrl.getControl("st5").setDigits(106, "1212121212", 13, 13);
    }

    /**
     * Manages keyboard navigation and interaction within the go-kart shop.
     * Handles cursor movement, purchase confirmation and entry.
     */
    private void handleInput() {
        if (((Widget2) findLayer("mb")).visible) {
            if (isKeyPressed(196640)) {
                if (isConfirmed()) {
                    closeMessageBox();
                    if (KartGame.getInstance().board.score >= 8000) {
                        KartGame.getInstance().board.score -= 8000;
                        KartGame.getInstance().board.flags[tutorialStep - 2] = 1;
                        KartGame.getInstance().board.save();
                        findLayer("grid").getControl("st6")
                                .setDigits(112, "" + KartGame.getInstance().board.score, 7, 10);
                        ((GridSlot) findLayer("grid").getControl("st0").getChild(0).getControl("sl" + tutorialStep)).badge = "\u5df2\u552e";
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

            int maxIndex = KartGame.getInstance().board.retryCount > 0 ? 13 : 1;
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
            int maxIndex = KartGame.getInstance().board.retryCount > 0 ? 10 : -3;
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
            if (tutorialStep == 0) {
                onCommand((byte) 116);
            } else if (tutorialStep == 1) {
                onCommand((byte) 114);
            } else if (KartGame.getInstance().board.flags[tutorialStep - 2] == 1) {
                openMessageBox(getString(255), (byte) 0);
            } else {
                openMessageBox(formatString(254, getString(11 + tutorialStep) + "外观"), (byte) 1);
            }
        } else if (isKeyPressed(786432)) {

            switch (difficulty) {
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
        WidgetGroup grid;
        ((GridSlot) (grid = findLayer("grid")).getControl("st0").getChild(0).getControl("sl0")).setSlotFrame(168 + animFrame % 4);
        ((GridSlot) grid.getControl("st0").getChild(0).getControl("sl1")).setSlotFrame(176 + animFrame % 3);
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
        tutorialStep = KartGame.getInstance().board.countFlagsBelowCount();
        scrollOffset = 0;
        while (tutorialStep - scrollOffset > 2 && tutorialStep < KartGame.getInstance().board.countFlags() - 2) {
            scrollOffset++;
        }
        selectButton("carsel", tutorialStep - scrollOffset);
        setSmsCode("06073637");
        WidgetGroup carsel = findLayer("carsel");
        for (int i = 0; i < 5; i++) {
            if (i < KartGame.getInstance().board.countFlags()) {
                ((Widget2) carsel.getControl("bt" + i)).visible = true;
            } else {
                ((Widget2) carsel.getControl("bt" + i)).visible = false;
            }
        }
        setScreenVisible("carsel", true);
    }

    /**
     * Handles car selection input: left and right cycle through the cars whose
     * flag is set, back returns to the calling state and confirm starts with
     * the chosen car.
     */
    private void handleCarNavigation(int key) {
        if (initialState == 36) {
            showTutorialPage();
        } else {
            drawClouds();
        }
        drawSpriteFrames(90, 130);
        if (isKeyPressed(16400)) {

            KartDriver board = KartGame.getInstance().board;
            byte selected = board.flagCount;
            do {
                if (--selected < 0) {
                    selected = (byte) (board.flags.length - 1);
                    scrollOffset = (byte) (board.countFlags() - 2);
                }
            } while (board.flags[selected] == 0);
            if (board.flagCount != selected) {
                board.flagCount = selected;
                tutorialStep = board.countFlagsBelowCount();
                while (tutorialStep - 2 < scrollOffset && scrollOffset > 0) {
                    scrollOffset--;
                }
                selectButton("carsel", tutorialStep - scrollOffset);
            }
        } else if (isKeyPressed(32832)) {

            KartDriver board = KartGame.getInstance().board;
            byte selected = board.flagCount;
            do {
                if (++selected == board.flags.length) {
                    selected = 0;
                    scrollOffset = 0;
                }
            } while (board.flags[selected] == 0);
            if (board.flagCount != selected) {
                board.flagCount = selected;
                tutorialStep = board.countFlagsBelowCount();
                while (tutorialStep - scrollOffset > 2 && tutorialStep < board.countFlags() - 2) {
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
        if (isKeyPressed(196640)) {
            setScreenVisible("carsel", false);
            KartGame.getInstance().board.track.select(KartGame.getInstance().board.flagCount);
            KartGame.getInstance().setState((byte) 13);
        }
    }
}
