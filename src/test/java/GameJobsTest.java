/*
 * Plays each job of the game through key presses on the one GameScreen that Game.start launches
 * for the whole class, and reads results from its private fields and the "save" record store. The
 * tests share that running game, so each first moves to a known state with Game.go or a helper.
 * Several write fields directly to stage a case, and some put back slots that later tests depend
 * on. The helpers chain: toMap reaches the tournament map, startMatch confirms it and closes the
 * opening message, and playToLive holds up until the match goes live.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** One test for each job of the game, played through its keys. */
public class GameJobsTest
{
    @BeforeClass
    public static void startGame() throws Exception
    {
        // Game.start launches only while its screen is null, so every test class in the same JVM
        // shares this game.
        Game.start();
    }

    /** The int at offset of the game's save record. */
    private static int saved(int offset) throws Exception
    {
        // Passing false does not create the store, so this throws if the game has not written its
        // save yet.
        RecordStore rs = RecordStore.openRecordStore("save", false);
        byte[] b = rs.getRecord(1);
        rs.closeRecordStore();
        // Rebuilds a big-endian int from four bytes, masking each byte with 0xff so that a byte
        // such as 0x80 adds 128 instead of sign-extending. For example, the bytes 0, 0, 0, 16 at
        // offset 8 give 16.
        return ((b[offset] & 0xff) << 24) | ((b[offset + 1] & 0xff) << 16)
                | ((b[offset + 2] & 0xff) << 8) | (b[offset + 3] & 0xff);
    }

    /** New game from the play menu, on to the tournament map waiting for confirm. */
    private static void toMap() throws Exception
    {
        Game.toPlayMenu();
        Game.choose(1);
        // Choosing a new game can stop first at state 17, which the second option passes. Either
        // way the test then waits for substate 2 of the map.
        if (Game.state() == 17)
        {
            Game.choose(2);
        }
        Game.waitFor("tournament map", () -> Game.state() == 10 && Game.substate() == 2);
    }

    /** New game, through the tournament map into the live play of a match. */
    private static void startMatch() throws Exception
    {
        toMap();
        Game.pressAction(Canvas.FIRE);
        Game.waitFor("match", () -> Game.state() == 4);
        Game.closeMessage();
        playToLive();
    }

    /** Moves the player's unit up into the ball until the live play of the match starts. */
    private static void playToLive() throws Exception
    {
        Game.waitFor("units", () -> Game.substate() >= 3);
        // The key is held with keyPressed instead of press, which releases after one frame. It
        // stays down until substate 4.
        Game.screen.keyPressed(Game.key(Canvas.UP));
        Game.waitFor("live play", () -> Game.substate() == 4);
        Game.screen.keyReleased(Game.key(Canvas.UP));
        // Two frames let the game see the release before the caller acts.
        Game.frames(2);
    }

    @Test
    public void startHandsOverAndShowsTitle() throws Exception
    {
        Image[] images = (Image[]) Game.field("spriteImages");
        for (int i = 0; i < 11; i++)
        {
            assertNotNull("image " + i, images[i]);
        }
        // These are the same values that RulesTest gets from the sine method at indices 0 and 256.
        assertEquals(65536, Game.ints("sineTable")[0]);
        assertEquals(0, Game.ints("sineTable")[256]);
        assertEquals(-1, ((int[][]) Game.field("pathX"))[0][3]);
        Game.go(1);
        // On the title screen, sprite 0 shows unchanged at (40, 40), so the back buffer matches
        // that image's pixel.
        assertEquals(Game.imagePixel(0, 40, 40), Game.pixel(40, 40));
    }

    @Test
    public void mainMenuOpensEachScreenAndBackReturns() throws Exception
    {
        Game.go(1);
        Game.press(Game.CONFIRM);
        Game.waitFor("main menu", () -> Game.state() == 3);
        Game.frames(2);
        int[] box = Game.engineState();
        // Subtracting engine slots 24 and 25 from slots 20 and 21 lands on the text box's frame,
        // which must be drawn white.
        assertEquals("text box frame", 0xffffff, Game.pixel(box[20] - box[24], box[21] - box[25]));
        // These are parallel tables: item n opens screens[n-1], and back from that screen lands on
        // backTo[n-1]. Only item 4 goes back to the title.
        int[] screens = {8, 5, 11, 7};
        int[] backTo = {3, 3, 3, 1};
        for (int item = 1; item <= 4; item++)
        {
            Game.choose(item);
            int screen = screens[item - 1];
            Game.waitFor("screen " + screen, () -> Game.state() == screen);
            Game.press(Game.BACK);
            int back = backTo[item - 1];
            Game.waitFor("back to " + back, () -> Game.state() == back);
            if (back == 1)
            {
                // From the title, confirm reopens the main menu so the next item can be chosen.
                Game.press(Game.CONFIRM);
                Game.waitFor("main menu", () -> Game.state() == 3);
            }
        }
    }

    @Test
    public void helpScrollsDownAndUp() throws Exception
    {
        Game.go(3);
        Game.choose(2);
        Game.waitFor("help", () -> Game.state() == 5);
        Game.frames(2);
        // Engine slot 31 is the scroll offset: down moves it from 0 to 1, and up brings it back.
        assertEquals(0, Game.engineState()[31]);
        Game.pressAction(Canvas.DOWN);
        Game.waitFor("scrolled down", () -> Game.engineState()[31] == 1);
        Game.pressAction(Canvas.UP);
        Game.waitFor("scrolled up", () -> Game.engineState()[31] == 0);
    }

    @Test
    public void settingsTakeTheChosenValuesAndSaveThem() throws Exception
    {
        Game.go(3);
        Game.choose(3);
        Game.waitFor("settings", () -> Game.state() == 11);
        // settings item, its screen, the option taken, the slot it sets and the value it gives
        int[][] choices = {{1, 12, 3, 25, 16}, {2, 14, 4, 35, 3}, {3, 15, 2, 43, 1}};
        for (int[] c : choices)
        {
            Game.choose(c[0]);
            Game.waitFor("screen " + c[1], () -> Game.state() == c[1]);
            Game.choose(c[2]);
            Game.waitFor("value " + c[4], () -> Game.gameState()[c[3]] == c[4]);
            Game.press(Game.BACK);
            Game.waitFor("settings", () -> Game.state() == 11);
        }
        Game.frames(2);
        // Each value taken above is saved as a big-endian int: slot 25's 16 at offset 8, slot 35's
        // 3 at offset 16 and slot 43's 1 at offset 20.
        assertEquals(16, saved(8));
        assertEquals(3, saved(16));
        assertEquals(1, saved(20));
        // Slot 43 is set back to 0 so that later tests in the shared game do not run with this
        // option on.
        Game.gameState()[43] = 0;
    }

    @Test
    public void newGameGoesThroughTheMapIntoAMatch() throws Exception
    {
        toMap();
        assertNotNull(Game.field("borderImage"));
        // A new game starts with slot 24 at 0. The win test sees it become 1.
        assertEquals(0, Game.gameState()[24]);
        Game.pressAction(Canvas.FIRE);
        Game.waitFor("match", () -> Game.state() == 4);
    }

    @Test
    public void matchMovesUnitCountsGoalsAndWinMovesTournamentOn() throws Exception
    {
        startMatch();
        int[][] e = Game.entities();
        int x = e[2][2];
        Game.hold(Game.key(Canvas.LEFT), 4);
        // The array is the game's own, so reading e[2][2] after the hold sees the moved position.
        assertTrue("moved left", e[2][2] < x);
        x = e[2][2];
        Game.hold(Game.key(Canvas.RIGHT), 4);
        assertTrue("moved right", e[2][2] > x);

        // A shot into the bottom goal scores for the other side: slot 29 becomes 1 and slot 28
        // stays 0.
        Game.shootBall(false);
        Game.waitFor("goal against", () -> Game.substate() == 5);
        assertEquals(0, Game.gameState()[28]);
        assertEquals(1, Game.gameState()[29]);
        Game.pressAction(Canvas.FIRE);
        playToLive();
        // This puts the player one goal short of slot 25, so the next goal wins.
        Game.gameState()[28] = Game.gameState()[25] - 1;
        RecordStore rs = RecordStore.openRecordStore("save", false);
        // The save is blanked so that saved(8) can match below only if winning writes the record
        // again.
        rs.setRecord(1, new byte[180], 0, 180);
        rs.closeRecordStore();
        Game.shootBall(true);
        Game.waitFor("goal", () -> Game.substate() == 5);
        assertEquals(Game.gameState()[25], Game.gameState()[28]);
        Game.pressAction(Canvas.FIRE);
        Game.waitFor("won", () -> Game.substate() == 6);
        Game.pressAction(Canvas.FIRE);
        Game.waitFor("closing text", () -> Game.substate() == 9);
        String text = (String) Game.field("currentText");
        boolean wonText = false;
        for (int k = 35; k <= 37; k++)
        {
            // The shown text lacks the underscores of the dialog texts, so they are removed before
            // comparing.
            wonText |= GameData.dialogTexts[k].replace("_", "").equals(text);
        }
        assertTrue(text, wonText);
        Game.closeMessage();
        Game.waitFor("tournament map", () -> Game.state() == 10);
        assertEquals(1, Game.gameState()[24]);
        // The win also saves slot 25 at offset 8.
        assertEquals(Game.gameState()[25], saved(8));
    }

    @Test
    public void pauseMenuAndHidingTheCanvasPauseTheMatch() throws Exception
    {
        startMatch();
        int substate = Game.substate();
        Game.press(Game.BACK);
        Game.waitFor("pause menu", () -> Game.state() == 6);
        Game.choose(1);
        Game.waitFor("match again", () -> Game.state() == 4);
        // Resuming keeps the substate, so the pause froze the match.
        assertEquals(substate, Game.substate());

        // hideNotify stops the loop. showNotify then opens the pause menu instead of resuming
        // play.
        Game.screen.hideNotify();
        assertEquals(Boolean.FALSE, Game.field("running"));
        Game.screen.showNotify();
        Game.waitFor("pause menu", () -> Game.state() == 6);
        Game.press(Game.BACK);
        Game.waitFor("match again", () -> Game.state() == 4);
        assertEquals(substate, Game.substate());
    }

    @Test
    public void continueResumesTheSavedTournament() throws Exception
    {
        Game.gameState()[52] = 10;
        Game.gameState()[23] = 2;
        // Going to state 1 writes these values to the save, as
        // savedProgressIsReadBackAtTheNextStart also shows. After the live copies are cleared,
        // state 0 reads them back.
        Game.go(1);
        Game.gameState()[52] = 0;
        Game.gameState()[24] = 0;
        Game.go(0);
        Game.waitFor("title", () -> Game.state() == 1);
        Game.toPlayMenu();
        assertEquals(3, Game.gameState()[18]);
        Game.choose(2);
        Game.waitFor("tournament map", () -> Game.state() == 10);
        // Slot 24 comes back as 2 from the save, although its live copy was cleared.
        assertEquals(2, Game.gameState()[24]);
        Game.waitFor("saved point", () -> Game.gameState()[52] >= 10);
        int[][] e = Game.entities();
        // Entity 60 scrolls across the map. The test waits for x below 200, then for it to come
        // round past 240, and then its y must be 20.
        Game.waitFor("the stage line to scroll", () -> e[2][60] < 200);
        Game.waitFor("the stage line to come round", () -> e[2][60] > 240, 20000);
        assertEquals(20, e[3][60]);
    }

    @Test
    public void freePlayPicksAReachedStageAndReturnsToStageSelect() throws Exception
    {
        // With slot 23 at 2, stages 0 to 2 can be picked, so right from 2 wraps to 0 and left from
        // 0 wraps back to 2.
        Game.gameState()[23] = 2;
        Game.toPlayMenu();
        // The free play item's position is read from slot 19.
        Game.choose(Game.gameState()[19]);
        Game.waitFor("stage select", () -> Game.state() == 9);
        int[] picks = {1, 2, 0, 2};
        int[] keys = {Canvas.RIGHT, Canvas.RIGHT, Canvas.RIGHT, Canvas.LEFT};
        for (int i = 0; i < picks.length; i++)
        {
            Game.pressAction(keys[i]);
            int pick = picks[i];
            Game.waitFor("stage " + pick, () -> Game.gameState()[42] == pick);
        }
        Game.pressAction(Canvas.FIRE);
        Game.waitFor("match", () -> Game.state() == 4);
        assertEquals(2, Game.gameState()[24]);
        Game.closeMessage();
        playToLive();
        // The opponent is one goal short, so the bottom shot loses the match, shown as substate 8,
        // and the game goes back to stage select.
        Game.gameState()[29] = Game.gameState()[25] - 1;
        Game.shootBall(false);
        Game.waitFor("goal", () -> Game.substate() == 5);
        Game.pressAction(Canvas.FIRE);
        Game.waitFor("lost", () -> Game.substate() == 8);
        Game.pressAction(Canvas.FIRE);
        Game.closeMessage();
        Game.waitFor("stage select", () -> Game.state() == 9);
    }

    @Test
    public void savedProgressIsReadBackAtTheNextStart() throws Exception
    {
        // g is the live array, so the writes reach the game and the asserts read what the loading
        // left there.
        int[] g = Game.gameState();
        g[25] = 21;
        g[23] = 3;
        g[52] = 24;
        Game.go(1);
        g[25] = 11;
        g[23] = 0;
        g[52] = 0;
        Game.go(0);
        Game.waitFor("title", () -> Game.state() == 1);
        assertEquals(21, g[25]);
        assertEquals(3, g[23]);
        assertEquals(24, g[52]);
    }

    @Test
    public void screensAskForTracksSoundOffStopsAndGoalsVibrate() throws Exception
    {
        // These slots are set so that screens pick tracks and a goal sets slot 36.
        Game.gameState()[35] = 2;
        Game.gameState()[10] = 1;
        Game.gameState()[9] = 1;
        Game.go(1);
        Game.waitFor("title track", () -> Game.screen.selectedIndex == 0
                && Game.screen.musicPlayer != null);
        startMatch();
        Game.waitFor("match track", () -> Game.screen.selectedIndex == 1);
        Game.shootBall(true);
        Game.waitFor("vibration", () -> Game.gameState()[36] > 0);
        Game.waitFor("goal track", () -> Game.screen.selectedIndex == 2);

        // State 14 is the screen that sets slot 35 in the settings test. Its first option sets
        // slot 35 to 0 and drops the player.
        Game.go(14);
        Game.choose(1);
        Game.waitFor("sound off", () -> Game.gameState()[35] == 0);
        assertNull(Game.screen.musicPlayer);
        // The sound slots are restored for later tests.
        Game.gameState()[35] = 2;
        Game.gameState()[10] = 1;
    }
}
