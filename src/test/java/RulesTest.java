/*
 * Calls GameEngine and GameScreen members directly, through reflection for private ones, and
 * checks their results on chosen inputs. loadAndHide starts the shared game and hides it, so the
 * loop stands still while tests write entity 60 and the key slots. show restarts it for classes
 * that run later. Each engine test builds a fresh GameEngine, but engineState reads a static
 * array, so the text box tests share its slots and set slot 33 themselves. ONE is 1.0 in the 16.16
 * fixed point that positions and speeds use.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the jobs rest on: GameEngine's keys and text boxes, GameScreen's direction tables,
 * overlap and wall tests, key folding and save record. The game is loaded, then hidden, so that
 * its loop stands still while the rules are called.
 */
public class RulesTest
{
    /**
     * For example, 96 << 16 in Game.shootBall is 96 * ONE, pixel 96.
     */
    private static final int ONE = 65536;

    @BeforeClass
    public static void loadAndHide() throws Exception
    {
        Game.start();
        Game.screen.hideNotify();
        // The pause lets the frame in progress end before any test touches game state.
        Thread.sleep(300);
    }

    @AfterClass
    public static void show()
    {
        // showNotify restarts the loop for the test classes that run after this one.
        Game.screen.showNotify();
    }

    private static int num(String name, Object... args) throws Exception
    {
        // Game.call matches by name and argument count only, so each argument must box to the
        // parameter's exact type, as 9L does for isqrt and the longs do for lineInBox.
        return ((Integer) Game.call(name, args)).intValue();
    }

    private static boolean test(String name, Object... args) throws Exception
    {
        return ((Boolean) Game.call(name, args)).booleanValue();
    }

    @Test
    public void keyBitsHoldUntilThePollAfterTheirRelease()
    {
        GameEngine e = new GameEngine();
        // In mode 1 each key adds its bit: '5' gives 32, FIRE 65536 and GAME_B 262144, while
        // action 3 adds nothing. The mode-2 FIRE call keeps all three bits. Mode 3 with no key
        // then clears only 65536, and repeating it changes nothing.
        assertEquals(32, e.applyKey('5', 0, 1));
        assertEquals(32, e.applyKey('5', Canvas.FIRE, 1));
        assertEquals(32 | 65536, e.applyKey(0, Canvas.FIRE, 1));
        assertEquals(32 | 65536 | 262144, e.applyKey(0, Canvas.GAME_B, 1));
        assertEquals(32 | 65536 | 262144, e.applyKey(0, 3, 1));
        assertEquals(32 | 65536 | 262144, e.applyKey(0, Canvas.FIRE, 2));
        assertEquals(32 | 262144, e.applyKey(0, 0, 3));
        assertEquals(32 | 262144, e.applyKey(0, 0, 3));
    }

    @Test
    public void keyQueryLocksInputOutAndMinusOneDropsHeldKeys()
    {
        GameEngine e = new GameEngine();
        e.keyState = 65536 | 8192;
        // A hit returns 1, and with 200 it starts a lockout in which even the held 8192 reads 0.
        // Moving deadline into the past ends the lockout.
        assertEquals(1, e.runCommand(17, 65536, 200));
        assertEquals(0, e.runCommand(17, 8192, 0));
        e.deadline = System.currentTimeMillis() - 1;
        // After the lockout a query still needs its bit: 32768 is not set.
        assertEquals(0, e.runCommand(17, 32768, 0));
        // A third argument of 0 answers without locking, so 8192 reads 1 twice.
        assertEquals(1, e.runCommand(17, 8192, 0));
        assertEquals(1, e.runCommand(17, 8192, 0));
        // With -1 the hit clears keyState, and the next query reads 0 even with the key set again.
        assertEquals(1, e.runCommand(17, 65536, -1));
        assertEquals(0, e.keyState);
        e.keyState = 65536;
        assertEquals(0, e.runCommand(17, 65536, -1));
    }

    private static GameEngine textBox(String... texts) throws Exception
    {
        GameEngine e = new GameEngine();
        e.font = Font.getDefaultFont();
        e.strings = texts;
        e.images = (Image[]) Game.field("spriteImages");
        // The engine gets the default font, the given strings and the game's sprites, then runs
        // command 1.
        e.runCommand(1, 1, 0);
        return e;
    }

    @Test
    public void textSplitsAtMarksAndWidthAndSizesTitleAndOptions() throws Exception
    {
        GameEngine e = textBox("Title;One;Two;", "ab_cd", "WWWWWWWWWWWWWWWWWWWWWWWW", "ab_c");
        int[] s = Game.engineState();
        s[33] = 0;
        // Command 102 measures string n from slot 33, puts the end index in slot 37 and returns
        // why it stopped. "Title;" ends at 6 on ';' (2), "ab_" ends at 3 on '_' (3), "cd" from 3
        // runs to the end at 5 (0), and the W run stops on width (1).
        assertEquals(2, e.runCommand(102, 0, 156));
        assertEquals(6, s[37]);
        s[33] = 0;
        assertEquals(3, e.runCommand(102, 1, 156));
        assertEquals(3, s[37]);
        s[33] = 3;
        assertEquals(0, e.runCommand(102, 1, 156));
        assertEquals(5, s[37]);
        s[33] = 0;
        assertEquals(1, e.runCommand(102, 2, 40));
        // The cut text fits in 40 pixels, and two more letters would not.
        assertTrue(e.font.stringWidth(e.strings[2].substring(0, s[37])) <= 40);
        assertTrue(e.font.stringWidth(e.strings[2].substring(0, s[37] + 2)) > 40);

        e.runCommand(10, 0, 0);
        int line = e.font.getHeight();
        // Command 10 lays out string 0 as a titled menu. The height is one and a half lines for
        // the title plus line+1 for each option, which with a 16-pixel font gives 24 + 34 = 58.
        // The box is then centred at (176 - 58) / 2 = 59.
        assertEquals(line * 3 / 2 + 2 * (line + 1), s[23]);
        assertEquals((176 - s[23]) / 2, s[21]);
        assertEquals(Math.max(e.font.stringWidth("Title"), e.font.stringWidth("One") + s[26] + 2),
                s[22]);
        // The selection starts at option 1.
        assertEquals(1, s[49]);

        e.graphics = Image.createImage(176, 205).getGraphics();
        // With a graphics target the test makes no assertion here, so these commands must only run
        // without throwing.
        e.runCommand(10, 3, 0);
        e.runCommand(13, 3, 0);
    }

    @Test
    public void menuSelectionWrapsAndConfirmReturnsIt() throws Exception
    {
        GameEngine e = textBox("T;a;b;c;");
        e.runCommand(10, 0, 0);
        e.keyState = 8192;
        // Command 12 moves among 3 options, returning -1 while moving: 8192 from 1 wraps to 3, and
        // 32768 from 3 wraps to 1.
        assertEquals(-1, e.runCommand(12, 0, 3));
        assertEquals(3, Game.engineState()[49]);
        // Zeroing deadline ends the lockout that each key sets, so the next key is seen.
        e.deadline = 0;
        e.keyState = 32768;
        assertEquals(-1, e.runCommand(12, 0, 3));
        assertEquals(1, Game.engineState()[49]);
        e.deadline = 0;
        e.keyState = 65536;
        // Confirm returns the selected option and clears keyState.
        assertEquals(1, e.runCommand(12, 0, 3));
        assertEquals(0, e.keyState);
    }

    @Test
    public void textScrollsOnlyWhileThereIsMoreAboveOrBelow() throws Exception
    {
        // The text "0_1_..._19" has twenty underscore-separated lines, and the test expects
        // scrolling to stop before twenty steps.
        StringBuffer text = new StringBuffer("0");
        for (int i = 1; i < 20; i++)
        {
            text.append('_').append(i);
        }
        GameEngine e = textBox(text.toString());
        e.graphics = Image.createImage(176, 205).getGraphics();
        e.runCommand(10, 0, 0);
        e.runCommand(13, 0, 0);
        int[] s = Game.engineState();
        e.keyState = 8192;
        // Up at the top returns 0 and does not scroll.
        assertEquals(0, e.runCommand(11, 0, 0));
        int steps = 0;
        // Slot 30 stays 1 while more text lies below. Each down press scrolls one step and returns
        // 1.
        while (s[30] == 1 && steps < 30)
        {
            e.deadline = 0;
            e.keyState = 32768;
            assertEquals(1, e.runCommand(11, 0, 0));
            steps++;
        }
        assertTrue(steps > 0 && steps < 20);
        e.deadline = 0;
        // At the bottom, down returns 0.
        assertEquals(0, e.runCommand(11, 0, 0));
        e.deadline = 0;
        e.keyState = 8192;
        // Up then scrolls once, leaving slot 31 one below the number of down steps.
        assertEquals(1, e.runCommand(11, 0, 0));
        assertEquals(steps - 1, s[31]);
    }

    @Test
    public void directionTablesAgree() throws Exception
    {
        // A full turn is 1024 steps: sine is ONE at 0 and 1024 and -ONE at 512, and sine at -924
        // equals sine at 100 because they differ by 1024.
        assertEquals(ONE, num("sine", 0));
        assertEquals(0, num("sine", 256));
        assertEquals(-ONE, num("sine", 512));
        assertEquals(ONE, num("sine", 1024));
        assertEquals(-ONE, num("cosine", 256));
        assertEquals(ONE, num("cosine", 768));
        assertEquals(num("sine", 100), num("sine", -924));
        assertEquals(0, num("atan2", 0, 0));
        // atan2 counts 65536 per turn: (5, 5) gives 8192, an eighth, so dividing by 64 below gives
        // the 1024-step angle.
        assertEquals(8192, num("atan2", 5, 5));
        assertEquals(16384, num("atan2", 0, 7));
        for (int d = 0; d < 1024; d += 37)
        {
            int back = num("atan2", num("sine", d), -num("cosine", d)) / 64;
            assertTrue(d + " came back as " + back, Math.abs(back - d) <= 1);
        }
        assertEquals(3, num("isqrt", 9L));
        // The root of 1 << 32 is 65536, which is ONE.
        assertEquals(65536, num("isqrt", 1L << 32));
    }

    @Test
    public void overlapTestsOfCirclesRectanglesAndSegments() throws Exception
    {
        // A rectangle starting at the other's right edge (10) does not overlap it, but one at 9
        // does.
        assertTrue(test("rectsOverlap", 0, 0, 10, 10, 9, 9, 5, 5));
        assertFalse(test("rectsOverlap", 0, 0, 10, 10, 10, 0, 5, 5));
        // Centres 5 apart with radii 2 and 3 overlap, so touching counts, while radii 2 and 2 do
        // not.
        assertTrue(test("circlesOverlap", 0, 0, 2, 3, 4, 3));
        assertFalse(test("circlesOverlap", 0, 0, 2, 3, 4, 2));
        // Crossing segments hit. Parallel segments and separate pieces of one line do not.
        assertTrue(test("lineInBox", 0L, 0L, 10L, 10L, 0L, 10L, 10L, 0L));
        assertFalse(test("lineInBox", 0L, 0L, 10L, 0L, 0L, 5L, 10L, 5L));
        assertFalse(test("lineInBox", 0L, 0L, 4L, 4L, 6L, 6L, 10L, 10L));
        // circleRect returns 0 when apart, 2 past the bottom edge, 1 past the right edge, 5 at the
        // corner beyond both and 7 inside.
        assertEquals(0, num("circleRect", 50, 50, 5, 0, 0, 20, 20));
        assertEquals(2, num("circleRect", 10, 23, 5, 0, 0, 20, 20));
        assertEquals(1, num("circleRect", 23, 10, 5, 0, 0, 20, 20));
        assertEquals(5, num("circleRect", 23, 23, 5, 0, 0, 20, 20));
        assertEquals(7, num("circleRect", 10, 10, 3, 0, 0, 20, 20));
    }

    private static int[][] unit(int x, int y, int vx, int vy) throws Exception
    {
        int[][] e = Game.entities();
        // Entity 60 is placed at (x, y) with speed (vx, vy), in pixels scaled by ONE. Rows 6, 7,
        // 16 and 18 get the fixed values these tests use.
        e[2][60] = x * ONE;
        e[3][60] = y * ONE;
        e[6][60] = 15;
        e[7][60] = 15;
        e[8][60] = vx * ONE;
        e[9][60] = vy * ONE;
        e[16][60] = 10 * ONE;
        e[18][60] = 10;
        return e;
    }

    @Test
    public void wallsBounceAndOnlyTheGoalMouthsScore() throws Exception
    {
        unit(96, 5, 0, -6);
        // moveObject returns 2 for the top goal, 3 for the bottom goal, 1 for a wall bounce and 0
        // for free movement.
        assertEquals(2, num("moveObject", 0, 60, 0, -6 * ONE));
        unit(96, 235, 0, 6);
        assertEquals(3, num("moveObject", 0, 60, 0, 6 * ONE));
        int[][] e = unit(20, 10, 0, -16);
        assertEquals(1, num("moveObject", 0, 60, 0, -16 * ONE));
        // At the top wall outside the mouth the ball bounces instead of scoring, so its vertical
        // speed turns positive.
        assertTrue(e[9][60] > 0);
        e = unit(180, 120, 8, 0);
        assertEquals(1, num("moveObject", 0, 60, 8 * ONE, 0));
        // The right wall clamps x to 176 and reverses speed 8 to -8.
        assertEquals(176 * ONE, e[2][60]);
        assertEquals(-8 * ONE, e[8][60]);
        e = unit(100, 120, 3, 0);
        assertEquals(0, num("moveObject", 0, 60, 3 * ONE, 0));
        assertEquals(103 * ONE, e[2][60]);
        // A ball going up beside the right post bounces into the goal, as its mirror below does.
        assertEquals(2, throwBall(21, -614072));
        assertEquals(3, throwBall(219, 614072));

        e = unit(100, 20, 0, 0);
        // clampToBounds keeps entity 60 at y 20 but moves entity 4 to 54, so the two have
        // different limits.
        Game.call("clampToBounds", 60);
        assertEquals(20 * ONE, e[3][60]);
        e[2][4] = 100 * ONE;
        e[3][4] = 20 * ONE;
        e[6][4] = 15;
        e[7][4] = 15;
        e[9][4] = 0;
        Game.call("clampToBounds", 4);
        assertEquals(47 * ONE + 7 * ONE, e[3][4]);
    }

    private static int throwBall(int y, int vy) throws Exception
    {
        // The throw starts at x 133. Each step feeds the speeds the last step left back into
        // moveObject, for up to six steps, until a goal (2 or 3) is returned.
        int[][] e = unit(133, y, 0, 0);
        e[8][60] = 228065;
        e[9][60] = vy;
        int result = 0;
        for (int step = 0; step < 6 && result < 2; step++)
            result = num("moveObject", 0, 60, e[8][60], e[9][60]);
        return result;
    }

    @Test
    public void keysFoldIntoDirectionsAndLatchPressAndRelease() throws Exception
    {
        int[] g = Game.gameState();
        g[34] = 0;
        Game.screen.keyPressed(Canvas.KEY_NUM1);
        // With the loop hidden, updateKeys runs by hand. Key 1 folds into 0x2, 0x800 and 0x2000,
        // and key 9 into 0x200, 0x1000 and 0x4000.
        Game.call("updateKeys");
        // The device also gives digit keys game actions A to D; only the folding is looked at.
        assertEquals(0x2 | 0x800 | 0x2000, g[31] & ~0x60000);
        assertEquals(0x2 | 0x800 | 0x2000, g[32] & ~0x60000);
        Game.call("updateKeys");
        // Slot 32 holds only keys new on this call, so a second call with 1 still held clears it.
        assertEquals(0, g[32]);
        Game.screen.keyReleased(Canvas.KEY_NUM1);
        Game.screen.keyPressed(Canvas.KEY_NUM9);
        Game.call("updateKeys");
        assertEquals(0x200 | 0x1000 | 0x4000, g[31] & ~0x60000);
        assertEquals(0x2, g[33] & ~0x60000);
        Game.screen.keyReleased(Canvas.KEY_NUM9);
        Game.call("updateKeys");
        assertEquals(0, g[31]);
        ((GameEngine) Game.field("hud")).applyKey(0, 0, 3);
    }

    @Test
    public void saveRecordHoldsSettingsAndProgressAndAShortOneIsRewritten() throws Exception
    {
        int[] g = Game.gameState();
        g[25] = 16;
        g[52] = 12;
        Game.ints("pathsTaken")[17] = 5;
        Game.ints("placeVariants")[17] = 7;
        Game.call("saveGame");
        RecordStore rs = RecordStore.openRecordStore("save", false);
        byte[] record = rs.getRecord(1);
        assertEquals(180, record.length);
        // Slot 25 is the low byte of the big-endian int at 8, and slot 52 the low byte of the int
        // at 24. Entry 17 of both tables sits in the 8-byte block at 36 + 136 = 172, at bytes 175
        // and 179.
        assertEquals(16, record[11]);
        assertEquals(12, record[27]);
        assertEquals(5, record[36 + 17 * 8 + 3]);
        assertEquals(7, record[36 + 17 * 8 + 7]);

        byte[] shortRecord = new byte[8];
        System.arraycopy(record, 0, shortRecord, 0, 8);
        // A record cut to 8 bytes lacks offset 8 onward. Loading keeps the live 21 in slot 25 and
        // writes a full 180-byte record holding it.
        rs.setRecord(1, shortRecord, 0, 8);
        g[25] = 21;
        rs.closeRecordStore();
        Game.call("loadGame");
        assertEquals(21, g[25]);
        rs = RecordStore.openRecordStore("save", false);
        record = rs.getRecord(1);
        assertEquals(180, record.length);
        assertEquals(21, record[11]);
        rs.closeRecordStore();

        GameEngine engine = new GameEngine();
        engine.strings = new String[] {"written", "empty"};
        engine.data = new byte[4];
        assertEquals(1, engine.runCommand(16, 0, 4));
        assertEquals(0, engine.runCommand(15, 1, 0));
    }
}
