/*
 * Starts the MIDlet, moves the title carousel left once to 退出游戏, chooses it, and checks that the
 * frame counter stops and GameMIDlet is no longer running.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void exitItemEndsTheMidlet() throws Exception {
        Game.start();
        Game.press(Game.LEFT);
        assertEquals("退出游戏", Game.menuItem());
        // Only keyPressed is called here, because press waits for frames that a stopped loop never
        // counts.
        GameScreen.instance.keyPressed(Game.FIRE);
        Thread.sleep(500);
        int frame = GameScreen.instance.frameCounter;
        Thread.sleep(500);
        assertEquals(frame, GameScreen.instance.frameCounter);
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet);
    }
}
