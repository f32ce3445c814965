import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit game asks "Exit game?"; No keeps the main menu, Yes destroys the MIDlet and stops the game thread. */
public class ExitGameTest extends GameDriver {

    @Test
    public void exitGameAsksAndYesEndsTheMidlet() {
        // Taken before the exit so that it can still be checked once the MIDlet is gone.
        Thread gameThread = (Thread) get("gameThread");
        openPrompt("Exit game");
        // The right soft key is No: the prompt closes and the main menu stays.
        pressUntil(RIGHT_SOFT, () -> !(Boolean) get("confirmPromptShown"));
        assertEquals(0, menuId());
        assertTrue(gameThread.isAlive());

        openPrompt("Exit game");
        press(LEFT_SOFT);
        waitFor(5000, () -> !gameThread.isAlive());
        // Once destroyed, the current MIDlet is either none or no longer AppMidlet.
        waitFor(() -> MIDletBridge.getCurrentMIDlet() == null
                || !MIDletBridge.getCurrentMIDlet().getClass().getName().equals("AppMidlet"));
    }
}
