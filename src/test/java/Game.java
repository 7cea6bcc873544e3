import java.lang.reflect.Field;
import java.lang.reflect.Method;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the MIDlet in MicroEmulator's headless host, gives keys to the current
 * canvas as the host does, and reads GameScreen's state.
 */
final class Game
{
    static final int CONFIRM = -6;
    static final int BACK = -7;

    static GameScreen screen;

    static synchronized GameScreen start() throws Exception
    {
        if (screen == null)
        {
            Headless.main(new String[] {"--appclassloader", "system", "cosmohockey"});
            waitFor("the title screen", () -> current() instanceof GameScreen && state() == 1, 30000);
            screen = (GameScreen) current();
        }
        return screen;
    }

    static Displayable current()
    {
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        return midlet == null ? null : Display.getDisplay(midlet).getCurrent();
    }

    interface Condition
    {
        boolean holds() throws Exception;
    }

    static void waitFor(String what, Condition condition, long millis) throws Exception
    {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds())
        {
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("timed out waiting for " + what + " (state " + state()
                        + "/" + substate() + ")");
            }
            Thread.sleep(10);
        }
    }

    static void waitFor(String what, Condition condition) throws Exception
    {
        waitFor(what, condition, 5000);
    }

    /**
     * Waits for n frames of the game loop to end (it flips gameState[44] at each end). The loading
     * frame of state 0 alone takes 1 to 2 s here, and over 5 s on a slower machine.
     */
    static void frames(int n) throws Exception
    {
        for (int i = 0; i < n; i++)
        {
            int toggle = gameState()[44];
            waitFor("a frame", () -> gameState()[44] != toggle, 30000);
        }
    }

    static int key(int gameAction)
    {
        return screen.getKeyCode(gameAction);
    }

    /** Presses and releases a key, leaving time for the game to see it and for the key lockout. */
    static void press(int keyCode) throws Exception
    {
        screen.keyPressed(keyCode);
        frames(1);
        screen.keyReleased(keyCode);
        Thread.sleep(260);
    }

    static void pressAction(int gameAction) throws Exception
    {
        press(key(gameAction));
    }

    /** Holds a key down for n frames. */
    static void hold(int keyCode, int n) throws Exception
    {
        screen.keyPressed(keyCode);
        frames(n);
        screen.keyReleased(keyCode);
        frames(1);
    }

    static Object field(String name) throws Exception
    {
        Field f = GameScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(screen);
    }

    static int[] ints(String name) throws Exception
    {
        return (int[]) field(name);
    }

    static int[][] entities() throws Exception
    {
        return (int[][]) field("entities");
    }

    static int[] gameState() throws Exception
    {
        return ints("gameState");
    }

    static int state() throws Exception
    {
        return gameState()[0];
    }

    static int substate() throws Exception
    {
        return gameState()[1];
    }

    /** Calls GameScreen's method of that name. */
    static Object call(String name, Object... args) throws Exception
    {
        for (Method m : GameScreen.class.getDeclaredMethods())
        {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length)
            {
                m.setAccessible(true);
                return m.invoke(screen, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Asks the game loop for a state, as its own transitions do, and waits for it. */
    static void go(int state) throws Exception
    {
        call("setPackedPair", state, 0);
        waitFor("state " + state, () -> gameState()[3] == -1 && state() == state);
        frames(2);
    }

    static int[] engineState() throws Exception
    {
        Field f = GameEngine.class.getDeclaredField("state");
        f.setAccessible(true);
        return (int[]) f.get(null);
    }

    /** Moves the menu selection to option (1-based) with the down key and confirms it. */
    static void choose(int option) throws Exception
    {
        frames(2);
        for (int i = 0; i < 6 && engineState()[49] != option; i++)
        {
            pressAction(Canvas.DOWN);
        }
        assertEquals("menu selection", option, engineState()[49]);
        press(CONFIRM);
    }

    /** From the title screen through the main menu's first item to the play menu. */
    static void toPlayMenu() throws Exception
    {
        go(1);
        press(CONFIRM);
        waitFor("main menu", () -> state() == 3);
        choose(1);
        waitFor("play menu", () -> state() == 8);
    }

    /** Presses fire until the shown message is closed. */
    static void closeMessage() throws Exception
    {
        waitFor("a message", () -> gameState()[40] == 1);
        for (int i = 0; i < 40 && gameState()[40] != 0; i++)
        {
            pressAction(Canvas.FIRE);
        }
        waitFor("the message to close", () -> gameState()[40] == 0);
    }

    /** Sends the ball of a live match into the top (player scores) or bottom goal. */
    static void shootBall(boolean top) throws Exception
    {
        int[][] e = entities();
        e[1][8] = 1;
        e[2][8] = 96 << 16;
        e[3][8] = (top ? 16 : 224) << 16;
        e[8][8] = 0;
        e[9][8] = (top ? -8 : 8) << 16;
    }

    /** The pixel the player sees at (x, y) of the game's screen buffer. */
    static int pixel(int x, int y) throws Exception
    {
        return rgb((Image) field("backBuffer"), x, y);
    }

    static int imagePixel(int image, int x, int y) throws Exception
    {
        return rgb(((Image[]) field("spriteImages"))[image], x, y);
    }

    private static int rgb(Image image, int x, int y)
    {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }
}
