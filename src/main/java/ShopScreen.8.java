import javax.microedition.lcdui.Image;

public final class ShopScreen extends GameScreen {
    private boolean confirmPending;
    private boolean awaitingConfirm;
    private boolean confirmPending2;
    private byte scrollOffset;
    private Image[] bookImages;
    private short tutorialTimer;
    private short[][][] gridLayers;
    private byte buyStep;
    private byte buyToggle = 0;
    private byte lastTick = 0;
    private int tickCount = 0;
    private short saveSlot;
    private short[] carIds;
    private boolean canSynthesize;

    private void refreshSlots() {
        WidgetGroup grid = findLayer("grid");
        short[][] stoneData = KartGame.getInstance().stoneData;
        int max = 16;
        if (gridLayers[0].length + gridLayers[1].length - scrollOffset < 16) {
            max = gridLayers[0].length + gridLayers[1].length - this.scrollOffset;
        }
        for (int i = 0; i < 20; i++) {
            if (this.scrollOffset < gridLayers[0].length) {
                if (this.scrollOffset + i < gridLayers[0].length) {
                    ((GridSlot) grid.getControl("st0").getChild(0).getControl(new StringBuffer().append("sl").append(i).toString())).setClipX(stoneData[gridLayers[0][this.scrollOffset + i][2]][3]);
                    ((GridSlot) grid.getControl("st0").getChild(0).getControl(new StringBuffer().append("sl").append(i).toString())).label = null;
                    ((GridSlot) grid.getControl("st0").getChild(0).getControl(new StringBuffer().append("sl").append(i).toString())).setSelected(0);
                } else {
                    ((GridSlot) grid.getControl("st0").getChild(0).getControl(new StringBuffer().append("sl").append(i).toString())).image = this.bookImages[gridLayers[1][(this.scrollOffset + i) - gridLayers[0].length][0]];
                    grid.getControl("st0").getChild(0).getControl(new StringBuffer().append("sl").append(i).toString()).textColor = 16777215;
                    grid.getControl("st0").getChild(0).getControl(new StringBuffer().append("sl").append(i).toString()).shadowColor = 6697728;
                    if (KartGame.getInstance().board.visitFlags[0][(this.scrollOffset + i) - gridLayers[0].length] == 1) {
                        ((GridSlot) grid.getControl("st0").getChild(0).getControl(new StringBuffer().append("sl").append(i).toString())).label = "已售";
                    } else {
                        ((GridSlot) grid.getControl("st0").getChild(0).getControl(new StringBuffer().append("sl").append(i).toString())).label = null;
                        ((GridSlot) grid.getControl("st0").getChild(0).getControl(new StringBuffer().append("sl").append(i).toString())).setSelected(0);
                    }
                }
            } else if (i < max) {
                ((GridSlot) grid.getControl("st0").getChild(0).getControl(new StringBuffer().append("sl").append(i).toString())).image = this.bookImages[gridLayers[1][(this.scrollOffset + i) - gridLayers[0].length][0]];
                grid.getControl("st0").getChild(0).getControl(new StringBuffer().append("sl").append(i).toString()).textColor = 16777215;
                grid.getControl("st0").getChild(0).getControl(new StringBuffer().append("sl").append(i).toString()).shadowColor = 6697728;
                if (KartGame.getInstance().board.visitFlags[0][(this.scrollOffset + i) - gridLayers[0].length] == 1) {
                    ((GridSlot) grid.getControl("st0").getChild(0).getControl(new StringBuffer().append("sl").append(i).toString())).label = "已售";
                } else {
                    ((GridSlot) grid.getControl("st0").getChild(0).getControl(new StringBuffer().append("sl").append(i).toString())).label = null;
                    ((GridSlot) grid.getControl("st0").getChild(0).getControl(new StringBuffer().append("sl").append(i).toString())).setSelected(0);
                }
            } else {
                ((GridSlot) grid.getControl("st0").getChild(0).getControl(new StringBuffer().append("sl").append(i).toString())).image = null;
                ((GridSlot) grid.getControl("st0").getChild(0).getControl(new StringBuffer().append("sl").append(i).toString())).label = null;
                ((GridSlot) grid.getControl("st0").getChild(0).getControl(new StringBuffer().append("sl").append(i).toString())).setSelected(0);
            }
        }
    }

    private void openShop() {
        this.gridLayers = new short[2][][];
        GameDataLoader loader;
        if ((loader = GameDataLoader.getInstance()).load(new StringBuffer().append(this.paths[3]).append("shop").toString(), "2d")) {
            this.gridLayers[0] = loader.grid2d;
            loader.reset();
            this.gridLayers[1] = KartGame.getInstance().dressData;
        }
        if (this.bookImages == null) {
            this.bookImages = ResourceManager.loadImages("icons", 38);
        }
        this.scrollOffset = 0;
        this.cursor = 0;
        this.buyStep = (byte) 0;
        setSmsCode("515905");
        setStatusText(210);
        WidgetGroup grid = findLayer("grid");
        if (grid != null) {
            grid.getControl("st0").getChild(0).getControl("st0").setCornerRadius(7);
            grid.getControl("st0").getChild(0).getControl("st1").setCornerRadius(7);
            grid.getControl("st0").getChild(0).getControl("st4").setCornerRadius(7);
            ((Widget2) grid.getControl("st0").getChild(0).getControl("sl16")).visible = false;
            ((Widget2) grid.getControl("st0").getChild(0).getControl("sl17")).visible = false;
            ((Widget2) grid.getControl("st0").getChild(0).getControl("sl18")).visible = false;
            ((Widget2) grid.getControl("st0").getChild(0).getControl("sl19")).visible = false;
            ((ScrollBar) grid.getControl("st0").getChild(0).getControl("sb0")).setFrameCount(9);
            grid.getControl("st5").setDigits(106, "1617", 13, 13);
            grid.getControl("st6").setDigits(112, new StringBuffer().append("").append(KartGame.getInstance().board.score).toString(), 7, 10);
            int x1 = ((this.cursor - this.scrollOffset) % 4) * 31 + 25;
            int y1 = 63 + ((this.cursor - this.scrollOffset) / 4) * 31;
            grid.getControl("st3").setLayout(2);
            grid.getControl("st3").setLeft(x1);
            grid.getControl("st3").setTop(y1);
            int x2 = 16 + ((this.cursor - this.scrollOffset) % 4) * 10;
            int y2 = 12 + y1;
            grid.getControl("st2").setLeft(x2);
            grid.getControl("st2").setTop(y2);
            grid.getControl("st4").setLeft(x2);
            grid.getControl("st4").setTop(y2);
            ((Widget2) grid.getControl("st2")).visible = true;
            ((Widget2) grid.getControl("st3")).visible = true;
            ((Widget2) grid.getControl("st4")).visible = true;
            refreshSlots();
            showItemDetail((byte) this.gridLayers[0][0][2], true, (byte) 6);
            ((Widget2) grid.getControl("st7")).visible = true;
            grid.getControl("st7").shadowColor = 4533454;
            grid.getControl("st7").textColor = 16777215;
            grid.getControl("st7").setText(formatPair((int) KartGame.getInstance().stoneData[this.gridLayers[0][0][2]][15], (int) KartGame.getInstance().stoneData[this.gridLayers[0][0][2]][14]));
        }
        setScreenVisible("grid", true);
    }

    private void handleShopInput() {
        WidgetGroup grid = findLayer("grid");
        if (this.confirmPending2) {
            if (isKeyPressed(983072)) {
                closeMessageBox();
                this.confirmPending2 = false;
            }
        } else if (((Widget2) findLayer("mb")).visible) {
            if (isKeyPressed(196640)) {
                if (isConfirmed()) {
                    if (this.buyStep == 0 && this.cursor < this.gridLayers[0].length) {
                        short[][] it = KartGame.getInstance().stoneData;
                        if (this.buyToggle == 0) {
                            this.buyToggle = (byte) 1;
                            this.lastTick = this.selectedItem;
                            closeMessageBox();
                            if (this.lastTick > 0) {
                                this.tickCount = it[this.gridLayers[0][this.cursor][2]][6] * this.lastTick;
                                openMessageBox(new StringBuffer().append("花费").append(this.tickCount).append("金币购买").append(this.lastTick).append("个").append(getString(it[this.gridLayers[0][this.cursor][2]][2])).append(getString(it[this.gridLayers[0][this.cursor][2]][1])).toString(), (byte) 1);
                            }
                        } else if (this.buyToggle == 1) {
                            this.buyToggle = (byte) 0;
                            closeMessageBox();
                            if (KartGame.getInstance().board.score >= this.tickCount) {
                                KartGame.getInstance().board.updateItem(this.gridLayers[0][this.cursor][2], this.lastTick);
                                KartGame.getInstance().board.score -= this.tickCount;
                                KartGame.getInstance().board.save();
                                grid.getControl("st6").setDigits(112, new StringBuffer().append("").append(KartGame.getInstance().board.score).toString(), 7, 10);
                                openMessageBox(formatString(25, new StringBuffer().append(getString(it[this.gridLayers[0][this.cursor][2]][2])).append(getString(it[this.gridLayers[0][this.cursor][2]][1])).toString()), (byte) 0);
                            } else {
                                openMessageBox(getString(211), (byte) 0);
                                this.confirmPending = true;
                            }
                        }
                    } else if (this.buyStep == 0) {
                        closeMessageBox();
                        this.tickCount = this.gridLayers[1][this.cursor - this.gridLayers[0].length][7];
                        if (KartGame.getInstance().board.score >= this.tickCount) {
                            KartGame.getInstance().board.collectCoin(this.gridLayers[1][this.cursor - this.gridLayers[0].length][0]);
                            KartGame.getInstance().board.score -= this.tickCount;
                            KartGame.getInstance().board.save();
                            grid.getControl("st6").setDigits(112, new StringBuffer().append("").append(KartGame.getInstance().board.score).toString(), 7, 10);
                            refreshSlots();
                            this.buyStep = (byte) 1;
                            openMessageBox(getString(269), (byte) 1);
                        } else {
                            openMessageBox(getString(211), (byte) 0);
                            this.confirmPending = true;
                        }
                    } else if (this.buyStep == 1) {
                        closeMessageBox();
                        int tmpIndex = this.cursor - this.gridLayers[0].length;
                        KartGame.getInstance().board.startNode = (short) tmpIndex;
                        this.confirmPending2 = true;
                        this.buyStep = (byte) 0;
                        openMessageBox(getString(256), (byte) 0);
                        KartGame.getInstance().board.save();
                    }
                } else {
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
            if (this.cursor < (this.gridLayers[0].length + this.gridLayers[1].length) - 1) {
                this.cursor++;
            }
            if (this.cursor - this.scrollOffset >= 16) {
                this.scrollOffset += 4;
                refreshSlots();
            }
            ((ScrollBar) grid.getControl("st0").getChild(0).getControl("sb0")).setIndex(this.cursor / 4);
            if (this.cursor < this.gridLayers[0].length) {
                updateCursor(this.gridLayers[0][this.cursor][2]);
                showItemDetail((byte) this.gridLayers[0][this.cursor][2], true, (byte) 6);
                grid.getControl("st7").setText(formatPair((int) KartGame.getInstance().stoneData[this.gridLayers[0][this.cursor][2]][15], (int) KartGame.getInstance().stoneData[this.gridLayers[0][this.cursor][2]][14]));
            } else {
                updateCursor(this.gridLayers[1][this.cursor - this.gridLayers[0].length][0]);
                showCellDetail((byte) (this.cursor - this.gridLayers[0].length), true);
                grid.getControl("st7").setText(getString((int) this.gridLayers[1][this.cursor - this.gridLayers[0].length][8]));
            }
        } else if (isKeyPressed(16400)) {
            if (this.cursor > 0) {
                this.cursor--;
            }
            if (this.cursor < this.scrollOffset) {
                this.scrollOffset -= 4;
                refreshSlots();
            }
            ((ScrollBar) grid.getControl("st0").getChild(0).getControl("sb0")).setIndex(this.cursor / 4);
            if (this.cursor < this.gridLayers[0].length) {
                updateCursor(this.gridLayers[0][this.cursor][2]);
                showItemDetail((byte) this.gridLayers[0][this.cursor][2], true, (byte) 6);
                grid.getControl("st7").setText(formatPair((int) KartGame.getInstance().stoneData[this.gridLayers[0][this.cursor][2]][15], (int) KartGame.getInstance().stoneData[this.gridLayers[0][this.cursor][2]][14]));
            } else {
                updateCursor(this.gridLayers[1][this.cursor - this.gridLayers[0].length][0]);
                showCellDetail((byte) (this.cursor - this.gridLayers[0].length), true);
                grid.getControl("st7").setText(getString((int) this.gridLayers[1][this.cursor - this.gridLayers[0].length][8]));
            }
        } else if (isKeyPressed(4100)) {
            if (this.cursor >= 4) {
                this.cursor -= 4;
                ((ScrollBar) grid.getControl("st0").getChild(0).getControl("sb0")).stepBack();
            }
            if (this.cursor < this.scrollOffset) {
                this.scrollOffset -= 4;
                refreshSlots();
            }
            if (this.cursor < this.gridLayers[0].length) {
                updateCursor(this.gridLayers[0][this.cursor][2]);
                showItemDetail((byte) this.gridLayers[0][this.cursor][2], true, (byte) 6);
                grid.getControl("st7").setText(formatPair((int) KartGame.getInstance().stoneData[this.gridLayers[0][this.cursor][2]][15], (int) KartGame.getInstance().stoneData[this.gridLayers[0][this.cursor][2]][14]));
            } else {
                updateCursor(this.gridLayers[1][this.cursor - this.gridLayers[0].length][0]);
                showCellDetail((byte) (this.cursor - this.gridLayers[0].length), true);
                grid.getControl("st7").setText(getString((int) this.gridLayers[1][this.cursor - this.gridLayers[0].length][8]));
            }
        } else if (isKeyPressed(8448)) {
            if (this.cursor < (this.gridLayers[0].length + this.gridLayers[1].length) - 4) {
                this.cursor += 4;
                ((ScrollBar) grid.getControl("st0").getChild(0).getControl("sb0")).stepForward();
            } else {
                // Jump to the last item when a full row down is not available
                this.cursor += ((this.gridLayers[0].length + this.gridLayers[1].length) - this.cursor) - 1;
                ((ScrollBar) grid.getControl("st0").getChild(0).getControl("sb0")).stepForward();
            }
            if (this.cursor - this.scrollOffset >= 16) {
                this.scrollOffset += 4;
                refreshSlots();
            }
            if (this.cursor < this.gridLayers[0].length) {
                updateCursor(this.gridLayers[0][this.cursor][2]);
                showItemDetail((byte) this.gridLayers[0][this.cursor][2], true, (byte) 6);
                grid.getControl("st7").setText(formatPair((int) KartGame.getInstance().stoneData[this.gridLayers[0][this.cursor][2]][15], (int) KartGame.getInstance().stoneData[this.gridLayers[0][this.cursor][2]][14]));
            } else {
                updateCursor(this.gridLayers[1][this.cursor - this.gridLayers[0].length][0]);
                showCellDetail((byte) (this.cursor - this.gridLayers[0].length), true);
                grid.getControl("st7").setText(getString((int) this.gridLayers[1][this.cursor - this.gridLayers[0].length][8]));
            }
        } else if (isKeyPressed(786432)) {
            onCommand((byte) 80);
        } else if (isKeyPressed(196640)) {
            if (this.cursor < this.gridLayers[0].length) {
                byte level;
                if ((level = KartGame.getInstance().board.getItemLevel(this.gridLayers[0][this.cursor][2])) < 99) {
                    openPicker(1, 99 - level, (byte) 2);
                } else {
                    openMessageBox("已达携带上限", (byte) 0);
                }
            } else if (KartGame.getInstance().board.visitFlags[0][this.cursor - this.gridLayers[0].length] == 1) {
                openMessageBox(getString(255), (byte) 0);
            } else {
                openMessageBox(formatString(254, getString((int) this.gridLayers[1][this.cursor - this.gridLayers[0].length][1])), (byte) 1);
            }
        }
        drawClouds();
    }

    private void handleMenuKeys(int tick) {
        WidgetGroup grid = findLayer("grid");
        if (((Widget2) findLayer("mb")).visible) {
            if (isKeyPressed(196640)) {
                closeMessageBox();
                if (!((Widget2) findLayer("syn")).visible) {
                    ((Widget2) grid.getControl("st2")).visible = true;
                    ((Widget2) grid.getControl("st3")).visible = true;
                    ((Widget2) grid.getControl("st4")).visible = true;
                }
                if (this.awaitingConfirm) {
                    this.awaitingConfirm = false;
                    this.saveSlot = this.carIds[this.cursor];
                    onCommand((byte) 115);
                } else if (this.confirmPending) {
                    this.confirmPending = false;
                    onCommand((byte) 114);
                }
            }
        } else if (((Widget2) findLayer("tuto")).visible) {
            // Blink the tutorial prompt every 500 ms
            if (this.tutorialTimer < 0 || this.tutorialTimer >= 1000) {
                this.tutorialTimer = (short) 0;
            } else if (this.tutorialTimer < 1000) {
                this.tutorialTimer = (short) (this.tutorialTimer + tick);
                if ((this.tutorialTimer / 500) % 2 == 1) {
                    ((Widget2) findLayer("tuto").getControl("st4")).visible = true;
                } else {
                    ((Widget2) findLayer("tuto").getControl("st4")).visible = false;
                }
            }
            if (isKeyPressed(196640)) {
                ((Widget2) findLayer("tuto").getControl("ta3")).visible = false;
                setScreenVisible("tuto", false);
            }
        } else if (((Widget2) findLayer("syn")).visible) {
            if (isKeyPressed(196640)) {
                if (this.canSynthesize && KartGame.getInstance().board.score >= 200) {
                    short[] value = KartGame.getInstance().stoneData[this.carIds[this.cursor]];
                    // Consume the recipe ingredients stored as (item, count) pairs
                    for (int i2 = 16; i2 < 24; i2 += 2) {
                        KartGame.getInstance().board.updateItem(value[i2], -value[i2 + 1]);
                    }
                    KartGame.getInstance().board.updateItem(this.carIds[this.cursor], 1);
                    KartGame.getInstance().board.score -= 200;
                    KartGame.getInstance().board.stats[4]++;
                    KartGame.getInstance().board.save();
                    grid.getControl("st6").setDigits(112, new StringBuffer().append("").append(KartGame.getInstance().board.score).toString(), 7, 10);
                    setScreenVisible("syn", false);
                    openMessageBox(formatString(213, new StringBuffer().append(getString((int) value[2])).append(getString((int) value[1])).toString()), (byte) 0);
                    if (KartGame.getInstance().board.slotData[3] == 0) {
                        WidgetGroup tuto = findLayer("tuto");
                        tuto.getControl("st0").getChild(0).getControl("st0").setCornerRadius(7);
                        tuto.getControl("st0").getChild(0).getControl("st1").setCornerRadius(7);
                        tuto.getControl("st0").getChild(0).getControl("st4").setCornerRadius(7);
                        tuto.getControl("st0").getChild(0).getControl("st6").setDigits(4, "1516", 13, 12);
                        tuto.getControl("ta3").textColor = 6375110;
                        tuto.getControl("ta3").setText(getString(237));
                        ((Widget2) tuto.getControl("ta3")).visible = true;
                        ((Widget2) tuto.getControl("st4")).visible = false;
                        tuto.getControl("st4").textColor = 6375110;
                        tuto.getControl("st4").setText("按\"5\"键继续");
                        for (int i4 = 0; i4 < 3; i4++) {
                            ((Widget2) tuto.getControl(new StringBuffer().append("st").append(i4 + 1).toString())).visible = false;
                            ((Widget2) tuto.getControl(new StringBuffer().append("ta").append(i4).toString())).visible = false;
                        }
                        setScreenVisible("tuto", true);
                        KartGame.getInstance().board.slotData[3] = 1;
                        KartGame.getInstance().board.save();
                        this.tutorialTimer = (short) -1;
                        this.progress = (byte) 0;
                    }
                } else if (this.canSynthesize) {
                    if (KartGame.getInstance().board.score < 200) {
                        openMessageBox(getString(211), (byte) 0);
                        this.confirmPending = true;
                    }
                } else {
                    openMessageBox(getString(212), (byte) 0);
                    this.awaitingConfirm = true;
                }
            } else if (isKeyPressed(786432)) {
                setScreenVisible("syn", false);
                ((Widget2) grid.getControl("st2")).visible = true;
                ((Widget2) grid.getControl("st3")).visible = true;
                ((Widget2) grid.getControl("st4")).visible = true;
            }
        } else if (isKeyPressed(32832)) {
            if (this.cursor < 41) {
                this.cursor++;
            }
            if (this.cursor - this.scrollOffset >= 16) {
                this.scrollOffset += 4;
                refreshSlots2();
            }
            ((ScrollBar) grid.getControl("st0").getChild(0).getControl("sb0")).setIndex(this.cursor / 4);
            updateCursor((byte) this.carIds[this.cursor]);
            showItemDetail((byte) this.carIds[this.cursor], true, (byte) 8);
        } else if (isKeyPressed(16400)) {
            if (this.cursor > 0) {
                this.cursor--;
            }
            if (this.cursor < this.scrollOffset) {
                this.scrollOffset -= 4;
                refreshSlots2();
            }
            ((ScrollBar) grid.getControl("st0").getChild(0).getControl("sb0")).setIndex(this.cursor / 4);
            updateCursor((byte) this.carIds[this.cursor]);
            showItemDetail((byte) this.carIds[this.cursor], true, (byte) 8);
        } else if (isKeyPressed(4100)) {
            if (this.cursor >= 4) {
                this.cursor -= 4;
                ((ScrollBar) grid.getControl("st0").getChild(0).getControl("sb0")).stepBack();
            }
            if (this.cursor < this.scrollOffset) {
                this.scrollOffset -= 4;
                refreshSlots2();
            }
            updateCursor((byte) this.carIds[this.cursor]);
            showItemDetail((byte) this.carIds[this.cursor], true, (byte) 8);
        } else if (isKeyPressed(8448)) {
            if (this.cursor < 38) {
                this.cursor += 4;
                ((ScrollBar) grid.getControl("st0").getChild(0).getControl("sb0")).stepForward();
            }
            if (this.cursor - this.scrollOffset >= 16) {
                this.scrollOffset += 4;
                refreshSlots2();
            }
            updateCursor((byte) this.carIds[this.cursor]);
            showItemDetail((byte) this.carIds[this.cursor], true, (byte) 8);
        } else if (isKeyPressed(786432)) {
            onCommand((byte) 80);
        } else if (isKeyPressed(196640)) {
            if (KartGame.getInstance().stoneData[this.carIds[this.cursor]][8] <= KartGame.getInstance().board.getRetryPenalty(false)) {
                showSynthesis(this.carIds[this.cursor]);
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
}
