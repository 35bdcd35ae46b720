import org.junit.Before;
import org.junit.BeforeClass;

/**
 * Tests that play from a new game: the MIDlet starts once per class, each test begins a new game.
 */
public abstract class InGame {
    /**
     * The MIDlet starts once per class; each test then begins a new game from the title.
     */
    @BeforeClass
    public static void start() throws Exception {
        Game.start();
    }

    @Before
    public void newGame() throws Exception {
        Game.newGame();
    }

    static GameScene menu() {
        return Game.world().activeMenu;
    }
}
