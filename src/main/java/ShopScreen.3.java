import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ShopScreen extends GameScreen {
    private boolean awaitingConfirm;

    private int[][] palette;

    private byte menuState;

    private static final short[] menuTitleIds;

    private static final short[] menuDescIds;

    private static final short[] menuIconFrames;

    private static final short[] menuFrames;

    private Image[] listImages;
    private short[][] chapterData;
    private int pageIndex;
    private int lastKey;
    private int timer2;
    private int viewTop;

    public boolean animating;

    private int scrollOffset2;
    private int frameCounter;
    private short[][] chatScript;
    private byte chatStep;
    private byte subState = 0;

    private void animateMenu(int deltaTime) {
        switch (menuState) {

        case 1:
            // Ring of menu items turning towards the previous entry
            progress += deltaTime;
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
                    menuState = 0;
                    progress = 0;
                    ((Widget2) c.getControl("st0").getChild(0).getControl("st1")).visible = true;
                    ((Widget2) c.getControl("st10")).visible = true;
                }
            }
            break;
        case 3:
            // Ring of menu items turning towards the next entry
            progress += deltaTime;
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
                    ((Widget2) c.getControl("st0").getChild(0).getControl("st1")).visible = true;
                    ((Widget2) c.getControl("st10")).visible = true;
                }
            }
            break;

        case 5:
            // Items spreading out from the centre into the ring
            progress += deltaTime;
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
                ((Widget2) c.getControl("st0").getChild(0).getControl("st1")).visible = true;
                ((Widget2) c.getControl("st10")).visible = true;
            }

            break;

        case 6:
            // Items collapsing into the centre, then the chosen entry is opened
            progress += deltaTime;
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

            if (isKeyPressed(41280)) {
                ((Widget2) findLayer("gamemenu").getControl("st0").getChild(0).getControl("st1")).visible = false;
                ((Widget2) findLayer("gamemenu").getControl("st10")).visible = false;
                menuState = 1;
                progress = 0;
                selectedIndex--;
                if (selectedIndex < 0) {
                    selectedIndex = 5;
                }
            } else if (isKeyPressed(20500)) {
                ((Widget2) findLayer("gamemenu").getControl("st0").getChild(0).getControl("st1")).visible = false;
                ((Widget2) findLayer("gamemenu").getControl("st10")).visible = false;
                menuState = 3;
                progress = 0;
                selectedIndex++;
                if (selectedIndex == 6) {
                    selectedIndex = 0;
                }
            } else if (isKeyPressed(196640)) {
                ((Widget2) findLayer("gamemenu").getControl("st0").getChild(0).getControl("st1")).visible = false;
                ((Widget2) findLayer("gamemenu").getControl("st10")).visible = false;
                menuState = 6;
                progress = 0;
            } else if (isKeyPressed(786432)) {
                ((Widget2) findLayer("gamemenu").getControl("st0").getChild(0).getControl("st1")).visible = false;
                ((Widget2) findLayer("gamemenu").getControl("st10")).visible = false;
                menuState = 6;
                progress = 0;
                selectedIndex = -1;
            }

            break;
        }

        showTutorialPage();
    }

    private void initMenu() {
        difficulty = 1;
        selectedIndex = 0;

        setSmsCode("20212223");

        WidgetGroup mainmenu = null;

        if ((mainmenu = findLayer("etor")) != null) {

            for (int i = 0; i < 2; i++) {

                mainmenu.getControl("st" + i).getChild(0)
                        .getControl("st0").setCornerRadius(7);

                mainmenu.getControl("st" + i).getChild(0)
                        .getControl("st1").setCornerRadius(7);

                mainmenu.getControl("st" + i).getChild(0)
                        .getControl("st4").setCornerRadius(7);

                ((Widget2) mainmenu.getControl("st" + i).getChild(0)
                        .getControl("st5")).visible = false;

                ((Widget2) mainmenu.getControl("st" + i).getChild(0)
                        .getControl("st7")).visible = false;

                mainmenu.getControl("st" + i).getChild(0)
                        .getControl("st9").textColor = 0x33ccff;

                mainmenu.getControl("st" + i).getChild(0)
                        .getControl("st9").shadowColor = 0x6699ff;

                mainmenu.getControl("st" + i).getChild(0)
                        .getControl("st9").setText(getString(27 + i));
            }

            selectButton("etor", selectedIndex);
        }

        setScreenVisible("etor", true);
    }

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
                KartGame.getInstance().board.chapter = 0;
                KartGame.getInstance().board.stage = 0;
            }

            onCommand((byte) 32);
        }

        showTutorialPage();
    }

    private void showZodiacMap() {
        difficulty = 1;
        speedLevel = 0;

        if (listImages == null) {
            listImages = ResourceManager.loadImages("zodiac", 14);
        }

        if (chapterData == null) {

            GameDataLoader dataLoader = GameDataLoader.getInstance();

            if (dataLoader.load(dataPaths[3] + "zodiac", "2d")) {
                chapterData = dataLoader.grid2d;
                dataLoader.reset();
            }

            byte chapter = KartGame.getInstance().board.chapter;
            int x = chapter == 0 ? chapter : (chapter - 1) * 5;

            pageIndex = chapterData[x][1]
                    + (listImages[chapterData[x][0]].getWidth() >> 1);
            lastKey = chapterData[x][2]
                    + (listImages[chapterData[x][0]].getHeight() >> 1);
            timer2 = chapterData[x][1] - (getScreenWidth() >> 1);
            viewTop = chapterData[x][2] - (getScreenHeight() >> 1);

            if (timer2 < 0) {
                timer2 = 0;
            }

            if (viewTop < 0) {
                viewTop = 0;
            }
        }

        progress = 0;
        coinCount = KartGame.getInstance().board.chapter;

        WidgetGroup c = findLayer("chat");
        c.getControl("st2").textColor = 0xffffff;
        c.getControl("st5").textColor = 0xffffff;
        c.getControl("ta0").textColor = 0xffffff;
        c.getControl("ta0").playMode = WrappedText.defaultMode;

        loadChat("story", KartGame.getInstance().board.chapter);

    }

    private void updateZodiacAnimation(int deltaTime) {
        showTutorialPage();

        if (animating) {

            progress += deltaTime;

            if (progress < 1000) {

                int x = pageIndex + scrollOffset2 * progress / 1000;
                int y = lastKey + frameCounter * progress / 1000;
                // Scroll the view to keep the marker on screen
                if (x - timer2 > getScreenWidth() >> 1) {
                    timer2 += 4;
                } else if (x - timer2 < 40) {
                    timer2 -= 4;
                }

                if (y - viewTop > getScreenHeight() >> 1) {
                    viewTop += 2;
                } else if (y - viewTop < 30) {
                    viewTop -= 2;
                }

                for (int i = 0; i < chapterData.length; i++) {

                    int screenX = chapterData[i][1] - timer2;
                    int screenY = chapterData[i][2] - viewTop;

                    if (screenX >= -listImages[chapterData[i][0]].getWidth()
                            && screenX < getScreenWidth()
                            && screenY >= -listImages[chapterData[i][0]].getHeight()
                            && screenY < getScreenHeight()) {
                        graphics.drawImage(listImages[chapterData[i][0]], screenX,
                                screenY, Graphics.TOP | Graphics.LEFT);
                    }
                }
                graphics.drawImage(listImages[13], x - timer2, y - viewTop,
                        Graphics.VCENTER | Graphics.HCENTER);

            } else {
                int x = pageIndex + scrollOffset2;
                int y = lastKey + frameCounter;
                if (y - viewTop > getScreenHeight() >> 1) {
                    viewTop += 4;
                } else if (y - viewTop < 30) {
                    viewTop -= 4;
                } else {
                    lastKey += frameCounter;
                    y = lastKey;
                    lastKey -= frameCounter;
                }

                if (x - timer2 > getScreenWidth() >> 1) {
                    timer2 += 4;
                } else if (x - timer2 < 40) {
                    timer2 -= 4;
                } else {
                    // Marker reached its target and the view has caught up
                    progress = 0;
                    animating = false;
                    chatStep++;
                    playChat();
                    x = pageIndex + scrollOffset2;
                    pageIndex += scrollOffset2;
                    y = lastKey + frameCounter;
                    lastKey += frameCounter;
                }

                for (int i = 0; i < chapterData.length; i++) {

                    int screenX = chapterData[i][1] - timer2;
                    int screenY = chapterData[i][2] - viewTop;

                    if (screenX >= -listImages[chapterData[i][0]].getWidth()
                            && screenX < getScreenWidth()
                            && screenY >= -listImages[chapterData[i][0]].getHeight()
                            && screenY < getScreenHeight()) {
                        graphics.drawImage(listImages[chapterData[i][0]], screenX,
                                screenY, Graphics.TOP | Graphics.LEFT);
                    }
                }
                graphics.drawImage(listImages[13], x - timer2, y - viewTop,
                        Graphics.VCENTER | Graphics.HCENTER);
            }
        } else {
            for (int i = 0; i < chapterData.length; i++) {
                int screenX = chapterData[i][1] - timer2;
                int screenY = chapterData[i][2] - viewTop;
                if (screenX >= -listImages[chapterData[i][0]].getWidth()
                        && screenX < getScreenWidth()
                        && screenY >= -listImages[chapterData[i][0]].getHeight()
                        && screenY < getScreenHeight()) {
                    graphics.drawImage(listImages[chapterData[i][0]], screenX, screenY,
                            Graphics.TOP | Graphics.LEFT);
                }
            }

            graphics.drawImage(listImages[13], pageIndex - timer2, lastKey - viewTop,
                    Graphics.VCENTER | Graphics.HCENTER);
            if (isKeyPressed(196640)) {

                if (chatScript[chatStep][1] < 3) {
                    chatStep++;
                    playChat();
                    return;
                }
                if (((Widget2) findLayer("mb")).visible) {
                    closeMessageBox();
                    chatStep++;
                    playChat();
                }
            }
        }
    }

}
