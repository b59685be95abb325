import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * An activated game: free mode, the game menu (astro chart, book, bag, synthesis, trophies, shop), the kart shop,
 * and the rules they rest on: gold checks and costs, the quantity picker's bounds.
 * Each test starts in the main menu or the game menu, and ends in one of them.
 */
@RunWith(MidletRunner.class)
public class ActivatedMenusTest
{
    @Test
    public void freeModeSetsTrackAndSpeedUpToKartSelect() throws Exception
    {
        KartGame game = mainMenu();
        menu(1);
        MenuKeys.until(64);
        ok();                               // track
        MenuKeys.until(65);
        // Wrapping left from the first track is what makes trackIndex 11 below.
        MenuKeys.key(-3);                   // left of the first of the twelve tracks: the last
        MenuKeys.frames(6);
        assertTrue(GameScreen.findLayer("ftrack").getControl("ta0").text.startsWith("双鱼星河"));
        ok();
        MenuKeys.until(64);
        MenuKeys.key(-2);                   // race mode
        ok();
        MenuKeys.until(66);
        MenuKeys.key(-2);
        ok();
        MenuKeys.until(64);
        MenuKeys.key(-2);                   // start
        ok();
        MenuKeys.until(67);
        assertEquals("双鱼星河", GameScreen.findLayer("ready").getControl("st9").text);
        ok();
        MenuKeys.until(68);                 // kart select
        assertEquals(3, game.currentScreen.gameMode);
        assertEquals(11, game.currentScreen.trackIndex);
        assertEquals(1, game.currentScreen.raceType);
        // Each back steps one screen out, 68 to 67 to 64 to 112, so the test ends in the main
        // menu.
        MenuKeys.key(-7);
        MenuKeys.until(67);
        MenuKeys.key(-7);
        MenuKeys.until(64);
        MenuKeys.key(-7);
        MenuKeys.until(112);
    }

    @Test
    public void kartShopSellsKartsForGoldAndOffersPurchases() throws Exception
    {
        KartDriver driver = mainMenu().board;
        // The second kart costs 8000, leaving the 500 asserted below, which is too little for the
        // third.
        driver.mGold = 8500;
        menu(3);
        MenuKeys.until(96);
        ok();                               // the first entry: nitro by SMS
        MenuKeys.until(116);
        MenuKeys.key(-7);
        MenuKeys.until(96);
        MenuKeys.tap(-4);                   // the second: gold by SMS
        ok();
        MenuKeys.until(114);
        MenuKeys.key(-7);
        MenuKeys.until(96);
        for (int i = 0; i < 3; i++)         // the karts follow; the second kart
            MenuKeys.tap(-4);
        ok();
        assertEquals("确定购买金牛座外观吗？", message());
        ok();
        assertEquals(500, driver.mGold);
        assertEquals(1, driver.ownedKarts[1]);
        MenuKeys.tap(-4);                   // the third: too little gold left
        ok();
        ok();
        assertEquals("金币不足！", message());
        ok();
        MenuKeys.until(114);
        assertEquals(0, driver.ownedKarts[2]);
        MenuKeys.key(-7);
        MenuKeys.until(96);
        MenuKeys.key(-7);
        MenuKeys.until(112);
        // saved() reads the stored record, so this checks the purchase was persisted and not only
        // held in memory.
        assertEquals(1, MenuKeys.saved().ownedKarts[1]);
    }

    @Test
    public void stonesAreBoughtSetSoldAndMade() throws Exception
    {
        KartDriver driver = gameMenu();
        // Five stones at 100 cost 500 and the unlock costs 300, leaving 200.
        driver.mGold = 1000;                // the driver's gold, given for the job
        open(5);                            // shop: the first stone, five of them
        ok();
        picker();
        // The picker starts at one, so four ups make five.
        for (int i = 0; i < 4; i++)
            MenuKeys.tap(-1);
        ok();                               // "spend 500 gold?"
        ok();
        ok();                               // "got it"
        assertEquals(500, driver.mGold);
        assertEquals(5, driver.getItemCount(0));
        back();

        open(0);                            // astro chart
        skipHelp();
        ok();                               // the open root slot: the stone list
        ok();                               // set the red stone
        // Setting a stone writes its item id into the node's slot 6 and uses up one stone (5 to
        // 4).
        assertEquals(0, driver.nodes[0][6]);
        assertEquals(4, driver.getItemCount(0));
        MenuKeys.hold('1', 10);             // up-left: the cursor snaps to the node there
        ok();                               // "spend gold to unlock?"
        ok();
        assertEquals(-2, driver.nodes[1][6]);
        // The unlock took 300: 500 − 300 = 200.
        assertEquals(200, driver.mGold);
        back();

        open(2);                            // bag: sell one red stone
        assertEquals("小红色星石", GameScreen.findLayer("grid").getControl("st4").getChild(0).getControl("st0").text);
        MenuKeys.key(-6);                   // the quantity picker: one
        picker();
        ok();
        // One stone sells for 50: 200 + 50 = 250.
        assertEquals(250, driver.mGold);
        assertEquals(3, driver.getItemCount(0));
        back();

        open(3);                            // synthesis: the first recipe (3 red stones + 200 gold)
        skipHelp();
        ok();
        ok();
        // The recipe costs 200 gold and 3 stones: 250 − 200 = 50 gold, and 3 − 3 = 0 stones.
        assertEquals(50, driver.mGold);
        assertEquals(1, driver.getItemCount(1));
        // A stone whose count reaches zero leaves the item list entirely instead of staying as a
        // zero entry.
        for (int i = 0; i < driver.itemCount; i++)
            assertTrue(driver.ownedItems[i][0] != 0);    // no red stone left, not even an empty one
        ok();                               // the message, then the help page after a first synthesis
        skipHelp();
        back();
        assertEquals(1, MenuKeys.saved().getItemCount(1));
    }

    @Test
    public void anOutfitIsBoughtWornAndCounted() throws Exception
    {
        KartDriver driver = gameMenu();
        driver.mGold = 600;
        buyOutfit(0);
        // The outfit costs 500: 600 − 500 = 100.
        assertEquals(100, driver.mGold);
        MenuKeys.key(-4);                   // "wear it now?" no
        ok();
        assertEquals(1, driver.collected[0][0]);
        back();

        open(1);                            // book: help page, then the first page's outfit
        MenuKeys.shown("tuto");
        ok();
        ok();
        assertEquals(0, driver.wornDress);
        assertEquals("已装备", GameScreen.findLayer("book").getControl("st17").text);
        back();
        // mb showing proves the shop's first OK reached the quantity picker.
        open(5);                            // the shop again: its first key is not taken by the book's leftovers
        ok();
        picker();
        assertTrue(GameScreen.findLayer("mb").visible);
        MenuKeys.key(-7);
        back();

        open(4);                            // trophies: outfits collected
        assertEquals("1/25", GameScreen.findLayer("trophy").getControl("st13").text);
        back();
        assertEquals(0, MenuKeys.saved().wornDress);

        // This changes shared game data and is restored before the assertions. A failure inside
        // buyOutfit would leave it set for later tests.
        KartGame.getInstance().dressData[1][3] = 1;    // the next outfit is of the second kind
        driver.mGold = 600;
        buyOutfit(1);
        ok();                               // "wear it now?" yes: in the slot of its kind
        ok();
        back();
        KartGame.getInstance().dressData[1][3] = 0;
        assertEquals(1, driver.wornOtherDress);
        assertEquals(0, driver.wornDress);
    }

    @Test
    public void goldIsCheckedBeforeEachPurchase() throws Exception
    {
        KartDriver driver = gameMenu();
        // 250 is below the 300 asked, so gold and the stone count must stay as they were.
        driver.mGold = 250;
        int stones = driver.getItemCount(0);
        open(5);                            // shop: three stones cost 300
        ok();
        picker();
        MenuKeys.tap(-1);
        MenuKeys.tap(-1);
        ok();
        assertEquals("花费300金币购买3个小红色星石", message());
        ok();
        assertEquals("金币不足！", message());
        ok();                               // then the offer to buy gold
        MenuKeys.until(114);
        assertEquals(250, driver.mGold);
        assertEquals(stones, driver.getItemCount(0));
        MenuKeys.key(-7);
        MenuKeys.until(86);
        back();

        open(0);                            // astro chart: the upper right node costs 300
        skipHelp();
        MenuKeys.hold('3', 10);
        ok();
        assertEquals("金币不足，无法解锁！", message());
        ok();
        MenuKeys.until(114);
        // The refused node keeps its locked value −1.
        assertEquals(-1, driver.nodes[2][6]);
        MenuKeys.key(-7);
        // The screen states follow 81 + entry: chart 81, synthesis 84, shop 86.
        MenuKeys.until(81);
        back();

        // This gives exactly enough stones so that only gold fails. The stones are taken back at
        // the end, leaving the driver as found.
        driver.updateItem(0, 3);            // stones enough for the first recipe, gold not
        driver.mGold = 150;
        open(3);
        skipHelp();
        ok();
        ok();
        assertEquals("金币不足！", message());
        ok();
        MenuKeys.until(114);
        MenuKeys.key(-7);
        MenuKeys.until(84);
        MenuKeys.tap(-4);                   // the second recipe wants three of what the first makes
        ok();
        ok();
        assertEquals("合成材料不足！", message());
        ok();                               // then the offer to buy the stone
        MenuKeys.until(115);
        assertEquals(2, KartGame.getInstance().currentScreen.itemId);
        MenuKeys.key(-7);
        MenuKeys.until(84);
        back();
        assertEquals(150, driver.mGold);
        driver.updateItem(0, -3);
    }

    @Test
    public void pickerStaysBetweenOneAndWhatCanBeCarried() throws Exception
    {
        KartDriver driver = gameMenu();
        // The carry limit is 99, so 95 leaves room for 4.
        driver.updateItem(4, 95 - driver.getItemCount(4));    // 95 yellow stones: room for 4
        open(5);
        MenuKeys.tap(-4);                   // the second stone for sale: the small yellow one
        ok();
        picker();
        GameScreen screen = KartGame.getInstance().currentScreen;
        assertEquals(1, screen.selectedItem);
        // The picker wraps: down from 1 goes to the maximum, and up from the maximum goes to 1.
        MenuKeys.tap(-2);                   // down from one: the most there is room for
        assertEquals(4, screen.selectedItem);
        MenuKeys.tap(-1);                   // up from the most: one
        assertEquals(1, screen.selectedItem);
        MenuKeys.key(-7);
        // At 99 the shop refuses with a message before opening the picker.
        driver.updateItem(4, 4);            // 99: none more
        ok();
        assertEquals("已达携带上限", message());
        ok();
        back();

        open(2);                            // bag: sell at most what is there
        // tutorialStep serves as the bag cursor here; at most 20 steps look for item 4.
        for (int i = 0; i < 20 && driver.ownedItems[screen.tutorialStep][0] != 4; i++)
            MenuKeys.tap(-4);
        MenuKeys.key(-6);
        picker();
        MenuKeys.tap(-2);
        // The selling maximum is the count held, 99.
        assertEquals(99, screen.selectedItem);
        MenuKeys.key(-7);
        back();
    }

    /** Opens the shop on that outfit (they follow the eleven stones) and buys it. */
    private static void buyOutfit(int outfit) throws Exception
    {
        open(5);
        MenuKeys.tap(-2);
        MenuKeys.tap(-2);
        for (int i = 0; i < 3 + outfit; i++)
            MenuKeys.tap(-4);
        ok();                               // "buy it?"
        ok();
    }

    private static String message()
    {
        return GameScreen.findLayer("mb").getControl("ta0").text;
    }

    /** Lets the quantity picker open: its number shows. */
    private static void picker() throws Exception
    {
        // This waits at most 20 frames without failing; the next assertion catches a picker that
        // never opened.
        for (int i = 0; i < 20 && !GameScreen.findLayer("mb").getControl("st10").visible; i++)
            MenuKeys.frames(1);
    }

    /** Closes the help pages a screen shows on its first visit. */
    private static void skipHelp() throws Exception
    {
        // At most three help pages are closed.
        for (int i = 0; i < 3 && GameScreen.findLayer("tuto").visible; i++)
            ok();
    }

    /** The game, activated, in its main menu. */
    private static KartGame mainMenu() throws Exception
    {
        KartGame game = MenuKeys.activate();
        // Activation can land in either menu; from the game menu (80), back leads to 112.
        if (game.currentScreen.initialState == 80)
            MenuKeys.key(-7);
        MenuKeys.until(112);
        return game;
    }

    /** The game, activated, in its game menu (the third entry of the main menu). */
    private static KartDriver gameMenu() throws Exception
    {
        KartGame game = MenuKeys.activate();
        if (game.currentScreen.initialState == 112)
            menu(2);
        MenuKeys.until(80);
        return game.board;
    }

    /** Turns the main menu's ring to that entry (left turns it on by one, right back) and opens it. */
    private static void menu(int entry) throws Exception
    {
        // This takes the shorter way round the 4-entry ring: 1 or 2 steps go left, 3 goes right
        // once. For example, from 3 to 1, (1 − 3 + 4) % 4 = 2 lefts.
        int turns = (entry - KartGame.getInstance().currentScreen.tutorialStep + 4) % 4;
        for (int i = 0; i < 4; i++)
            if (i < turns && turns <= 2 || i < 4 - turns && turns > 2)
                MenuKeys.turn(turns <= 2 ? -3 : -4);
        ok();
    }

    /** Turns the ring to that entry (left turns it on by one, right back) and opens it. */
    private static void open(int entry) throws Exception
    {
        // On the 6-entry ring, up to 3 steps go left, and 4 or 5 go right 6 − turns times. For
        // example, from 0 to 5 takes one right.
        int turns = (entry - KartGame.getInstance().currentScreen.tutorialStep + 6) % 6;
        for (int i = 0; i < 6; i++)
            if (i < turns && turns <= 3 || i < 6 - turns && turns > 3)
                MenuKeys.turn(turns <= 3 ? -3 : -4);
        MenuKeys.ok();
        // Each entry opens state 81 + entry.
        MenuKeys.until(81 + entry);
    }

    private static void back() throws Exception
    {
        MenuKeys.key(-7);
        MenuKeys.until(80);
    }

    private static void ok() throws Exception
    {
        MenuKeys.ok();
    }
}
