/*
 * Builds and draws the scenery of one race level: a wrapping background, a middle image layer that
 * drifts with horizontal scrolling, a ground fill, the track, roadside trees and a flag sprite.
 * startLevel loads the track, tree and flag sprite data and the images for a level index, then
 * fills four tree slots. update moves each occupied slot down the road by its speed and the
 * elapsed time and empties it after 104 rows; draw and drawPaused paint the layers back to front.
 * Slot speeds are set during drawing by computeSpeedTier and read by update, and spawnSlot sets a
 * new slot's speed to 0, so a fresh tree only starts moving after it has been drawn once. One
 * shared instance holds the per-level data, while the scroll state and images are static so other
 * classes can read and set them.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Singleton: the private constructor leaves every per-level array null until startLevel fills
 * them.
 */
public final class GameLevel extends DataSource {
   /**
    * Only setScrollX limits this to -59..59; it is subtracted from every sprite x and drives the
    * wrap of the background and middle layer.
    */
   public static short scrollX = 0;  //水平卷动
   /**
    * Subtracted from the y of every tree and flag part.
    */
   public static short viewOffset = 0;  //垂直偏移
   /**
    * Value of scrollX at the previous drawMidLayers call, used only to tell which way the view has
    * moved since then.
    */
   private short prevScrollX = 0;
   private int offsetX  = 0;
   private int offsetY  = 0;
   private static GameLevel instance = null;
   public static Layout track = null; //赛道数据
   /**
    * Only index 1 is read, as the drift added per drawn frame of the middle layer.
    */
   private static short[] scrollSpeeds = new short[]{1, 3}; // 两层捲动的基本速度

   public static Image    background = null; //背景大图片 
   public static Image[]  midLayers; //中层场景图片
   public static Image    flagImage = null; //旗帜图片
   public static Image[]  treeImages;  //树图片

   //每个场景: mid层图片数量, 之后是各图片编号
   public static short[][] midLayerCounts = new short[][]{
            {2, 0, 1},
            {2, 2, 3},
            {1, 4},
            {1,5}};

   /**
    * Rows per second for each of the four slots: update adds speed * elapsedMs / 1000 to the slot
    * offset.
    */
   public static int[] slotSpeeds;   //精灵插槽 的 速度
   //每关使用的树图片名
   public static String[][] treeNames = 
   new String[][]{
           { "tree0", "tree1", "tree2" },
           { "tree0", "tree1", "tree2" },
           { "tree0", "tree1", "tree2" },
           { "tree3", "tree4", "tree5" },
           { "tree3", "tree4", "tree5" },
           { "tree3", "tree4", "tree5" },
           { "tree6", "tree7", "tree8" },
           { "tree6", "tree7", "tree8" },
           { "tree6", "tree7", "tree8" },
           { "tree9", "tree10", "tree11" },
           { "tree9", "tree10", "tree11" },
           { "tree9", "tree10", "tree11" }
   };

   //每关加载的树数据编号 (tree_N)
   public static short[][] treeIndexTable = 
           new short[][]{
                   { 0, 1, 2 },
                   { 0, 1, 2 },
                   { 0, 1, 2 },
                   { 3, 4, 5 },
                   { 3, 4, 5 },
                   { 3, 4, 5 },
                   { 6, 7, 8 },
                   { 6, 7, 8 },
                   { 6, 7, 8 },
                   { 9, 10, 11 },
                   { 9, 10, 11 },
                   { 9, 10, 11 }
           };

   /**
    * Set to 104 by every spawn, so each tree starts at the top row of the road area.
    */
   public short groundY;  //新槽位的起始 Y
   //精灵槽(以后叫槽位),5小格一组: 是否占用, 左右方向, 树种类, X偏移量, 起始Y
   public short[] slots;
   /**
    * Rows travelled by each slot since it spawned; the tree sits on row start Y + offset, and the
    * slot is emptied once this reaches 104.
    */
   public short[] slotOffsets; //各槽位 的 Y 偏移量
   /**
    * Three values per slot: an unused first value, the road side (-1 left edge, 1 right edge) and
    * an x offset of 15 that pushes the tree outward from that edge.
    */
   public short[] slotTemplates = new short[]{0, -1, -15, 1, 1, 15, 1, -1, -15, 2, 1, 15};

   /**
    * Per tree kind, five shorts per shape; entries 1 to 4 are the source x, y, width and height
    * copied into spriteRect.
    */
   public short[][] treeShapes;
   /**
    * Indexed [kind][tier]; each frame is groups of four shorts: shape index, x offset, y offset,
    * and a fourth value that only the flag code reads, through frameOrder.
    */
   public short[][][] treeFrames;
   public short[] flagData;  //旗帜数据
   public short[][] flagFrames;

   private int levelIndex;
   private int scrollDrift = 0;
   /**
    * Scratch buffer holding one five-short shape record while a sprite part is drawn.
    */
   public short[] spriteRect;
   public int slotSide;
   public int treeFrame;
   /**
    * update compares section against this and switches the flag off once the track distance has
    * moved into a different block of 104.
    */
   public static int lastSection = 0;
   public static int section = 0;

   public static GameLevel getInstance() {
       return instance == null ?
               (instance = new GameLevel()) :
                     instance;
   }

   /**
    * Drops the level data so it can be collected. midLayers and treeImages are dereferenced
    * without a null check, so this must follow a startLevel; flagImage is kept, and startLevel
    * reloads background only when it is null.
    */
   public final void release() {
       GameLevel.background = null;
       GameLevel.slotSpeeds = null;
       this.treeShapes = null;
       this.treeFrames = null;
       this.flagData = null;
       this.flagFrames = null;
       this.slotOffsets = null;
       this.slots = null;

       for(int i = 0; i < GameLevel.midLayers.length; ++i) {
           if(GameLevel.midLayers[i] != null) {
               GameLevel.midLayers[i] = null;
           }
       }

       GameLevel.midLayers = null;

       for(int i = 0; i < GameLevel.treeImages.length; ++i) {
           if(GameLevel.treeImages[i] != null) {
               GameLevel.treeImages[i] = null;
           }
       }

        GameLevel.treeImages = null;
       Layout.clear();
       GameLevel.track = null;
       System.gc();
   }

   private GameLevel() {
       super();
       this.spriteRect = new short[5];
       this.slotSide = -1;
       this.treeFrame = 0;
       this.offsetX = 0;
       this.offsetY = 0;
       this.flagData = null;
       this.flagFrames = null;
       this.treeShapes = null;
       this.treeFrames = null;
       this.slotTemplates = new short[]{0, -1, -15, 1, 1, 15, 1, -1, -15, 2, 1, 15};
   }

   /**
    * Zeroes each of the slot's five entries that holds exactly 1, which clears the occupied flag
    * so the next spawnEmptySlots refills the slot.
    */
   private void clearSlot(int slot) {
       int part;
       for(part = 0; part < 5; ++part) {
           if(this.slots[slot * 5 + part] == 1) {
               this.slots[slot * 5 + part] = 0;
           }
       }
   }

   private static int randomSlotKind() {
       // If the roll falls in 0..99: under 5 gives kind 1 (5%), 5..39 gives kind 0 (35%), and
       // 40..99 gives kind 2 (60%).
       int roll = GameLevel.randomNonNegative(100);
       int kind = roll < 5 ? 1 : roll < 40 ? 0 : roll < 100 ? 2 : 0;
       return kind;
   }

   private void spawnSlot(int slot) { //随机生成一个树
       short[] template = new short[3];
       // Slot 1, for example, copies {1, 1, 15}: a right-edge tree pushed 15 pixels outward.
       System.arraycopy(this.slotTemplates, slot * 3, template, 0, template.length);
       this.slotSide = template[1];
       this.groundY = 104;
       // The speed stays 0 until computeSpeedTier sets it on the next drawTrees, so update leaves
       // the new tree in place until then.
       GameLevel.slotSpeeds[slot] = 0;
       this.slots[slot * 5] = 1;
       this.slots[slot * 5 + 1] = (short)this.slotSide;
       // The first three levels use the weighted kinds; later levels pick any of the three kinds
       // evenly.
       if(this.levelIndex < 3) {
           this.slots[slot * 5 + 2] = (short)GameLevel.randomSlotKind();
       } else {
           this.slots[slot * 5 + 2] = (short)GameLevel.randomNonNegative(3);
       }

       this.slots[slot * 5 + 3] = template[2];
       this.slots[slot * 5 + 4] = this.groundY;
   }

   private void spawnEmptySlots() {
       int slot;
       for(slot = 0; slot < 4; ++slot) {
           if(this.slots[slot * 5] == 0) {
               this.spawnSlot(slot);
           }
       }
   }

   private void loadTrees(int lvl) {
       this.treeShapes = new short[GameLevel.treeIndexTable[lvl].length][];
       this.treeFrames = new short[GameLevel.treeIndexTable[lvl].length][][];

       int tree;
       // Each tree resource is read into its own 5000-byte buffer; the short array and the matrix
       // share one cursor, so they must be read in this order.
       for(tree = 0; tree < GameLevel.treeIndexTable[lvl].length; ++tree) {
           byte[] buffer = new byte[5000];
           int[] cursor = new int[]{0};
           // For example, level 4 loads tree_3, tree_4 and tree_5.
           String name = new StringBuffer().append("tree_").append(GameLevel.treeIndexTable[lvl][tree]).toString();
           this.readResource(buffer, name, 0);
           this.treeShapes[tree] = this.readShortArray(buffer, this.treeShapes[tree], cursor);
           this.treeFrames[tree] = this.readShortMatrix(buffer, this.treeFrames[tree], cursor);
       }

       byte[] flagBuffer = new byte[20000];
       int[] flagCursor = new int[]{0};
       this.readResource(flagBuffer, "flag_all", 0);
       this.flagData = this.readShortArray(flagBuffer, this.flagData, flagCursor);
       // Seven flag frames, matching the indexes 0..6 that flagFrameIndex can return.
       this.flagFrames = new short[7][];
       this.flagFrames = this.readShortMatrix(flagBuffer, this.flagFrames, flagCursor);
   }

   public final void startLevel(int lvl) {
       this.levelIndex = lvl;
       this.offsetX = 0;
       // The ground fill in drawBase starts at y = 104, the bottom edge of the background and
       // middle layer.
       this.offsetY = 104;
       this.prevScrollX = GameLevel.scrollX;
       this.scrollDrift = 0;
       GameDataLoader.getInstance();
       GameLevel.track = new Layout();
       GameLevel.track.load(lvl);
       this.loadTrees(lvl);
       if(GameLevel.background == null) {
           // The background is chosen by scene (lvl / 3), so levels 0..2 share bg0.
           GameLevel.background = this.loadImage((byte)1, new StringBuffer().append("bg").append((lvl / 3)).toString());
       }

       if(GameLevel.flagImage == null) {
           GameLevel.flagImage = this.loadImage((byte)1, "flag");
       }

       int i;
       // Row lvl / 3 of midLayerCounts gives the image count first and then the image numbers;
       // scene 0 loads mid0 and mid1.
       GameLevel.midLayers = new Image[GameLevel.midLayerCounts[lvl / 3][0]];
       for(i = 0; i < GameLevel.midLayers.length; ++i) {
           GameLevel.midLayers[i] = this.loadImage((byte)1, new StringBuffer().append("mid").append(
                   (GameLevel.midLayerCounts[lvl / 3][i + 1])).toString());
       }
       GameLevel.treeImages = new Image[3];
       for(i = 0; i < GameLevel.treeNames[lvl].length; ++i) {
           GameLevel.treeImages[i] = this.loadImage((byte)1, GameLevel.treeNames[lvl][i]);
       }

       // The fresh array is all zero, so every slot counts as empty and is spawned by the loop
       // below.
       this.slots = new short[20];
       GameLevel.slotSpeeds = new int[4];
       // Staggered starting offsets, so the four trees do not all appear on the same row.
       this.slotOffsets = new short[]{0, 0, 30, 50};
       for(i = 0; i < 4; ++i) {
           if(this.slots[i * 5] == 0) {
               this.spawnSlot(i);
           }
       }
   }

   private static void drawBackground(Graphics graphics) {
       int scroll;
       // Java's % keeps the sign, so a negative remainder is moved into 0..175; for example,
       // scrollX = -10 gives 166.
       if((scroll = scrollX % 176) < 0) {
           scroll = 176 + scroll;
       }

       graphics.setColor(0);
       // Clears the 176 x 104 sky area before the two background pieces are drawn.
       graphics.fillRect(0, 0, 176, 104);
       // Either way the image is cut at column scroll into two strips laid side by side, so the
       // picture wraps around as scrollX changes.
       if(scrollX < 0) {
           drawImageTransformed(graphics, GameLevel.background, 176 - scroll, 0, scroll, 104, 2,
                   getScreenWidth() - scroll, 0);
           drawImageTransformed(graphics, GameLevel.background, scroll, 0, 176 - scroll, 104, 0, 0, 0);
       }
       else {
           drawImageTransformed(graphics, GameLevel.background, 0, 0, 176 - scroll, 104, 2, 0, 0);
           drawImageTransformed(graphics, GameLevel.background, 0, 0, scroll, 104, 0,
                   getScreenWidth() - scroll, 0);
       }
   }

   private void drawMidLayers(Graphics graphics) {
       int shift;
       int width = GameLevel.midLayers[0].getWidth();
       int height = GameLevel.midLayers[0].getHeight();

       // The drift must be updated before prevScrollX is overwritten below, or no change of
       // direction would be seen.
       if(this.prevScrollX < GameLevel.scrollX) {
           this.scrollDrift += GameLevel.scrollSpeeds[1];
       }
       else if(this.prevScrollX > GameLevel.scrollX) {
           this.scrollDrift -= GameLevel.scrollSpeeds[1];
       }

       // The wrapped scroll plus drift, clamped to one screen width either way; a shift of -20
       // with 176-wide images takes columns 156..175 of the second image to x 0 and columns 0..155
       // of the first image to x 20.
       if((shift = GameLevel.scrollX % width + this.scrollDrift) < -176) {
           shift = -176;
       }
       else if(shift > 176) {
           shift = 176;
       }

       this.prevScrollX = GameLevel.scrollX;
       if(shift <= 0) {
           if(GameLevel.midLayers.length == 1) {
               // With one image the layer wraps onto itself; with two, the second image fills the
               // gap. The y of 104 - height puts the layer's bottom on the top of the ground area.
               drawImageTransformed(graphics, GameLevel.midLayers[0], width + shift, 0, -shift, height, 0, 0, 104 - height);
           }
           else {
               drawImageTransformed(graphics, GameLevel.midLayers[1], width + shift, 0, -shift, height, 0, 0, 104 - height);
           }

           drawImageTransformed(graphics, GameLevel.midLayers[0], 0, 0, width + shift, height, 0, -shift, 104 - height);
           return;
       }

       // Positive shift: the first image starts at column shift at x 0, and the first shift
       // columns of the other image fill the right edge of the screen.
       if(GameLevel.midLayers.length == 1) {
           drawImageTransformed(graphics, GameLevel.midLayers[0], 0, 0, shift, height, 0, getScreenWidth() - shift,
                   104 - height);
       }
       else {
           drawImageTransformed(graphics, GameLevel.midLayers[1], 0, 0, shift, height, 0,
                   getScreenWidth() - shift, 104 - height);
       }

       drawImageTransformed(graphics, GameLevel.midLayers[0], shift, 0, width - shift, height, 0, 0, 104 - height);
   }

   private void drawTrees(Graphics graphics, int speedDivisor) {
       int rowY = 0;
       int drawX = 0;
       int drawY = 0;
       int slot;
       // Four slots of five shorts each: occupied flag, side, tree kind, x offset and start Y.
       for(slot = 0; slot < this.slots.length / 5; ++slot) {
           if(this.slots[slot * 5] != 0) {
               // Road row of the tree, 104..207; subtracting 104 gives the index into the Layout
               // row tables.
               rowY = this.slots[slot * 5 + 4] + this.slotOffsets[slot];
               // Also sets this slot's speed as a side effect, which update then uses to move the
               // tree.
               this.treeFrame = GameLevel.computeSpeedTier(rowY - 104, slot, speedDivisor);
               short[] frame = this.treeFrames[this.slots[slot * 5 + 2]][this.treeFrame];

               int part;
               for(part = 0; part < frame.length / 4; ++part) {
                   System.arraycopy(this.treeShapes[this.slots[slot * 5 + 2]],
                           frame[part * 4] * 5,
                           this.spriteRect, 0, this.spriteRect.length);
                   drawY = this.slots[slot * 5 + 4] + this.slotOffsets[slot] + frame[part * 4 + 2]
                           - GameLevel.viewOffset;
                   int roadWidth = Layout.rowWidths[rowY - 104];
                   // Centre of the row plus half the row width times the side puts the tree on the
                   // road edge; for a left edge of 40, width 96 and side -1 this is 40 + 48 - 48 =
                   // 40, then -15 gives 25, before the part offset and scroll.
                   drawX = Layout.rowLefts[rowY - 104] + (roadWidth / 2 + roadWidth * this.slots[slot * 5 + 1] / 2) +
                           this.slots[slot * 5 + 3] + frame[part * 4 + 1] - GameLevel.scrollX;

                   drawImageTransformed(graphics, GameLevel.treeImages[this.slots[slot * 5 + 2]],
                           this.spriteRect[1],
                           this.spriteRect[2],
                           this.spriteRect[3],
                           this.spriteRect[4], 2, drawX, drawY);
               }
           }
       }
   }

   private void drawFlagSprites(Graphics graphics) {
       // The flag's row is the track distance modulo 104; only rows 0..103 reach flagFrameIndex,
       // so only frames 3..6 are used.
       int frameIndex = GameLevel.flagFrameIndex(GameLevel.track.distance % 104);

       int part;
       for(part = 0; part < this.flagFrames[frameIndex].length / 4; ++part) {
           System.arraycopy(this.flagData, this.flagFrames[frameIndex][part * 4] *
                   5,
                   this.spriteRect, 0, this.spriteRect.length);
           int drawY = 104 + GameLevel.track.distance % 104 + this.flagFrames[frameIndex][part * 4 +
                   2] - GameLevel.viewOffset;
           int drawX = Layout.rowLefts[GameLevel.track.distance % 104] + Layout.rowWidths[GameLevel.track.distance % 104] / 2 + this.flagFrames[frameIndex][part * 4 +
                   1] - GameLevel.scrollX;
           drawImageTransformed(graphics, GameLevel.flagImage, this.spriteRect[1], this.spriteRect[2],
                   this.spriteRect[3], this.spriteRect[4], frameOrder[this.flagFrames[frameIndex]
                   [part * 4 + 3]], drawX, drawY);
           // White poles two pixels wide are drawn on both sides of the road centre, spriteRect[3]
           // pixels away, as tall as the part's y offset.
           graphics.setColor(16777215);
           graphics.fillRect(Layout.rowLefts[GameLevel.track.distance % 104] + Layout.rowWidths[GameLevel.track.distance % 104] / 2 - this.spriteRect[3] -
                   GameLevel.scrollX, drawY, 2, Math.abs(this.flagFrames[frameIndex][part * 4 + 2]));
           graphics.fillRect(Layout.rowLefts[GameLevel.track.distance % 104] + Layout.rowWidths[GameLevel.track.distance % 104] / 2 + this.spriteRect[3] -
                   GameLevel.scrollX, drawY, 2, Math.abs(this.flagFrames[frameIndex][part * 4 + 2]));
       }
   }

   //按槽位所在行设置速度, 返回要用的帧序号
   private static int computeSpeedTier(int row, int slot, int speedDivisor) {
       // Rows farther down the road give faster speeds and lower frame tiers. For example, row 30
       // with speedDivisor 2 gives 3000 / 2 = 1500 plus the player speed, and tier 1. From row 56
       // the speed is left unchanged and tier 0 is used.
       int tier = 0;
       if(row < 5) {
           GameLevel.slotSpeeds[slot] = 1000 / speedDivisor + RaceScene.player.speed;
           tier = 4;
       }
       else if(row < 15) {
           GameLevel.slotSpeeds[slot] = 1000 / speedDivisor + RaceScene.player.speed;
           tier = 3;
       }
       else if(row < 25) {
           GameLevel.slotSpeeds[slot] = 2000 / speedDivisor + RaceScene.player.speed;
           tier = 2;
       }
       else if(row < 40) {
           GameLevel.slotSpeeds[slot] = 3000 / speedDivisor + RaceScene.player.speed;
           tier = 1;
       }
       else if(row < 56) {
           GameLevel.slotSpeeds[slot] = 4000 / speedDivisor + RaceScene.player.speed;
           tier =0;
       }

       return tier;
   }

   private static int flagFrameIndex(int pos) {
        int index = 0;
       // Bands of 29 rows: 0..28 gives frame 6, 29..57 gives 5, 58..86 gives 4, and so on down to
       // 0.
       if (pos < 29) {
           index = 6;
       } else if (pos < 58) {
           index = 5;
       } else if (pos < 87) {
           index = 4;
       } else if (pos < 116) {
           index = 3;
       } else if (pos < 145) {
           index = 2;
       }  else if (pos < 174) {
           index = 1;
       }  else if (pos < 203) {
           index = 0;
       }
       return index;
   }

   //底色
   private void drawBase(Graphics graphics) {
       // One palette colour per scene: levels 3..5 use palette[3].
       graphics.setColor(DataSource.palette[this.levelIndex / 3 * 3]);
       graphics.fillRect(this.offsetX, this.offsetY, 176, 104);
   }

   public static void setScrollX(short value) {
       // Values of 60 or more in either direction are ignored, leaving the previous scroll in
       // place.
       if(value <= -60) {
           return;
       }

       if(value >= 60) {
           return;
       }

       GameLevel.scrollX = value;
   }

   /**
    * Painter's order: each layer is drawn over the one before it, so the trees end up on top of
    * the track.
    */
   public final void draw(Graphics graphics, int speedDivisor) {
       GameLevel.drawBackground(graphics);
       this.drawMidLayers(graphics);
       this.drawBase(graphics);
       GameLevel.track.draw(graphics);
       this.drawTrees(graphics, speedDivisor);
   }

   public final void drawFlagsIfActive(Graphics graphics) {
       if(Layout.isFlagActive()) {
           this.drawFlagSprites(graphics);
       }
   }

   public final void drawPaused(Graphics graphics, int speedDivisor) {
       graphics.setColor(0);
       // A black fill of the whole screen takes the place of the background picture; the other
       // layers are drawn as in draw.
       graphics.fillRect(0, 0, getScreenWidth(), getScreenHeight());
       this.drawMidLayers(graphics);
       this.drawBase(graphics);
       GameLevel.track.draw(graphics);
       this.drawTrees(graphics, speedDivisor);
   }

   public final void update(int elapsedMs) { //更新槽位位置
       // A stopped or reversing player freezes the trees, the track and the flag state.
       if (RaceScene.player.speed <= 0) {
           return;
       }

       this.spawnEmptySlots();
       GameLevel.track.update();

       int i;
       for (i = 0; i < this.slotOffsets.length; ++i) {
           if (this.slots[i * 5] == 1) { //按速度和经过的时间移动
               // For example, speed 1500 over 50 ms moves the slot 75 rows; the result is narrowed
               // back to a short.
               this.slotOffsets[i] += GameLevel.slotSpeeds[i] * elapsedMs / 1000;
           }

           // Leaving the 104-row road area resets the slot, so the next update spawns a new tree
           // there.
           if (this.slotOffsets[i] >= 104) {
               this.slotOffsets[i] = 0;
               GameLevel.slotSpeeds[i] = 0;
               this.clearSlot(i);
           }
       }

       if (!Layout.isFlagActive()) {
           return;
       }

       // Any value that differs from lastSection, higher or lower, switches the flag off.
       GameLevel.section = GameLevel.track.distance / 104;
       if (GameLevel.section == GameLevel.lastSection) {
           return;
       }

       Layout.setFlagActive(false);
   }
}
