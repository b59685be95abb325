import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The rules the race jobs rest on: laps, item odds, items and their timers, the timeout. */
@RunWith(MidletRunner.class)
public class RaceRulesTest
{
    @Test
    public void lapsAreCountedAndWrapAtTheLine() throws Exception
    {
        RaceScene race = RaceTest.race(3, 0, 0);
        PlayScene p = RaceScene.player;
        Layout track = GameLevel.track;
        // A lap's length in distance units is its section count times 104, so 16 sections give
        // 1664.
        int lap = track.getLapLength() * 104;
        assertEquals(16, track.getLapLength());    // tracks.2d, track 0
        RaceTest.play(700);
        RaceTest.freeze();
        // Puts the kart 40 units short of the line, at distance 1624 on this track, which is still
        // inside the last section.
        p.addDistance(lap - 40 - p.distance);    // the last section of lap 1
        RaceTest.thaw();
        RaceTest.freeze();
        assertTrue(Layout.isFlagActive());    // the finish banner
        assertEquals(15, GameLevel.lastSection);
        // Reaching the last section shows the banner but counts no lap yet.
        assertEquals(0, RaceScene.lapCount);
        RaceTest.thaw();
        // The wait is bounded at 200 frames, so a lap that is never counted fails the assertion
        // instead of hanging.
        for (int i = 0; i < 200 && RaceScene.lapCount == 0; i++)
            RaceTest.play(70);
        RaceTest.play(150);
        RaceTest.freeze();
        assertEquals(1, RaceScene.lapCount);
        assertEquals(2, track.lap);
        // The position is the distance modulo the lap length, so 1700 reads 36.
        assertEquals(p.distance % lap, track.getPosition());    // counted again from the line
        assertEquals(0, RaceScene.startIndex);    // the lap's gold and boxes come again
        assertNull(RaceScene.pickups[0].getActionData());    // a coin has no box table of its own
        assertFalse(Layout.isFlagActive());
        // The first two digits show the lap number: "02" here, where a race starts at "01".
        assertEquals("02" + "120" + race.maxLaps, RaceTest.hud("st2"));
        RaceTest.thaw();
        RaceTest.toTheEnd(race);    // the last line crossed: finished
        assertEquals(race.maxLaps, RaceScene.lapCount);
    }

    @Test
    public void itemOddsFollowTheRank() throws Exception
    {
        RaceScene race = RaceTest.race(3, 1, 0);    // one-to-one: one opponent, the odds of the first and the last
        assertEquals(1, RaceScene.opponents.length);
        assertEquals(2, race.itemOdds.length);
        race = RaceTest.race(3, 0, 0);
        RaceTest.freeze();    // the race stands still
        PlayScene p = RaceScene.player;
        short[][] odds = race.itemOdds;    // gain.2d: rising thresholds on a roll of 100, per rank
        assertEquals(6, odds.length);
        // Only rank 0 and rank 5 are sampled: the first and the last.
        for (int rank = 0; rank < 6; rank += 5)
        {
            p.rank = (byte) rank;
            int[] seen = new int[9];
            for (int n = 0; n < 400; n++)
            {
                // Slot 0 is emptied before each pick so that every roll lands in it.
                p.itemSlots[0][0] = -1;
                p.pickItemActions();
                // An item outside 0..8, or -1 left in the slot, throws here.
                seen[p.itemSlots[0][0]]++;
            }
            for (int k = 0; k < 9; k++)
                assertEquals("rank " + rank + " item " + k, odds[rank][k] > (k == 0 ? 0 : odds[rank][k - 1]), seen[k] > 0);
        }
        p.itemSlots[0][0] = p.itemSlots[1][0] = -1;    // the first box fills slot 0, the next slot 1, then they take turns
        p.pickItemActions();
        p.pickItemActions();
        assertTrue(p.itemSlots[0][0] != -1 && p.itemSlots[1][0] != -1);
        // With both slots full, the next pick overwrites slot 0.
        p.itemSlots[0][0] = 99;
        p.pickItemActions();
        assertTrue(p.itemSlots[0][0] != 99);
        RaceTest.thaw();
    }

    /**
     * One of the item, put in slot 0 and fired at once.
     */
    private static void give(Car car, int item)
    {
        car.itemSlots[0][0] = (short) item;
        car.itemSlots[0][1] = 1;
        car.triggerSlot(0);
    }

    @Test
    public void eachItemWorksAndWearsOff() throws Exception
    {
        RaceScene race = RaceTest.race(3, 0, 0);
        RaceTest.freeze();    // the race stands still; time is run by hand
        PlayScene p = RaceScene.player;
        LevelScene first = RaceTest.ranked(0);
        LevelScene ahead = RaceTest.ranked(p.rank - 1);
        LevelScene last = RaceTest.ranked(4);

        give(p, 0);    // nitro: top speed x powerScale for nitroTime ms
        assertEquals(7, p.currentAction);
        assertTrue(p.parts[6].active);
        p.updateSpeed(66);
        // Integer arithmetic: with topSpeed 200 and powerScale 150 the speed is 300.
        assertEquals(p.topSpeed * RaceTest.game.board.car.powerScale / 100, p.speed);
        // 100 ms past the end, so the last 100 ms step surely crosses it.
        RaceTest.run(p, RaceTest.game.board.car.nitroTime + 100);
        assertEquals(1, p.currentAction);
        assertFalse(p.parts[6].active);

        give(p, 1);    // red bomb: the kart one place ahead, 2 s later, stopped for 2 s
        RaceTest.run(ahead, 2100);
        assertEquals(8, ahead.currentAction);
        assertEquals(0, ahead.speed);
        RaceTest.run(ahead, 2100);
        assertEquals(1, ahead.currentAction);

        give(p, 3);    // purple bomb: the leader
        RaceTest.run(first, 2100);
        assertEquals(8, first.currentAction);
        RaceTest.run(first, 2100);

        give(p, 2);    // lightning: everyone else at once, then slowed for 3 s
        assertEquals(2000, race.sparkTimer);
        RaceTest.run(last, 100);
        assertEquals(8, last.currentAction);
        RaceTest.run(last, 2100);
        assertEquals(6, last.currentAction);
        RaceTest.run(last, 3100);
        assertEquals(1, last.currentAction);
        // 5300 ms is more than any timer left on the first four ranks, so none of them carries an
        // effect into the next item.
        for (int i = 0; i < 4; i++)
            RaceTest.run(RaceTest.ranked(i), 5300);

        give(p, 6);    // ice bomb: everyone else frozen 2 s later, the longer the further ahead
        assertEquals(-1000, Car.snowTimer);
        RaceTest.run(first, 2200);
        RaceTest.run(last, 2200);
        assertEquals(10, first.currentAction);
        assertTrue(first.parts[1].active);
        assertEquals(10, last.currentAction);
        RaceTest.run(first, 2100);
        RaceTest.run(last, 2100);
        assertEquals(1, last.currentAction);    // 1.5 s + 0.5 s
        assertEquals(10, first.currentAction);    // 1.5 s + 2.5 s
        RaceTest.run(first, 2100);
        assertEquals(1, first.currentAction);
        assertFalse(first.parts[1].active);

        give(p, 4);    // the player's mine is dropped behind
        assertTrue(p.parts[10].active);
        assertEquals(0, race.bananaCount);

        give(p, 5);    // shield: a bomb on it does nothing, for 10 s
        RaceTest.run(p, 100);
        assertTrue(p.shielded);
        race.relayMessage(0, new short[] { 1, 2000, p.rank }, (byte) 0);
        RaceTest.run(p, 2100);
        assertTrue(p.currentAction != 8);
        assertTrue(p.parts[8].active);
        RaceTest.run(p, 10000);
        assertFalse(p.shielded);
        assertFalse(p.parts[5].active);

        give(first, 7);    // fog: everyone behind, for 4 s; opponents also slow down
        RaceTest.run(p, 200);
        assertTrue(p.fogTime > 0);
        RaceTest.run(p, 4000);
        assertEquals(0, p.fogTime);
        // The last kart is either still under its kind 7 timer or is using item 7 itself.
        assertTrue(RaceTest.hasTimer(last, 7) || last.getAttack(0) == 7);

        give(first, 8);    // reverse curse: everyone else, for 5 s (the player's 4 and 6 swap)
        RaceTest.run(p, 100);
        assertTrue(p.controlsSwapped);
        assertTrue(p.parts[9].active);
        RaceTest.run(p, 5100);
        assertFalse(p.controlsSwapped);

        give(first, 4);    // an opponent's mine comes down the road; a kart on it is hit
        assertEquals(1, race.bananaCount);
        Coin mine = RaceScene.hazards[0];
        assertTrue(mine.visible);
        // The mine is put on the kart's coordinates so checkMines finds the overlap without
        // driving.
        mine.bounds.dx = p.bounds.dx;
        mine.bounds.dz = p.bounds.dz;
        p.checkMines();
        assertEquals(8, p.currentAction);
        assertFalse(mine.visible);
        assertEquals(0, race.bananaCount);
        RaceTest.thaw();
    }

    @Test
    public void tenSecondsAfterTheFirstKartFinishesTheRaceIsOver() throws Exception
    {
        RaceScene race = RaceTest.race(3, 0, 0);
        PlayScene p = RaceScene.player;
        LevelScene first = RaceTest.ranked(0);
        RaceTest.play(700);
        RaceTest.freeze();
        // The leader is put exactly on the last line: the lap length times maxLaps, so 1664 × 3 =
        // 4992 for three laps.
        first.addDistance(GameLevel.track.getLapLength() * 104 * race.maxLaps - first.distance);
        RaceTest.thaw();
        for (int i = 0; i < 40 && first.currentAction != 12; i++)
            RaceTest.play(70);
        RaceTest.freeze();
        assertEquals(12, first.currentAction);
        assertTrue(first.finishTime > 0 && first.finishTime <= race.elapsedTime);    // its time
        assertTrue(GameScreen.findLayer("match").getControl("st22").visible);    // the seconds left
        assertEquals("10", RaceTest.hud("st22"));
        // The field is private. Setting it to 300 lets the end arrive within the 40 frames below
        // instead of ten seconds.
        Field countdown = RaceScene.class.getDeclaredField("countdown");
        countdown.setAccessible(true);
        countdown.setInt(race, 300);
        RaceTest.thaw();
        // Waits while the race is in state 1.
        for (int i = 0; i < 40 && race.initialState == 1; i++)
            RaceTest.play(70);
        assertEquals(4, race.initialState);    // time up
        assertEquals(12, p.currentAction);
        for (int i = 0; i < 5; i++)
        {
            assertEquals(12, RaceScene.opponents[i].currentAction);
            assertTrue(RaceScene.opponents[i].finishTime != 0);    // the others' times are estimated
        }
        int gold = RaceTest.game.board.mGold;
        // The gold is read before leaving, so any prize would show up as a difference.
        RaceTest.keyTo(-5, 64);    // the free mode menu: no ranking and no prize
        assertTrue(RaceTest.game.currentScreen instanceof ShopScreen);
        assertEquals(gold, RaceTest.game.board.mGold);
    }
}
