/*
 * Exercises the title screen after one shared Game.start: the intro carousel and its wrapping, the
 * help, about and settings pages, the game-centre entry without an address, and the key-setup
 * screen. Tests read private fields of the menu scene by name through Game.get. They compare
 * menuState codes: 3 for the carousel, 4 for help, 5 for settings and 9 for about. Entries that
 * depend on saves are produced by creating and then deleting RecordStores. The key-setup test
 * restores the static KeyAction bindings in finally, because the other tests press the default
 * codes.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

public class TitleTest {
    @BeforeClass
    public static void start() throws Exception {
        Game.start();
    }

    private static short scroll(String name) throws Exception {
        // helpScroll is read as a boxed Short, so the cast needs that exact field type.
        return ((Short) Game.get(GameScreen.instance.menuScene, name)).shortValue();
    }

    @Test
    public void introEndsOnTheTitleCarousel() throws Exception {
        Game.title();
        // With no saves the carousel holds seven entries and starts on 开始旅程.
        assertArrayEquals(new String[]{"开始旅程", "继续旅程", "游戏帮助", "游戏设置", "关于我们", GameData.qqCenterLabel, "退出游戏"},
                (String[]) Game.get(GameScreen.instance.menuScene, "currentItems"));
        assertEquals("开始旅程", Game.menuItem());
        // start.ani holds its image block first; the animations that follow it are read too
        AnimPlayer sprite = (AnimPlayer) Game.get(GameScreen.instance.menuScene, "menu");
        assertEquals(2, sprite.sprite.animStart.length);
    }

    @Test
    public void carouselWrapsAndShowsSavesOnlyWhenStored() throws Exception {
        Game.title();
        // LEFT from the first entry wraps to the last, and RIGHT from the last wraps back to the
        // first.
        Game.press(Game.LEFT);
        assertEquals("退出游戏", Game.menuItem());
        Game.press(Game.RIGHT);
        assertEquals("开始旅程", Game.menuItem());
        Game.press(Game.RIGHT);
        assertEquals("游戏帮助", Game.menuItem());
        Game.press(Game.LEFT);
        assertEquals("开始旅程", Game.menuItem());

        // Empty game2 and gamewin2 stores are enough for the title to add 继续旅程 and 时光旅行 after
        // 开始旅程. finally deletes them so later title() calls see no saves.
        RecordStore.openRecordStore("game2", true).closeRecordStore();
        RecordStore.openRecordStore("gamewin2", true).closeRecordStore();
        try {
            Game.title();
            Game.press(Game.RIGHT);
            assertEquals("继续旅程", Game.menuItem());
            Game.press(Game.RIGHT);
            assertEquals("时光旅行", Game.menuItem());
        } finally {
            RecordStore.deleteRecordStore("game2");
            RecordStore.deleteRecordStore("gamewin2");
        }
    }

    @Test
    public void helpScrollsInsideItsTextAndAboutShowsTheAboutText() throws Exception {
        Game.title();
        Game.select("游戏帮助");
        Game.press(Game.FIRE);
        assertEquals(4, Game.menuState());
        String[] lines = (String[]) Game.get(GameScreen.instance.menuScene, "helpLines");
        assertTrue(lines.length > 20);
        // Holding DOWN for 200 ms scrolls to the end. The text's bottom (one line plus 5, plus
        // every help line, plus the scroll offset) must then land within the last 4 pixels of the
        // screen.
        Game.hold(Game.DOWN, 200);
        int h = RectUtil.font.getHeight();
        int bottom = h + 5 + h * lines.length + scroll("helpScroll");
        assertTrue(bottom <= GameData.screenHeight && bottom > GameData.screenHeight - 4);
        // Holding UP brings the offset back to exactly 0, so scrolling stops at the top.
        Game.hold(Game.UP, 200);
        assertEquals(0, scroll("helpScroll"));
        Game.press(Game.SOFT_RIGHT);
        assertEquals(3, Game.menuState());

        Game.select("关于我们");
        Game.press(Game.FIRE);
        assertEquals(9, Game.menuState());
        // The about text is split on CRLF and wrapped to the screen width minus 10.
        assertArrayEquals(RectUtil.wrapText(GameData.aboutSource, "\r\n", GameData.screenWidth - 10),
                (String[]) Game.get(GameScreen.instance.menuScene, "aboutLines"));
        Game.press(Game.SOFT_RIGHT);
        assertEquals(3, Game.menuState());
    }

    @Test
    public void settingsFlipMusicAndReturn() throws Exception {
        Game.title();
        Game.select("游戏设置");
        Game.press(Game.FIRE);
        assertEquals(5, Game.menuState());
        // Settings opens with the cursor on music, so the first FIRE flips it. Three DOWN presses
        // then reach the entry whose FIRE returns to the carousel.
        boolean music = GameMIDlet.self.playMusic;
        Game.press(Game.FIRE);
        assertEquals(!music, GameMIDlet.self.playMusic);
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertEquals(3, Game.menuState());
        Game.select("游戏设置");
        Game.press(Game.FIRE);
        // SOFT_RIGHT also leaves settings and returns to the carousel.
        Game.press(Game.SOFT_RIGHT);
        assertEquals(3, Game.menuState());
    }

    @Test
    public void gameCentreWithoutAddressLeavesTheTitleAsItIs() throws Exception {
        Game.title();
        Game.select(GameData.qqCenterLabel);
        Game.press(Game.FIRE);
        // With no Portal-URL property nothing opens: after five frames the scene and menu state
        // are still the title's.
        Game.frames(5);
        assertEquals(3, GameScreen.scene);
        assertEquals(3, Game.menuState());
    }

    /**
     * Reads the first record of keyset. Opening with create set to false makes the RMS call throw
     * when the store does not exist.
     */
    private static byte[] keyRecord() throws Exception {
        RecordStore store = RecordStore.openRecordStore("keyset", false);
        byte[] data = store.getRecord(store.enumerateRecords(null, null, false).nextRecordId());
        store.closeRecordStore();
        return data;
    }

    /**
     * Opens the key setup from the title's settings and passes its intro text.
     */
    private static void openKeySetup() throws Exception {
        Game.title();
        Game.select("游戏设置");
        // Presses the codes KeyAction currently binds, so the settings entry is reached whatever
        // binding is in force. Settings, then DOWN and FIRE, opens key setup as scene 2, and the
        // last FIRE passes its intro text.
        Game.press(KeyAction.fireKey);
        Game.press(KeyAction.downKey);
        Game.press(KeyAction.fireKey);
        assertEquals(2, GameScreen.scene);
        Game.press(Game.FIRE);
    }

    private static void enterKeys(int up, int down, int left, int right, int fire) throws Exception {
        // Pressing the same key twice does not advance past the up step: downKey is still 0 after
        // the repeat.
        Game.press(up);
        Game.press(up);
        assertEquals(up, KeyAction.upKey);
        assertEquals(0, KeyAction.downKey);
        Game.press(down);
        Game.press(left);
        Game.press(right);
        Game.press(fire);
    }

    @Test
    public void keySetupRecordsSavesAndIsLoadedAgain() throws Exception {
        try {
            openKeySetup();
            enterKeys(50, 56, 52, 54, 53);
            // a touch screen has no soft keys: taps skip those two steps
            Game.tap(100, 100);
            Game.tap(100, 100);
            assertEquals(-128, KeyAction.softLeftKey);
            assertEquals(-128, KeyAction.softRightKey);
            // any key but the new fire key starts the pass again
            Game.press(49);
            assertEquals(0, KeyAction.upKey);
            enterKeys(50, 56, 52, 54, 53);
            Game.tap(100, 100);
            Game.tap(100, 100);
            Game.press(53);
            // Confirming with the new fire key saves the bindings and returns to the carousel. The
            // record holds the five entered codes followed by -128 twice for the tapped soft keys.
            Game.waitFor(() -> GameScreen.scene == 3 && Game.menuState() == 3, 20000);
            assertArrayEquals(new byte[]{50, 56, 52, 54, 53, -128, -128}, keyRecord());
            // The new bindings take effect at once: 54, entered as right, moves the carousel to
            // 游戏帮助, and Game.RIGHT no longer moves it.
            Game.press(54);
            assertEquals("游戏帮助", Game.menuItem());
            Game.press(Game.RIGHT);
            assertEquals("游戏帮助", Game.menuItem());

            openKeySetup();
            enterKeys(49, 55, 51, 57, 48);
            Game.press(Game.SOFT_LEFT);
            Game.press(Game.SOFT_RIGHT);
            Game.press(48);
            Game.waitFor(() -> GameScreen.scene == 3 && Game.menuState() == 3, 20000);
            // In this pass the soft keys are stored as the codes the SOFT_LEFT and SOFT_RIGHT
            // presses delivered, -6 and -7. These match the defaults restored in finally.
            assertArrayEquals(new byte[]{49, 55, 51, 57, 48, -6, -7}, keyRecord());
            // Other values are set first to show that loadKeySet replaces them from the record.
            KeyAction.upKey = -1;
            KeyAction.fireKey = -5;
            assertTrue(KeySetupScreen.loadKeySet());
            assertEquals(49, KeyAction.upKey);
            assertEquals(48, KeyAction.fireKey);
        } finally {
            KeyAction.upKey = -1;
            KeyAction.downKey = -2;
            KeyAction.leftKey = -3;
            KeyAction.rightKey = -4;
            KeyAction.fireKey = -5;
            KeyAction.softLeftKey = -6;
            KeyAction.softRightKey = -7;
        }
        // This runs after the bindings are reset; once the store is gone, loadKeySet reports
        // false.
        RecordStore.deleteRecordStore("keyset");
        assertFalse(KeySetupScreen.loadKeySet());
    }
}
