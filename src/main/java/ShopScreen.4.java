public final class ShopScreen extends GameScreen {
    private int[][] valueTable;
    // Slide animation phase of the current view; 0 means idle and waiting for input.
    private byte animState;
    private static final short[] codes;
    private static final short[] slotOrder;
    private String[] labels;
    private byte status = 0;

    private void setupSelector() {
        difficulty = 2;
        subState = lives;
        setSmsCode("08093637");

        WidgetGroup group;
        if ((group = this.findLayer("etor")) != null) {
            for (int i = 0; i < 2; ++i) {
                group.getControl("st" + i).getChild(0).getControl("st0").setCornerRadius(7);
                group.getControl("st" + i).getChild(0).getControl("st1").setCornerRadius(7);
                group.getControl("st" + i).getChild(0).getControl("st4").setCornerRadius(7);
                ((Widget2) group.getControl("st" + i).getChild(0).getControl("st5")).enabled = false;
                ((Widget2) group.getControl("st" + i).getChild(0).getControl("st7")).enabled = false;
                group.getControl("st" + i).getChild(0).getControl("st9").textColor = 3394815;
                group.getControl("st" + i).getChild(0).getControl("st9").shadowColor = 6724095;
                group.getControl("st" + i).getChild(0).getControl("st9").setText(this.getText(29 + i));
            }

            selectButton("etor", (int) subState);
        }

        this.setScreenVisible("etor", true);
    }

    private void handleSelectorInput() {
        if (this.keyPressed(4100)) {
            subState = 0;
            selectButton("etor", (int) subState);
        } else if (this.keyPressed(8448)) {
            subState = 1;
            selectButton("etor", (int) subState);
        } else if (this.keyPressed(786432)) {
            this.onCommand((byte) 112);
        } else if (this.keyPressed(196640)) {
            lives = subState;
            this.onCommand((byte) 49);
        }

        this.drawClouds();
    }

    private void setupFreeMode() {
        difficulty = 3;
        WidgetGroup group;
        if ((group = this.findLayer("free")) != null) {
            setSmsCode("24252223");
            int frame = 25 + KartGame.getInstance().trackData[coinCount][2];
            group.getControl("st0").getChild(0).getControl("st1").setFrameAt(0, frame);
            group.getControl("st0").getChild(0).getControl("st3").setDigits(4, "0203", 13, 12);
            group.getControl("st1").getChild(0).getControl("st1").setFrameAt(0, 57);
            group.getControl("st1").getChild(0).getControl("st3").setDigits(4, "0001", 13, 12);
            group.getControl("st2").getChild(0).getControl("st0").setCornerRadius(5);
            group.getControl("st2").getChild(0).getControl("st1").setCornerRadius(5);
            group.getControl("st3").setFrameAt(0, 30 + coinCount);
            group.getControl("st4").textColor = 16777215;
            group.getControl("st4").shadowColor = 16737624;
            group.getControl("st4").setText(this.getText(31 + speedLevel));
            if (state != 65 && state != 67) {
                if (state == 66) {
                    subState = 1;
                } else {
                    subState = 0;
                    animState = 0;
                    progress = 0;
                    ((Widget2) group.getControl("st1")).enabled = true;
                    ((Widget2) group.getControl("st2")).enabled = true;
                    ((Widget2) group.getControl("st4")).enabled = true;
                }
            } else {
                subState = 0;
                animState = 2;
                progress = 0;
                group.getControl("st0").setTop(46);
                group.getControl("st3").setTop(53);
                ((Widget2) group.getControl("st1")).enabled = false;
                ((Widget2) group.getControl("st2")).enabled = false;
                ((Widget2) group.getControl("st4")).enabled = false;
            }

            selectButton("free", (int) subState);
        }

        this.setScreenVisible("free", true);
    }

    private void updateFreeMode(int elapsed) {
        switch (animState) {
            case 1:
                progress += elapsed;
                if (progress < 200) {
                    WidgetGroup group = this.findLayer("free");
                    group.getControl("st0").setTop((short) (46 + 24 * progress / 200));
                    group.getControl("st3").setTop((short) (53 + 24 * progress / 200));
                } else {
                    progress = 0;
                    WidgetGroup group = this.findLayer("free");
                    group.getControl("st0").setTop(56);
                    group.getControl("st3").setTop(66);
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
                    ((Widget2) group.getControl("st1")).enabled = true;
                    ((Widget2) group.getControl("st2")).enabled = true;
                    ((Widget2) group.getControl("st4")).enabled = true;
                    animState = 0;
                }
                break;
            default:
                if (this.keyPressed(4100)) {
                    if (subState > 0) {
                        --subState;
                    }

                    selectButton("free", (int) subState);
                } else if (this.keyPressed(8448)) {
                    if (subState < 2) {
                        ++subState;
                    }

                    selectButton("free", (int) subState);
                } else if (this.keyPressed(196640)) {
                    switch (subState) {
                        case 0:
                        case 2:
                            animState = 1;
                            progress = 0;
                            WidgetGroup group;
                            ((Widget2) (group = this.findLayer("free")).getControl("st1")).enabled = false;
                            ((Widget2) group.getControl("st2")).enabled = false;
                            ((Widget2) group.getControl("st4")).enabled = false;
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
                } else if (this.keyPressed(786432)) {
                    this.onCommand((byte) 112);
                }
        }

        this.drawClouds();
    }

    private void setupTrackMode() {
        animState = 0;
        subState = coinCount;
        GameDataLoader loader = GameDataLoader.getInstance();
        if (loader.load(dataPaths[3] + "tinf", "cwa")) {
            labels = loader.getCellStrings()[0];
            loader.reset();
        }

        WidgetGroup group;
        if ((group = this.findLayer("ftrack")) != null) {
            this.setSmsCode("29473637");
            int frame = 25 + KartGame.getInstance().trackData[subState][2];
            group.getControl("st0").getChild(0).getControl("st1").setFrameAt(0, frame);
            ((Widget2) group.getControl("st0").getChild(0).getControl("st2")).enabled = false;
            ((Widget2) group.getControl("st0").getChild(0).getControl("st3")).enabled = false;
            group.getControl("st1").setFrameAt(0, 30 + subState);
            group.getControl("ta0").textColor = 16777215;
            group.getControl("ta0").shadowColor = 3394815;
            String[] args = new String[]{this.getText(subState + 33), this.labels[subState]};
            group.getControl("ta0").setText(this.formatStringWithStrings(239, args));
        }

        this.setScreenVisible("ftrack", true);
    }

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
                    String[] args = new String[]{this.getText(subState + 33), this.labels[subState]};
                    group.getControl("ta0").setText(this.formatStringWithStrings(239, args));
                }
                break;
            case 2:
                progress += elapsed;
                if (progress < 250) {
                    (group = this.findLayer("ftrack")).getControl("st0").setLeft((short) (176 - 146 * progress / 250));
                    group.getControl("st1").setLeft((short) (176 - 119 * progress / 250));
                } else {
                    if (this.keyHeld(32832)) {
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
                        ((Widget2) group.getControl("st2")).enabled = true;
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
                    (group = this.findLayer("ftrack")).getControl("st0").setLeft(-119);
                    group.getControl("st1").setLeft(-146);
                    int frame = 25 + KartGame.getInstance().trackData[subState][2];
                    group.getControl("st0").getChild(0).getControl("st1").setFrameAt(0, frame);
                    group.getControl("st1").setFrameAt(0, 30 + subState);
                    String[] args = new String[]{this.getText(subState + 33), this.labels[subState]};
                    group.getControl("ta0").setText(this.formatStringWithStrings(239, args));
                }
                break;
            case 4:
                progress += elapsed;
                if (progress < 250) {
                    (group = this.findLayer("ftrack")).getControl("st0").setLeft((short) (-119 + 176 * progress / 250));
                    group.getControl("st1").setLeft((short) (-146 + 176 * progress / 250));
                } else {
                    if (this.keyHeld(16400)) {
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
                        ((Widget2) group.getControl("st2")).enabled = true;
                    }
                }
                break;
            default:
                if (this.keyPressed(32832)) {
                    ((Widget2) this.findLayer("ftrack").getControl("st2")).enabled = false;
                    animState = 1;
                    progress = 0;
                    ++subState;
                    if (subState == KartGame.getInstance().trackData.length) {
                        subState = 0;
                    }
                } else if (this.keyPressed(16400)) {
                    ((Widget2) this.findLayer("ftrack").getControl("st2")).enabled = false;
                    animState = 3;
                    progress = 0;
                    --subState;
                    if (subState < 0) {
                        subState = (byte) (KartGame.getInstance().trackData.length - 1);
                    }
                }

                if (this.keyPressed(196640)) {
                    coinCount = subState;
                    this.onCommand((byte) 64);
                } else if (this.keyPressed(786432)) {
                    this.onCommand((byte) 64);
                }
        }

        this.drawClouds();
    }

    private void setupEtorAlt() {
        subState = speedLevel;
        this.setSmsCode("22233637");

        WidgetGroup group;
        if ((group = this.findLayer("etor")) != null) {
            for (int i = 0; i < 2; ++i) {
                group.getControl("st" + i).getChild(0).getControl("st0").setCornerRadius(7);
                group.getControl("st" + i).getChild(0).getControl("st1").setCornerRadius(7);
                group.getControl("st" + i).getChild(0).getControl("st4").setCornerRadius(7);
                ((Widget2) group.getControl("st" + i).getChild(0).getControl("st5")).enabled = false;
                ((Widget2) group.getControl("st" + i).getChild(0).getControl("st7")).enabled = false;
                group.getControl("st" + i).getChild(0).getControl("st9").textColor = 3394815;
                group.getControl("st" + i).getChild(0).getControl("st9").shadowColor = 6724095;
                group.getControl("st" + i).getChild(0).getControl("st9").setText(this.getText(31 + i));
            }

            selectButton("etor", (int) subState);
        }

        this.setScreenVisible("etor", true);
    }

    private void handleEtorInput() {
        if (this.keyPressed(4100)) {
            subState = 0;
            selectButton("etor", (int) subState);
        } else if (this.keyPressed(8448)) {
            subState = 1;
            selectButton("etor", (int) subState);
        } else if (this.keyPressed(786432)) {
            this.onCommand((byte) 64);
        } else if (this.keyPressed(196640)) {
            speedLevel = subState;
            this.onCommand((byte) 64);
        }

        this.drawClouds();
    }

    private void setupReadyView() {
        switch (state) {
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
        if (KartGame.getInstance().board.cupId == 1 && difficulty != 2 && difficulty != 3) {
            coinCount = (byte) (KartGame.getInstance().board.routeIndex + 3);
            difficulty = 5;
        }

        WidgetGroup group;
        if ((group = this.findLayer("ready")) != null) {
            this.setSmsCode("29555657");
            int value;
            if (difficulty == 2) {
                group.getControl("st0").getChild(0).getControl("st1").setFrameAt(0, 57);
                group.getControl("st1").setFrameAt(0, -1);
            } else {
                value = 25 + KartGame.getInstance().trackData[coinCount][2];
                group.getControl("st1").setFrameAt(0, 30 + coinCount);
                group.getControl("st0").getChild(0).getControl("st1").setFrameAt(0, value);
            }

            ((Widget2) group.getControl("st0").getChild(0).getControl("st2")).enabled = false;
            ((Widget2) group.getControl("st0").getChild(0).getControl("st3")).enabled = false;
            group.getControl("st9").textColor = 16777215;
            group.getControl("st9").shadowColor = 3394815;
            group.getControl("st9").setText(this.getText(33 + (int) coinCount));

            // Fill the three visible slots around the selection, wrapping at both ends.
            short slot;
            for (value = 0; value < 3; ++value) {
                if (subState - 1 + value < 0) {
                    slot = slotOrder[subState + 2 + value];
                } else if (subState - 1 + value >= 3) {
                    slot = slotOrder[subState - 4 + value];
                } else {
                    slot = slotOrder[subState - 1 + value];
                }

                group.getControl("st" + (value + 3)).setFrameAt(0, slot);
            }

            group.getControl("st7").textColor = 16777215;
            group.getControl("st7").shadowColor = 3394815;
            group.getControl("st7").setText(this.getText(codes[subState]));
        }

        this.setScreenVisible("ready", true);
        if (KartGame.getInstance().configVersion == 0) {
            this.setScreenVisible("lock2", true);
        }

    }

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
                    group.getControl("st7").setText(this.getText(codes[subState]));

                    short slot;
                    for (int i = 0; i < 3; ++i) {
                        if (subState - 1 + i < 0) {
                            slot = slotOrder[subState + 2 + i];
                        } else if (subState - 1 + i >= 3) {
                            slot = slotOrder[subState - 4 + i];
                        } else {
                            slot = slotOrder[subState - 1 + i];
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
                    ((Widget2) group.getControl("st2")).enabled = true;
                    ((Widget2) group.getControl("st6")).enabled = true;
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
                    group.getControl("st7").setText(this.getText(codes[subState]));

                    short slot;
                    for (int i = 0; i < 3; ++i) {
                        if (subState - 1 + i < 0) {
                            slot = slotOrder[subState + 2 + i];
                        } else if (subState - 1 + i >= 3) {
                            slot = slotOrder[subState - 4 + i];
                        } else {
                            slot = slotOrder[subState - 1 + i];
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
                    ((Widget2) group.getControl("st2")).enabled = true;
                    ((Widget2) group.getControl("st6")).enabled = true;
                }
                break;
            default:
                if (((Widget2) this.findLayer("mb")).enabled) {
                    if (this.keyPressed(196640)) {
                        if (this.isConfirmed()) {
                            this.setScreenVisible("lock2", false);
                            this.setScreenVisible("ready", false);
                            difficulty = 5;
                            this.closeMessageBox();
                            KartGame.getInstance().setState((byte) 13);
                        } else {
                            this.closeMessageBox();
                            this.onCommand((byte) 36);
                        }
                    } else if (this.keyPressed(786432)) {
                        this.closeMessageBox();
                    }
                } else if (KartGame.getInstance().configVersion != 0 && this.keyPressed(32832)) {
                    ((Widget2) this.findLayer("ready").getControl("st2")).enabled = false;
                    ((Widget2) this.findLayer("ready").getControl("st6")).enabled = false;
                    animState = 1;
                    progress = 0;
                    ++subState;
                    if (subState == 3) {
                        subState = 0;
                    }
                } else if (KartGame.getInstance().configVersion != 0 && this.keyPressed(16400)) {
                    ((Widget2) this.findLayer("ready").getControl("st2")).enabled = false;
                    ((Widget2) this.findLayer("ready").getControl("st6")).enabled = false;
                    animState = 3;
                    progress = 0;
                    --subState;
                    if (subState < 0) {
                        subState = 2;
                    }
                } else if (this.keyPressed(786432)) {
                    switch (state) {
                        case 34:
                            this.onCommand((byte) 112);
                            break;
                        case 49:
                            this.onCommand((byte) 48);
                            break;
                        case 67:
                            this.onCommand((byte) 64);
                    }
                } else if (this.keyPressed(196640)) {
                    switch (subState) {
                        case 0:
                            this.onCommand((byte) 80);
                            break;
                        case 1:
                            if (KartGame.getInstance().configVersion != 0) {
                                this.onCommand((byte) 96);
                            } else {
                                this.openMessageBox(this.getText(200), (byte) 0);
                            }
                            break;
                        case 2:
                            if (difficulty != 2) {
                                if (difficulty == 1) {
                                    KartDriver driver;
                                    if ((driver = KartGame.getInstance().board).retryCount > 0 || driver.routeIndex > 1) {
                                        if (KartGame.getInstance().configVersion == 0) {
                                            this.onCommand((byte) 113);
                                        } else {
                                            this.onCommand((byte) 36);
                                        }
                                    } else {
                                        if (KartGame.getInstance().configVersion == 0) {
                                            this.setScreenVisible("lock2", false);
                                            this.setScreenVisible("ready", false);
                                            difficulty = 5;
                                            KartGame.getInstance().setState((byte) 13);
                                            break;
                                        }

                                        this.openMessageBox("是否需要教学？", (byte) 1);
                                    }
                                } else if (difficulty == 5) {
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

        if (difficulty != 1 && difficulty != 5) {
            this.drawClouds();
        } else {
            this.showTutorialPage();
        }

    }
}
