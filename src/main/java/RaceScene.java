/*
 * Runs one race from setup to reward. processReply loads the stage, item-odds and coin tables,
 * builds the player, the opponents, the pickup and hazard pools and an off-screen buffer, then
 * calls onCommand, which stores the phase in initialState. Each frame paintFrame dispatches on
 * that phase (tutorial, countdown, racing, result, ranking, recount, prize, pause, purchase) and
 * then refreshes the shared "match" HUD and its timed messages. rankOrder is the shared standings
 * table: update, draw and attack relay all walk cars in its order, and the index opponentCount
 * stands for the player. releaseGraphics undoes the setup and clears the static state.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RaceScene extends GameScreen {

    /**
     * Number of AI cars: 1 when raceType is 1 and 5 otherwise. The same value is the player's id
     * in rankOrder, one past the last opponent index.
     */
    public static byte opponentCount;
    public int elapsedTime;
    public byte maxLaps;
    /**
     * Completed laps: player.progress divided by the track lap length, capped at maxLaps in
     * updateRace.
     */
    public static byte lapCount;
    /**
     * One row per opponent plus a last row for the player, each holding {car id, progress}.
     * updateRankOrder sorts it by progress, highest first, so row 0 is first place.
     */
    public static short[][] rankOrder;

    private Image[] backImages;
    public Image[] itemImages;
    public Image[] sparkImages;
    public Image[] effectImages;
    public Image[] flameImages;
    public Image[] snowImages;
    private Image cloudImage;

    private Image warningImage;
    /**
     * Vertical shake deltas applied one per racing frame. They sum to zero, so after the six steps
     * shakeOffsetY is back where it started, passing through -20, 0, -15, 0, -5, 0.
     */
    private short[] shakeOffsets;

    /**
     * Static so other classes can start a shake through setShaking; updateRace plays the sequence
     * once and then clears it.
     */
    private static boolean shaking = false;
    /**
     * Index of the last applied shake delta. It is -1 while idle, so the first increment lands on
     * entry 0.
     */
    private short shakeStep;
    private short shakeOffsetY;

    public static PlayScene player = null;
    public static LevelScene[] opponents = null;

    /**
     * Fixed pool of six track items. updatePickups refills only the slots that are not visible.
     */
    public static Coin[] pickups = null;
    /**
     * Dropped hazards, indexed in step with bananaPositions and bananaCount (both hold ten).
     */
    public static Coin[] hazards = null;
    public int[][] bananaPositions;
    public byte bananaCount;
    /**
     * While positive, the level is drawn in its paused form with sparks on top. It falls by dt
     * each racing frame.
     */
    public short sparkTimer;
    /**
     * Set by relayMessage from the most recent attack it handled.
     */
    public short lastSenderFlag;
    public short lastAttackKind;

    private Image buffer;
    private Graphics bufferGraphics;

    /**
     * Indexed [track][row][value]. placeItem reads a row as consecutive triples, one per item.
     * Value 1 of a row is compared with the track position to decide when the row is due, and
     * value 0 equal to 1 marks the row for pathPoints.
     */
    public static short[][][] trackData;
    public static short[][] pathPoints = null;
    /**
     * One cell per item triple of the current track, built by makeEmptyGrid. placeItem skips cells
     * that hold 1.
     */
    public static short[][] visitedGrid;
    /**
     * Table loaded from "pkitem" when raceType is 1 and from "gain" otherwise. If the load fails,
     * the previous value stays.
     */
    public short[][] itemOdds;

    /**
     * First row of the current track not yet handled by updatePickups. It returns to 0 when a new
     * lap starts.
     */
    public static int startIndex = 0;
    /**
     * Next item triple within the row being placed. It is reset to 0 after each row.
     */
    public static int gridCursor = 0;

    /**
     * Milliseconds left for the timed HUD message. 0 means it is not yet armed, and a negative
     * value means it has expired.
     */
    private short messageTimer;
    private short nitroIconFrame;
    /**
     * countingDown becomes true when the first opponent reaches the full distance. countdown then
     * runs down from 10000 ms, and at 0 the race ends through command 4.
     */
    private boolean countingDown;
    private int countdown;
    /**
     * Counts the item-slot hints already shown in gameMode 5 (0, 1, then 2), so each hint appears
     * only once.
     */
    private byte itemHintStep;
    /**
     * Player action saved before a message box sets it to 0, and restored when the box closes.
     */
    public byte savedState;

    private byte sparkleFrame;
    private short[][][] sparklePositions;

    public RaceScene()
    {
        countingDown = false;
        shakeOffsets = new short[]{
                        -20, 20, -15, 15, -5, 5
        };
        shakeStep = -1;
        shakeOffsetY = 0;
        lastSenderFlag = 0;
        lastAttackKind = 0;
        buffer = null;
        bufferGraphics = null;
        countdown = 0;
        savedState = 0;
        // Two paths of eight screen positions, one per snow image. paint steps through them one
        // entry per frame while the snow overlay is active.
        sparklePositions = new short[][][] {
            {
                {
                    -30, -8
                }, {
                    10, 35
                }, {
                    4, 59
                }, {
                    8, 82
                }, {
                    97, 103
                }, {
                    126, 149
                }, {
                    139, 195
                }, {
                    240, 0
                }
            }, {
                {
                    110, -4
                }, {
                    67, 41
                }, {
                    81, 65
                }, {
                    75, 100
                }, {
                    -16, 108
                }, {
                    -22, 130
                }, {
                    4, 156
                }, {
                    240, 0
                }
            }
        };
    }

    /**
     * Reverses processReply. It resets the player and each opponent, drops the pools, tables,
     * buffer and images, releases the level, then the base screen. It dereferences player,
     * opponents, hazards, pickups and bananaPositions, so it needs a completed processReply first.
     */
    public final void releaseGraphics()
    {
        player.resetForRace();
        player.reset();
        sparkleFrame = 0;
        gridCursor = 0;
        startIndex = 0;
        player = null;
        // Each opponent is reset before its slot is nulled, so the car can clear its own state
        // while still reachable.
        for(int i = 0; i < opponents.length; i++)
        {
            if(opponents[i] != null)
            {
                opponents[i].reset();
                opponents[i] = null;
            }
            if(hazards[i] != null)
                hazards[i] = null;
        }

        for(int i = 0; i < pickups.length; i++)
            if(pickups[i] != null)
                pickups[i] = null;

        for(int i = 0; i < bananaPositions.length; i++)
            if(bananaPositions[i] != null)
                bananaPositions[i] = null;

        // The static tables are nulled as well, so the next race rebuilds them instead of reusing
        // this track's data.
        bananaPositions = null;
        opponents = null;
        hazards = null;
        pickups = null;
        trackData = null;
        visitedGrid = null;
        buffer = null;
        bufferGraphics = null;
        releaseImages();
        GameLevel.getInstance().release();
        super.releaseGraphics();
    }

    /**
     * Builds a zeroed grid shaped like the track rows, one cell per item triple. A row of 9 values
     * gives 3 cells, and a row of 10 also gives 3, because integer division drops the partial
     * triple.
     */
    private static short[][] makeEmptyGrid(short[][] template)
    {
        short[][] grid = new short[template.length][];
        for(int i = 0; i < template.length; i++)
        {
            grid[i] = new short[template[i].length / 3];
            for(int j = 0; j < template[i].length / 3; j++)
                grid[i][j] = 0;
        }

        return grid;
    }

    /**
     * Copies, in their original order, the rows of trackData[row] whose first value is 1 into
     * pathPoints. The row argument is used as the track index. With no match, pathPoints becomes
     * an empty array.
     */
    private static void collectPoints(int row)
    {
        Vector vector = new Vector();
        for(int i = 0; i < trackData[row].length; i++)
            if(trackData[row][i][0] == 1)
                vector.addElement(trackData[row][i]);

        pathPoints = new short[vector.size()][];
        vector.copyInto(pathPoints);
    }

    /**
     * Reads the mode, race type and track from the first three reply bytes, then builds the race
     * between startTimer and stopTimer. It returns true on every path that completes, including
     * when a table load returns false.
     */
    public final boolean processReply(byte[] response)
    {
        startTimer();
        gameMode = response[0];
        raceType = response[1];
        trackIndex = response[2];
        GameDataLoader loader;
        // The stage table has one row per track. For gameMode 1, columns 3 and 4 give lives on the
        // first try and on later tries. Other modes except 5 use column 5.
        if((loader = GameDataLoader.getInstance()).load((new StringBuffer()).append(dataPaths[3]).append("stage").toString(), "2d"))
        {
            // gameMode 5 uses one life and two laps, and with configVersion 0 it also sets
            // mSelectedCar to 10.
            if(gameMode == 5)
            {
                lives = 1;
                maxLaps = 2;
                if(KartGame.getInstance().configVersion == 0)
                {
                    KartGame.getInstance().board.mSelectedCar = 10;
                }
            } else
            {
                if(gameMode == 1)
                {
                    if(KartGame.getInstance().board.mAttempts > 0)
                        lives = (byte)loader.grid2d[trackIndex][4];
                    else
                        lives = (byte)loader.grid2d[trackIndex][3];
                } else
                {
                    lives = (byte)loader.grid2d[trackIndex][5];
                }
                // Every third track runs 2 laps and the others run 3. Track 2 gives (2+1)%3 == 0,
                // so 2 laps; track 0 gives 1, so 3 laps.
                maxLaps = (byte)((trackIndex + 1) % 3 != 0 ? 3 : 2);
            }
            loader.reset();
        }
        if(raceType == 1)
        {
            opponentCount = 1;
            if(loader.load((new StringBuffer()).append(dataPaths[3]).append("pkitem").toString(), "2d"))
            {
                itemOdds = loader.grid2d;
                loader.reset();
            }
        } else
        {
            opponentCount = 5;
            if(loader.load((new StringBuffer()).append(dataPaths[3]).append("gain").toString(), "2d"))
            {
                itemOdds = loader.grid2d;
                loader.reset();
            }
        }
        // The level is started before the coin table is loaded. collectPoints and makeEmptyGrid
        // below both need trackData loaded for this track.
        GameLevel.getInstance().startLevel(trackIndex);
        if(loader.load((new StringBuffer()).append(dataPaths[3]).append("gold").toString(), "3d"))
        {
            trackData = loader.grid3d;
            loader.reset();
        }
        collectPoints(trackIndex);
        visitedGrid = makeEmptyGrid(trackData[trackIndex]);
        // The new PlayScene is replaced on the next line by the car held on the board, so the
        // player keeps the board's car, dress and item rules.
        player = new PlayScene();
        player = KartGame.getInstance().board.car;
        player.dressId = KartGame.getInstance().board.wornDress;
        player.updateImages();
        // Each rule row whose first value is 1 preloads the next item slot with its item (value 1)
        // and count 1. lastFilledSlot ends on the last slot filled this way.
        if(player.rules != null)
        {
            byte startIdx = 0;
            for(int i = 0; i < player.rules.length; i++)
                if(player.rules[i][0] == 1)
                {
                    player.itemSlots[startIdx][0] = (short)player.rules[i][1];
                    player.itemSlots[startIdx][1] = 1;
                    player.lastFilledSlot = startIdx++;
                }

        }
        // Pool of car types for the odd opponent slots. One entry is removed on every iteration,
        // so five opponents use up all five entries.
        int choices[] = {
            3, 4, 7, 8, 10
        };
        int availableOptions = 5;
        opponents = new LevelScene[opponentCount];
        for(int i = 0; i < opponentCount; i++)
        {
            opponents[i] = new LevelScene();
            // Draws an index into the shrinking pool. For example, index 1 from {3,4,7,8,10} picks
            // 4 and leaves {3,7,8,10} with availableOptions at 4.
            int choiceIdx = randomNonNegative(availableOptions);
            opponents[i].player = player;
            if(i % 2 == 0) {
                // In gameMode 5 the shared lives field is set to 1 before each even slot and to 2
                // before each odd slot, and that value is what spawn receives.
                if(gameMode == 5)
                {
                    lives = 1;
                }
                // Even slots start at x 78 with car type 3, and odd slots at x 98. z steps back 13
                // per slot from 148, so with 5 opponents slot 0 starts at z 83 and slot 4 at z
                // 135.
                opponents[i].spawn(3, new Vector3(78, 0, 148 - (opponentCount - i) * 13), lives);
            } else
            {
                if(gameMode == 5)
                {
                    lives = 2;
                }
                opponents[i].spawn(choices[choiceIdx], new Vector3(98, 0, 148 - (opponentCount - i) * 13), lives);
            }
            // remove the used choice so each opponent gets a different one
            for(int k = choiceIdx; k < availableOptions - 1; k++)
                choices[k] = choices[k + 1];

            availableOptions--;
        }

        Coin.loadAssets();
        pickups = new Coin[6];
        hazards = new Coin[10];
        for(int i = 0; i < pickups.length; i++)
            pickups[i] = new Coin();

        // The extra last row belongs to the player. The opponent rows filled here are overwritten
        // by updateRankOrder a few lines below, which also sorts them.
        rankOrder = new short[opponentCount + 1][2];
        for(short rank = 0; rank < opponentCount; rank++)
        {
            rankOrder[rank][0] = rank;
            rankOrder[rank][1] = opponents[opponentCount - 1 - rank].progress;
        }

        rankOrder[opponentCount][0] = (short)opponentCount;
        rankOrder[opponentCount][1] = player.progress;
        // Ten entries, matching the ten hazard slots that addBanana fills by the same index.
        bananaPositions = new int[10][2];
        updateRankOrder();
        itemImages = ResourceManager.loadImages("ge", 3);
        ResourceManager.loadImage((new StringBuffer()).append("t").append(trackIndex).toString());
        ResourceManager.loadImage("minicar");
        flameImages = ResourceManager.loadImages("n2o", 3);
        cloudImage = ResourceManager.loadImage("d");
        effectImages = ResourceManager.loadImages("sdx", 2);
        sparkImages = ResourceManager.loadImages("l", 2);
        warningImage = ResourceManager.loadImage("f");
        snowImages = ResourceManager.loadImages("snow", 2);
        // Screen-sized off-screen image. Racing and the later phases paint into it and then copy
        // it to the screen shifted by shakeOffsetY.
        buffer = Image.createImage(getScreenWidth(), getScreenHeight());
        bufferGraphics = buffer.getGraphics();
        // Needs player and rankOrder to be ready, since the full refresh reads the top speed and
        // the rank rows.
        updateHud(true);
        setScreenVisible("match", true);
        // stats[0] counts races of type 0 and stats[2] races of type 1. showPrize keeps the win
        // counters at 1 and 3.
        if(raceType == 0)
            KartGame.getInstance().board.stats[0]++;
        else
        if(raceType == 1)
            KartGame.getInstance().board.stats[2]++;
        // Command 0 enters the tuto phase. The countdown and racing follow from there.
        onCommand((byte)0);
        stopTimer();
        return true;
    }

    /**
     * Nulls each entry of each image array, then the array itself. Arrays that are already null
     * are skipped, so a second call changes nothing.
     */
    private void releaseImages()
    {
        cloudImage = null;
        warningImage = null;
        if(backImages != null)
        {
            for(int i = 0; i < backImages.length; i++)
                backImages[i] = null;

            backImages = null;
        }
        if(itemImages != null)
        {
            for(int i = 0; i < itemImages.length; i++)
                itemImages[i] = null;

            itemImages = null;
        }
        if(sparkImages != null)
        {
            for(int i = 0; i < sparkImages.length; i++)
                sparkImages[i] = null;

            sparkImages = null;
        }
        if(effectImages != null)
        {
            for(int i = 0; i < effectImages.length; i++)
                effectImages[i] = null;

            effectImages = null;
        }
        if(flameImages != null)
        {
            for(int i = 0; i < flameImages.length; i++)
                flameImages[i] = null;

            flameImages = null;
        }
        if(snowImages != null)
        {
            for(int i = 0; i < snowImages.length; i++)
                snowImages[i] = null;

            snowImages = null;
        }
    }

    /**
     * Copies the three values at column*3 of the given row of the current track into pickup slot
     * index, together with its {row, column} position. Cells flagged 1 in visitedGrid are left
     * out.
     */
    private void placeItem(int column, int row, int index)
    {
        if(visitedGrid[row][column] == 1)
            return;
        short[] itemData = new short[3];
        short[] gridPos = new short[2];
        System.arraycopy(trackData[trackIndex][row], column * 3, itemData, 0, itemData.length);
        // In gameMode 5 on track 0 with tutorialRace 0, items whose first value is 1 are not
        // placed.
        if(KartGame.getInstance().currentScreen.gameMode == 5 && itemData[0] == 1 && KartGame.getInstance().currentScreen.trackIndex == 0 && KartGame.getInstance().board.tutorialRace == 0)
            return;
        gridPos[0] = (short)row;
        gridPos[1] = (short)column;
        pickups[index].init(itemData, gridPos);
    }

    /**
     * Pickups of type 1 with hitCount 1 count their timeout down by dt. At 0 or below they are
     * re-armed with 3000 ms and made alive again. For example, a timeout of 100 with dt 150
     * reaches -50 and the item revives in that same frame.
     */
    private static void tickTimers(int dt)
    {
        for(int i = 0; i < pickups.length; i++)
            if(pickups[i].type == 1 && pickups[i].hitCount == 1)
            {
                pickups[i].timeout -= dt;
                if(pickups[i].timeout <= 0)
                {
                    pickups[i].hitCount = 0;
                    pickups[i].timeout = 3000;
                    pickups[i].setAlive(true);
                }
            }

    }

    /**
     * Walks the rows from startIndex. For each row the track position has reached, each pickup
     * slot that is not visible takes the row's next item triple through gridCursor, and startIndex
     * moves past the row. Slots that are still visible are passed over without using a triple.
     */
    private void updatePickups(int dt)
    {
        for(int currentRow = startIndex; currentRow < trackData[trackIndex].length; currentRow++)
        {
            for(int i = 0; i < 6; i++)
                if(GameLevel.track.getPosition() >= trackData[trackIndex][currentRow][1] && gridCursor < trackData[trackIndex][currentRow].length / 3)
                {
                    if(!pickups[i].visible)
                    {
                        placeItem(gridCursor, currentRow, i);
                        gridCursor++;
                    }
                    startIndex = currentRow + 1;
                }

            // The cursor restarts for every row, because each row's triples start at column 0.
            gridCursor = 0;
        }

        tickTimers(dt);
        // When the level reports a new lap, placement restarts from the first row and the flag is
        // cleared so this happens once per lap.
        if(Layout.isLapStarted())
        {
            startIndex = 0;
            Layout.setLapStarted(false);
        }
    }

    /**
     * Updates the "match" layer every HUD frame. With fullRefresh it first sets the fixed styling
     * and hides the message controls. Without the layer it returns at once.
     */
    private void updateHud(boolean fullRefresh)
    {
        WidgetGroup hudmisc;
        if((hudmisc = findLayer("match")) != null)
        {
            if(fullRefresh)
            {
                // The total car count, opponentCount + 1, is appended after a fixed digit prefix
                // and drawn with setDigits.
                String separator = (new StringBuffer()).append("120").append(opponentCount + 1).toString();
                hudmisc.getControl("st9").setDigits(147, separator, 12, 12);
                hudmisc.getControl("st11").visible = false;
                // Rank rows st3 to st8 each get a clip 12 pixels further along: st3 at 12, st8 at
                // 72.
                for(int k = 3; k < 9; k++)
                    hudmisc.getControl((new StringBuffer()).append("st").append(k).toString()).getChild(0).getControl("st1").setClip(12 * (k - 2), 0);

                // Rows st5 to st8 are hidden when raceType is 1, leaving only the rows a
                // one-opponent race needs.
                for(int l = 5; l < 9; l++)
                    hudmisc.getControl((new StringBuffer()).append("st").append(l).toString()).visible = raceType != 1;

                for(int i1 = 0; i1 < 3; i1++)
                {
                    ((GridSlot) hudmisc.getControl((new StringBuffer()).append("sl").append(i1).toString())).textColor = 0xffffff;
                    ((GridSlot) hudmisc.getControl((new StringBuffer()).append("sl").append(i1).toString())).shadowColor = 255;
                }

                ((ProgressBar) hudmisc.getControl("gu0")).direction = 2;
                ((ProgressBar) hudmisc.getControl("gu0")).maxValue = player.getTopPixelSpeed();
                // The gauge bar above uses the player's top pixel speed as its maximum, so
                // setProgress later takes raw pixel speed.
                hudmisc.getControl("st17").frameDelay = 60;
                hudmisc.getControl("st18").setClip(84, 0);
                hudmisc.getControl("st19").setClip(60, 0);
                hudmisc.getControl("st20").setClip(108, 0);
                hudmisc.getControl("st23").visible = false;
                hudmisc.getControl("st24").visible = false;
                hudmisc.getControl("st25").visible = false;
                hudmisc.getControl("ta0").textColor = 3394815;
                hudmisc.getControl("ta0").setText("");
                hudmisc.getControl("ta0").visible = false;
                hudmisc.getControl("st26").visible = false;
                hudmisc.getControl("st27").textColor = 0xffffff;
                hudmisc.getControl("st27").visible = false;
                hudmisc.getControl("st28").visible = false;
                // Clearing the timer lets paintFrame arm the message timer afresh the next time
                // ta0 or st27 becomes visible.
                messageTimer = 0;
            }
            // Rows st3 onward mirror rankOrder. The player's row gets frame 104 and an icon from
            // the board's current stage. Opponent rows get frame 103 and their car-type icon. Each
            // car's rank field is set to its row index here, and showPrize and showRanking later
            // read it.
            for(int l = 3; l < 4 + opponentCount; l++)
                if(rankOrder[l - 3][0] == opponentCount)
                {
                    hudmisc.getControl((new StringBuffer()).append("st").append(l).toString()).getChild(0).getControl("st0").setFrameAt(0, 104);
                    hudmisc.getControl((new StringBuffer()).append("st").append(l).toString()).getChild(0).getControl("st2").setFrameAt(0, 135 + KartGame.getInstance().board.currentStage());
                    player.rank = (byte)(l - 3);
                } else
                {
                    hudmisc.getControl((new StringBuffer()).append("st").append(l).toString()).getChild(0).getControl("st0").setFrameAt(0, 103);
                    hudmisc.getControl((new StringBuffer()).append("st").append(l).toString()).getChild(0).getControl("st2").setFrameAt(0, 135 + opponents[rankOrder[l - 3][0]].carType);
                    opponents[rankOrder[l - 3][0]].rank = (byte)(l - 3);
                }

            showElapsedTime(hudmisc.getControl("st1").getChild(0), elapsedTime);
            // The lap text is one-based: after one full lap it shows lap 2. Once lapCount reaches
            // maxLaps the last text is kept.
            if(lapCount < maxLaps)
            {
                hudmisc.getControl("st2").setDigits(147, (new StringBuffer()).append("0").append(lapCount + 1).append("120").append(maxLaps).toString(), 12, 12);
            }
            // The position badge clip moves 15 pixels per place, so first place uses 15 and third
            // uses 45.
            hudmisc.getControl("st10").setClip((player.rank + 1) * 15, 0);
            // While mSelectedCar is positive, slot 2 is rewritten every HUD frame as item 9 with
            // that count.
            if(KartGame.getInstance().board.mSelectedCar > 0)
            {
                player.itemSlots[2][0] = 9;
                player.itemSlots[2][1] = KartGame.getInstance().board.mSelectedCar;
            }
            // Slot 2 cycles through frames 168 to 171. The other slots show frame 148 plus the
            // item id, and a count appears only when more than one is held.
            for(int i1 = 0; i1 < 3; i1++)
                if(player.itemSlots[i1][0] >= 0)
                {
                    if(i1 == 2)
                    {
                        ((GridSlot) hudmisc.getControl((new StringBuffer()).append("sl").append(i1).toString())).setFrame(168 + nitroIconFrame);
                        nitroIconFrame++;
                        if(nitroIconFrame > 3)
                            nitroIconFrame = 0;
                    } else
                    {
                        ((GridSlot) hudmisc.getControl((new StringBuffer()).append("sl").append(i1).toString())).setFrame(148 + player.itemSlots[i1][0]);
                    }
                    if(player.itemSlots[i1][1] > 1)
                        ((GridSlot)hudmisc.getControl((new StringBuffer()).append("sl").append(i1).toString())).setCount(player.itemSlots[i1][1]);
                    else
                        ((GridSlot)hudmisc.getControl((new StringBuffer()).append("sl").append(i1).toString())).setCount(0);
                } else
                {
                    // Empty slot 2 keeps frame 167, and the other empty slots get frame -1.
                    if(i1 == 2)
                        ((GridSlot) hudmisc.getControl((new StringBuffer()).append("sl").append(i1).toString())).setFrame(167);
                    else
                        ((GridSlot) hudmisc.getControl((new StringBuffer()).append("sl").append(i1).toString())).setFrame(-1);
                    ((GridSlot) hudmisc.getControl((new StringBuffer()).append("sl").append(i1).toString())).setCount(0);
                }

            hudmisc.getControl("st15").setDigits(99, (new StringBuffer()).append("").append(player.getPixelSpeed()).toString(), 8, 14);
            ((ProgressBar) hudmisc.getControl("gu0")).setProgress(player.getPixelSpeed());
            // Below top speed, the needle st16 rises 51 pixels across the range. At half of top
            // speed it sits at screenHeight - 41 - 25. At top speed st17 replaces it.
            if(player.getPixelSpeed() < player.getTopPixelSpeed())
            {
                hudmisc.getControl("st17").visible = false;
                hudmisc.getControl("st16").visible = true;
                hudmisc.getControl("st16").setTop(getScreenHeight() - 41 - 51 * player.getPixelSpeed() / player.getTopPixelSpeed());
            } else
            {
                hudmisc.getControl("st17").visible = true;
                hudmisc.getControl("st16").visible = false;
            }
            if(countingDown && countdown > 0)
            {
                // Seconds round up: 9500 ms shows 9 + 1 = 10, and 1 ms shows 1.
                int timeLeft = countdown / 1000 + 1;
                hudmisc.getControl("st22").setDigits(105, (new StringBuffer()).append("").append(timeLeft).toString(), 15, 15);
                hudmisc.getControl("st22").visible = true;
            } else
            if(initialState == 1)
                hudmisc.getControl("st22").visible = false;
            // States 2 and 4 show st21 with their own digit strings and return before the
            // start-signal logic below.
            if(initialState == 2)
            {
                hudmisc.getControl("st22").visible = false;
                hudmisc.getControl("st21").visible = true;
                hudmisc.getControl("st21").setDigits(161, "34", 35, 35);
                return;
            }
            if(initialState == 4)
            {
                hudmisc.getControl("st22").visible = false;
                hudmisc.getControl("st21").visible = true;
                hudmisc.getControl("st21").setDigits(161, "234", 35, 35);
                return;
            }
            // During the first second of elapsed race time the start signal st21 stays visible.
            if(elapsedTime > 0 && elapsedTime < 1000)
            {
                hudmisc.getControl("st21").visible = true;
                return;
            } else
            {
                hudmisc.getControl("st21").visible = false;
                return;
            }
        } else
        {
            return;
        }
    }

    /**
     * Draws one frame into gfx: the level, pickups, hazards, then the cars in rankOrder order,
     * then the overlays. Each call also advances the inherited progress counter and sparkleFrame,
     * so the effect animations move once per paint.
     */
    private void paint(Graphics gfx, int lagMs)
    {
        if(sparkTimer > 0)
        {
            GameLevel.getInstance().drawPaused(gfx, lagMs);
            drawSparks(gfx);
        } else
        {
            GameLevel.getInstance().draw(gfx, lagMs);
        }
        for(int k = 0; k < pickups.length; k++)
            pickups[k].draw(gfx);

        for(int l = 0; l < hazards.length; l++)
            if(hazards[l] != null)
                hazards[l].draw(gfx);

        // Cars are drawn in rank order. For the player, part 11 is painted before the car.
        for(int i1 = 0; i1 < rankOrder.length; i1++)
            if(rankOrder[i1][0] == opponentCount)
            {
                player.parts[11].paint(gfx);
                player.draw(gfx);
            } else
            {
                opponents[rankOrder[i1][0]].draw(gfx);
            }

        // Once the player's action is 12, the overlays below are skipped.
        if(player.currentAction == 12)
            return;
        // Sparks are drawn a second time here, after the cars, so they appear on top of them.
        if(sparkTimer > 0)
            drawSparks(gfx);
        if(player.fogTime > 0)
            drawCloud(player.fogTime, gfx);
        GameLevel.getInstance().drawFlagsIfActive(gfx);
        // While the player carries attack 1, the warning image is drawn above the player with a
        // fresh random jitter each frame.
        if(player.getAttack(1) > 0)
        {
            int offsetX = randomInt(10);
            int offsetY = randomNonNegative(20);
            int targetX = player.bounds.dx + offsetX;
            int targetY = player.bounds.dz + offsetY;
            gfx.drawImage(warningImage, targetX - GameLevel.scrollX - warningImage.getWidth() / 2, targetY - warningImage.getHeight() * 3 / 2 - GameLevel.viewOffset, 20);
        }
        // Each entry of player.items is {image index, x, y} in screen coordinates.
        for(int i2 = 0; i2 < player.items.size(); i2++)
        {
            short[] item = (short[])player.items.elementAt(i2);
            gfx.drawImage(itemImages[item[0]], item[1], item[2], 20);
        }

        // At top speed in action 1, the 20-frame cycle draws the corner effect on frames 0, 4, 8,
        // 12 and 16. The effect is four 88x104 copies placed at (0,0), (88,0), (88,104) and
        // (0,104).
        if(player.currentAction == 1 && player.getPixelSpeed() == player.getTopPixelSpeed())
        {
            if(progress % 4 == 0)
            {
                drawImageTransformed(gfx, effectImages[1], 0, 0, 88, 104, 0, 0, 0);
                drawImageTransformed(gfx, effectImages[1], 0, 0, 88, 104, 2, 88, 0);
                drawImageTransformed(gfx, effectImages[1], 0, 0, 88, 104, 3, 88, 104);
                drawImageTransformed(gfx, effectImages[1], 0, 0, 88, 104, 1, 0, 104);
            }
            progress++;
            if(progress >= 20)
                progress = 0;
        }
        // Action 7 alternates the two effect images each frame and steps the flame above the
        // player through three images, over a 6-frame cycle.
        if(player.currentAction == 7)
        {
            drawImageTransformed(gfx, effectImages[progress % 2], 0, 0, 88, 104, 0, 0, 0);
            drawImageTransformed(gfx, effectImages[progress % 2], 0, 0, 88, 104, 2, 88, 0);
            drawImageTransformed(gfx, effectImages[progress % 2], 0, 0, 88, 104, 3, 88, 104);
            drawImageTransformed(gfx, effectImages[progress % 2], 0, 0, 88, 104, 1, 0, 104);
            gfx.drawImage(flameImages[progress % 3], player.bounds.dx - flameImages[progress % 3].getWidth() / 2 - GameLevel.scrollX, player.bounds.dz - flameImages[progress % 3].getHeight() - GameLevel.viewOffset, 20);
            progress++;
            if(progress >= 6)
                progress = 0;
        }
        // The three tests together mean snowTimer is between 1 and 1999. The two snow images walk
        // the eight sparklePositions entries and wrap.
        if(Car.snowTimer >= -1000 && Car.snowTimer < 2000 && Car.snowTimer > 0)
        {
            gfx.drawImage(snowImages[0], sparklePositions[0][sparkleFrame][0], sparklePositions[0][sparkleFrame][1], 20);
            gfx.drawImage(snowImages[1], sparklePositions[1][sparkleFrame][0], sparklePositions[1][sparkleFrame][1], 20);
            sparkleFrame++;
            if(sparkleFrame == 8)
                sparkleFrame = 0;
        }
    }

    /**
     * Both clouds slide 443 pixels as fogTime falls from 4000: the first moves right from x 0, the
     * second left from x 48. At fogTime 2000 they sit at x 221 and x 48 - 221 = -173 before
     * scrolling.
     */
    private void drawCloud(int fogTime, Graphics gfx)
    {
        int xLeft = 0;
        int xRight = 48;
        xLeft += (4000 - fogTime) * 443 / 4000;
        xRight += (fogTime - 4000) * 443 / 4000;
        gfx.drawImage(cloudImage, xLeft - GameLevel.scrollX, 40 - GameLevel.viewOffset, 20);
        gfx.drawImage(cloudImage, xRight - GameLevel.scrollX, 90 - GameLevel.viewOffset, 20);
    }

    /**
     * Each of the two spark images is drawn only when its own randomNonNegative(20) draw is below
     * 10, so they flicker independently.
     */
    private void drawSparks(Graphics gfx)
    {
        if(sparkTimer <= 0)
        {
            return;
        } else
        {
            if(randomNonNegative(20) < 10)
                gfx.drawImage(sparkImages[1], 20 - GameLevel.scrollX, 0 - GameLevel.viewOffset, 20);
            if(randomNonNegative(20) < 10)
                gfx.drawImage(sparkImages[0], 10 - GameLevel.scrollX, 0 - GameLevel.viewOffset, 20);
            return;
        }
    }

    /**
     * Shifts every later position down one slot to close the gap and decrements bananaCount. The
     * last slot keeps its old values.
     */
    public final void removeBanana(int index)
    {
        for(int i = index; i < bananaPositions.length - 1; i++)
        {
            bananaPositions[i][0] = bananaPositions[i + 1][0];
            bananaPositions[i][1] = bananaPositions[i + 1][1];
        }

        bananaCount--;
    }

    /**
     * When all slots are full, entry 0 is removed first so the new one goes into the last slot. A
     * new hazard is created at index bananaCount from data {6, 0, lane}, with the lane drawn from
     * -2 to 2.
     */
    public final void addBanana(int x, int y)
    {
        if(bananaCount == bananaPositions.length)
            removeBanana(0);
        System.out.println((new StringBuffer()).append("mine length is :").append(hazards.length).toString());
        System.out.println((new StringBuffer()).append("bananaNum is :").append(bananaCount).toString());
        hazards[bananaCount] = new Coin();
        byte laneOffsets[] = {
            -2, -1, 0, 1, 2
        };
        short data[] = {
            6, 0, (short)laneOffsets[randomNonNegative(5)]
        };
        hazards[bananaCount].init(data, null);
        bananaPositions[bananaCount][0] = x;
        bananaPositions[bananaCount][1] = y;
        bananaCount++;
    }

    /**
     * Enters a phase: it runs that phase's setup, then stores commandId in initialState for
     * paintFrame. Commands 3 and 8 have no setup. Command 3 starts the countdown because
     * paintFrame handles state 3.
     */
    public final void onCommand(byte commandId)
    {
        switch(commandId)
        {
        default:
            break;

        case 0:
            setupTutorial();
            break;

        // Resumes racing: the player is set as the screen target, given action 1, and the HUD is
        // shown.
        case 1:
            setScreen(player);
            player.setAction((byte)1);
            setScreenVisible("match", true);
            break;

        // The player has finished. Each opponent still running gets a projected finish time:
        // elapsedTime plus the progress gap times 86000, divided by its speed, or by its top speed
        // when stopped. A gap of 100 at speed 4300 adds 2000 ms.
        case 2:
            progress = 0;
            for(int i = 0; i < opponentCount; i++)
            {
                if(opponents[i].finishTime == 0)
                    opponents[i].finishTime = elapsedTime + ((player.progress - opponents[i].progress) * 86000) / (opponents[i].speed > 0 ? opponents[i].speed : opponents[i].topSpeed);
                for(int j = 0; j < opponents[i].parts.length; j++)
                    if(opponents[i].parts[j] != null && opponents[i].parts[j].active)
                        opponents[i].parts[j].setEnabled(false);

            }

            // Action 12 stops the player, and its active parts are disabled so they stop acting
            // during the result screen.
            player.setAction((byte)12);
            player.setState((byte)0);
            for(int i2 = 0; i2 < player.parts.length; i2++)
                if(player.parts[i2] != null && player.parts[i2].active)
                    player.parts[i2].setEnabled(false);

            break;

        // The countdown ran out. Unlike command 2, every opponent is also set to action 12 before
        // finish times are projected the same way.
        case 4:
            progress = 0;
            for(int k = 0; k < opponentCount; k++)
            {
                opponents[k].setAction((byte)12);
                if(opponents[k].finishTime == 0)
                    opponents[k].finishTime = elapsedTime + ((player.progress - opponents[k].progress) * 86000) / (opponents[k].speed > 0 ? opponents[k].speed : opponents[k].topSpeed);
                for(int l = 0; l < opponents[k].parts.length; l++)
                    if(opponents[k].parts[l] != null && opponents[k].parts[l].active)
                        opponents[k].parts[l].setEnabled(false);

            }

            player.setAction((byte)12);
            for(int l2 = 0; l2 < player.parts.length; l2++)
                if(player.parts[l2] != null && player.parts[l2].active)
                    player.parts[l2].setEnabled(false);

            break;

        case 5:
            showRanking();
            break;

        case 6:
            showPrize();
            break;

        case 7:
            enterPause();
            break;

        case 9:
            showAbout();
            break;

        case 10:
            showRecount();
            break;

        // The purchase screen background is a grid of 80-pixel tiles covering the screen plus two
        // more in each direction. A 240x320 screen gets 5 columns by 6 rows.
        case 11:
            setScreenVisible("match", false);
            cloudRows = getScreenHeight() / 80 + 2;
            cloudCols = getScreenWidth() / 80 + 2;
            cloudPositions = new int[cloudRows * cloudCols][2];
            for(int k2 = 0; k2 < cloudPositions.length; k2++)
            {
                cloudPositions[k2][0] = (k2 % cloudCols) * 80;
                cloudPositions[k2][1] = (k2 / cloudCols) * 80;
            }

            cloudImages = ResourceManager.loadImages("bg1", 2);
            startPurchase(3, 2, 1, 252, 0);
            break;
        }
        // initialState is assigned after the setup, so each setup still sees the previous phase.
        initialState = commandId;
    }

    public static void setShaking(boolean shouldShake)
    {
        shaking = shouldShake;
    }

    /**
     * Updates cars in rankOrder order, then pickups, hazards and the level. drawFrame uses it for
     * the phases after racing.
     */
    private static void updateEntities(int dt)
    {
        for(int i = 0; i < opponentCount + 1; i++)
        {
            if(rankOrder[i][0] == opponentCount)
                player.update(dt);
            else
                opponents[rankOrder[i][0]].update(dt);
        }

        for(int j = 0; j < pickups.length; j++)
            pickups[j].update(dt);

        for(int k = 0; k < hazards.length; k++)
            if(hazards[k] != null)
                hazards[k].update(dt);

        GameLevel.getInstance().update(dt);
    }

    /**
     * Used by the tuto, result, ranking, recount, prize and pause phases. Entities advance except
     * in states 0 and 7. The screen is cleared, the scene is painted into the buffer, and the
     * buffer is copied shifted by shakeOffsetY.
     */
    private void drawFrame(int dt)
    {
        if(initialState != 7 && initialState != 0)
            updateEntities(dt);
        graphics.setColor(0);
        graphics.fillRect(0, 0, getScreenWidth(), getScreenHeight());
        paint(bufferGraphics, dt);
        if(buffer != null)
            graphics.drawImage(buffer, 0, shakeOffsetY, 20);
    }

    public final void paintFrame(int dt)
    {
        beginFrame();
        switch(initialState)
        {
        default:
            break;

        case 0:
            updateTutorial(dt);
            break;

        // Racing does its own updates in updateRace, then paints the same way drawFrame does.
        case 1:
            updateRace(dt);

            graphics.setColor(0);
            graphics.fillRect(0, 0, getScreenWidth(), getScreenHeight());
            paint(bufferGraphics, dt);
            if(buffer != null)
                graphics.drawImage(buffer, 0, shakeOffsetY, 20);
            break;

        case 2:
        case 4:
            updateResult(dt);
            break;

        // The countdown paints straight to the screen graphics, without the buffer or the shake
        // offset.
        case 3:
            updateCountdown(dt);
            paint(graphics, dt);
            break;

        case 5:
            updateRankingWait(dt);
            break;

        case 6:
            updatePrizeWait(dt);
            break;

        case 7:
            updatePauseMenu(dt);
            break;

        case 9:
            updateTutorial();
            break;

        case 10:
            updateRecountWait(dt);
            break;

        case 11:
            drawClouds();
            handleSmsInput();
            break;
        }
        // For states 0 to 4 the HUD is refreshed and one timed message runs. ta0 lasts 3000 ms and
        // takes priority over st27, which lasts 1500 ms. A visible message with timer 0 arms it,
        // later frames subtract dt, and once the timer is negative its controls are hidden and the
        // timer cleared.
        if(initialState < 5)
        {
            updateHud(false);
            WidgetGroup hudmisc;
            if((hudmisc = findLayer("match")).getControl("ta0").visible && messageTimer == 0)
                messageTimer = 3000;
            else
            if(hudmisc.getControl("ta0").visible && messageTimer < 0)
            {
                hudmisc.getControl("st23").visible = false;
                hudmisc.getControl("st24").visible = false;
                hudmisc.getControl("st25").visible = false;
                hudmisc.getControl("ta0").visible = false;
                messageTimer = 0;
            } else
            if(hudmisc.getControl("ta0").visible)
            {
                messageTimer -= dt;
            } else
            if(hudmisc.getControl("st27").visible && messageTimer == 0)
                messageTimer = 1500;
            else
            if(hudmisc.getControl("st27").visible && messageTimer < 0)
            {
                hudmisc.getControl("st26").visible = false;
                hudmisc.getControl("st27").visible = false;
                hudmisc.getControl("st28").visible = false;
                messageTimer = 0;
            } else
            if(hudmisc.getControl("st27").visible)
            {
                // While st27 shows, st28 is nudged by a fresh random offset each frame.
                hudmisc.getControl("st28").setLeft(137 + randomNonNegative(5));
                hudmisc.getControl("st28").setTop(257 + randomNonNegative(5));
                messageTimer -= dt;
            }
        }
        // Resource animations tick and transitions play every frame, whatever the phase.
        ResourceManager.getInstance().tickAll(dt);
        if(findLayer("mb").visible)
            updateMessageBox(dt);
        playTransition(dt);
    }

    /**
     * Prepares the tuto layer. The three icon and text pairs are chosen for track 3 with
     * tutorialRace 1, track 1 with tutorialRace 0, and track 4 with tutorialRace 1. Other
     * combinations leave those controls as they were. progress -1 marks the blink timer as not
     * started.
     */
    private void setupTutorial()
    {
        progress = -1;
        WidgetGroup layer;
        (layer = findLayer("tuto")).getControl("st0").getChild(0).getControl("st0").setCornerRadius(7);
        layer.getControl("st0").getChild(0).getControl("st1").setCornerRadius(7);
        layer.getControl("st0").getChild(0).getControl("st4").setCornerRadius(7);
        layer.getControl("st0").getChild(0).getControl("st6").setDigits(4, "1516", 13, 12);
        layer.getControl("ta3").visible = false;
        layer.getControl("st4").visible = false;
        layer.getControl("st4").textColor = 6375110;
        layer.getControl("st4").setText("\u6309\"5\"\u952E\u7EE7\u7EED");
        for(int i = 0; i < 3; i++)
        {
            layer.getControl((new StringBuffer()).append("st").append(i + 1).toString()).visible = true;
            layer.getControl((new StringBuffer()).append("ta").append(i).toString()).visible = true;
        }

        // The frame and string ids for each case are paired: st1 with ta0, st2 with ta1, st3 with
        // ta2.
        if(trackIndex == 3 && KartGame.getInstance().board.tutorialRace == 1)
        {
            layer.getControl("st1").setFrameAt(0, 149);
            layer.getControl("ta0").textColor = 6375110;
            layer.getControl("ta0").setText(getString(218));
            layer.getControl("st2").setFrameAt(0, 151);
            layer.getControl("ta1").textColor = 6375110;
            layer.getControl("ta1").setText(getString(220));
            layer.getControl("st3").setFrameAt(0, 153);
            layer.getControl("ta2").textColor = 6375110;
            layer.getControl("ta2").setText(getString(222));
        } else
        if(trackIndex == 1 && KartGame.getInstance().board.tutorialRace == 0)
        {
            layer.getControl("st1").setFrameAt(0, 148);
            layer.getControl("ta0").textColor = 6375110;
            layer.getControl("ta0").setText(getString(217));
            layer.getControl("st2").setFrameAt(0, 152);
            layer.getControl("ta1").textColor = 6375110;
            layer.getControl("ta1").setText(getString(221));
            layer.getControl("st3").setFrameAt(0, 155);
            layer.getControl("ta2").textColor = 6375110;
            layer.getControl("ta2").setText(getString(224));
        } else
        if(trackIndex == 4 && KartGame.getInstance().board.tutorialRace == 1)
        {
            layer.getControl("st1").setFrameAt(0, 156);
            layer.getControl("ta0").textColor = 6375110;
            layer.getControl("ta0").setText(getString(225));
            layer.getControl("st2").setFrameAt(0, 150);
            layer.getControl("ta1").textColor = 6375110;
            layer.getControl("ta1").setText(getString(219));
            layer.getControl("st3").setFrameAt(0, 154);
            layer.getControl("ta2").textColor = 6375110;
            layer.getControl("ta2").setText(getString(223));
        }
    }

    /**
     * Only gameMode 5 with one of the three track and tutorialRace pairs shows the tuto layer.
     * Every other case goes straight to the countdown through command 3, with progress -1.
     */
    private void updateTutorial(int dt)
    {
        drawFrame(dt);
        if(gameMode == 5)
        {
            if(progress >= 0 && progress < 1000)
            {
                if(progress < 1000)
                {
                    // The prompt st4 blinks on a 1000 ms cycle and is visible while progress is
                    // 500 to 999. The next frame after reaching 1000 sets the timer back to 0.
                    progress += dt;
                    if(progress / 500 % 2 == 1)
                        findLayer("tuto").getControl("st4").visible = true;
                    else
                        findLayer("tuto").getControl("st4").visible = false;
                }
            } else
            {
                progress = 0;
            }
            if(trackIndex == 3 && KartGame.getInstance().board.tutorialRace == 1)
                setScreenVisible("tuto", true);
            else
            if(trackIndex == 1 && KartGame.getInstance().board.tutorialRace == 0)
                setScreenVisible("tuto", true);
            else
            if(trackIndex == 4 && KartGame.getInstance().board.tutorialRace == 1)
                setScreenVisible("tuto", true);
            else
            {
                progress = -1;
                onCommand((byte)3);
            }
            // The confirm key hides the layer and starts the countdown.
            if(isKeyPressed(196640))
            {
                progress = -1;
                setScreenVisible("tuto", false);
                onCommand((byte)3);
                return;
            }
        } else
        {
            progress = -1;
            onCommand((byte)3);
            return;
        }
    }

    /**
     * Counts up from 0. From 0 to 999 ms st22 uses clip 45, to 1999 clip 30, to 2999 clip 15. At
     * 3000 ms the start signal shows and command 1 begins racing. The -1 left by the tuto phase is
     * lifted to 0 on the first frame.
     */
    private void updateCountdown(int dt)
    {
        WidgetGroup hudmisc = findLayer("match");
        if(progress < 1000)
        {
            hudmisc.getControl("st21").visible = false;
            hudmisc.getControl("st22").visible = true;
            hudmisc.getControl("st22").setClip(45, 0);
        } else
        if(progress < 2000)
            hudmisc.getControl("st22").setClip(30, 0);
        else
        if(progress < 3000)
            hudmisc.getControl("st22").setClip(15, 0);
        else
        {
            hudmisc.getControl("st22").visible = false;
            hudmisc.getControl("st21").visible = true;
            hudmisc.getControl("st21").setDigits(161, "01", 35, 35);
            setScreen(player);
            onCommand((byte)1);
        }
        if(progress < 0)
            progress = 0;
        else
            progress += dt;
    }

    /**
     * Rebuilds rankOrder from current progress, marks cars that reached the full distance, then
     * sorts. For each row i, every later row j with more progress is swapped in, so progress {5,
     * 9, 7} ends as {9, 7, 5}.
     */
    private void updateRankOrder()
    {
        for(short i = 0; i < opponentCount; i++)
        {
            rankOrder[i][0] = i;
            rankOrder[i][1] = opponents[i].progress;
            // The match is exact: progress must equal lapLength * maxLaps. An opponent's finish
            // time is stamped once, guarded by action 12, and the first finisher arms the
            // 10-second countdown.
            if(opponents[i].progress == GameLevel.track.getLapLength() * maxLaps)
            {
                if(opponents[i].currentAction != 12)
                {
                    opponents[i].finishTime = elapsedTime;
                    opponents[i].setAction((byte)12);
                }
                if(!countingDown)
                {
                    countingDown = true;
                    countdown = 10000;
                }
            }
        }

        rankOrder[opponentCount][0] = (short)opponentCount;
        rankOrder[opponentCount][1] = player.progress;
        // The player's finish time is stamped with elapsedTime on each call while its progress
        // equals the full distance.
        if(player.progress == GameLevel.track.getLapLength() * maxLaps)
        {
            player.finishTime = elapsedTime;
            player.setAction((byte)12);
        }
        for(int i = 0; i < opponentCount; i++)
        {
            for(int j = i + 1; j <= opponentCount; j++)
                if(rankOrder[i][1] < rankOrder[j][1])
                {
                    short k = rankOrder[i][0];
                    short k2 = rankOrder[i][1];
                    rankOrder[i][0] = rankOrder[j][0];
                    rankOrder[i][1] = rankOrder[j][1];
                    rankOrder[j][0] = k;
                    rankOrder[j][1] = k2;
                } else
                if(rankOrder[i][1] == rankOrder[j][1])
                {
                    // equal progress: order by track position
                    Car car = rankOrder[i][0] != opponentCount ? opponents[rankOrder[i][0]] : player;
                    Car car2 = rankOrder[j][0] != opponentCount ? opponents[rankOrder[j][0]] : player;
                    // The car with the smaller dz moves to the higher row. For example, dz 40
                    // ranks ahead of dz 55.
                    if(car.bounds.dz > car2.bounds.dz)
                    {
                        short l = rankOrder[i][0];
                        short l2 = rankOrder[i][1];
                        rankOrder[i][0] = rankOrder[j][0];
                        rankOrder[i][1] = rankOrder[j][1];
                        rankOrder[j][0] = l;
                        rankOrder[j][1] = l2;
                    }
                }

        }

    }

    /**
     * One racing frame. It runs the gameMode 5 hints, handles an open message box or else advances
     * the whole race, then applies the shake, spark and snow timers and the elapsed time.
     */
    private void updateRace(int dt)
    {
        if(gameMode == 5)
        {
            WidgetGroup hudmisc = findLayer("match");
            // On track 0 with tutorialRace 0, hint 214 appears when the player's progress is
            // exactly 1.
            if(trackIndex == 0 && KartGame.getInstance().board.tutorialRace == 0)
            {
                if(player.progress == 1)
                {
                    hudmisc.getControl("st23").visible = true;
                    hudmisc.getControl("st24").visible = true;
                    hudmisc.getControl("ta0").textColor = 6375110;
                    hudmisc.getControl("ta0").setText(getString(214));
                    hudmisc.getControl("ta0").visible = true;
                }
            } else
            if(player.itemSlots[0][0] != -1 && itemHintStep == 0)
            {
                itemHintStep++;
                hudmisc.getControl("st23").visible = true;
                hudmisc.getControl("st24").visible = true;
                hudmisc.getControl("ta0").textColor = 6375110;
                if(player.itemSlots[0][0] != 0)
                    hudmisc.getControl("ta0").setText(formatStringWithString(215, getString(69 + player.itemSlots[0][0])));
                else
                    hudmisc.getControl("ta0").setText(formatStringWithString(215, "\u6C2E\u6C14\u52A0\u901F"));
                hudmisc.getControl("ta0").visible = true;
            } else
            if(player.itemSlots[1][0] != -1 && itemHintStep == 1)
            {
                itemHintStep++;
                hudmisc.getControl("st23").visible = true;
                hudmisc.getControl("st24").visible = true;
                hudmisc.getControl("ta0").textColor = 6375110;
                if(player.itemSlots[1][0] != 0)
                    hudmisc.getControl("ta0").setText(formatStringWithString(216, getString(69 + player.itemSlots[1][0])));
                else
                    hudmisc.getControl("ta0").setText(formatStringWithString(216, "\u6C2E\u6C14\u52A0\u901F"));
                hudmisc.getControl("ta0").visible = true;
            }
        }
        // While a message box is open, the race is frozen. With boxType 1, a confirmed answer
        // starts the purchase phase (command 11). Either box restores the saved player action when
        // closed.
        if(findLayer("mb").visible)
        {
            if(GameScreen.boxType == 1)
            {
                if(isKeyPressed(196640))
                {
                    redraw();
                    if(isConfirmed())
                        KartGame.getInstance().currentScreen.onCommand((byte)11);
                    closeMessageBox();
                    player.setAction(savedState);
                }
            } else
            if(GameScreen.boxType == 0)
                if(isKeyPressed(196640))
                {
                    closeMessageBox();
                    player.setAction(savedState);
                }
        } else
        {
            if(LevelScene.lockDelay > 0)
                LevelScene.lockDelay -= dt;
            // New items are placed before the pickups update, so a slot filled this frame also
            // updates this frame.
            updatePickups(dt);
            for(int i = 0; i < pickups.length; i++)
                pickups[i].update(dt);

            for(int i1 = 0; i1 < hazards.length; i1++)
                if(hazards[i1] != null)
                    hazards[i1].update(dt);

            for(int i2 = 0; i2 < rankOrder.length; i2++)
                if(rankOrder[i2][0] == opponentCount)
                    player.update(dt);
                else
                    opponents[rankOrder[i2][0]].update(dt);

            GameLevel.getInstance().update(dt);
            // lapCount is copied to the level before it is capped, so track.lap can go one past
            // maxLaps + 1. For example, progress 250 with lap length 100 gives lapCount 2 and lap
            // 3.
            lapCount = (byte)(player.progress / GameLevel.track.getLapLength());
            GameLevel.track.lap = lapCount + 1;
            if(lapCount > maxLaps)
                lapCount = maxLaps;
            updateRankOrder();
            // Ending checks come in order: full laps reached, then the countdown at exactly 0,
            // then the countdown still running. countdown is clamped at 0 so the next frame sees
            // exactly 0. Keys are read only when no countdown runs.
            if(lapCount == maxLaps)
            {
                setScreen(null);
                onCommand((byte)2);
            } else
            if(countingDown && countdown == 0)
            {
                setScreen(null);
                onCommand((byte)4);
            } else
            if(countingDown)
            {
                countdown -= dt;
                if(countdown < 0)
                    countdown = 0;
            } else
            if(isKeyPressed(0x20000))
                onCommand((byte)7);
            else
            if(isKeyPressed(786432))
            {
                // Opening a box saves the car's action and sets it to action 0 until the box
                // closes.
                savedState = player.currentAction;
                player.setAction((byte)0);
                if(KartGame.getInstance().configVersion == 1)
                    openMessageBox("\u662F\u5426\u786E\u5B9A\u8D2D\u4E70\u6C2E\u6C14\uFF1F", (byte)1);
                else
                    openMessageBox("\u6B64\u529F\u80FD\u672A\u5F00\u542F", (byte)0);
            } else
            if(isKeyPressed(1))
                onCommand((byte)2);
        }
        // One shake delta is applied per frame, and the sequence ends after the last of the six
        // entries.
        if(shaking)
        {
            shakeStep++;
            shakeOffsetY += shakeOffsets[shakeStep];
            if(shakeStep >= shakeOffsets.length - 1)
            {
                setShaking(false);
                shakeStep = -1;
            }
        }
        if(sparkTimer > 0)
            sparkTimer -= dt;
        // snowTimer advances while it is between -1000 and 1999, then stops. Outside that range
        // sparkleFrame is held at 0.
        if(Car.snowTimer >= -1000 && Car.snowTimer < 2000)
            Car.snowTimer += dt;
        else
            sparkleFrame = 0;
        // elapsedTime grows on every racing frame, including frames with a message box open.
        elapsedTime += dt;
    }

    /**
     * Shows the result for up to 5000 ms, or until the confirm key, then sets raceFinished. After
     * a finish (state 2), gameMode 1 advances mRouteIndex. gameMode 5 counts tutorialRace, and at
     * 2 resets it and advances the route, then the ranking opens. After a timeout (state 4), the
     * game goes to state 12.
     */
    private void updateResult(int dt)
    {
        drawFrame(dt);
        if(!isKeyPressed(196640) && progress <= 5000)
            progress += dt;
        else
        {
            KartGame.getInstance().raceFinished = true;
            if(initialState == 2)
            {
                if(gameMode == 1)
                    KartGame.getInstance().board.mRouteIndex++;
                else
                if(gameMode == 5)
                {
                    KartGame.getInstance().board.tutorialRace++;
                    if(KartGame.getInstance().board.tutorialRace == 2)
                    {
                        KartGame.getInstance().board.tutorialRace = 0;
                        KartGame.getInstance().board.mRouteIndex++;
                    }
                }
                onCommand((byte)5);
                return;
            } else
            if(initialState == 4)
            {
                setScreenVisible("match", false);
                KartGame.getInstance().setState((byte)12);
                return;
            }
        }
    }

    /**
     * Delivers an attack {kind, value, target} by rank. Target -1 hits every rank except
     * senderRank, -2 hits every rank behind the sender, and any other value hits the single car at
     * that rank. Messages shorter than three values are ignored. With 6 cars and senderRank 2, -2
     * hits ranks 3, 4 and 5.
     */
    public final void relayMessage(int senderRank, short[] message, byte senderFlag)
    {
        if(message.length < 3)
            return;
        lastAttackKind = message[0];
        lastSenderFlag = senderFlag;
        switch(message[2])
        {
        default:
            if(rankOrder[message[2]][0] == opponentCount)
            {
                player.addAttack(message[0], message[1], senderFlag);
                break;
            }
            opponents[rankOrder[message[2]][0]].addAttack(message[0], message[1], senderFlag);
            break;

        case -1:
            for(int i = 0; i < rankOrder.length; i++)
                if(i != senderRank)
                {
                    if(rankOrder[i][0] == opponentCount)
                        player.addAttack(message[0], message[1], senderFlag);
                    else
                        opponents[rankOrder[i][0]].addAttack(message[0], message[1], senderFlag);
                }

            break;

        case -2:
            for(int j = senderRank + 1; j < rankOrder.length; j++)
                if(rankOrder[j][0] == opponentCount)
                    player.addAttack(message[0], message[1], senderFlag);
                else
                    opponents[rankOrder[j][0]].addAttack(message[0], message[1], senderFlag);

            break;
        }
    }

    /**
     * Fills the "rs" rows from rankOrder. Rows past opponentCount are hidden, so a one-opponent
     * race shows two rows. Each row shows the place, name string 13 plus car type, finish time and
     * car icon.
     */
    private void showRanking()
    {
        WidgetGroup layer = findLayer("rs");
        selectButton("rs", player.rank);
        for(int i = 0; i < 6; i++)
            if(i > opponentCount)
            {
                layer.getControl((new StringBuffer()).append("st").append(i).toString()).visible = false;
            } else
            {
                layer.getControl((new StringBuffer()).append("st").append(i).toString()).visible = true;
                WidgetGroup row;
                (row = layer.getControl((new StringBuffer()).append("st").append(i).toString()).getChild(0)).getControl("st0").setDigits(105, (new StringBuffer()).append("").append(i + 1).toString(), 15, 15);
                short nameId;
                if((nameId = rankOrder[i][0]) == opponentCount)
                {
                    row.getControl("st1").textColor = 4763647;
                    row.getControl("st1").shadowColor = 0xffffff;
                    row.getControl("st1").setText(getString(13 + player.carType));
                    showElapsedTime(row.getControl("st2").getChild(0), player.finishTime);
                    row.getControl("st3").setFrameAt(0, 135 + player.carType);
                } else
                {
                    row.getControl("st1").textColor = 4763647;
                    row.getControl("st1").shadowColor = 0xffffff;
                    row.getControl("st1").setText(getString(13 + opponents[nameId].carType));
                    showElapsedTime(row.getControl("st2").getChild(0), opponents[nameId].finishTime);
                    row.getControl("st3").setFrameAt(0, 135 + opponents[nameId].carType);
                }
            }

        progress = 0;
        setScreenVisible("match", false);
        setScreenVisible("rs", true);
    }

    /**
     * Waits up to 5000 ms or for the confirm key, then goes to the recount screen (command 10).
     */
    private void updateRankingWait(int dt)
    {
        drawFrame(dt);
        if(!isKeyPressed(196640) && progress <= 5000)
            progress += dt;
        else
            onCommand((byte)10);
    }

    /**
     * Shows collected over spawned gold for the two gold categories, as text like 3/5, then swaps
     * the ranking layer for the recount layer.
     */
    private void showRecount()
    {
        WidgetGroup layer;
        (layer = findLayer("recount")).getControl("st3").textColor = 4763647;
        layer.getControl("st3").shadowColor = 0xffffff;
        layer.getControl("st3").setText((new StringBuffer()).append(player.goldCollected[0]).append("/").append(player.goldSpawned[0]).toString());
        layer.getControl("st5").textColor = 4763647;
        layer.getControl("st5").shadowColor = 0xffffff;
        layer.getControl("st5").setText((new StringBuffer()).append(player.goldCollected[1]).append("/").append(player.goldSpawned[1]).toString());
        layer.getControl("st6").textColor = 4763647;
        layer.getControl("st6").shadowColor = 0xffffff;
        layer.getControl("st7").textColor = 4763647;
        layer.getControl("st7").shadowColor = 0xffffff;
        progress = 0;
        setScreenVisible("rs", false);
        setScreenVisible("recount", true);
    }

    /**
     * Waits up to 5000 ms or for the confirm key, then goes to the prize screen (command 6).
     */
    private void updateRecountWait(int dt)
    {
        drawFrame(dt);
        if(!isKeyPressed(196640) && progress <= 5000)
            progress += dt;
        else
            onCommand((byte)6);
    }

    /**
     * The coin reward is stage column 0 scaled by rankShare[rank]/10. A base of 200 in third place
     * gives 200*7/10 = 140. gameMode 5 then halves it, and raceType 1 halves it again.
     */
    private void showPrize()
    {
        WidgetGroup layer;
        (layer = findLayer("prize")).getControl("ta0").textColor = 4763647;
        layer.getControl("ta0").shadowColor = 0xffffff;
        GameDataLoader loader;
        if((loader = GameDataLoader.getInstance()).load((new StringBuffer()).append(dataPaths[3]).append("stage").toString(), "2d"))
        {
            short stageData[][] = loader.grid2d;
            loader.reset();
            int coinsRewarded = stageData[trackIndex][0];
            int rankShare[] = {
                10, 8, 7, 5, 3, 1
            };
            coinsRewarded = coinsRewarded * rankShare[player.rank] / 10;
            int itemIndex = -1;
            String engravingSummary = "";
            if(gameMode == 5)
            {
                coinsRewarded >>= 1;
                // On track 4, an item is granted for every board node whose second value is -1.
                // Its index is the node's third value times 4, and the summary and icon show the
                // last one granted.
                if(trackIndex == 4)
                {
                    for(byte idx = 0; idx < KartGame.getInstance().board.nodes.length; idx++)
                        if(KartGame.getInstance().board.nodes[idx][1] == -1)
                        {
                            int stoneIndex = KartGame.getInstance().board.nodes[idx][2] * 4;
                            KartGame.getInstance().board.updateItem(stoneIndex, 1);
                            engravingSummary = (new StringBuffer()).append(getString(KartGame.getInstance().stoneData[stoneIndex][2])).append(getString(KartGame.getInstance().stoneData[stoneIndex][1])).toString();
                            layer.getControl("st2").setFrameAt(0, KartGame.getInstance().stoneData[stoneIndex][3]);
                        }

                } else
                {
                    layer.getControl("st2").setFrameAt(0, -1);
                }
            } else
            {
                // Stage column 2 sets the odds between two pickEligibleIndex tiers: 90/10 for 2 or
                // 3, 90/10 for 3 or 4, and 50/50 for 3 or 4. Other values grant nothing.
                switch(stageData[trackIndex][2])
                {
                case 0:
                    itemIndex = randomNonNegative(100) < 90 ? pickEligibleIndex(2)  : pickEligibleIndex(3);
                    break;

                case 1:
                    itemIndex = randomNonNegative(100) < 90 ? pickEligibleIndex(3)  : pickEligibleIndex(4);
                    break;

                case 2:
                    itemIndex = randomNonNegative(100) < 50 ? pickEligibleIndex(3)  : pickEligibleIndex(4);
                    break;

                default:
                    break;
                }
                if(itemIndex != -1)
                {
                    KartGame.getInstance().board.updateItem(itemIndex, 1);
                    engravingSummary = (new StringBuffer()).append(getString(KartGame.getInstance().stoneData[itemIndex][2])).append(getString(KartGame.getInstance().stoneData[itemIndex][1])).toString();
                    layer.getControl("st2").setFrameAt(0, KartGame.getInstance().stoneData[itemIndex][3]);
                }
            }
            if(raceType == 1)
                coinsRewarded >>= 1;
            // A first-place finish increments stats[1] for raceType 0 and stats[3] for raceType 1.
            if(player.rank == 0)
            {
                if(raceType == 0)
                    KartGame.getInstance().board.stats[1]++;
                else
                if(raceType == 1)
                    KartGame.getInstance().board.stats[3]++;
            }
            KartGame.getInstance().board.mGold += coinsRewarded;
            String params[] = {
                engravingSummary, (new StringBuffer()).append("").append(coinsRewarded).toString()
            };
            // The prize text is string 186 filled with the item summary (empty when nothing was
            // granted) and the coin amount.
            layer.getControl("ta0").setText(formatStringWithStrings(186, params));
        }
        progress = 0;
        setScreenVisible("recount", false);
        setScreenVisible("prize", true);
    }

    /**
     * Shows the prize for up to 5000 ms or until the confirm key, then hides it and moves the game
     * to state 12.
     */
    private void updatePrizeWait(int dt)
    {
        drawFrame(dt);
        if(!isKeyPressed(196640) && progress <= 5000)
        {
            progress += dt;
            return;
        } else
        {
            setScreenVisible("prize", false);
            KartGame.getInstance().setState((byte)12);
            return;
        }
    }

    /**
     * Pause menu with entries 0 to 3, moved by two key masks and clamped at both ends. While the
     * quit box is open, only the confirm key is handled.
     */
    private void updatePauseMenu(int dt)
    {
        drawFrame(dt);
        if(findLayer("mb").visible)
        {
            if(isKeyPressed(196640))
            {
                redraw();
                // Confirming the quit clears the player's item list, turns gameMode 5 into 1 and
                // leaves to state 12. Declining restores the car's saved action.
                if(isConfirmed())
                {
                    setScreenVisible("pause", false);
                    if(player.items != null)
                        player.items.removeAllElements();
                    if(gameMode == 5)
                        gameMode = 1;
                    KartGame.getInstance().setState((byte)12);
                } else
                {
                    player.setAction(savedState);
                }
                closeMessageBox();
                return;
            }
        } else
        if(isKeyPressed(4100))
        {
            if(selectedItem > 0)
                selectedItem--;
            selectButton("pause", selectedItem);
        } else
        if(isKeyPressed(8448))
        {
            if(selectedItem < 3)
                selectedItem++;
            selectButton("pause", selectedItem);
        } else
        if(isKeyPressed(196640))
        {
            switch(selectedItem)
            {
            case 0:
                findLayer("pause").getControl("st5").getChild(0).getControl("st0").visible = true;
                findLayer("pause").getControl("st5").getChild(0).getControl("st3").visible = true;
                setScreenVisible("pause", false);
                setScreenVisible("match", true);
                onCommand((byte)1);
                break;

            case 1:
                // Toggling music rewrites the entry label with the new on or off word through
                // string 206.
                KartGame.getInstance().toggleMusic();
                String status = KartGame.getInstance().musicLevel[0] != 0 ? "\u5F00" : "\u5173";
                findLayer("pause").getControl("st1").getChild(0).getControl("st9").setText(formatStringWithString(206, status));
                break;

            case 2:
                findLayer("pause").getControl("st5").getChild(0).getControl("st0").visible = true;
                findLayer("pause").getControl("st5").getChild(0).getControl("st3").visible = true;
                onCommand((byte)9);
                break;

            case 3:
                savedState = player.currentAction;
                player.setAction((byte)0);
                findLayer("pause").getControl("st5").getChild(0).getControl("st0").visible = true;
                findLayer("pause").getControl("st5").getChild(0).getControl("st3").visible = true;
                openMessageBox("\u653E\u5F03\u6BD4\u8D5B\u5C06\u4F7F\u672C\u6B21\u6BD4\u8D5B\u6210\u7EE9\u65E0\u6548\uFF0C\u662F\u5426\u786E\u5B9A\u653E\u5F03\uFF1F", (byte)1);
                selectedItem = 3;    // the box sets it to 1: keep the cursor on "quit" if the answer is no
                break;

            default:
                break;
            }
        } else
        if(isKeyPressed(786432))
        {
            findLayer("pause").getControl("st5").getChild(0).getControl("st0").visible = true;
            findLayer("pause").getControl("st5").getChild(0).getControl("st3").visible = true;
            setScreenVisible("pause", false);
            setScreenVisible("match", true);
            onCommand((byte)1);
        }
    }

    /**
     * Drops the purchase background, selects entry 0 and calls setScreen(null), as the finish
     * paths do. It then styles the four entries, each labelled with string 205 plus its index and
     * the current music status, hides the two marks under st5, and swaps the HUD for the pause
     * layer. Without a pause layer it returns after the first three steps.
     */
    private void enterPause()
    {
        cloudImages = null;
        cloudPositions = null;
        selectedItem = 0;
        setScreen(null);
        WidgetGroup layer;
        if((layer = findLayer("pause")) != null)
        {
            for(int i = 0; i < 4; i++)
            {
                layer.getControl((new StringBuffer()).append("st").append(i).toString()).getChild(0).getControl("st0").setCornerRadius(7);
                layer.getControl((new StringBuffer()).append("st").append(i).toString()).getChild(0).getControl("st1").setCornerRadius(7);
                layer.getControl((new StringBuffer()).append("st").append(i).toString()).getChild(0).getControl("st4").setCornerRadius(7);
                layer.getControl((new StringBuffer()).append("st").append(i).toString()).getChild(0).getControl("st5").visible = false;
                layer.getControl((new StringBuffer()).append("st").append(i).toString()).getChild(0).getControl("st7").visible = false;
                layer.getControl((new StringBuffer()).append("st").append(i).toString()).getChild(0).getControl("st9").textColor = 3394815;
                layer.getControl((new StringBuffer()).append("st").append(i).toString()).getChild(0).getControl("st9").shadowColor = 6724095;
                String status = KartGame.getInstance().musicLevel[0] != 0 ? "\u5F00" : "\u5173";
                layer.getControl((new StringBuffer()).append("st").append(i).toString()).getChild(0).getControl("st9").setText(formatStringWithString(205 + i, status));
            }

            layer.getControl("st5").getChild(0).getControl("st0").visible = false;
            layer.getControl("st5").getChild(0).getControl("st3").visible = false;
            selectButton("pause", selectedItem);
            setScreenVisible("match", false);
            setScreenVisible("pause", true);
            return;
        } else
        {
            return;
        }
    }

    /**
     * Hides the pause layer and lays out the same 80-pixel background grid that command 11 builds.
     * It loads the "bg1" images, then defers to the base about screen.
     */
    public final void showAbout()
    {
        setScreenVisible("pause", false);
        cloudRows = getScreenHeight() / 80 + 2;
        cloudCols = getScreenWidth() / 80 + 2;
        cloudPositions = new int[cloudRows * cloudCols][2];
        for(int i = 0; i < cloudPositions.length; i++)
        {
            cloudPositions[i][0] = (i % cloudCols) * 80;
            cloudPositions[i][1] = (i / cloudCols) * 80;
        }

        cloudImages = ResourceManager.loadImages("bg1", 2);
        super.showAbout();
    }
}
