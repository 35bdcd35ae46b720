/*
 * Tests of journey features, each from a new game: the mount on the pound key, the escape skill
 * that reloads the map, loading the win save through 时光旅行, and the music switch in the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class JourneyTest extends InGame {
    /**
     * 35 is the MIDP key code of the # key.
     */
    private static final int POUND = 35;

    @Test
    public void theMountNeedsItem28AndTogglesTheLeadersForm() throws Exception {
        Role leader = Game.leader();
        SpLib walking = ((AnimPlayer) leader).sprite;
        // Without item 28 in stock the key changes nothing, and the sprite stays the same object.
        Game.press(POUND);
        assertFalse(leader.isMounted);
        assertSame(walking, ((AnimPlayer) leader).sprite);

        // Once mounted, the leader moves at speed 2 with the ride sprite, the second member is
        // hidden, and the leader moves from the sprite list to the hazard list.
        GameData.addStock(28, 1);
        Game.press(POUND);
        assertTrue(leader.isMounted);
        assertEquals(2, leader.speed);
        assertEquals(GameData.stage1RideLib[0], ((AnimPlayer) leader).sprite.fileName);
        assertFalse(GameData.roles[1].visible);
        assertTrue(Arrays.asList(Game.world().hazards.items).contains(leader));
        assertFalse(Arrays.asList(Game.world().sprites.items).contains(leader));
        // mounted the leader passes over walls
        Game.place(5 * 16 + 8, 12 * 16 + 16, 2);
        // Holding left from x 88 must take the leader past the walls to below 16.
        Game.hold(Game.LEFT, 45);
        assertTrue(Game.leader().x < 16);
        Game.place(5 * 16 + 8, 12 * 16 + 16, 2);

        Game.press(POUND);
        assertFalse(leader.isMounted);
        assertEquals(1, leader.speed);
        assertEquals(GameData.stage1WalkLib[0], ((AnimPlayer) leader).sprite.fileName);
        // Dismounting takes the leader off the hazard list, and SpriteList sets items to null when
        // its last entry goes.
        assertNull(Game.world().hazards.items);
        assertTrue(Arrays.asList(Game.world().sprites.items).contains(leader));
    }

    @Test
    public void theEscapeSkillReloadsTheMapWithThePartyAtItsStart() throws Exception {
        // Tile (25,3) is far from where the map starts, so the reload shows as a move.
        Game.place(25 * 16 + 8, 3 * 16 + 16, 0);
        MapData2 map = Game.world().mapData;
        Game.press(Game.SOFT_LEFT);
        for (int i = 1; i < 3; i++) {
            Game.press(Game.RIGHT);
            // Each right press starts a tab slide, and the next key goes in only after it ends at
            // slideState 0.
            Game.waitFor(() -> Game.world().activeMenu.slideState == 0, 5000);
        }
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        Game.press(Game.RIGHT);
        Game.press(Game.RIGHT);
        Game.press(Game.FIRE);
        // Page 5 is the member choice; the fire below casts the skill.
        assertEquals(5, Game.world().activeMenu.pageType);
        Game.press(Game.FIRE);
        // A new MapData2 object marks the reload done.
        Game.waitFor(() -> Game.world().phase == 2 && Game.world().mapData != map, 20000);
        assertNotNull(Game.world().mapData);
        // The party is back at the map start, (248,376) from tile (15,22), with the menu open
        // again on its home page and the caster's MP down by 10.
        assertEquals(15 * 16 + 8, Game.leader().x);
        assertEquals(22 * 16 + 16, Game.leader().y);
        assertEquals(3, Game.world().mode);
        assertEquals(1, Game.world().activeMenu.pageType);
        assertEquals(GameData.roles[0].stats[6] - 10, GameData.roles[0].stats[5]);
        Game.press(Game.SOFT_RIGHT);
        assertEquals(1, Game.world().mode);
    }

    @Test
    public void timeTravelLoadsTheWinSave() throws Exception {
        Game.place(7 * 16 + 8, 12 * 16 + 16, 3);
        GameData.gold = 777;
        // Saving fills "game2"; its first record is copied into "gamewin2" and "game2" is deleted,
        // so the win save is the only place left for 777 to come from.
        GameData.saveProgress();
        RecordStore saved = RecordStore.openRecordStore("game2", false);
        byte[] data = saved.getRecord(saved.enumerateRecords(null, null, false).nextRecordId());
        saved.closeRecordStore();
        RecordStore.deleteRecordStore("game2");
        RecordStore win = RecordStore.openRecordStore("gamewin2", true);
        win.addRecord(data, 0, data.length);
        win.closeRecordStore();
        // Gold is cleared so that 777 after loading proves the save was read.
        GameData.gold = 0;
        try {
            Game.title();
            Game.select("时光旅行");
            Game.press(Game.FIRE);
            Game.waitFor(() -> GameScreen.scene == 4 && Game.world() != null && Game.world().phase == 2, 20000);
            assertEquals(777, GameData.gold);
            assertEquals(7 * 16 + 8, Game.leader().x);
            assertEquals(12 * 16 + 16, Game.leader().y);
        } finally {
            // The win save is deleted even when an assert fails, so later tests do not find it.
            RecordStore.deleteRecordStore("gamewin2");
        }
    }

    @Test
    public void theMusicSwitchStartsAndStopsTheTune() throws Exception {
        // Music is forced off and stopped so the switch below must turn it on.
        GameMIDlet.self.playMusic = false;
        Game.world().stopMusic();
        Game.press(Game.SOFT_LEFT);
        // Left from the first tab wraps to the system tab, whose second item is the music switch.
        Game.press(Game.LEFT);
        Game.waitFor(() -> Game.world().activeMenu.slideState == 0, 5000);
        Game.press(Game.FIRE);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertTrue(GameMIDlet.self.playMusic);
        Player player = (Player) Game.get(GameMIDlet.self.soundManager, "player");
        assertEquals(Player.STARTED, player.getState());
        Game.press(Game.FIRE);
        assertFalse(GameMIDlet.self.playMusic);
        // Turning music off goes through SoundManager.stop, which closes the player and sets the
        // field to null.
        assertNull(Game.get(GameMIDlet.self.soundManager, "player"));
        Game.frames(3);
    }
}
