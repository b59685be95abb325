/*
 * Runs a kart game's top-level state machine: a byte state decides what paint draws each frame and
 * what update does, moving through splash images, a sound prompt and a loading screen, then
 * between shop and race screens. update does the heavy transitions, loading data and building the
 * next GameScreen from the previous screen's mode, race type, track and lives, while paint
 * advances the timed and key-driven states. Music is a single looping MIDI Player, switched by the
 * level held in musicLevel[0]. Unlocks and three save slots are stored as one byte record in the
 * kart2D_config record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Singleton canvas; the private constructor leaves getInstance as the way to obtain it.
 */
public final class KartGame extends GameCanvas2
{

    /**
     * Static so getInstance can load it before the singleton exists; state 7 sets it to null to
     * free memory.
     */
    private static Image dangleImage;
    private static KartGame instance = null;
    public KartDriver board;
    /**
     * One-element holder for the music level, set to 0 or 1 by the sound prompt and toggleMusic;
     * playMusic multiplies it by 70 to get the volume level.
     */
    public byte[] musicLevel;
    public byte[] unlocks;
    /**
     * After loadConfig, three rows of four bytes: index 0 is set to 1 when filled, 1 is the record
     * id given to the board, 2 and 3 are the board's birth month and day.
     */
    public byte[][] saveSlots;
    /**
     * Highest record id handed out so far; fillSaveSlot pre-increments it, so on a fresh config
     * the first new slot gets id 1.
     */
    public byte lastRecordId;
    public boolean raceFinished;
    private Player player;
    private VolumeControl volume;
    /**
     * State code that paint and update switch on; setState ignores values of 15 or more. 3 starts,
     * 8, 7, 5 and 6 are splash and prompt screens, 9 loads, 12 and 13 build a shop or race screen,
     * 10 runs it, 2 is paused, 1 is set by stopGame.
     */
    public byte state;
    public GameScreen currentScreen;
    /**
     * Milliseconds summed from paint's dt in the timed splash states; every setState resets it to
     * 0.
     */
    private int stateTimer;
    private Image logoImage;
    private Image warningImage;
    private Image soundImage;
    public short[][] trackData;
    public short[][] stoneData;
    public short[][] dressData;
    /**
     * Count of loading steps: loadResources adds one after each of its three tables, and
     * renderLoading cycles it through 0 to 7.
     */
    private byte frame;
    /**
     * Divisor of the loading progress, set to 216 by isChsAvailable.
     */
    private int total;
    /**
     * Tip text shown on the loading screen, chosen at random in state 6.
     */
    private String message;
    /**
     * Music level captured by pauseMusic and put back by resumeMusic.
     */
    public byte savedMusic;
    public byte configVersion;
    /**
     * State in force before the last setState; resume returns to it.
     */
    private byte previousState;

    /**
     * Loads the first splash image only while it is null; on an IOException it stays null and
     * state 8 draws nothing.
     */
    private static void loadDangleImage()
    {
        if (dangleImage == null)
        {
            try
            {
                dangleImage = Image.createImage("/dangle.png");
            } catch (final IOException e)
            {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Calls loadDangleImage on every call, so once state 7 has cleared the image a later call
     * loads it again.
     */
    public static KartGame getInstance()
    {
        loadDangleImage();
        if (null == instance)
        {
            instance = new KartGame();
        }
        return instance;
    }
    
    /**
     * Starts in state 0 with music off; unlocks and saveSlots stay null until loadConfig runs.
     */
    private KartGame()
    {
        musicLevel = new byte[1];
        savedMusic = 0;
        state = 0;
        configVersion = 0;
    }
    
    /**
     * Frees the current screen's graphics, picks a new loading tip and asks for a collection so
     * the old screen's memory can be reclaimed before the next screen is built.
     */
    private void releaseScreen()
    {
        if (currentScreen != null)
        {
            currentScreen.releaseGraphics();
            currentScreen = null;
        }
        GameScreen.randomizeTip();
        System.gc();
    }
    
    /**
     * Does the transitions too heavy for a paint call: 9 loads game data, 12 and 13 replace the
     * current screen with a shop or race scene; other states do nothing here.
     */
    public final void update()
    {
        switch (state)
        {
            case 9:
            {
                // The timer runs RepaintTask after 10 ms and then every 66 ms while loadResources
                // blocks this thread; both are cancelled once loading returns.
                final Timer loadTimer = new Timer();
                final TimerTask loadTask = new RepaintTask();
                loadTimer.schedule(loadTask, 10L, 66L);
                if (!loadResources())
                {
                    stopGame();
                }
                loadTask.cancel();
                loadTimer.cancel();
                // The next update builds the shop screen.
                setState((byte) 12);
                break;
            }
            case 12:
            {
                // The old screen's mode, race type, track index and lives are packed into four
                // bytes for the new screen; reply stays null on the first pass, when no screen
                // exists yet.
                byte[] reply = null;
                if (currentScreen != null)
                {
                    reply = new byte[4];
                    reply[0] = currentScreen.gameMode;
                    reply[1] = currentScreen.raceType;
                    reply[2] = currentScreen.trackIndex;
                    reply[3] = currentScreen.lives;
                }
                releaseScreen();
                currentScreen = new ShopScreen();
                // A false from processReply ends the game through stopGame.
                if (currentScreen.processReply(reply))
                {
                    // The board is saved only while raceFinished is set.
                    if (raceFinished)
                    {
                        board.save();
                    }
                    setScreen(currentScreen);
                    setState((byte) 10);
                    playMusic("menu");
                    break;
                }
                stopGame();
                break;
            }
            case 13:
            {
                byte[] reply = null;
                if (currentScreen != null)
                {
                    reply = new byte[4];
                    reply[0] = currentScreen.gameMode;
                    reply[1] = currentScreen.raceType;
                    reply[2] = currentScreen.trackIndex;
                    reply[3] = currentScreen.lives;
                }
                releaseScreen();
                currentScreen = new RaceScene();
                if (currentScreen.processReply(reply))
                {
                    setScreen(currentScreen);
                    setState((byte) 10);
                    // Music is picked per group of three tracks: track index 7 gives 7 / 3 = 2, so
                    // the file named 2 plays.
                    playMusic(new StringBuffer().append("").append(reply[2] / 3).toString());
                    break;
                }
                stopGame();
                break;
            }
            default:
                break;
        }
    }
    
    /**
     * Called once per frame: clears the screen, then draws or advances the current state. Timed
     * states add dt to stateTimer, key states react to isKeyPressed, and state 10 hands the
     * Graphics to the current screen.
     */
    public final void paint(final int dt, final Graphics g)
    {
        // ready comes from the base canvas; nothing is drawn until it is true.
        if (!ready)
        {
            return;
        }
        beginFrame();
        g.setColor(0);
        g.fillRect(0, 0, getScreenWidth(), getScreenHeight());
        g.setFont(getFont());
        switch (state)
        {
            default:
            {
                return;
            }
            case 9:
            {
                // Progress counts loader steps plus loaded resources against total: with frame at
                // 3 and loadedCount at 105, (3 + 105) * 100 / 216 = 50 percent.
                final int progress = (frame + ResourceManager.getInstance().loadedCount) * 100 / total;
                g.setColor(16777215);
                int line = 0;
                String rest;
                String sub;
                // wrap the tip text every 10 characters
                for (rest = message; rest.length() > 10; ++line, rest = rest.substring(10))
                {
                    sub = rest.substring(0, 10);
                    g.drawString(sub, getScreenWidth() - getStringWidth(sub) >> 1, 140 + line * 25, 20);
                }
                // The remainder of 10 or fewer characters goes on the last line: a 25-character
                // tip gives centred lines of 10, 10 and 5 at y 140, 165 and 190.
                g.drawString(rest, getScreenWidth() - getStringWidth(rest) >> 1, 140 + line * 25, 20);
                g.setColor(16763904);
                final String progressStr = new StringBuffer().append(progress).append("%").toString();
                g.drawString(progressStr, getScreenWidth() - getFont().stringWidth(progressStr) >> 1, getScreenHeight() - 10 - getFont().getHeight(), 20);
                // The bar scales the same step count to the screen width, so it spans the screen
                // when frame plus loadedCount equals total.
                g.fillRect(0, getScreenHeight() - 8, (frame + ResourceManager.getInstance().loadedCount) * getScreenWidth() / total, 3);
                return;
            }
            case 2:
            {
                // While paused only this key acts: it restarts music that was on and returns to
                // the previous state.
                if (isKeyPressed(262144))
                {
                    resumeMusic();
                    resume();
                }
                g.setColor(16757760);
                g.drawString(getString(1), getScreenWidth() - getStringWidthById(1) >> 1, 80, 20);
                g.setColor(16704523);
                g.drawString(getString(3), getScreenWidth() - 10 - getStringWidthById(3), getScreenHeight() - 10 - getFont().getHeight(), 20);
                return;
            }
            case 4:
            {
                // One key ends the game, the other returns to the previous state.
                if (isKeyPressed(131072))
                {
                    stopGame();
                } else if (isKeyPressed(262144))
                {
                    resume();
                }
                g.setColor(16757760);
                g.drawString(getString(6), getScreenWidth() - getStringWidthById(6) >> 1, getScreenHeight() - getFont().getHeight() - 40 >> 1, 20);
                g.setColor(16704523);
                g.drawString(getString(4), 10, getScreenHeight() - 10 - getFont().getHeight(), 20);
                g.drawString(getString(5), getScreenWidth() - 10 - getStringWidthById(5), getScreenHeight() - 10 - getFont().getHeight(), 20);
                return;
            }
            case 7:
            {
                // The first splash image is no longer shown, so it is released; after 1500 ms the
                // next image is loaded and state 5 begins.
                if (dangleImage != null)
                {
                    dangleImage = null;
                    System.gc();
                }
                stateTimer += dt;
                if (stateTimer > 1500)
                {
                    warningImage = ResourceManager.loadImage("caution");
                    setState((byte) 5);
                }
                if (logoImage != null)
                {
                    g.drawImage(logoImage, getScreenWidth() - logoImage.getWidth() >> 1, 70, 20);
                    return;
                }
                break;
            }
            case 5:
            {
                if (logoImage != null)
                {
                    logoImage = null;
                    System.gc();
                }
                // The timer wraps in a 1000 ms cycle; during the first 500 ms of each cycle a
                // filled rectangle covers part of the image, so that area blinks.
                stateTimer = (stateTimer + dt) % 1000;
                if (isKeyPressed(1))
                {
                    soundImage = ResourceManager.loadImage("sound");
                    setState((byte) 6);
                }
                if (warningImage != null)
                {
                    g.drawImage(warningImage, 0, 0, 20);
                    g.setColor(0);
                    if (stateTimer < 500)
                    {
                        g.fillRect(82, 260, 80, 13);
                        return;
                    }
                }
                break;
            }
            case 8:
            {
                // First splash after a successful start: shows the image over a filled background
                // for 1500 ms, then loads the logo and moves to state 7.
                stateTimer += dt;
                if (stateTimer > 1500)
                {
                    logoImage = ResourceManager.loadImage("cwa");
                    setState((byte) 7);
                }
                if (dangleImage != null)
                {
                    g.setColor(16777215);
                    g.fillRect(0, 0, getScreenWidth(), getScreenHeight());
                    g.drawImage(dangleImage, getScreenWidth() - dangleImage.getWidth() >> 1, 80, 20);
                    return;
                }
                break;
            }
            case 6:
            {
                if (warningImage != null)
                {
                    warningImage = null;
                    System.gc();
                }
                // One key turns music on, the other turns it off and drops the prompt image; both
                // pick a random loading tip and go to state 9.
                if (isKeyPressed(131072))
                {
                    setMusicLevel(1);
                    message = GameScreen.tips[randomNonNegative(GameScreen.tips.length)].substring(0);
                    setState((byte) 9);
                } else if (isKeyPressed(262144))
                {
                    setMusicLevel(0);
                    soundImage = null;
                    message = GameScreen.tips[randomNonNegative(GameScreen.tips.length)].substring(0);
                    setState((byte) 9);
                }
                if (soundImage != null)
                {
                    g.drawImage(soundImage, 0, 70, 20);
                    g.setColor(13421772);
                    g.drawString(getString(4), 10, getScreenHeight() - 10 - getFont().getHeight(), 20);
                    g.drawString(getString(5), getScreenWidth() - 10 - getStringWidthById(5), getScreenHeight() - 10 - getFont().getHeight(), 20);
                }
                return;
            }
            case 3:
            {
                // State 3 comes from startGame: if the chs strings load, the splash sequence
                // starts, otherwise the game stops.
                if (isChsAvailable())
                {
                    setState((byte) 8);
                    break;
                }
                stopGame();
                break;
            }
            case 14:
            {
                // Drops the current screen and returns to state 12; currentScreen is null
                // afterwards, so the shop is built with a null reply.
                currentScreen.releaseGraphics();
                currentScreen = null;
                System.gc();
                setState((byte) 12);
                break;
            }
            case 10:
            {
                // The running screen paints itself with this frame's Graphics and elapsed time.
                currentScreen.graphics = g;
                currentScreen.paintFrame(dt);
                return;
            }
            case 12:
            case 13:
            {
                System.out.println(" _renderLoading . . ..  . ");
                // Shown while update rebuilds the screen in states 12 and 13.
                renderLoading(g);
                break;
            }
            case 11:
                break;
        }
    }
    
    /**
     * Each accepted change resets stateTimer and records the old state for resume.
     */
    public final void setState(final byte state)
    {
        if (state >= 15)
        {
            return;
        }
        stateTimer = 0;
        previousState = this.state;
        this.state = state;
    }
    
    /**
     * Overrides the base canvas: true starts through state 3, false tears everything down.
     */
    public final void setActive(final boolean isRunning)
    {
        if (isRunning)
        {
            startGame();
        } else
        {
            stopGame();
        }
    }
    
    private void startGame()
    {
        setState((byte) 3);
        super.setActive(true);
    }
    
    /**
     * Releases the screen and all managed resources before deactivating the base canvas, then
     * marks state 1.
     */
    private void stopGame()
    {
        releaseScreen();
        ResourceManager.getInstance().release();
        super.setActive(false);
        setState((byte) 1);
    }
    
    /**
     * Repeat calls while paused do nothing, so previousState keeps the state to return to.
     */
    public final void pause()
    {
        if (state != 2)
        {
            setState((byte) 2);
            pauseMusic();
        }
    }
    
    /**
     * Assigns state directly rather than through setState, so previousState and stateTimer keep
     * their values.
     */
    private void resume()
    {
        state = previousState;
        redraw();
    }
    
    /**
     * Flips the level between 0 and 1: off stops the player; on restarts the menu music in the
     * shop, or the current track group's music otherwise.
     */
    public final void toggleMusic()
    {
        musicLevel[0] = (byte) ((musicLevel[0] + 1) % 2);
        if (musicLevel[0] == 0)
        {
            stopMusic();
            return;
        }
        if (currentScreen instanceof ShopScreen)
        {
            playMusic("menu");
            return;
        }
        playMusic(new StringBuffer().append("").append(currentScreen.trackIndex / 3).toString());
    }
    
    private void setMusicLevel(final int level)
    {
        musicLevel[0] = (byte) level;
    }
    
    /**
     * Any existing player is closed first, so only one exists at a time. The file is dataPaths[4]
     * plus the name plus .mid, looped without end (-1) at level times 70; failures are logged and
     * leave no music.
     */
    public final void playMusic(final String midiName)
    {
        if (player != null)
        {
            stopMusic();
        }
        if (musicLevel[0] == 0)
        {
            return;
        }
        try
        {
            final InputStream is = getInstance().getClass().getResourceAsStream(new StringBuffer().append(dataPaths[4]).append(midiName).append(".mid").toString());
            player = Manager.createPlayer(is, "audio/midi");
            player.realize();
            volume = (VolumeControl) player.getControl("VolumeControl");
            volume.setLevel(musicLevel[0] * 70);
            player.prefetch();
            player.setLoopCount(-1);
            is.close();
            player.start();
        } catch (final MediaException e)
        {
            logError(e, "startMusic");
        } catch (final Exception e2)
        {
            logError(e2, new StringBuffer().append(dataPaths[4]).append(midiName).append(".mid").toString());
        }
    }
    
    /**
     * Stops and closes the player unless it is already CLOSED, then forgets it.
     */
    private void stopMusic()
    {
        try
        {
            if (player == null)
            {
                return;
            }
            if (player.getState() != Player.CLOSED)
            {
                player.stop();
                player.close();
            }
            player = null;
        } catch (final MediaException e)
        {
            logError(e, "stopMusic");
        }
    }
    
    /**
     * Keeps the current level for resumeMusic and stops playback only when music is on; the player
     * is kept so it can be restarted.
     */
    private void pauseMusic()
    {
        if (player == null)
        {
            return;
        }
        try
        {
            savedMusic = musicLevel[0];
            if (musicLevel[0] == 1)
            {
                player.stop();
            }
        } catch (final MediaException e)
        {
            e.printStackTrace();
        }
    }
    
    private void resumeMusic()
    {
        if (player == null)
        {
            return;
        }
        try
        {
            musicLevel[0] = savedMusic;
            if (musicLevel[0] == 1)
            {
                player.start();
            }
        } catch (final MediaException e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Binds the board to a slot: an empty slot (record id 0) takes the next id, so with
     * lastRecordId 2 it gets 3, while a used slot keeps its id. The slot is then marked filled,
     * stamped with the board's birth month and day, and the whole config is written.
     */
    public final void fillSaveSlot(final int slot)
    {
        if (saveSlots[slot][1] == 0)
        {
            board.setRecordId(++lastRecordId);
            saveSlots[slot][0] = 1;
            saveSlots[slot][1] = lastRecordId;
        } else
        {
            board.setRecordId(saveSlots[slot][1]);
            saveSlots[slot][0] = 1;
        }
        saveSlots[slot][2] = board.birthMonth;
        saveSlots[slot][3] = board.birthDay;
        saveConfig();
    }
    
    /**
     * Layout: version byte, each unlock byte, each slot byte row by row, then lastRecordId; with 8
     * unlocks and 3 slots of 4 that is 1 + 8 + 12 + 1 = 22 bytes, kept as record 1.
     */
    public final void saveConfig()
    {
        byte[] data = null;
        RecordStore rs = null;
        try
        {
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            final DataOutputStream dos = new DataOutputStream(baos);
            dos.writeByte(configVersion);
            for (int i = 0; i < unlocks.length; ++i)
            {
                dos.writeByte(unlocks[i]);
            }
            for (int i = 0; i < saveSlots.length; ++i)
            {
                for (int j = 0; j < saveSlots[i].length; ++j)
                {
                    dos.writeByte(saveSlots[i][j]);
                }
            }
            dos.writeByte(lastRecordId);
            dos.close();
            data = baos.toByteArray();
            rs = RecordStore.openRecordStore("kart2D_config", true);
            rs.setRecord(1, data, 0, data.length);
            rs.closeRecordStore();
        } catch (final InvalidRecordIDException e)
        {
            // the record does not exist yet, so create it
            try
            {
                // In a store with no records yet, addRecord hands out id 1, the id that setRecord
                // and loadConfig use.
                rs.addRecord(data, 0, data.length);
                rs.closeRecordStore();
            } catch (final Exception e3)
            {
                logError(e3, "");
                try { rs.closeRecordStore(); } catch (final Exception e4) { }
            }
        } catch (final Exception e2)
        {
            logError(e2, "");
            try { rs.closeRecordStore(); } catch (final Exception e4) { }
        }
    }
    
    /**
     * Reads back saveConfig's layout with fixed sizes of 8 unlocks and 3 slots of 4 bytes; a store
     * that does not exist is created with zeroed values and written at once.
     */
    private void loadConfig()
    {
        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore("kart2D_config", false);
            final DataInputStream dis = readRecord(rs, 1);
            configVersion = dis.readByte();
            unlocks = new byte[8];
            for (int i = 0; i < unlocks.length; ++i)
            {
                unlocks[i] = dis.readByte();
            }
            saveSlots = new byte[3][4];
            for (int i = 0; i < saveSlots.length; ++i)
            {
                for (int j = 0; j < saveSlots[i].length; ++j)
                {
                    saveSlots[i][j] = dis.readByte();
                }
            }
            lastRecordId = dis.readByte();
            dis.close();
            rs.closeRecordStore();
        } catch (final RecordStoreNotFoundException e)
        {
            configVersion = 0;
            unlocks = new byte[8];
            saveSlots = new byte[3][4];
            lastRecordId = 0;
            saveConfig();
        } catch (final Exception e2)
        {
            // record 1 missing or cut short: the store stays usable, the slots start empty
            logError(e2, "");
            try { rs.closeRecordStore(); } catch (final Exception e3) { }
            unlocks = new byte[8];
            saveSlots = new byte[3][4];
            lastRecordId = 0;
        }
    }
    
    /**
     * Wraps the record's bytes in a stream; a null store or any record store error, which is
     * logged, gives null.
     */
    public static DataInputStream readRecord(final RecordStore rs, final int recordId)
    {
        if (rs == null)
        {
            return null;
        }
        try
        {
            return new DataInputStream(new ByteArrayInputStream(rs.getRecord(recordId)));
        } catch (final RecordStoreNotOpenException e)
        {
            logError(e, "");
        } catch (final InvalidRecordIDException e2)
        {
            logError(null, "\u8fd9\u4e2a\u5b58\u6863\u4f4d\u662f\u7a7a\u7684\uff01");
        } catch (final RecordStoreException e3)
        {
            logError(e3, "");
        }
        return null;
    }
    
    /**
     * Loads the chs strings and, only on success, sets total for the loading progress.
     */
    private boolean isChsAvailable()
    {
        GameDataLoader.getInstance();
        if (!loadStrings("chs"))
        {
            return false;
        }
        total = 216;
        return true;
    }
    
    /**
     * Loads the track, stone and dress tables in order, counting a step after each so the loading
     * screen moves, then the UI images and models and finally the config. A table that fails to
     * load leaves its field unchanged, and the method returns true in every case.
     */
    private boolean loadResources()
    {
        final GameDataLoader loader = GameDataLoader.getInstance();
        if (loader.load(new StringBuffer().append(dataPaths[3]).append("tracks").toString(), "2d"))
        {
            trackData = loader.grid2d;
            // The grid is taken before reset is called on the shared loader.
            loader.reset();
        }
        ++frame;
        if (loader.load(new StringBuffer().append(dataPaths[3]).append("stone").toString(), "2d"))
        {
            stoneData = loader.grid2d;
            loader.reset();
        }
        ++frame;
        if (loader.load(new StringBuffer().append(dataPaths[3]).append("dress").toString(), "2d"))
        {
            dressData = loader.grid2d;
            loader.reset();
        }
        ++frame;
        ResourceManager.getInstance().loadImageSet("ui", 185);
        if (loader.load(new StringBuffer().append(dataPaths[3]).append("ui").toString(), "cwa"))
        {
            // Only the first row of cell strings is used, as the names passed to loadModels.
            final String[] uiTypes = loader.getCellStrings()[0];
            loader.reset();
            ResourceManager.getInstance().loadModels("ui", uiTypes);
        }
        loadConfig();
        return true;
    }
    
    /**
     * Cycles frame through 0 to 7 on each call and lets the current screen, if any, draw its tip.
     */
    private void renderLoading(final Graphics g)
    {
        frame = (byte) ((frame + 1) % 8);
        if (currentScreen != null)
        {
            currentScreen.paintTip(g);
        }
    }
}
