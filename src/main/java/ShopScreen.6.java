import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ShopScreen extends BaseScreen {
    private boolean confirmPending;
    private boolean awaitingConfirm;
    private int[][] palette;
    private Image astroImages[];
    private boolean effectActive;
    private short cursorX;
    private short cursorY;
    private short savedIndex = 0;
    private short[] cursorPositions;
    private byte scrollOffset;
    private short tutorialTimer;
    private byte lastTick = 0;

    private void updateFrame(int dt)
    {
        Graphics g = this.graphics;
        /* ---- 教程场景 ---- */
        if (((Widget2) findLayer("tuto")).visible)
        {
            if (tutorialTimer >= 0 && tutorialTimer < 1000)
            {
                if (tutorialTimer < 1000)
                {
                    tutorialTimer += dt;
                    if (tutorialTimer / 500 % 2 == 1) { ((Widget2) findLayer("tuto").getControl("st4")).visible = true; }
                    else { ((Widget2) findLayer("tuto").getControl("st4")).visible = false; }
                }
            }
            else { tutorialTimer = 0; }
            if (isKeyPressed(196640))
            {
                if (progress == 0)
                {
                    findLayer("tuto").getControl("ta3").setText(getString(228));
                    progress += 1;
                }
                else
                {
                    ((Widget2) findLayer("tuto").getControl("ta3")).visible = false;
                    setScreenVisible("tuto", false);
                }
            }
        }
        /* ---- 宝石选择列表 ---- */
        else if (((Widget2) findLayer("stse")).visible)
        {
            if (((Widget2) findLayer("mb")).visible)
            {
                if (isKeyPressed(196640))
                {
                    if (isConfirmed())
                    {
                        KartGame.getInstance().board.setNodeItem((int) tutorialStep, cursorPositions[savedIndex]);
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
                    short aindex;

                    if ((aindex = KartGame.getInstance().stoneData[cursorPositions[progress]][15]) >= 82 && aindex < 86) { desc = desc + formatStringWithString((int) aindex, getString(69
                                        + (int) KartGame.getInstance().stoneData[cursorPositions[progress]][14])); }
                    else if (aindex == 88) { desc = desc + getString((int) aindex); }
                    else { desc = desc + formatStringWithInt((int) aindex, (int) KartGame.getInstance().stoneData[cursorPositions
                                            [progress]][14]); }
                    findLayer("astro").getControl("ta0").setText(desc);
                }
                else if (isKeyPressed(8448))
                {
                    if (progress < cursorPositions.length - 1)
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
                    short aindex;

                    if ((aindex = KartGame.getInstance().stoneData[cursorPositions[progress]][15]) >= 82 && aindex < 86) { desc = desc + formatStringWithString((int) aindex, getString(69
                                        + (int) KartGame.getInstance().stoneData[cursorPositions[progress]][14])); }
                    else if (aindex == 88) { desc = desc + getString((int) aindex); }
                    else { desc = desc + formatStringWithInt((int) aindex, (int) KartGame.getInstance().stoneData[cursorPositions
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
                    if (KartGame.getInstance().board.nodes[tutorialStep][6] >= 0)
                    {
                        savedIndex = progress;
                        openMessageBox("替换宝石将使原宝石消失是否替换", (byte) 1);
                    }
                    else
                    {
                        KartGame.getInstance().board.setNodeItem((int) tutorialStep, cursorPositions[progress]);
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
        else if (((Widget2) findLayer("mb")).visible)
        {
            if (isKeyPressed(196640))
            {
                if (isConfirmed())
                {
                    KartGame.getInstance().board.nodes[tutorialStep][6] = -2;
                    KartGame.getInstance().board.score
                            -= (int) KartGame.getInstance().board.nodes[tutorialStep][3];
                    KartGame.getInstance().board.save();
                    findLayer("astro").getControl("st2").setDigits(112, "" + KartGame.getInstance().board.score, 7, 10);
                    showStarInfo();
                    effectActive = true;
                    progress = 0;
                }
                closeMessageBox();
                if (confirmPending)
                {
                    confirmPending = false;
                    onCommand((byte) 114);
                }
            }
        }
        /* ---- 移动光标 ---- */
        else if (keyHeld(62430))
        {
            if (keyHeld(16400))
            { if (cursorX > 20) { cursorX -= 4; } }
            else if (keyHeld(32832))
            { if (cursorX < getScreenWidth() - 20) { cursorX += 4; } }
            else if (keyHeld(4100))
            { if (cursorY > 60) { cursorY -= 4; } }
            else if (keyHeld(8448))
            { if (cursorY < getScreenHeight() - 90) { cursorY += 4; } }
            else if (keyHeld(2))
            {
                if (cursorX > 20) { cursorX -= 3; }
                if (cursorY > 60) { cursorY -= 3; }
            }
            else if (keyHeld(8))
            {
                if (cursorX < getScreenWidth() - 20) { cursorX += 3; }
                if (cursorY > 60) { cursorY -= 3; }
            }
            else if (keyHeld(128))
            {
                if (cursorX > 20) { cursorX -= 3; }
                if (cursorY < getScreenHeight() - 90) { cursorY += 3; }
            }
            else if (keyHeld(512))
            {
                if (cursorX < getScreenWidth() - 20) { cursorX += 3; }
                if (cursorY < getScreenHeight() - 90) { cursorY += 3; }
            }
        }
        /* ---- 松开方向键：光标吸附到最近的节点 ---- */
        else if (keyReleased(62430))
        {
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
                if ((int) KartGame.getInstance().board.nodes[tutorialStep][1] != -1 &&
                                        KartGame.getInstance().board.nodes[(int) KartGame.getInstance().board.nodes
                                        [tutorialStep][1]][6] == -1)
                {
                    openMessageBox(getString(201), (byte) 0);
                }
                else if (KartGame.getInstance().board.score >= (int) KartGame.getInstance().board.nodes[tutorialStep][3])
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
                scrollOffset = 0;
                progress = 0;
                refreshItemList(true);
            }
        }
        else if (isKeyPressed(786432))
        {
            if (difficulty == 5)
            {
                onCommand((byte) 112);
            }
            else
            {
                onCommand((byte) 80);
            }
        }
        /* ---- 绘制 ---- */
        showTutorialPage();
        KartGame.getInstance().board.paint(g);
        g.drawImage(ResourceManager.getInstance().getImage(6), (int) cursorX, (int) cursorY, 20);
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
            if ((int) KartGame.getInstance().board.nodes[tutorialStep][2] == 5 &&
                    KartGame.getInstance().board.slotData[1] == 0)
            {
                KartGame.getInstance().board.slotData[1] = 1;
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
                ((Widget2) tuto.getControl("ta3")).visible = true;
                ((Widget2) tuto.getControl("st4")).visible = false;
                tuto.getControl("st4").textColor = 6375110;
                tuto.getControl("st4").setText("按\"5\"键继续");
                for (int i = 0; i < 3; i++)
                {
                    ((Widget2) tuto.getControl("st" + (i + 1))).visible = false;
                    ((Widget2) tuto.getControl("ta" + i)).visible = false;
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
    private void refreshItemList(boolean openGrid)
    {
        if (openGrid)
        {
            cursorPositions = KartGame.getInstance().board.getFrameCells((int) KartGame.getInstance().board.nodes
                                    [tutorialStep][2]);
            if (cursorPositions == null)
            {
                openMessageBox(getString(203), (byte) 0);
                return;
            }
            setStatusText(2);
            setScreenVisible("stse", true);
        }

        int mapId;
        WidgetGroup shopScreen = findLayer("stse");
        for (int i = 0; i < 4; i++)
        {
            int base = 2 + i * 2;

            if (i >= cursorPositions.length)
            {
                shopScreen.getControl("st" + base).setFrameAt(0, -1);
                shopScreen.getControl("st" + (base + 1)).setText(null);
            }
            else
            {
                shopScreen.getControl("st" + base).setFrameAt(0, (int) KartGame.getInstance().
                    stoneData[cursorPositions[scrollOffset + i]][3]);
                shopScreen.getControl("st" + (base + 1)).textColor = 65433;
                shopScreen.getControl("st" + (base + 1)).shadowColor = 13311;
                shopScreen.getControl("st" + (base + 1)).setText(
                    getString((int) KartGame.getInstance().stoneData[cursorPositions[scrollOffset + i]][2])
                    + getString((int) KartGame.getInstance().stoneData[cursorPositions[scrollOffset + i]][1]));
            }
        }

        String desc = "";
        if ((mapId = (int) KartGame.getInstance().stoneData[cursorPositions
                [progress]][15]) >= 82 && mapId < 86)
        {
            desc = desc + formatStringWithString(mapId, getString(69 + (int) KartGame.getInstance()
                                .stoneData[cursorPositions[progress]][14]));
        }
        else if (mapId == 88)
        {
            desc = desc + getString(mapId);
        }
        else
        {
            desc = desc + formatStringWithInt(mapId, (int) KartGame.getInstance()
                                .stoneData[cursorPositions[progress]][14]);
        }
        findLayer("astro").getControl("ta0").setText(desc);
        selectButton("stse", progress - (int) scrollOffset);
    }

    /**
     * 查找离光标最近的节点
     */
    private void findNearestSlot()
    {
        int minSquaredDist;

        minSquaredDist = '\uffff';

        for (byte i = 0; i < KartGame.getInstance().board.nodes.length; i++)
        {
            int dest = MathUtil.isqrt(
                    (cursorX - (int) KartGame.getInstance().board.nodes[i][4])
                            * (cursorX - (int) KartGame.getInstance().board.nodes[i][4]) +
                            (cursorY - (int) KartGame.getInstance().board.nodes[i][5])
                                    * (cursorY - (int) KartGame.getInstance().board.nodes[i][5]));
            if (dest < minSquaredDist)
            {
                minSquaredDist = dest;
                tutorialStep = (byte) i;
            }
        }
    }

    /**
     * 打开我的背包页面
     */
    private void openGrid()
    {
        WidgetGroup grid;
        scrollOffset = 0;
        tutorialStep = 0;
        setSmsCode("0239");
        setStatusText(209);
        if ((grid = findLayer("grid")) != null)
        {
            grid.getControl("st0").getChild(0).getControl("st0").setCornerRadius(7);
            grid.getControl("st0").getChild(0).getControl("st1").setCornerRadius(7);
            grid.getControl("st0").getChild(0).getControl("st4").setCornerRadius(7);
            ((Widget2) grid.getControl("st0").getChild(0).getControl("sl16")).visible =
                    false;
            ((Widget2) grid.getControl("st0").getChild(0).getControl("sl17")).visible =
                    false;
            ((Widget2) grid.getControl("st0").getChild(0).getControl("sl18")).visible =
                    false;
            ((Widget2) grid.getControl("st0").getChild(0).getControl("sl19")).visible =
                    false;
            ((ScrollBar) grid.getControl("st0").getChild(0).getControl("sb0"))
                    .setFrameCount(13);
            grid.getControl("st5").setDigits(106, "1617", 13, 13);
            grid.getControl("st6").setDigits(112, "" + KartGame.getInstance().board.score, 7, 10);
            if (KartGame.getInstance().board.ownedItems[0][0] == -1)
            {
                /* 背包为空 */
                ((Widget2) grid.getControl("st2")).visible = false;
                ((Widget2) grid.getControl("st3")).visible = false;
                ((Widget2) grid.getControl("st4")).visible = false;
                ((Widget2) grid.getControl("st7")).visible = false;
            }
            else
            {
                int slotX = (tutorialStep - (int) scrollOffset) % 4 * 31 + 25;
                int slotY = (tutorialStep - (int) scrollOffset) / 4 * 31 + 63;
                grid.getControl("st3").setLayout(2);
                grid.getControl("st3").setLeft(slotX);
                grid.getControl("st3").setTop(slotY);
                int labelX = (tutorialStep - (int) scrollOffset) % 4 * 10 + 16;
                grid.getControl("st2").setLeft(labelX);
                grid.getControl("st2").setTop(slotY + 12);
                grid.getControl("st4").setLeft(labelX);
                grid.getControl("st4").setTop(slotY + 12);
                ((Widget2) grid.getControl("st2")).visible = true;
                ((Widget2) grid.getControl("st3")).visible = true;
                ((Widget2) grid.getControl("st4")).visible = true;
                ((Widget2) grid.getControl("st7")).visible = false;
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
                        .setImageId(stones[items[scrollOffset + i][0]][3]);
                ((GridSlot) panel.getControl("st0").getChild(0).getControl("sl" + i)).backColor = 6697728;
                ((GridSlot) panel.getControl("st0").getChild(0).getControl("sl" + i)).textColor = 16777215;
                ((GridSlot) panel.getControl("st0").getChild(0).getControl("sl" + i))
                        .setValue(items[scrollOffset + i][1]);
            }
            else
            {
                ((GridSlot) panel.getControl("st0").getChild(0).getControl("sl" + i)).icon = null;
                ((GridSlot) panel.getControl("st0").getChild(0).getControl("sl" + i)).label = null;
                ((GridSlot) panel.getControl("st0").getChild(0).getControl("sl" + i)).setValue(0);
            }
        }
    }

    /**
     * 处理背包网格的按键
     */
    private void handleGridInput()
    {
        WidgetGroup grid = findLayer("grid");
        if (((Widget2) findLayer("mb")).visible)
        {
            if (isKeyPressed(196640))
            {
                if (isConfirmed())
                {
                    byte stoneId = selectedItem;
                    short[][] db = KartGame.getInstance().stoneData;
                    byte[][] items = KartGame.getInstance().board.ownedItems;
                    byte idx = items[tutorialStep][0];
                    KartGame.getInstance().board.updateItem(idx, -stoneId);
                    KartGame.getInstance().board.score += db[idx][7] * stoneId;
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
            openPicker(1, (int) KartGame.getInstance().board.ownedItems[tutorialStep][1],
                    (byte) 2);
        }
        drawClouds();
    }

    /**
     * 显示服装详情
     */
    private void showCellDetail(byte cellIdx, boolean updateLabels)
    {
        short[][] db = KartGame.getInstance().dressData;
        WidgetGroup panel = findLayer("grid").getControl("st4").getChild(0);
        if (updateLabels)
        {
            panel.getControl("st0").textColor = 65433;
            panel.getControl("st0").shadowColor = 13311;
            panel.getControl("st1").setDigits(106, "0304", 13, 13);
            panel.getControl("st3").setDigits(106, "1617", 13, 13);
        }
        panel.getControl("st0").setText(getString((int) db[cellIdx][1]));
        String priceStr = "" + db[cellIdx][7];
        panel.getControl("st4").setDigits(112, priceStr, 7, 10);
        String starStr = "";
        for (int i = 0; i < (int) db[cellIdx][6]; i++)
        {
            starStr = starStr + "12";
        }
        panel.getControl("st5").setDigits(106, starStr, 13, 13);
    }

    /**
     * 显示宝石详情
     */
    private void showItemDetail(byte itemIdx, boolean updateLabels, byte mapIdx)
    {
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
        String priceStr = (mapIdx == 8) ? "200"
                : "" + db[itemIdx][mapIdx];
        panel.getControl("st4").setDigits(112, priceStr, 7, 10);
        String starStr = "";
        for (int j = 0; j < (int) db[itemIdx][5]; j++)
        {
            starStr = starStr + "12";
        }
        panel.getControl("st5").setDigits(106, starStr, 13, 13);
    }

}
