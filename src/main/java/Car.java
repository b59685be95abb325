/*
 * Runs one kart on a race screen: it loads shared images and per-size frame data, picks a size
 * level (picId) from the kart's depth on screen, and steers, accelerates, collects pickups and
 * hits mines. It holds two item slots and runs timed effects and incoming attacks. spawn or start
 * sets carType, builds CarPart children 1 to 11 and loads frame files. After that, update is
 * called each tick to check hits and advance speed and parts, and tickTimers expires timers and
 * delivers attacks. Static image arrays, yellData, hatData, snowTimer and lockDelay are shared by
 * every car. loadImages must run before updateImages draws anything, and loadHatData before
 * getFrameCells is used with a dress.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Fields such as picId, frame, action, frameData, speed, topSpeed, bounds, facing and visible are
 * used here but declared in AnimatedSprite, not in this class.
 */
public class Car extends AnimatedSprite {
    /**
     * One flat array of 5-short cells per size level; getFrameCells copies cell n from offset n *
     * 5.
     */
    public short[][] frameInfo;
    /**
     * Per size level, rows indexed by frame number; the row for the current frame becomes
     * actionFrames.
     */
    public short[][][] frameLinks;
    /**
     * Per size level, rows indexed by frameCodes[actionIndex]; each row holds (timer, frame) pairs
     * read at action * 2 and action * 2 + 1.
     */
    public short[][][] frameTable;
    /**
     * Raw per-level array that loadFrames splits into frameSpans, which getFrameData reads by
     * frame.
     */
    public short[][] frameRects;
    /**
     * Raw per-level array that loadFrames splits into frameBoxes; getActionData returns the box
     * whose shorts 1 to 4 findHitTarget uses as x, y, width and height offsets.
     */
    public short[][] frameCollide;
    public short[][][] frameSpans;
    public short[][][] frameBoxes;
    /**
     * Stays -1 until setState first picks an action; setProgress rebuilds frame data for a new
     * size level only when this is 0 or more.
     */
    public byte actionIndex = -1;
    /**
     * The switch key in updateSpeed; setAction copies the old value into lastAction before storing
     * the new one.
     */
    public byte currentAction = 0;
    public byte lastAction = 0;
    /**
     * Mode 1 takes the board's worn dress and plays some item effects locally, while mode 0 relays
     * them through the race screen and sets lockDelay.
     */
    public byte mode;
    /**
     * Used as the row of the race screen's itemOdds and to find the HUD control named "st" + (3 +
     * rank).
     */
    public byte rank;
    /**
     * Two slots, each {item id, uses left}; an item id of -1 marks the slot empty.
     */
    public short[][] itemSlots;
    /**
     * Up to 10 queued attacks {kind, ms left, broadcast flag}; attackCount is the number of live
     * rows at the front.
     */
    public short[][] attackSlots;
    /**
     * Up to 10 running effects {kind, ms left}; timerCount is the number of live rows at the
     * front.
     */
    public short[][] timers;
    /**
     * Live-row counts kept in step by the add and remove methods; rows past these counts are
     * ignored.
     */
    private byte attackCount;
    private byte timerCount;
    /**
     * Shared yell table loaded once by loadFrames; column 0 is checked when this car fires an item
     * and column 1 when an attack lands on it.
     */
    public static short[][] yellData;
    /**
     * spawn sets this to 3000, but triggerSlot reads nitroTime from the board's car rather than
     * from this one.
     */
    public short nitroTime;
    /**
     * Percent of topSpeed used while boosting in action 7, also read from the board's car: 120
     * gives 1.2 times top speed.
     */
    public short powerScale;
    public short cooldown = 0;
    /**
     * Recomputed by every updateSpeed call from speed and topSpeed; the value 41 set in spawn
     * feeds only the drag formula.
     */
    public short acceleration;
    /**
     * Negative, so adding drag * delta / 4000 in updateSpeed lowers speed.
     */
    public short drag;
    public short steerStep;
    public short steerLimit;
    /**
     * Signed steering amount: steerRight raises it and steerLeft lowers it, limited by steerLimit,
     * with slack as the counter-steer band.
     */
    public short steer;
    /**
     * Set from distance / 104 in update, so 520 distance units give progress 5.
     */
    public short progress = 0;
    public int distance = 0;
    public int finishTime;
    /**
     * Milliseconds spent in the current bounce of action 8; reset to 0 when the bounce lands.
     */
    public int elapsed = 0;
    /**
     * Index 0 is left unused; start and spawn create parts 1 to 11.
     */
    public CarPart[] parts = new CarPart[12];
    public byte carType = -1;
    /**
     * Per carType, the number of size levels that have images and frame files (1 or 4); carType
     * must be 0 to 11.
     */
    public static final int[] frameCounts;
    /**
     * Per body or dress index 0 to 24, the number of images loaded into bodyImages.
     */
    public static final int[] partFrames;
    /**
     * Height offsets added to bounds.dy one per bounce step; they sum to 0, and dy is also reset
     * to 0 when the bounce ends.
     */
    public static final int[] bounceSteps;
    public int bounceStep = -1;
    /**
     * Per track level, the milliseconds an invisible car waits between random item rolls in
     * update.
     */
    public static final int[] itemIntervals;
    /**
     * Dress ids given at random to cars not in mode 1; findThresholdIndex also maps a dress id to
     * its group here.
     */
    private static int[] dressGroupStarts;
    /**
     * goldCollected[1] counts type 3 coins and goldCollected[0] counts type 5 coins, filled in by
     * applyItemEffect.
     */
    public short[] goldSpawned = { 0, 0 };
    public short[] goldCollected = { 0, 0 };
    private static Image[][] carImages;
    private static Image[][] bodyImages;
    private static Image[] headImages;
    private static Image[] tireImages;
    public int dressId = -1;
    /**
     * Set to -32768 by the static block and reset, and to -1000 when item 6 is fired.
     */
    public static short snowTimer;
    /**
     * Receives {kind, x, z - 20} entries from findHitTarget for pickup types 3 and 5; it has to be
     * assigned before such a pickup is hit, since this class does not create it.
     */
    public Vector items;
    /**
     * Raised by every constructor call and set back to 0 by reset.
     */
    private static int instances;
    public static short[] hatData;
    /**
     * Starts at -1 so the first setProgress call always counts as a level change.
     */
    public int lastPicId = -1;
    /**
     * Row n is {drop to level n - 1 when depth is above column 0, rise to level n when depth is at
     * or below column 1}. The gap between the two gives hysteresis: level 1 drops to 0 above 187,
     * but level 0 rises back only at 182 or below.
     */
    public int[][] thresholds = { { 208, 208 }, { 187, 182 }, { 156, 150 }, { 122, 116 } };
    /**
     * Steering changes by steerStep * min(delta, 100) / divisor, so with step 1 and divisor 50 a
     * 100 ms tick moves steer by 2 and a 40 ms tick moves it by 0.
     */
    public int divisor = 50;
    /**
     * Counter-steer band: while steer is past this value on the opposite side, a steering key
     * shows the slight-turn frame instead of the centre frame.
     */
    public int slack = 1;
    /**
     * Rows of {rule kind, item id}. Kind 2 gives a 30% free nitro when that item is fired, kind 3
     * widens the item roll to 200 and sets the fallback item, and kind 4 gives the item two uses.
     */
    public byte[][] rules;
    /**
     * Which slot pickItemActions wrote last; when both slots are full, the other slot is
     * overwritten.
     */
    public byte lastFilledSlot;
    /**
     * Milliseconds a yell line stays shown; update clears the HUD frame once it reaches 0 or
     * below.
     */
    public short yellTimer;
    public static short lockDelay;
    /**
     * Set while a kind 5 timer runs (tickTimer) and cleared on its expiry; many attack paths skip
     * their effect while it is set.
     */
    public boolean shielded;
    public boolean controlsSwapped;
    /**
     * Copied from the kind 7 timer's remaining ms on each tick and set to 0 when that timer ends.
     */
    public short fogTime;
    /**
     * Time accumulated while the car is not visible, used to pace item rolls; update sets it to 0
     * while the car is visible.
     */
    public int randTimer;
    /**
     * Scratch value written by getFrameCells: 1 when the cell's second short is positive, else 0.
     */
    public static int halfIndex;
    
    static {
        // Twelve entries, so carType indexes 0 to 11; types with 4 have four size levels and types
        // with 1 have one.
        frameCounts = new int[] { 1, 1, 1, 4, 4, 1, 1, 4, 4, 1, 4, 1 };
        partFrames = new int[] { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 3, 3, 1, 1, 3, 1, 1, 1, 1, 3, 1, 3 };
        bounceSteps = new int[] { 60, 40, 20, 0, -20, -40, -60 };
        itemIntervals = new int[] { 3000, 2800, 2500, 2100, 2000, 1800, 1500, 1300, 1100, 1000, 1000, 1000 };
        Car.dressGroupStarts = new int[] { 13, 14, 17, 22, 24 };
        // -32768 is the smallest short value.
        Car.snowTimer = -32768;
        Car.instances = 0;
    }
    
    /**
     * Image layers: 0 holds the car body, 1 the head or dress and 2 the tire, as set by
     * updateImages.
     */
    public Car() {
        this.randTimer = 0;
        ++Car.instances;
        this.images = new Image[3];
    }
    
    /**
     * Resets the two shared statics; this car's own fields keep their values.
     */
    public void reset() {
        Car.snowTimer = -32768;
        Car.instances = 0;
    }
    
    /**
     * Fills the shared image tables from group 1 ("car_<type>_<frame>", "head_<n>", "tire_0") and
     * group 6 ("<body>_<frame>"). For example, carType 3 loads car_3_0 to car_3_3, and body 13
     * loads 13_0 to 13_2.
     */
    public static void loadImages() {
        Car.carImages = new Image[12][];
        for (int i = 0; i < 12; ++i) {
            Car.carImages[i] = new Image[Car.frameCounts[i]];
            for (int j = 0; j < Car.frameCounts[i]; ++j) {
                Car.carImages[i][j] = loadImage((byte)1, new StringBuffer().append("car_").append(i).append("_").append(j).toString());
            }
        }
        Car.bodyImages = new Image[25][];
        for (int i = 0; i < 25; ++i) {
            Car.bodyImages[i] = new Image[Car.partFrames[i]];
            for (int j = 0; j < Car.partFrames[i]; ++j) {
                Car.bodyImages[i][j] = loadImage((byte)6, new StringBuffer().append(i).append("_").append(j).toString());
            }
        }
        Car.headImages = new Image[2];
        for (int i = 0; i < 2; ++i) {
            Car.headImages[i] = loadImage((byte)1, new StringBuffer().append("head_").append(i).toString());
        }
        Car.tireImages = new Image[1];
        for (int i = 0; i < 1; ++i) {
            // A one-pass loop that writes slot 0 with "tire_0".
            Car.tireImages[0] = loadImage((byte)1, new StringBuffer().append("tire_").append(0).toString());
        }
    }
    
    /**
     * Reads the "hat_all" resource into a 20000-byte buffer and decodes one short array from
     * offset 0 into the shared hatData table.
     */
    public static void loadHatData() {
        final byte[] data = new byte[20000];
        final int[] offset = { 0 };
        readResource(data, "hat_all", 0);
        Car.hatData = readShortArray(data, Car.hatData, offset);
    }
    
    /**
     * Loads the shared yell table once, then reads one "Action_Car<type>_<level>" resource per
     * size level into this car's seven frame tables. carType 0 has one level, so only
     * Action_Car0_0 is read.
     */
    public final void loadFrames(final int carType) {
        GameDataLoader instance;
        // yellData is shared by all cars, so later cars reuse it; the loader is reset once its
        // grid has been taken.
        if (Car.yellData == null && (instance = GameDataLoader.getInstance()).load(new StringBuffer().append(Car.dataPaths[3]).append("yell").toString(), "2d")) {
            Car.yellData = instance.grid2d;
            instance.reset();
        }
        this.frameInfo = new short[Car.frameCounts[carType]][];
        this.frameLinks = new short[Car.frameCounts[carType]][][];
        this.frameTable = new short[Car.frameCounts[carType]][][];
        this.frameRects = new short[Car.frameCounts[carType]][];
        this.frameCollide = new short[Car.frameCounts[carType]][];
        this.frameSpans = new short[Car.frameCounts[carType]][][];
        this.frameBoxes = new short[Car.frameCounts[carType]][][];
        // Records which read is running so the error line reports where a file failed; tables from
        // that read onward stay null for that level.
        int step = 0;
        for (int i = 0; i < Car.frameCounts[carType]; ++i) {
            // Each level gets a fresh 20000-byte buffer and its own read offset starting at 0.
            final byte[] data = new byte[20000];
            final int[] offset = { 0 };
            try {
                step = 1;
                readResource(data, new StringBuffer().append("Action_Car").append(carType).append("_").append(i).toString(), 0);
                step = 2;
                // The reads share one offset and must follow the file's order: short array,
                // matrix, matrix, array, array.
                this.frameInfo[i] = readShortArray(data, this.frameInfo[i], offset);
                step = 3;
                this.frameLinks[i] = readShortMatrix(data, this.frameLinks[i], offset);
                step = 4;
                this.frameTable[i] = readShortMatrix(data, this.frameTable[i], offset);
                step = 5;
                this.frameRects[i] = readShortArray(data, this.frameRects[i], offset);
                // The span and box tables are derived straight after their raw arrays are read, so
                // both stay null if the raw read fails.
                this.frameSpans[i] = splitByFirstValue(this.frameRects[i]);
                this.frameCollide[i] = readShortArray(data, this.frameCollide[i], offset);
                this.frameBoxes[i] = splitByFirstValue(this.frameCollide[i]);
            }
            catch (Exception e) {
                // Logs the failure and moves on to the next level instead of stopping the whole
                // load.
                System.out.println(new StringBuffer().append(" error = ").append(e).append("Action_Car").append(carType).append("_").append(i).append(" bug = ").append(step).toString());
            }
        }
    }
    
    /**
     * Does nothing until loadImages has run. Layers are only set here, never cleared, so a layer
     * keeps its last image whenever its branch is skipped.
     */
    public final void updateImages() {
        if (Car.carImages == null) {
            return;
        }
        // picId must be below frameCounts[carType], because each size level has one car image.
        this.setImage(0, Car.carImages[this.carType][this.picId]);
        // The tire table has one image, so the tire layer is set at level 0 alone.
        if (this.picId <= 0) {
            this.setImage(2, Car.tireImages[this.picId]);
        }
        // Levels above 2 get no head or dress image.
        if (this.picId > 2) {
            return;
        }
        // A dress replaces the plain head image for levels 0 to 2.
        if (this.dressId != -1) {
            this.setImage(1, Car.bodyImages[this.dressId][this.picId]);
            return;
        }
        // There are two head images, so levels 0 and 1 get one.
        if (this.picId <= 1) {
            this.setImage(1, Car.headImages[this.picId]);
        }
    }
    
    /**
     * Called with picId, so every part is resized to the car's current size level; part 0 and null
     * parts are skipped.
     */
    public final void applyCarSize(final byte carSize) {
        for (int i = 1; i < 12; ++i) {
            if (this.parts[i] != null) {
                this.parts[i].setCarSize(carSize);
            }
        }
    }
    
    /**
     * Chooses picId from depth. With initial set, it maps straight: depth 120 or less gives 3, 121
     * to 151 gives 2, 152 to 180 gives 1, and above that gives 0. Otherwise picId moves at most
     * one level per call using the thresholds table. A level change restarts the animation in the
     * new level's frame tables and resizes images and parts.
     */
    public final void setProgress(final int depth, final boolean initial) {
        final int value = depth;
        if (initial) {
            if (value <= 120) {
                this.picId = 3;
            }
            else if (value <= 151) {
                this.picId = 2;
            }
            else if (value <= 180) {
                this.picId = 1;
            }
            else {
                this.picId = 0;
            }
        }
        else {
            // step one size level at a time, with separate up/down thresholds
            switch (this.picId) {
                // Level 0 can only rise; thresholds[1][1] is 182, so depth 182 moves it to level
                // 1.
                case 0: {
                    if (value > this.thresholds[this.picId + 1][1]) {
                        break;
                    }
                    ++this.picId;
                    break;
                }
                // Level 3 can only fall; thresholds[3][0] is 122, so depth 123 moves it to level
                // 2.
                case 3: {
                    if (value > this.thresholds[this.picId][0]) {
                        --this.picId;
                        break;
                    }
                    break;
                }
                default: {
                    // For level 1 this checks depth 150 or less to rise to level 2, then above 187
                    // to fall to level 0; depth 160 keeps level 1.
                    if (value <= this.thresholds[this.picId + 1][1]) {
                        ++this.picId;
                        break;
                    }
                    if (value > this.thresholds[this.picId][0]) {
                        --this.picId;
                        break;
                    }
                    break;
                }
            }
        }
        // Restarts at action 0 of the same actionIndex, taking the timer and frame from the new
        // level's table before relinking actionFrames.
        if (this.lastPicId != this.picId) {
            if (this.actionIndex >= 0) {
                this.action = 0;
                this.frameData = this.frameTable[this.picId][this.frameCodes[this.actionIndex]];
                this.frameTimer = (byte)this.frameData[this.action << 1];
                this.frame = (byte)this.frameData[(this.action << 1) + 1];
                this.actionFrames = this.frameLinks[this.picId][this.frame];
            }
            this.updateImages();
            this.applyCarSize(this.picId);
        }
        this.lastPicId = this.picId;
        // Cars closer than depth 104 are hidden; this method does not make them visible again.
        if (this.bounds.dz < 104) {
            this.setVisible(false);
        }
    }
    
    /**
     * Sets the type first so updateImages can pick the car image, then builds parts 1 to 11 on
     * this car's bounds and loads its frame files.
     */
    public final void start(final byte carType) {
        this.carType = carType;
        this.updateImages();
        // Each part is bound to this car, its slot number and the bounds vector.
        for (int i = 1; i < 12; ++i) {
            (this.parts[i] = new CarPart()).init(this, (byte)i, this.bounds);
        }
        this.loadFrames(carType);
    }
    
    /**
     * Prepares a racing car of a given type at a given position. The speed class sets topSpeed,
     * one item-slot table is reused across spawns, a dress is picked, the size level is set from
     * depth, and the car starts in action index 0 and action 1.
     */
    @Override
    public boolean spawn(final int carType, final Vector3 bounds, final int speedClass) {
        this.carType = (byte)carType;
        // The car keeps the result of bounds.copy() as its own position, while the parts below are
        // initialised with the bounds argument.
        this.bounds = bounds.copy();
        for (int i = 1; i < 12; ++i) {
            (this.parts[i] = new CarPart()).init(this, (byte)i, bounds);
        }
        // An identity mapping, so action index n reads frameTable row n for the current level.
        this.frameCodes = new byte[] { 0, 1, 2, 3, 4, 5 };
        this.loadFrames(carType);
        // Both queues are recreated, but attackCount and timerCount are not reset here.
        this.attackSlots = new short[10][3];
        this.timers = new short[10][2];
        // Class 1 gives 127, 2 gives 156, 3 gives 171, 4 gives 202 and any other value gives 234,
        // before scaling.
        switch (speedClass) {
            case 1: {
                this.topSpeed = 127;
                break;
            }
            case 2: {
                this.topSpeed = 156;
                break;
            }
            case 3: {
                this.topSpeed = 171;
                break;
            }
            case 4: {
                this.topSpeed = 202;
                break;
            }
            default: {
                this.topSpeed = 234;
                break;
            }
        }
        // Scales by 0.579 with integer division: 127 becomes 73, 156 becomes 90, 171 becomes 99,
        // 202 becomes 116 and 234 becomes 135.
        this.topSpeed = this.topSpeed * 579 / 1000;
        this.acceleration = 41;
        // 112 * 41 = 4592, and 4592 / -40 truncates to -114.
        this.drag = (short)(112 * this.acceleration / -40);
        this.steerStep = 1;
        this.steerLimit = 2;
        this.nitroTime = 3000;
        this.powerScale = 120;
        // Created on the first spawn only, so held items carry over to later spawns; -1 marks both
        // slots empty.
        if (this.itemSlots == null) {
            this.itemSlots = new short[2][2];
            for (int j = 0; j < this.itemSlots.length; ++j) {
                fillShorts(this.itemSlots[j], -1, 0, this.itemSlots[j].length);
            }
        }
        if (this.mode == 1) {
            this.dressId = KartGame.getInstance().board.wornDress;
        }
        else {
            // Picks one of the five group starts 13, 14, 17, 22 or 24 at random.
            this.dressId = (short)Car.dressGroupStarts[randomNonNegative(5)];
        }
        this.setVisible(true);
        // Passes true so the size level comes straight from depth; lastPicId then decides whether
        // images and parts are refreshed.
        this.setProgress(this.bounds.dz, true);
        this.facing = 0;
        this.setState((byte)0);
        this.setAction((byte)1);
        return true;
    }
    
    public final void setState(final byte actionIndex) {
        // Action indices run from 0 to 5; pairs 0/1, 2/3 and 4/5 are centre, slight and full turn,
        // and the odd member is used during boost action 7.
        if (actionIndex < 0 || actionIndex >= 6) {
            return;
        }
        // Part toggles run before the same-index check below, so they are applied even when the
        // action index does not change.
        if (actionIndex == 0) {
            if (this.picId < 2) {
                this.parts[7].setEnabled(true);
            }
        }
        else {
            // Part 11 is on for the full-turn indices 4 and 5 and off for 1 to 3; part 7 is off
            // for every index except 0.
            if (actionIndex >= 4) {
                this.parts[11].setEnabled(true);
            }
            else {
                this.parts[11].setEnabled(false);
            }
            this.parts[7].setEnabled(false);
        }
        // If the index is unchanged, the current animation keeps running instead of restarting.
        if (this.actionIndex == actionIndex) {
            return;
        }
        if (this.frameCodes != null && this.frameCodes.length > 0) {
            this.actionIndex = actionIndex;
            // Starts the new action's animation at pair 0: frameData[0] is the frame timer and
            // frameData[1] the frame, whose link row becomes actionFrames.
            this.frameData = this.frameTable[this.picId][this.frameCodes[this.actionIndex]];
            this.action = 0;
            this.frameTimer = (byte)this.frameData[this.action << 1];
            this.frame = (byte)this.frameData[(this.action << 1) + 1];
            this.actionFrames = this.frameLinks[this.picId][this.frame];
        }
    }
    
    public final void setAction(final byte newState) {
        // Sets the high-level car state that updateSpeed switches on. Values other than 7, 10 and
        // 8 are just stored.
        this.lastAction = this.currentAction;
        switch (newState) {
            // Entering boost action 7 sets the race screen's progress field to 0.
            case 7: {
                ((RaceScene)KartGame.getInstance().currentScreen).progress = 0;
                break;
            }
            // Action 10 turns off part 7, triggers part 1 at the current size and stops the car.
            case 10: {
                this.parts[7].setEnabled(false);
                this.parts[1].trigger(true, this.picId, -1);
                this.speed = 0;
                break;
            }
            case 8: {
                // When shielded, a hit still sets currentAction to 8, but the bounce is not set
                // up; updateSpeed then returns early for a shielded car.
                if (this.shielded) {
                    break;
                }
                // Prepares the bounce: bounceStep -1 makes the first step index 0, and part 8 is
                // triggered with this car's rank.
                this.bounceStep = -1;
                this.cooldown = 20;
                this.speed = 0;
                this.parts[8].trigger(true, this.picId, this.rank);
                break;
            }
        }
        this.currentAction = newState;
    }
    
    public final void turnSlightly() {
        // During boost action 7 the odd action index of each pair is used, otherwise the even one.
        if (this.currentAction == 7) {
            this.setState((byte)3);
        }
        else {
            this.setState((byte)2);
        }
    }
    
    public final void turnCenter() {
        if (this.currentAction == 7) {
            this.setState((byte)1);
        }
        else {
            this.setState((byte)0);
        }
    }
    
    public final void turnFully() {
        if (this.currentAction == 7) {
            this.setState((byte)5);
        }
        else {
            this.setState((byte)4);
        }
    }
    
    /**
     * Moves steer back toward 0 on the side given by facing, showing the slight-turn frame while
     * it is off centre. Once it reaches or passes 0 it snaps to 0 and shows the centre frame.
     * Facing values other than 0 and 1 leave everything unchanged.
     */
    public final void straighten(final int delta) {
        if (this.facing == 0) {
            if (this.steer < 0) {
                this.turnSlightly();
                // Clamping delta to 100 ms limits one step to steerStep * 100 / divisor, which is
                // 2 with the spawn values.
                final int amount = Math.min(delta, 100);
                this.steer += this.steerStep * amount / this.divisor;
            }
            else {
                this.turnCenter();
                this.steer = 0;
            }
        }
        else if (this.facing == 1) {
            if (this.steer > 0) {
                this.turnSlightly();
                final int amount = Math.min(delta, 100);
                this.steer -= this.steerStep * amount / this.divisor;
            }
            else {
                this.turnCenter();
                this.steer = 0;
            }
        }
    }
    
    /**
     * Steer has four bands. Below -slack it counter-steers with the slight-turn frame, between
     * -slack and -1 it shows centre, from 0 up to steerLimit - 1 it faces right and turns
     * slightly, and at the limit it shows a full turn without changing steer. With slack 1, limit
     * 2 and 100 ms ticks, steer goes from -2 to 0 to 2, then a full turn.
     */
    public final void steerRight(final int delta) {
        if (this.steer < -this.slack) {
            this.turnSlightly();
            final int amount = Math.min(delta, 100);
            this.steer += this.steerStep * amount / this.divisor;
        }
        else if (this.steer < 0) {
            this.turnCenter();
            final int amount = Math.min(delta, 100);
            this.steer += this.steerStep * amount / this.divisor;
        }
        else if (this.steer < this.steerLimit) {
            this.facing = 1;
            this.turnSlightly();
            final int amount = Math.min(delta, 100);
            this.steer += this.steerStep * amount / this.divisor;
        }
        else {
            this.turnFully();
        }
    }
    
    /**
     * Mirror of steerRight: it lowers steer and sets facing 0 once steer reaches 0 or below and is
     * still above -steerLimit.
     */
    public final void steerLeft(final int delta) {
        if (this.steer > this.slack) {
            this.turnSlightly();
            final int amount = Math.min(delta, 100);
            this.steer -= this.steerStep * amount / this.divisor;
        }
        else if (this.steer > 0) {
            this.turnCenter();
            final int amount = Math.min(delta, 100);
            this.steer -= this.steerStep * amount / this.divisor;
        }
        else if (this.steer > -this.steerLimit) {
            this.facing = 0;
            this.turnSlightly();
            final int amount = Math.min(delta, 100);
            this.steer -= this.steerStep * amount / this.divisor;
        }
        else {
            this.turnFully();
        }
    }
    
    public void addDistance(final int amount) {
        this.distance += amount;
    }
    
    public final void checkMines() {
        final byte bananaCount;
        // The race screen's banana count gives how many leading hazard entries to test; with none
        // there is nothing to check.
        if ((bananaCount = ((RaceScene)KartGame.getInstance().currentScreen).bananaCount) <= 0) {
            return;
        }
        int[] frameRect;
        // Uses the rectangle of action frame 0 as the car's mine hitbox; with no rectangle the
        // check is skipped.
        if ((frameRect = this.getActionFrameRect(0)) == null) {
            return;
        }
        // Hidden hazards are skipped; each overlapping one is killed, applies attack effect 4 to
        // this car and is removed from the race screen.
        for (int i = 0; i < bananaCount; ++i) {
            if (RaceScene.hazards[i].visible) {
                if (rectsOverlap(frameRect, RaceScene.hazards[i].getFrameRect(0))) {
                    RaceScene.hazards[i].setAlive(false);
                    this.runTimerEffect((short)4);
                    ((RaceScene)KartGame.getInstance().currentScreen).removeBanana(i);
                }
            }
        }
    }
    
    /**
     * Returns the first visible pickup whose collision boxes overlap this car's action box, after
     * applying side effects for that pickup's type. LevelScene cars test pickups only at size
     * levels 0 and 1, and only pickups of type 0 or 1. Returns null if the car has no action box
     * or nothing overlaps.
     */
    public final Coin findHitTarget() {
        final short[] actionData;
        if ((actionData = this.getActionData()) == null) {
            return null;
        }
        for (int i = 0; i < RaceScene.pickups.length; ++i) {
            if (!(this instanceof LevelScene) || this.picId < 2) {
                if (this instanceof LevelScene && RaceScene.pickups[i].type > 1) {
                    continue;
                }
                if (RaceScene.pickups[i].visible) {
                    final short[] frameData = RaceScene.pickups[i].getFrameData();
                    // Pickup frame data is groups of five shorts; shorts 1 to 4 of each group are
                    // the x offset, y offset, width and height, and short 0 is not read.
                    for (int j = 0; j < frameData.length / 5; ++j) {
                        final short offsetX = frameData[j * 5 + 1];
                        final short offsetY = frameData[j * 5 + 2];
                        final short width = frameData[j * 5 + 3];
                        final short height = frameData[j * 5 + 4];
                        // The car box is mirrored by facing. With dx 100, scrollX 20, box x 5 and
                        // width 30, its left edge is 100 - 20 + 5 = 85 when facing 0 and 100 - 5 -
                        // 30 - 20 = 45 when facing 1. The vertical position adds the height offset
                        // dy.
                        if (rectsOverlapCoords(this.facing == 0 ? (this.bounds.dx - GameLevel.scrollX + actionData[1]) : (this.bounds.dx - actionData[1] - actionData[3] - GameLevel.scrollX), this.bounds.dz - GameLevel.viewOffset + actionData[2] + this.bounds.dy, actionData[3], actionData[4], RaceScene.pickups[i].bounds.dx - GameLevel.scrollX + offsetX, RaceScene.pickups[i].bounds.dz - GameLevel.viewOffset + RaceScene.pickups[i].bounds.dy + offsetY, width, height)) {
                            // Types 3 and 5 mark their grid cell as visited and queue an entry of
                            // kind 1 or 0 at the car's position, 20 units back in depth.
                            if (RaceScene.pickups[i].type == 3 || RaceScene.pickups[i].type == 5) {
                                RaceScene.visitedGrid[RaceScene.pickups[i].extra[0]][RaceScene.pickups[i].extra[1]] = 1;
                                int itemKind = 0;
                                if (RaceScene.pickups[i].type == 3) {
                                    itemKind = 1;
                                }
                                else if (RaceScene.pickups[i].type == 5) {
                                    itemKind = 0;
                                }
                                final short[] item = { (short)itemKind, (short)this.bounds.dx, (short)(this.bounds.dz - 20) };
                                this.items.addElement(item);
                            }
                            // A type 1 pickup gets hitCount 1 and a 3000 ms timeout before it is
                            // returned.
                            if (RaceScene.pickups[i].type == 1) {
                                RaceScene.pickups[i].hitCount = 1;
                                RaceScene.pickups[i].timeout = 3000;
                            }
                            return RaceScene.pickups[i];
                        }
                    }
                }
            }
        }
        return null;
    }
    
    public final void pickItemActions() {
        // In game mode 5, track 0, tutorial race 0, no item is given.
        if (KartGame.getInstance().currentScreen.gameMode == 5 && KartGame.getInstance().currentScreen.trackIndex == 0 && KartGame.getInstance().board.tutorialRace == 0) {
            return;
        }
        // The odds row for this rank is read as rising cumulative limits: the first item whose
        // limit is above the roll wins.
        final short[] chances = ((RaceScene)KartGame.getInstance().currentScreen).itemOdds[this.rank];
        int range = 100;
        boolean picked = false;
        byte fallbackItem = -1;
        // A kind 3 rule doubles the roll range to 200. Rolls past the last limit then pick nothing
        // and fall through to that rule's item, and with several such rules the last one sets the
        // item.
        if (this.rules != null) {
            for (int i = 0; i < this.rules.length; ++i) {
                if (this.rules[i][0] == 3) {
                    range = 200;
                    fallbackItem = this.rules[i][1];
                }
            }
        }
        // Roll is 0 to range - 1; with limits {30, 60, 100} a roll of 45 picks item 1.
        final int roll = randomNonNegative(range);
        for (byte item = 0; item < chances.length; ++item) {
            if (roll < chances[item]) {
                // Fills slot 0 if it is empty, else slot 1 if that is empty, else overwrites the
                // slot not written last. The four branches differ only in which slot they write
                // and what lastFilledSlot becomes.
                if (this.itemSlots[0][0] == -1) {
                    int uses = 1;
                    if (this.rules != null) {
                        for (int j = 0; j < this.rules.length; ++j) {
                            // Two uses when a kind 4 rule names the rolled item; this count is
                            // kept even when a tutorial case below replaces the item.
                            if (this.rules[j][1] == item && this.rules[j][0] == 4) {
                                uses = 2;
                            }
                        }
                    }
                    // Tutorial override for game mode 5, track 3, race 1: rank 0 gets item 5 and
                    // other ranks get item 1 or 3 at random.
                    if (KartGame.getInstance().currentScreen.gameMode == 5 && KartGame.getInstance().currentScreen.trackIndex == 3 && KartGame.getInstance().board.tutorialRace == 1) {
                        final byte[] choices = { 1, 3 };
                        if (this.rank == 0) {
                            this.itemSlots[0][0] = 5;
                        }
                        else {
                            this.itemSlots[0][0] = choices[randomNonNegative(choices.length)];
                        }
                    }
                    else if (KartGame.getInstance().currentScreen.gameMode == 5 && KartGame.getInstance().currentScreen.trackIndex == 1 && KartGame.getInstance().board.tutorialRace == 0) {
                        // Tutorial override for game mode 5, track 1, race 0: rank 0 draws from
                        // {0, 4, 5, 7}, and other ranks from {0, 1, 3, 4, 5, 7}.
                        if (this.rank == 0) {
                            final byte[] choices = { 0, 4, 5, 7 };
                            this.itemSlots[0][0] = choices[randomNonNegative(choices.length)];
                        }
                        else {
                            final byte[] choices = { 0, 1, 3, 4, 5, 7 };
                            this.itemSlots[0][0] = choices[randomNonNegative(choices.length)];
                        }
                    }
                    else {
                        this.itemSlots[0][0] = item;
                    }
                    // Stores the use count and records slot 0 so the next roll with both slots
                    // full goes to slot 1.
                    this.itemSlots[0][1] = (short)uses;
                    this.lastFilledSlot = 0;
                }
                else if (this.itemSlots[1][0] == -1) {
                    int uses = 1;
                    if (this.rules != null) {
                        for (int j = 0; j < this.rules.length; ++j) {
                            if (this.rules[j][1] == item && this.rules[j][0] == 4) {
                                uses = 2;
                            }
                        }
                    }
                    if (KartGame.getInstance().currentScreen.gameMode == 5 && KartGame.getInstance().currentScreen.trackIndex == 3 && KartGame.getInstance().board.tutorialRace == 1) {
                        final byte[] choices = { 1, 3 };
                        if (this.rank == 0) {
                            this.itemSlots[1][0] = 5;
                        }
                        else {
                            this.itemSlots[1][0] = choices[randomNonNegative(choices.length)];
                        }
                    }
                    else if (KartGame.getInstance().currentScreen.gameMode == 5 && KartGame.getInstance().currentScreen.trackIndex == 1 && KartGame.getInstance().board.tutorialRace == 0) {
                        if (this.rank == 0) {
                            final byte[] choices = { 0, 4, 5, 7 };
                            this.itemSlots[1][0] = choices[randomNonNegative(choices.length)];
                        }
                        else {
                            final byte[] choices = { 0, 1, 3, 4, 5, 7 };
                            this.itemSlots[1][0] = choices[randomNonNegative(choices.length)];
                        }
                    }
                    else {
                        this.itemSlots[1][0] = item;
                    }
                    this.itemSlots[1][1] = (short)uses;
                    this.lastFilledSlot = 1;
                }
                else if (this.lastFilledSlot == 0) {
                    // Both slots are full and slot 0 was written last, so slot 1 is replaced.
                    int uses = 1;
                    if (this.rules != null) {
                        for (int j = 0; j < this.rules.length; ++j) {
                            if (this.rules[j][1] == item && this.rules[j][0] == 4) {
                                uses = 2;
                            }
                        }
                    }
                    if (KartGame.getInstance().currentScreen.gameMode == 5 && KartGame.getInstance().currentScreen.trackIndex == 3 && KartGame.getInstance().board.tutorialRace == 1) {
                        final byte[] choices = { 1, 3 };
                        if (this.rank == 0) {
                            this.itemSlots[1][0] = 5;
                        }
                        else {
                            this.itemSlots[1][0] = choices[randomNonNegative(choices.length)];
                        }
                    }
                    else if (KartGame.getInstance().currentScreen.gameMode == 5 && KartGame.getInstance().currentScreen.trackIndex == 1 && KartGame.getInstance().board.tutorialRace == 0) {
                        if (this.rank == 0) {
                            final byte[] choices = { 0, 4, 5, 7 };
                            this.itemSlots[1][0] = choices[randomNonNegative(choices.length)];
                        }
                        else {
                            final byte[] choices = { 0, 1, 3, 4, 5, 7 };
                            this.itemSlots[1][0] = choices[randomNonNegative(choices.length)];
                        }
                    }
                    else {
                        this.itemSlots[1][0] = item;
                    }
                    this.itemSlots[1][1] = (short)uses;
                    this.lastFilledSlot = 1;
                }
                else if (this.lastFilledSlot == 1) {
                    // Both slots are full and slot 1 was written last, so slot 0 is replaced.
                    int uses = 1;
                    if (this.rules != null) {
                        for (int j = 0; j < this.rules.length; ++j) {
                            if (this.rules[j][1] == item && this.rules[j][0] == 4) {
                                uses = 2;
                            }
                        }
                    }
                    if (KartGame.getInstance().currentScreen.gameMode == 5 && KartGame.getInstance().currentScreen.trackIndex == 3 && KartGame.getInstance().board.tutorialRace == 1) {
                        final byte[] choices = { 1, 3 };
                        if (this.rank == 0) {
                            this.itemSlots[0][0] = 5;
                        }
                        else {
                            this.itemSlots[0][0] = choices[randomNonNegative(choices.length)];
                        }
                    }
                    else if (KartGame.getInstance().currentScreen.gameMode == 5 && KartGame.getInstance().currentScreen.trackIndex == 1 && KartGame.getInstance().board.tutorialRace == 0) {
                        if (this.rank == 0) {
                            final byte[] choices = { 0, 4, 5, 7 };
                            this.itemSlots[0][0] = choices[randomNonNegative(choices.length)];
                        }
                        else {
                            final byte[] choices = { 0, 1, 3, 4, 5, 7 };
                            this.itemSlots[0][0] = choices[randomNonNegative(choices.length)];
                        }
                    }
                    else {
                        this.itemSlots[0][0] = item;
                    }
                    this.itemSlots[0][1] = (short)uses;
                    this.lastFilledSlot = 0;
                }
                // Stops at the first winning item.
                picked = true;
                break;
            }
        }
        // No limit beat the roll, so the fallback item is stored, which is -1 unless a kind 3 rule
        // set it. Slot choice follows the same order as above.
        if (!picked) {
            if (this.itemSlots[0][0] == -1) {
                int uses = 1;
                if (this.rules != null) {
                    for (int j = 0; j < this.rules.length; ++j) {
                        // Here any kind 4 rule gives two uses, whatever item it names.
                        if (this.rules[j][0] == 4) {
                            uses = 2;
                        }
                    }
                }
                this.itemSlots[0][0] = fallbackItem;
                this.itemSlots[0][1] = (short)uses;
                this.lastFilledSlot = 0;
            }
            else if (this.itemSlots[1][0] == -1) {
                int uses = 1;
                if (this.rules != null) {
                    for (int j = 0; j < this.rules.length; ++j) {
                        if (this.rules[j][0] == 4) {
                            uses = 2;
                        }
                    }
                }
                this.itemSlots[1][0] = fallbackItem;
                this.itemSlots[1][1] = (short)uses;
                this.lastFilledSlot = 1;
            }
            else if (this.lastFilledSlot == 0) {
                int uses = 1;
                if (this.rules != null) {
                    for (int j = 0; j < this.rules.length; ++j) {
                        if (this.rules[j][0] == 4) {
                            uses = 2;
                        }
                    }
                }
                this.itemSlots[1][0] = fallbackItem;
                this.itemSlots[1][1] = (short)uses;
                this.lastFilledSlot = 1;
            }
            else if (this.lastFilledSlot == 1) {
                int uses = 1;
                if (this.rules != null) {
                    for (int j = 0; j < this.rules.length; ++j) {
                        if (this.rules[j][0] == 4) {
                            uses = 2;
                        }
                    }
                }
                this.itemSlots[0][0] = fallbackItem;
                this.itemSlots[0][1] = (short)uses;
                this.lastFilledSlot = 0;
            }
        }
    }
    
    public final void applyItemEffect(final int itemType) {
        // Applies a collected pickup by type: 1 rolls an item, 3 adds 1 gold, 5 adds 5 gold, and 2
        // and 4 have no effect here.
        switch (itemType) {
            case 1: {
                this.pickItemActions();
                break;
            }
            case 2: {
                break;
            }
            // Gold goes to the board's running total, and the per-type tally goes to this car.
            case 3: {
                final KartDriver board = KartGame.getInstance().board;
                ++board.mGold;
                ++this.goldCollected[1];
                break;
            }
            case 4: {
                break;
            }
            case 5: {
                final KartDriver board = KartGame.getInstance().board;
                board.mGold += 5;
                ++this.goldCollected[0];
                break;
            }
        }
    }
    
    private void onTimerExpired(final short kind) {
        // Ends a timed effect by kind, turning off its part and in most cases going back to
        // driving action 1.
        switch (kind) {
            // Nitro end: the boost part goes off and the car drives normally again.
            case 0: {
                this.parts[6].setEnabled(false);
                this.setAction((byte)1);
                break;
            }
            case 3:
            case 10: {
                this.parts[3].setEnabled(false);
                this.setAction((byte)1);
                break;
            }
            // Kinds 6 and 9 turn parts 1 and 3 off and bring part 7 back at size levels 0 and 1.
            case 6:
            case 9: {
                this.parts[1].setEnabled(false);
                this.parts[3].setEnabled(false);
                if (this.picId < 2) {
                    this.parts[7].setEnabled(true);
                }
                this.setAction((byte)1);
                break;
            }
            // Ends the swapped controls started by effect 8.
            case 8: {
                this.controlsSwapped = false;
                this.parts[9].setEnabled(false);
                break;
            }
            case 5: {
                this.parts[5].setEnabled(false);
                this.shielded = false;
                break;
            }
            case 1: {
                this.bounds.dy = 0;
                this.parts[8].setEnabled(false);
                this.setAction((byte)1);
                break;
            }
            // Kind 2 lands the car and then chains a 3000 ms kind 9 timer, which keeps the car in
            // action 6 while it runs.
            case 2: {
                this.bounds.dy = 0;
                this.addTimer(9, 3000);
                break;
            }
            // Kinds 1 and 4 land the car, turn off the bounce part and resume driving.
            case 4: {
                this.bounds.dy = 0;
                this.parts[8].setEnabled(false);
                this.setAction((byte)1);
                break;
            }
            case 7: {
                this.fogTime = 0;
                break;
            }
        }
    }
    
    private void runTimerEffect(final short kind) {
        // Starts the effect of an attack that has landed. Most kinds start a timer of the same
        // kind, which onTimerExpired later ends.
        switch (kind) {
            // Kinds 1, 2 and 4 always enter hit action 8, but turn off parts 6 and 1 and start a
            // 2000 ms timer only when not shielded.
            case 1: {
                this.setAction((byte)8);
                if (this.shielded) {
                    break;
                }
                this.parts[6].setEnabled(false);
                this.parts[1].setEnabled(false);
                this.addTimer(1, 2000);
                break;
            }
            case 2: {
                this.setAction((byte)8);
                if (this.shielded) {
                    break;
                }
                this.parts[6].setEnabled(false);
                this.parts[1].setEnabled(false);
                this.addTimer(2, 2000);
                break;
            }
            case 3: {
                // also hits every other car close by
                final LevelScene[] opponents = RaceScene.opponents;
                for (int i = 0; i < opponents.length; ++i) {
                    if (opponents[i].carType != this.carType && !opponents[i].shielded && MathUtil.subtract(opponents[i].bounds, this.bounds).length() < 20) {
                        opponents[i].parts[6].setEnabled(false);
                        opponents[i].parts[1].setEnabled(false);
                        opponents[i].addTimer(3, 2000);
                    }
                }
                if (this.mode == 0 && !RaceScene.player.shielded && MathUtil.subtract(RaceScene.player.bounds, this.bounds).length() < 20) {
                    RaceScene.player.parts[6].setEnabled(false);
                    RaceScene.player.parts[1].setEnabled(false);
                    RaceScene.player.addTimer(3, 2000);
                }
                this.setAction((byte)8);
                if (this.shielded) {
                    break;
                }
                this.parts[6].setEnabled(false);
                this.parts[1].setEnabled(false);
                this.addTimer(3, 2000);
                break;
            }
            case 4: {
                this.setAction((byte)8);
                if (this.shielded) {
                    break;
                }
                this.parts[6].setEnabled(false);
                this.parts[1].setEnabled(false);
                this.addTimer(4, 2000);
                break;
            }
            // The timer length depends on rank: with opponentCount 5 and rank 1 it is 1500 + 4 *
            // 500 = 3500 ms. While it runs, tickTimer keeps setting action 10.
            case 6: {
                if (this.shielded) {
                    break;
                }
                this.parts[6].setEnabled(false);
                this.addTimer(6, 1500 + (RaceScene.opponentCount - this.rank) * 500);
                break;
            }
            case 8: {
                // Set before the shield check, so it is set even when shielded, though no timer is
                // started then.
                this.controlsSwapped = true;
                if (this.shielded) {
                    break;
                }
                if (this.mode == 0) {
                    // Speed is cut to 70% in mode 0: 100 becomes 70.
                    this.speed = this.speed * 7 / 10;
                }
                this.parts[9].trigger(true, this.picId, -1);
                this.addTimer(8, 5000);
                break;
            }
            // Fog lasts 4000 ms; tickTimer copies the remaining time into fogTime.
            case 7: {
                if (this.shielded) {
                    break;
                }
                if (this.mode == 0) {
                    this.speed = this.speed * 7 / 10;
                }
                this.addTimer(7, 4000);
                break;
            }
        }
    }
    
    private void tickTimer(final short kind, final int index) {
        // Runs once per tick for each live timer, before its time is reduced, to keep the state
        // its effect needs.
        switch (kind) {
            case 9: {
                this.setAction((byte)6);
                break;
            }
            case 5: {
                this.shielded = true;
                break;
            }
            case 6: {
                this.setAction((byte)10);
                break;
            }
            // fogTime follows the timer's remaining ms, so it counts down with it.
            case 7: {
                this.fogTime = this.timers[index][1];
                break;
            }
        }
    }
    
    public final void triggerSlot(final int slotIndex) {
        // Fires the item in one slot and uses up one charge. It returns early if the slot is
        // empty, the car is in an action above 7, or the item is one of the blocked cases below.
        if (this.itemSlots[slotIndex][0] == -1) {
            return;
        }
        // Actions above 7 include hit action 8, so items cannot be fired while being hit.
        if (this.currentAction > 7) {
            return;
        }
        // Nitro item 0 cannot be fired while already boosting in action 7.
        if (this.currentAction == 7 && this.itemSlots[slotIndex][0] == 0) {
            return;
        }
        // Shield item 5 cannot be fired while shielded, and item 9 cannot be fired while both
        // shielded and boosting.
        if (this.shielded && this.itemSlots[slotIndex][0] == 5) {
            return;
        }
        if (this.shielded && this.currentAction == 7 && this.itemSlots[slotIndex][0] == 9) {
            return;
        }
        // A kind 2 rule for this item gives a 30% chance of a free 3000 ms nitro on top of the
        // item.
        if (this.rules != null) {
            for (int i = 0; i < this.rules.length; ++i) {
                if (this.rules[i][1] == this.itemSlots[slotIndex][0] && this.rules[i][0] == 2) {
                    if (randomNonNegative(100) < 30) {
                        this.parts[6].setEnabled(true);
                        this.addTimer(0, 3000);
                    }
                }
            }
        }
        // The sender flag passed with relayed messages is 0 for mode 0 and 1 otherwise; mode 0
        // also sets lockDelay to 5000 ms.
        byte senderFlag = 0;
        if (this.mode == 0) {
            Car.lockDelay = 5000;
        }
        else {
            senderFlag = 1;
        }
        // When no yell is showing, a random row 0 to 18 is picked; if its column 0 is 1, the line
        // is shown for 3000 ms. This needs yellData from loadFrames.
        if (this.yellTimer == 0) {
            final int row = randomNonNegative(19);
            if (Car.yellData[row][0] == 1) {
                final WidgetGroup guiGroup = KartGame.getInstance().findLayer("match");
                final WidgetGroup group;
                (group = guiGroup.getControl(new StringBuffer().append("st").append(3 + this.rank).toString()).getChild(0)).getControl("st3").setFrameAt(0, 164);
                // Each yell line is 15 pixels tall in the strip, so row 4 is clipped at y 60.
                group.getControl("st3").setClip(0, row * 15);
                this.yellTimer = 3000;
            }
        }
        // Messages are {item, duration, target}, and the race screen relays them from this rank.
        switch (this.itemSlots[slotIndex][0]) {
            // Item 6 starts the shared snowTimer at -1000 and relays a message with target -1;
            // mode 1 also plays part 2 locally.
            case 6: {
                final short[] message = { 6, 2000, -1 };
                Car.snowTimer = -1000;
                if (this.mode == 1) {
                    this.parts[2].trigger(true, this.picId, -1);
                }
                ((RaceScene)KartGame.getInstance().currentScreen).relayMessage(this.rank, message, senderFlag);
                break;
            }
            // Nitro uses the board car's nitroTime as the timer length, together with the boost
            // part and action 7.
            case 0: {
                this.parts[6].trigger(true, this.picId, -1);
                this.setAction((byte)7);
                this.addTimer(0, KartGame.getInstance().board.car.nitroTime);
                break;
            }
            // Item 3 does nothing at rank 0, though a charge is still used below. Mode 0 relays it
            // with target 0; otherwise the race screen records the attack and part 3 plays.
            case 3: {
                if (this.rank == 0) {
                    break;
                }
                final short[] message = { 3, 2000, 0 };
                if (this.mode == 0) {
                    ((RaceScene)KartGame.getInstance().currentScreen).relayMessage(this.rank, message, senderFlag);
                    break;
                }
                ((RaceScene)KartGame.getInstance().currentScreen).lastAttackKind = 3;
                ((RaceScene)KartGame.getInstance().currentScreen).lastSenderFlag = 1;
                this.parts[3].trigger(true, this.picId, 0);
                break;
            }
            case 1: {
                if (this.rank == 0) {
                    break;
                }
                // Item 1 targets rank - 1, so rank 2 aims at rank 1; like item 3 it does nothing
                // at rank 0.
                final short[] message = { 1, 2000, (short)(this.rank - 1) };
                if (this.mode == 0) {
                    ((RaceScene)KartGame.getInstance().currentScreen).relayMessage(this.rank, message, senderFlag);
                    break;
                }
                ((RaceScene)KartGame.getInstance().currentScreen).lastAttackKind = 1;
                ((RaceScene)KartGame.getInstance().currentScreen).lastSenderFlag = 1;
                this.parts[4].trigger(true, this.picId, this.rank - 1);
                break;
            }
            case 2: {
                final short[] message = { 2, 0, -1 };
                ((RaceScene)KartGame.getInstance().currentScreen).sparkTimer = 2000;
                ((RaceScene)KartGame.getInstance().currentScreen).relayMessage(this.rank, message, senderFlag);
                break;
            }
            case 8: {
                final short[] message = { 8, 0, -1 };
                ((RaceScene)KartGame.getInstance().currentScreen).relayMessage(this.rank, message, senderFlag);
                break;
            }
            case 7: {
                final short[] message = { 7, 0, -2 };
                ((RaceScene)KartGame.getInstance().currentScreen).relayMessage(this.rank, message, senderFlag);
                break;
            }
            // Item 9 combines a 10000 ms shield with a nitro boost.
            case 9: {
                this.parts[5].setEnabled(true);
                this.addTimer(5, 10000);
                this.setAction((byte)7);
                this.parts[6].setEnabled(true);
                this.addTimer(0, KartGame.getInstance().board.car.nitroTime);
                break;
            }
            // Item 5 plays the shield part and starts a 10000 ms kind 5 timer, which sets shielded
            // while it runs.
            case 5: {
                this.parts[5].trigger(true, this.picId, -1);
                this.addTimer(5, 10000);
                break;
            }
            // Item 4 plays part 10 in mode 1; otherwise it drops a banana on the race screen at
            // the car's dx and dz.
            case 4: {
                if (this.mode == 1) {
                    this.parts[10].trigger(true, this.picId, -1);
                    break;
                }
                ((RaceScene)KartGame.getInstance().currentScreen).addBanana(this.bounds.dx, this.bounds.dz);
                break;
            }
        }
        // Slot index 2 also lowers the board's selected-car counter.
        if (slotIndex == 2) {
            final KartDriver board = KartGame.getInstance().board;
            --board.mSelectedCar;
        }
        // Uses one charge and empties the slot at 0: a two-use item goes from 2 to 1, then to 0
        // and -1.
        --this.itemSlots[slotIndex][1];
        if (this.itemSlots[slotIndex][1] == 0) {
            this.itemSlots[slotIndex][0] = -1;
        }
    }
    
    public final void tickTimers(final int delta) {
        // A timer expires on the first tick that finds it at 0 or below. A 2000 ms timer with 50
        // ms ticks reaches 0 after 40 ticks and expires on the 41st.
        for (int i = 0; i < this.timerCount; ++i) {
            final short kind = this.timers[i][0];
            if (this.timers[i][1] <= 0) {
                // The row is removed before its handler runs and the index steps back so the
                // shifted row is not skipped. A timer the handler adds, such as kind 9 from kind
                // 2, is appended and visited in this same loop.
                this.removeTimer(i);
                --i;
                this.onTimerExpired(kind);
            }
            else {
                this.tickTimer(kind, i);
                this.timers[i][1] -= delta;
            }
        }
        // Attacks count down the same way; a due attack is removed before it is handled.
        for (int j = 0; j < this.attackCount; ++j) {
            if (this.attackSlots[j][1] <= 0) {
                final short kind = this.attackSlots[j][0];
                final short broadcast = this.attackSlots[j][2];
                this.removeAttack(j);
                --j;
                // A shielded car drops the attack, and for kinds 1 and 3 it turns on part 8
                // instead.
                if (this.shielded) {
                    if (kind == 1 || kind == 3) {
                        this.parts[8].setEnabled(true);
                    }
                }
                else {
                    // Broadcast attacks show the HUD message controls, with the text changed for
                    // kinds other than 1 and 3.
                    if (broadcast == 1) {
                        if (kind != 1 && kind != 3) {
                            KartGame.getInstance().findLayer("match").getControl("st27").setText("命中全部对手");
                            KartGame.getInstance().findLayer("match").getControl("st28").setFrameAt(0, -1);
                        }
                        KartGame.getInstance().findLayer("match").getControl("st26").visible = true;
                        KartGame.getInstance().findLayer("match").getControl("st27").visible = true;
                        KartGame.getInstance().findLayer("match").getControl("st28").visible = true;
                    }
                    // Same yell pick as triggerSlot, but it reads column 1 of the row.
                    if (this.yellTimer == 0 && !this.shielded) {
                        final int row = randomNonNegative(19);
                        if (Car.yellData[row][1] == 1) {
                            final WidgetGroup guiGroup = KartGame.getInstance().findLayer("match");
                            final WidgetGroup group;
                            (group = guiGroup.getControl(new StringBuffer().append("st").append(3 + this.rank).toString()).getChild(0)).getControl("st3").setFrameAt(0, 164);
                            group.getControl("st3").setClip(0, row * 15);
                            this.yellTimer = 3000;
                        }
                    }
                    // Any running timer of the same kind is ended first, so a repeated attack
                    // restarts the effect rather than stacking two timers.
                    for (int k = 0; k < this.timerCount; ++k) {
                        final short timerKind;
                        if ((timerKind = this.timers[k][0]) == kind) {
                            this.removeTimer(k);
                            --k;
                            this.onTimerExpired(timerKind);
                        }
                    }
                    this.runTimerEffect(kind);
                }
            }
            else {
                this.attackSlots[j][1] -= delta;
            }
        }
    }
    
    /**
     * Returns one field of the newest queued attack (0 kind, 1 ms left, 2 broadcast), or 0 when
     * the queue is empty.
     */
    public final short getAttack(final int field) {
        if (this.attackCount <= 0) {
            return 0;
        }
        return this.attackSlots[this.attackCount - 1][field];
    }
    
    public final void removeAttack(final int index) {
        // Shifts every later row down by one, leaving the last row's old values in place; index
        // must be below attackCount.
        for (int i = index; i < this.attackSlots.length - 1; ++i) {
            this.attackSlots[i][0] = this.attackSlots[i + 1][0];
            this.attackSlots[i][1] = this.attackSlots[i + 1][1];
            this.attackSlots[i][2] = this.attackSlots[i + 1][2];
        }
        --this.attackCount;
    }
    
    /**
     * When all 10 rows are in use the oldest attack is dropped first. Values are stored as shorts,
     * so durations above 32767 ms do not fit.
     */
    public final void addAttack(final int kind, final int duration, final byte broadcast) {
        if (this.attackCount == this.attackSlots.length) {
            this.removeAttack(0);
        }
        this.attackSlots[this.attackCount][0] = (short)kind;
        this.attackSlots[this.attackCount][1] = (short)duration;
        this.attackSlots[this.attackCount][2] = broadcast;
        ++this.attackCount;
    }
    
    /**
     * Same shifting scheme as removeAttack, for the two-field timer rows.
     */
    public final void removeTimer(final int index) {
        for (int i = index; i < this.timers.length - 1; ++i) {
            this.timers[i][0] = this.timers[i + 1][0];
            this.timers[i][1] = this.timers[i + 1][1];
        }
        --this.timerCount;
    }
    
    /**
     * Drops the oldest timer when all 10 are in use, then appends; the duration is stored as a
     * short.
     */
    public final void addTimer(final int kind, final int duration) {
        if (this.timerCount == this.timers.length) {
            this.removeTimer(0);
        }
        this.timers[this.timerCount][0] = (short)kind;
        this.timers[this.timerCount][1] = (short)duration;
        ++this.timerCount;
    }
    
    public final void clampPosition() {
        // keep the car between the road edges of its current row
        if (this.bounds.dz < 208 && this.bounds.dz >= 104) {
            // The road tables are indexed by depth - 104, so depth 150 uses row 46, with a 10 unit
            // margin inside each edge.
            final int left = Layout.rowLefts[this.bounds.dz - 104] + 10;
            final int right = Layout.rowLefts[this.bounds.dz - 104] + Layout.rowWidths[this.bounds.dz - 104] - 10;
            this.bounds.dx = Math.max(this.bounds.dx, left);
            this.bounds.dx = Math.min(this.bounds.dx, right);
        }
    }
    
    /**
     * Runs once per game tick: derives progress, handles pickups and mines for visible cars,
     * updates speed and parts 1 to 11, runs down the yell display, and gives invisible cars random
     * items over time.
     */
    @Override
    public void update(final int delta) {
        // Progress is whole 104-unit blocks of distance: 1000 gives 9.
        this.progress = (short)(this.distance / 104);
        if (this.visible) {
            this.randTimer = 0;
            final Coin hitTarget;
            if ((hitTarget = this.findHitTarget()) != null) {
                hitTarget.setAlive(false);
                this.applyItemEffect(hitTarget.type);
            }
            this.checkMines();
        }
        // Speed and parts are updated whether the car is visible or not.
        this.updateSpeed(delta);
        for (int i = 1; i < 12; ++i) {
            this.parts[i].update(delta);
        }
        // yellTimer can go below 0 here; the next call clamps it to 0 and blanks the yell control.
        if (this.yellTimer > 0) {
            this.yellTimer -= delta;
        }
        else {
            this.yellTimer = 0;
            final WidgetGroup guiGroup = KartGame.getInstance().findLayer("match");
            final WidgetGroup group;
            (group = guiGroup.getControl(new StringBuffer().append("st").append(3 + this.rank).toString()).getChild(0)).getControl("st3").setFrameAt(0, -1);
        }
        // The first tutorial race skips the random item rolls below.
        if (KartGame.getInstance().currentScreen.gameMode == 5 && KartGame.getInstance().currentScreen.trackIndex == 0 && KartGame.getInstance().board.tutorialRace == 0) {
            return;
        }
        // A hidden car gets no pickups, so once past the track's start distance it rolls a 50%
        // item chance every itemIntervals[level] ms, which is 3000 ms on level 0.
        if (!this.visible) {
            if (this.distance < RaceScene.trackData[GameLevel.track.level][0][1]) {
                return;
            }
            this.randTimer += delta;
            if (this.randTimer > Car.itemIntervals[GameLevel.track.level]) {
                int roll;
                if ((roll = randomNonNegative(100)) < 50) {
                    this.applyItemEffect(1);
                }
                this.randTimer = 0;
            }
        }
    }
    
    /**
     * Turns part index off if it is running and leaves it unchanged otherwise.
     */
    public final void stopPart(final byte index) {
        if (this.parts[index].active) {
            this.parts[index].setEnabled(false);
        }
    }
    
    /**
     * Acceleration falls linearly from 20 at speed 0 to 0 at top speed: with topSpeed 90 and speed
     * 45 it is (1000 - 500) * 200 / 10000 = 10. It goes negative above top speed. Each case then
     * updates speed, height or frame for the current action.
     */
    public final void updateSpeed(final int delta) {
        // acceleration shrinks as the speed approaches the top speed
        this.acceleration = (short)((1000 - this.speed * 1000 / this.topSpeed) * 200 / 10000);
        switch (this.currentAction) {
            case 0: {
                this.speed = 0;
                break;
            }
            case 1: {
                if (this.speed < this.topSpeed) {
                    this.speed += this.acceleration * delta / 1000;
                    // Small gains round to 0 in integer math, for example 10 * 50 / 1000 = 0, so a
                    // 30% chance of +1 keeps the car speeding up on short ticks.
                    if (this.acceleration * delta / 1000 == 0) {
                        int roll;
                        if ((roll = randomNonNegative(10)) < 3) {
                            ++this.speed;
                        }
                        break;
                    }
                    break;
                }
                else if (this.speed > this.topSpeed) {
                    // Above top speed, speed falls by 200 * delta / 10000, which is 1 per 50 ms
                    // tick.
                    this.speed -= 200 * delta / 10000;
                    break;
                }
                break;
            }
            // Coasting: drag -114 over a 50 ms tick gives -5700 / 4000, which is -1, and speed
            // stops at 0.
            case 2:
            case 12: {
                if (this.speed > 0) {
                    this.speed += this.drag * delta / 4000;
                    if (this.speed < 0) {
                        this.speed = 0;
                        break;
                    }
                    break;
                }
                break;
            }
            // Action 6 slows the car down to half top speed and speeds it up below that.
            case 6: {
                if (this.speed > this.topSpeed / 2) {
                    this.speed += this.drag * delta / 4000;
                    break;
                }
                this.speed += this.acceleration * delta / 1000;
                if (this.acceleration * delta / 1000 == 0) {
                    int roll;
                    if ((roll = randomNonNegative(10)) < 3) {
                        ++this.speed;
                    }
                    break;
                }
                break;
            }
            case 7: {
                // Boost speed comes from the board car's powerScale: topSpeed 90 at 120% gives
                // 108.
                this.speed = this.topSpeed * KartGame.getInstance().board.car.powerScale / 100;
                break;
            }
            case 4: {
                break;
            }
            case 5: {
                break;
            }
            case 9: {
                final Vector3 bounds = this.bounds;
                bounds.dy -= delta / 2000;
                break;
            }
            // Action 11 stops a mode 0 car at once; other cars lose acceleration * delta / 1000
            // per tick while speed is positive.
            case 11: {
                if (this.mode == 0) {
                    this.speed = 0;
                    break;
                }
                if (this.speed > 0) {
                    this.speed -= this.acceleration * delta / 1000;
                    break;
                }
                break;
            }
            // Action 10 holds the animation at frame 0, action 0 and speed 0.
            case 10: {
                this.frame = 0;
                this.action = 0;
                this.speed = 0;
                break;
            }
            case 8: {
                // A shielded car only shows the hit message when the last attack came with sender
                // flag 1, then skips the rest of the hit handling.
                if (this.shielded) {
                    if (((RaceScene)KartGame.getInstance().currentScreen).lastSenderFlag == 1) {
                        if (((RaceScene)KartGame.getInstance().currentScreen).lastAttackKind == 1 || ((RaceScene)KartGame.getInstance().currentScreen).lastAttackKind == 3) {
                            KartGame.getInstance().findLayer("match").getControl("st27").setText("防御住了你的轰炸");
                            KartGame.getInstance().findLayer("match").getControl("st28").setFrameAt(0, -1);
                        }
                        else {
                            KartGame.getInstance().findLayer("match").getControl("st27").setText("命中全部对手");
                            KartGame.getInstance().findLayer("match").getControl("st28").setFrameAt(0, -1);
                        }
                        KartGame.getInstance().findLayer("match").getControl("st26").visible = true;
                        KartGame.getInstance().findLayer("match").getControl("st27").visible = true;
                        KartGame.getInstance().findLayer("match").getControl("st28").visible = true;
                    }
                    return;
                }
                // Unshielded, the message names this car type's portrait frame (135 + carType) for
                // attack kinds 1 and 3, and uses the all-opponents text otherwise.
                if (((RaceScene)KartGame.getInstance().currentScreen).lastSenderFlag == 1) {
                    if (((RaceScene)KartGame.getInstance().currentScreen).lastAttackKind == 1 || ((RaceScene)KartGame.getInstance().currentScreen).lastAttackKind == 3) {
                        KartGame.getInstance().findLayer("match").getControl("st27").setText("命中    ");
                        KartGame.getInstance().findLayer("match").getControl("st28").setFrameAt(0, 135 + this.carType);
                    }
                    else {
                        KartGame.getInstance().findLayer("match").getControl("st27").setText("命中全部对手");
                        KartGame.getInstance().findLayer("match").getControl("st28").setFrameAt(0, -1);
                    }
                    KartGame.getInstance().findLayer("match").getControl("st26").visible = true;
                    KartGame.getInstance().findLayer("match").getControl("st27").visible = true;
                    KartGame.getInstance().findLayer("match").getControl("st28").visible = true;
                }
                // When setAction(8) arrived while already in action 8, lastAction is 8 and the
                // bounce does not advance; the car just stays stopped.
                if (this.lastAction == 8) {
                    this.speed = 0;
                    break;
                }
                this.speed = 0;
                // A hidden car skips the bounce and goes back to driving.
                if (!this.visible) {
                    this.setAction((byte)1);
                    return;
                }
                // bounce the car through the bounce steps, then land and shake the screen
                if (this.elapsed > 200) {
                    // After 200 ms each call moves one step: dy gets +60, +40, +20, 0, -20 and
                    // -40, and on index 6 the car lands with dy 0, the screen shakes and action 1
                    // resumes.
                    ++this.bounceStep;
                    this.bounds.dy += Car.bounceSteps[this.bounceStep];
                    if (this.bounceStep >= Car.bounceSteps.length - 1) {
                        this.elapsed = 0;
                        this.bounds.dy = 0;
                        this.bounceStep = -1;
                        RaceScene.setShaking(true);
                        this.setAction((byte)1);
                    }
                }
                this.elapsed += delta;
                break;
            }
            default: {}
        }
    }
    
    /**
     * Converts speed to pixels by multiplying by 1.728 with integer division, with a floor of 0:
     * speed 100 gives 172.
     */
    public final int getPixelSpeed() {
        int pixels;
        if ((pixels = this.speed * 1728 / 1000) < 0) {
            pixels = 0;
        }
        return pixels;
    }
    
    /**
     * Draws the car's own layers and then parts 1 to 10; part 11 is updated in update but not
     * painted here.
     */
    public void draw(final Graphics graphics) {
        if (!this.visible) {
            return;
        }
        this.paint(graphics);
        for (int i = 1; i < 11; ++i) {
            this.parts[i].paint(graphics);
        }
    }
    
    /**
     * Returns the span data for the current level and frame, or null if that level's spans failed
     * to load.
     */
    public final short[] getFrameData() {
        if (this.frameSpans[this.picId] == null) {
            return null;
        }
        return this.frameSpans[this.picId][this.frame];
    }
    
    /**
     * Returns the collision box for the current level and frame, or null if that level's boxes
     * failed to load.
     */
    public final short[] getActionData() {
        if (this.frameBoxes[this.picId] == null) {
            return null;
        }
        return this.frameBoxes[this.picId][this.frame];
    }
    
    public final short[] getActionFrames(final byte index) {
        return this.frameLinks[this.picId][index];
    }
    
    /**
     * Returns the index of the last dressGroupStarts entry at or below value: 20 gives 2 (start
     * 17), 24 gives 4, and anything below 13 gives -1.
     */
    private static int findThresholdIndex(final int value) {
        for (int i = Car.dressGroupStarts.length - 1; i >= 0; --i) {
            if (value >= Car.dressGroupStarts[i]) {
                return i;
            }
        }
        return -1;
    }
    
    /**
     * Copies cell index from the current level's frameInfo into a new 5-short array. For a dressed
     * car at level 0 to 2, a cell whose short 0 is 1 gets shorts 1 to 4 replaced from hatData
     * records of five shorts, skipping each record's first short.
     */
    public final short[] getFrameCells(final int index) {
        final short[] cells = new short[5];
        System.arraycopy(this.frameInfo[this.picId], index * 5, cells, 0, cells.length);
        if (this.dressId != -1) {
            if (cells[0] != 1 || this.picId > 2) {
                return cells;
            }
            // The sign of the cell's second short picks which half of a dress's pair of records is
            // used.
            if (cells[1] > 0) {
                Car.halfIndex = 1;
            }
            else {
                Car.halfIndex = 0;
            }
            if (this.dressId >= 13) {
                // At level 0 a dress of 13 or more uses its own record pair: dress 17 with half 1
                // starts at 17 * 10 + 5 + 1 = 176.
                if (this.picId == 0) {
                    System.arraycopy(Car.hatData, this.dressId * 10 + Car.halfIndex * 5 + 1, cells, 1, cells.length - 1);
                }
                else {
                    // At levels 1 and 2 a dress of 13 or more uses its group's records after
                    // offset 250: dress 17, level 2, half 1 gives 2 * 20 + 250 + 10 + 5 + 1 = 306.
                    System.arraycopy(Car.hatData, findThresholdIndex(this.dressId) * 20 + 250 + (this.picId - 1) * 10 + Car.halfIndex * 5 + 1, cells, 1, cells.length - 1);
                }
            }
            else {
                // Dresses below 13 use their own pair at every level: dress 4, half 0 starts at
                // 41.
                System.arraycopy(Car.hatData, this.dressId * 10 + Car.halfIndex * 5 + 1, cells, 1, cells.length - 1);
            }
        }
        return cells;
    }
}
