/*
 * Checks that choosing the game-centre entry on the title opens the address given by a properties
 * file passed at start. A temporary .jad file supplies Portal-URL, and console output is captured
 * while FIRE is pressed. The test then waits up to 10000 ms for the address to be printed and
 * checks that the scene stays 3.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;

import org.junit.Test;

public class PortalTest {
    @Test
    public void gameCentreOpensThePortalSetInTheApplicationProperties() throws Exception {
        File jad = File.createTempFile("portal", ".jad");
        FileWriter out = new FileWriter(jad);
        out.write("Portal-URL: http://localhost/portal\n");
        out.close();
        Game.start("--propertiesjad", jad.getPath());
        Game.select(GameData.qqCenterLabel);
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream console = System.out;
        System.setOut(new PrintStream(printed, true));
        try {
            Game.press(Game.FIRE);
            Game.waitFor(() -> printed.toString().contains("http://localhost/portal"), 10000);
        } finally {
            // Restored in finally so that a waitFor timeout does not leave later tests writing
            // into the buffer.
            System.setOut(console);
        }
        assertTrue(printed.toString().contains("the device handle the following URL"));
        assertEquals(3, GameScreen.scene);
    }
}
