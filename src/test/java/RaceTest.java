import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The race jobs, each in a race that the program sets up as the menus do (KartGame state 13),
 * played by keys; the helpers are shared with RaceStartTest and RaceRulesTest.
 */
@RunWith(MidletRunner.class)
public class RaceTest
{
    /**
     * These are static: set once by start() and shared by every later test that runs in the same
     * JVM.
     */
    static MIDlet midlet;
    static KartGame game;

    /**
     * Lets the game run for about ms, painting a frame each 70 ms. The frames, and the keys, go
     * through the MIDlet's event thread, where the emulator's display paints the game too: the
     * game is painted by one thread, as on the phone.
     */
    static void play(int ms) throws Exception
    {
        // ms is rounded up to 70 ms frames, so play(100) runs two frames.
        for (int t = 0; t < ms; t += 70)
        {
            // Only the paint is queued. It runs later on the event thread, between key events and
            // never in the middle of one.
            Thread.sleep(70);
            Display.getDisplay(midlet).callSerially(new Runnable()
            {
                public void run()
                {
                    GameCanvas.getInstance().paint(canvas);
                }
            });
        }
        // A short wait after the last frame is queued, before the caller reads any state.
        Thread.sleep(10);
    }

    /**
     * An off-screen 176×208 image is the target of every frame painted here.
     */
    private static final Graphics canvas = Image.createImage(176, 208).getGraphics();

    static void down(final int code, final boolean on) throws Exception
    {
        Display.getDisplay(midlet).callSerially(new Runnable()
        {
            public void run()
            {
                if (on)
                    GameCanvas.getInstance().keyPressed(code);
                else
                    GameCanvas.getInstance().keyReleased(code);
            }
        });
    }

    static void key(int code) throws Exception
    {
        // The key is held for 140 ms, then stays released for 140 ms.
        hold(code, 140);
    }

    static void hold(int code, int ms) throws Exception
    {
        down(code, true);
        play(ms);
        down(code, false);
        play(140);
    }

    static int screen()
    {
        GameScreen s = KartGame.getInstance().currentScreen;
        // -1 while no screen exists.
        return s == null ? -1 : s.initialState;
    }

    /** Presses the key until the screen shows that state (a screen may still be opening at the first press). */
    static void keyTo(int code, int state) throws Exception
    {
        keyTo(code, state, true);
    }

    /** Presses the key until the screen (or else the game) shows that state. */
    static void keyTo(int code, int state, boolean ofScreen) throws Exception
    {
        // At most four presses, each followed by up to 25 frames (1.75 s). The final assertion
        // reports the state that was actually reached.
        for (int n = 0; n < 4 && (ofScreen ? screen() : game.state) != state; n++)
        {
            key(code);
            for (int i = 0; i < 25 && (ofScreen ? screen() : game.state) != state; i++)
                play(70);
        }
        assertEquals(state, ofScreen ? screen() : game.state);
    }

    /** Presses the key until the number field of o (declared in c) has that value. */
    static void keyUntil(int code, Object o, Class c, String name, int value) throws Exception
    {
        // getDeclaredField finds only fields declared in c itself, so a field inherited from
        // GameScreen must be looked up on GameScreen.class.
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        for (int n = 0; n < 4 && ((Number) f.get(o)).intValue() != value; n++)
        {
            key(code);
            for (int i = 0; i < 10 && ((Number) f.get(o)).intValue() != value; i++)
                play(70);
        }
        assertEquals(name, value, ((Number) f.get(o)).intValue());
    }

    /** A new phone, started to the game menu with a new game. */
    static MIDlet start() throws Exception
    {
        // The stores are emptied, so every save slot starts empty.
        MidletRunner.clearStores();
        midlet = MidletRunner.start("MIDlet3D");
        game = KartGame.getInstance();
        for (int i = 0; i < 100 && game.state != 5; i++)    // logo, splash, caution
            play(70);
        keyTo('0', 6, false);
        keyTo(-7, 9, false);    // no sound
        for (int i = 0; i < 100 && screen() != 1; i++)
            play(70);
        keyTo(-5, 16);    // title: start, save slots
        keyTo(-5, 17);    // birthday
        keyTo(-5, 18);    // gender
        keyTo(-5, 19);    // the zodiac kart
        keyTo(-5, 112);
        return midlet;
    }

    /** A race (mode 3 = free, one-to-one or not, track) started as the menus start one, after its countdown. */
    static RaceScene race(int mode, int oneToOne, int track) throws Exception
    {
        if (midlet == null)
            start();
        // A game that an earlier test left frozen is resumed first.
        if (game.state == 2)
            thaw();
        GameScreen before = game.currentScreen;
        if (before instanceof RaceScene)
            RaceScene.player.setAction((byte) 0);    // as leaving by the pause menu does
        // The settings go onto the current screen before state 13 builds the race from them.
        game.currentScreen.gameMode = (byte) mode;
        game.currentScreen.raceType = (byte) oneToOne;
        game.currentScreen.trackIndex = (byte) track;
        game.setState((byte) 13);
        // Waits for both a new screen object and state 1, because a race screen left over from
        // before may already be in state 1.
        for (int i = 0; i < 150 && (game.currentScreen == before || screen() != 1); i++)
            play(70);
        assertEquals(1, screen());
        return (RaceScene) game.currentScreen;
    }

    /** Stops the game (as a call does), so that what is read or set belongs between two frames. */
    static void freeze() throws Exception
    {
        Display.getDisplay(midlet).callSerially(new Runnable()
        {
            public void run()
            {
                // pause() runs on the event thread, between two frames. The play(140) that follows
                // gives it time to take hold.
                game.pause();
            }
        });
        play(140);
    }

    /** RSK: the game goes on. */
    static void thaw() throws Exception
    {
        keyTo(-7, 10, false);
    }

    private static Object field(Object o, Class c, String name) throws Exception
    {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static String hud(String name) throws Exception
    {
        // digits is private to Widget and is read through reflection.
        return (String) field(GameScreen.findLayer("match").getControl(name), Widget.class, "digits");
    }

    /** Runs a car's timers and attacks for ms, in steps of 100 ms. */
    static void run(Car car, int ms)
    {
        // Only this car's timers advance, outside the frame loop. ms is rounded up to 100 ms
        // steps, so 2100 makes 21 ticks.
        for (int t = 0; t < ms; t += 100)
            car.tickTimers(100);
    }

    static boolean hasTimer(Car car, int kind)
    {
        // A timer row is {kind, time left}. Only one with time left counts.
        for (int i = 0; i < car.timers.length; i++)
            if (car.timers[i][0] == kind && car.timers[i][1] > 0)
                return true;
        return false;
    }

    static LevelScene ranked(int rank)
    {
        // rankOrder[rank][0] indexes opponents, and rank 0 is the leader.
        return RaceScene.opponents[RaceScene.rankOrder[rank][0]];
    }

    /** The player's kart jumps to 10 units before the last line. */
    static void toTheEnd(RaceScene race) throws Exception
    {
        freeze();
        // The kart stops 10 units short of the line so that crossing it happens by driving,
        // through the race's own checks.
        RaceScene.player.addDistance(GameLevel.track.getLapLength() * 104 * race.maxLaps - RaceScene.player.distance - 10);
        thaw();
        for (int i = 0; i < 40 && race.initialState == 1; i++)
            play(70);
        assertEquals(2, race.initialState);    // finished
    }

    @Test
    public void drivingSteersBrakesAndOvertakes() throws Exception
    {
        RaceScene race = race(3, 0, 0);
        PlayScene p = RaceScene.player;
        // lockDelay is static, so it still holds in any test that runs after this one.
        Car.lockDelay = 30000;    // opponents hold their items
        assertEquals(5, RaceScene.opponents.length);
        int[] start = new int[5];
        for (int i = 0; i < 5; i++)
            start[i] = RaceScene.opponents[i].distance;
        play(700);
        hold('6', 200);
        assertTrue(p.bounds.dx > 88);
        assertTrue(GameLevel.scrollX > 0 && GameLevel.scrollX <= p.bounds.dx - 88);    // the view follows
        hold(-3, 450);
        assertTrue(p.bounds.dx < 88);
        assertTrue(GameLevel.scrollX < 0 && GameLevel.scrollX >= p.bounds.dx - 88);
        down(-4, true);    // into the wall beyond the road's edge: held there, slowed
        play(2500);
        assertEquals(6, p.currentAction);
        assertTrue(p.bounds.dx - 88 <= 148);
        down(-4, false);
        play(1500);
        int speed = p.speed;
        down('8', true);
        play(300);
        assertEquals(2, p.currentAction);
        assertTrue(p.speed < speed);
        down('8', false);
        play(200);
        assertEquals(1, p.currentAction);
        for (int i = 0; i < 5; i++)
            assertTrue(RaceScene.opponents[i].distance > start[i]);

        freeze();    // HUD: time, lap, rank, speed
        assertEquals("01" + "120" + race.maxLaps, hud("st2"));
        // The rank picture is clipped 15 px per place: rank 2 shows 45.
        assertEquals((p.rank + 1) * 15, GameScreen.findLayer("match").getControl("st10").clipX);
        assertEquals("" + p.getPixelSpeed(), hud("st15"));
        // Seconds are shown as two digits, so 7 s reads "07".
        int s = race.elapsedTime / 1000 % 60;
        assertEquals((s < 10 ? "0" : "") + s, field(GameScreen.findLayer("match").getControl("st1").getChild(0).getControl("st2"), Widget.class, "digits"));

        int rank = p.rank;    // the kart ahead stops: overtaken; then it speeds past again
        LevelScene ahead = ranked(rank - 1);
        // The kart ahead is put 5 units in front and stopped.
        ahead.distance = p.distance + 5;
        ahead.setAction((byte) 0);
        thaw();
        play(700);
        assertTrue(p.rank < ahead.rank);    // passed it
        ahead.setAction((byte) 1);
        ahead.speed = 300;
        play(700);
        assertTrue(ahead.rank < p.rank);    // passed by it
    }

    @Test
    public void boxesGiveItemsThatTheKeysUse() throws Exception
    {
        RaceScene race = race(3, 0, 0);
        PlayScene p = RaceScene.player;
        Car.lockDelay = 30000;    // opponents hold their items
        RaceScene.pickups[5].init(new short[] { 1, 0, 0 }, new short[] { 0, 0 });    // a box ahead on the kart's line
        for (int i = 0; i < 60 && p.itemSlots[0][0] == -1; i++)
            play(70);
        assertTrue(p.itemSlots[0][0] != -1);

        freeze();
        p.itemSlots[0][0] = 1;    // 7: red bomb at the kart one place ahead
        p.itemSlots[1][0] = 2;    // 9: lightning on everyone
        p.itemSlots[1][1] = 1;
        thaw();
        for (int n = 0; n < 3 && p.itemSlots[0][0] != -1; n++)
            key('7');
        assertEquals(-1, p.itemSlots[0][0]);
        LevelScene ahead = null;    // the bomb is on its way
        for (int i = 0; i < 5; i++)
            if (RaceScene.opponents[i].getAttack(0) == 1)
                ahead = RaceScene.opponents[i];
        assertNotNull(ahead);
        Widget hit = GameScreen.findLayer("match").getControl("st27");
        for (int i = 0; i < 40 && !hit.visible; i++)
            play(70);
        assertEquals("命中    ", hit.text);    // "hit", with the kart's picture
        assertTrue(hasTimer(ahead, 1));
        for (int n = 0; n < 3 && p.itemSlots[1][0] != -1; n++)
            key('9');
        assertEquals(-1, p.itemSlots[1][0]);
        assertTrue(race.sparkTimer > 0);
        play(70);
        assertEquals("命中全部对手", hit.text);    // "all opponents hit"
        for (int i = 0; i < 5; i++)
            assertTrue(hasTimer(RaceScene.opponents[i], 2));

        freeze();    // opponents use theirs
        for (int i = 0; i < 5; i++)
        {
            // Every opponent gets item 7 in both slots. lockDelay 0 then lets them use it.
            RaceScene.opponents[i].itemSlots[0][0] = RaceScene.opponents[i].itemSlots[1][0] = 7;
            RaceScene.opponents[i].itemSlots[0][1] = RaceScene.opponents[i].itemSlots[1][1] = 1;
        }
        Car.lockDelay = 0;
        thaw();
        for (int i = 0; i < 60 && p.fogTime == 0; i++)
            play(70);
        assertTrue(p.fogTime > 0);    // fog from a kart ahead

        // One nitro is used per press, so 2 becomes 1.
        game.board.mSelectedCar = 2;    // bought nitro: 5 fires it while any is left
        play(140);
        for (int n = 0; n < 3 && game.board.mSelectedCar == 2; n++)
            key('5');
        assertEquals(7, p.currentAction);
        assertTrue(p.shielded);
        assertEquals(1, game.board.mSelectedCar);
    }

    @Test
    public void goldDrivenThroughIsCountedInTheRecount() throws Exception
    {
        RaceScene race = race(3, 0, 0);
        PlayScene p = RaceScene.player;
        int gold = game.board.mGold;
        for (int i = 0; i < 120 && p.goldCollected[1] < 4; i++)    // the first trail of gold lies on the kart's line
            play(70);
        assertTrue(p.goldCollected[1] >= 4);
        // A gold of kind 1 adds 1 and one of kind 0 adds 5, so 4 and 1 add 9.
        assertEquals(gold + p.goldCollected[1] + 5 * p.goldCollected[0], game.board.mGold);
        toTheEnd(race);
        keyTo(-5, 5);
        keyTo(-5, 10);
        assertEquals(p.goldCollected[1] + "/" + p.goldSpawned[1], GameScreen.findLayer("recount").getControl("st5").text);
        assertEquals(p.goldCollected[0] + "/" + p.goldSpawned[0], GameScreen.findLayer("recount").getControl("st3").text);
    }

    @Test
    public void theEndRanksRecountsAndPaysThePrizeIntoTheSave() throws Exception
    {
        RaceScene race = race(3, 0, 0);
        PlayScene p = RaceScene.player;
        int stones = game.board.itemCount;
        toTheEnd(race);
        assertEquals(12, p.currentAction);
        assertEquals(0, p.rank);
        keyTo(-5, 5);    // ranking
        keyTo(-5, 10);    // gold recount
        int gold = game.board.mGold;
        keyTo(-5, 6);    // prize
        assertEquals(100, game.board.mGold - gold);    // stage 0 pays 100 to the winner
        assertEquals(stones + 1, game.board.itemCount);    // and a stone
        keyTo(-5, 64);    // back to the menus: free mode
        assertTrue(game.currentScreen instanceof ShopScreen);
        KartDriver saved = new KartDriver();
        // A fresh KartDriver read from slot 1 shows the prize reached the record store, not only
        // the board in memory.
        assertTrue(saved.load(1));
        assertEquals(game.board.mGold, saved.mGold);
        assertEquals(game.board.itemCount, saved.itemCount);
        assertEquals(game.board.ownedItems[0][0], saved.ownedItems[0][0]);
    }

    @Test
    public void pauseResumesTogglesMusicShowsHelpAndQuits() throws Exception
    {
        RaceScene race = race(3, 0, 0);
        PlayScene p = RaceScene.player;
        play(700);
        keyTo(-6, 7);
        int d = p.distance;
        play(300);
        assertEquals(d, p.distance);    // the race stands still
        keyTo(-5, 1);    // resume
        play(300);
        assertTrue(p.distance > d);

        keyTo(-6, 7);
        int music = game.musicLevel[0];
        keyUntil(-2, race, GameScreen.class, "selectedItem", 1);
        for (int n = 0; n < 3 && game.musicLevel[0] == music; n++)
            key(-5);
        // The music level flips between 0 and 1. It is flipped back before moving on.
        assertEquals(1 - music, game.musicLevel[0]);
        for (int n = 0; n < 3 && game.musicLevel[0] != music; n++)
            key(-5);
        keyUntil(-2, race, GameScreen.class, "selectedItem", 2);
        keyTo(-5, 9);    // help pages
        keyUntil(-4, race, GameScreen.class, "tutorialStep", 2);
        keyTo(-7, 7);

        keyUntil(-2, race, GameScreen.class, "selectedItem", 3);
        Widget2 box = (Widget2) GameScreen.findLayer("mb");
        for (int n = 0; n < 3 && !box.visible; n++)
            key(-5);    // quit?
        play(300);
        for (int n = 0; n < 3 && box.visible; n++)
            key(-7);    // no
        // "No" leaves the pause menu (state 7) as it was.
        assertEquals(7, race.initialState);
        for (int n = 0; n < 3 && !box.visible; n++)
            key(-5);    // quit?
        play(300);
        keyTo(-5, 64);    // yes: the free mode menu
    }
}
