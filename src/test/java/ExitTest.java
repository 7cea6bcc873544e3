/*
 * Drives the exit question from the title's back key and from the pause menu's fifth item, and
 * checks that back returns to whichever screen asked. It then takes the second option and checks
 * that both the game loop's thread and the MIDlet end.
 */
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit: its own run, since it ends the MIDlet. */
public class ExitTest
{
    @Test
    public void exitQuestionBackReturnsToTheAskerAndExitEndsTheMidlet() throws Exception
    {
        Game.start();
        Game.press(Game.BACK);
        Game.waitFor("exit question", () -> Game.state() == 7);
        Game.press(Game.BACK);
        Game.waitFor("title", () -> Game.state() == 1);

        Game.go(6);
        Game.choose(5);
        Game.waitFor("exit question", () -> Game.state() == 7);
        Game.press(Game.BACK);
        Game.waitFor("pause menu", () -> Game.state() == 6);
        Game.choose(5);
        Game.waitFor("exit question", () -> Game.state() == 7);

        Thread loop = (Thread) Game.field("gameThread");
        Game.choose(2);
        // The join is bounded, so a loop that never stops fails the assertion instead of hanging
        // the run.
        loop.join(5000);
        assertFalse(loop.isAlive());
        Game.waitFor("the MIDlet to end", () -> !(MIDletBridge.getCurrentMIDlet() instanceof cosmohockey));
    }
}
