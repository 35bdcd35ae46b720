/*
 * Menu tests, each from a new game: opening and closing the menu by soft key and by touch, the
 * sliding home tabs and their pages, the status, skill, item and equipment pages, and the system
 * page with save, music, texts, key setup and leaving. The stat slots read are 3 HP, 4 max HP, 5
 * MP and 6 max MP, as Unit.refresh uses them. On the system page the items go save, music, key
 * setup, text one, text two and leave, as the down presses in these tests show.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class MenuTest extends InGame {
    /**
     * Opens the menu with the left soft key and the home tab n.
     */
    private static void openTab(int n) throws Exception {
        // The menu opens on tab 1, so n of 1 slides nothing and opens that tab's page.
        Game.press(Game.SOFT_LEFT);
        for (int i = 1; i < n; i++) {
            Game.press(Game.RIGHT);
            Game.waitFor(() -> menu().slideState == 0, 5000);
        }
        Game.press(Game.FIRE);
    }

    @Test
    public void softKeyAndTouchButtonOpenAndCloseTheMenu() throws Exception {
        // Opening gives mode 3 on home page 1 and locks map input; the right soft key closes it,
        // clears activeMenu and unlocks input.
        Game.press(Game.SOFT_LEFT);
        assertEquals(3, Game.world().mode);
        assertEquals(1, menu().pageType);
        assertTrue(menu().visible);
        assertTrue(Game.world().inputLocked);
        Game.press(Game.SOFT_RIGHT);
        assertNull(menu());
        assertEquals(1, Game.world().mode);
        assertFalse(Game.world().inputLocked);

        // The bottom right corner of the screen is a touch button that toggles the menu the same
        // way.
        Game.tap(GameData.screenWidth - 5, GameData.screenHeight - 5);
        assertEquals(3, Game.world().mode);
        Game.tap(GameData.screenWidth - 5, GameData.screenHeight - 5);
        assertNull(menu());
        // After the touch close the leader walks up again, so input was unlocked.
        int y = Game.leader().y;
        Game.hold(Game.UP, 5);
        assertTrue(Game.leader().y < y);
    }

    @Test
    public void homeTabsSlideWrapAndOpenTheirPages() throws Exception {
        Game.press(Game.SOFT_LEFT);
        // The menu works on the GameData.roles array itself, not a copy.
        assertSame(GameData.roles, menu().roles);
        // Right starts a slide with animation action 0 and left with action 1.
        Game.press(Game.RIGHT);
        assertEquals(1, menu().slideState);
        assertEquals(0, menu().homeAnim.action);
        Game.waitFor(() -> menu().slideState == 0, 5000);
        Game.press(Game.LEFT);
        assertEquals(1, menu().homeAnim.action);
        Game.waitFor(() -> menu().slideState == 0, 5000);
        // Right to tab 2, left back to 1, and a second left wraps round to the last tab, 6.
        Game.press(Game.LEFT);
        Game.waitFor(() -> menu().slideState == 0, 5000);
        assertEquals(6, ((Byte) Game.get(menu(), "tabIndex")).intValue());
        Game.press(Game.FIRE);
        // Tab 6 opens the system page 9, and the right soft key returns to home page 1.
        assertEquals(9, menu().pageType);
        Game.press(Game.SOFT_RIGHT);
        assertEquals(1, menu().pageType);
    }

    @Test
    public void statusPageGoesThroughTheMembers() throws Exception {
        openTab(2);
        assertEquals(2, menu().pageType);
        // With two members, right stops at index 1 rather than wrapping.
        Game.press(Game.RIGHT);
        assertEquals(1, menu().roleIndex);
        Game.press(Game.RIGHT);
        assertEquals(1, menu().roleIndex);
        Game.press(Game.LEFT);
        assertEquals(0, menu().roleIndex);
    }

    @Test
    public void skillsHealReviveAndCostMp() throws Exception {
        Role leader = GameData.roles[0];
        Role mate = GameData.roles[1];
        // The mate starts at 10 HP so the heal can be measured.
        mate.stats[3] = 10;
        openTab(3);
        assertEquals(3, menu().pageType);
        Game.press(Game.FIRE);
        assertEquals(4, menu().pageType);
        Game.press(Game.RIGHT);
        Game.press(Game.FIRE);
        assertEquals(5, menu().pageType);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        // The first skill heals 30 percent of max HP with integer division, costing the caster 8
        // MP; with a max of 100 the mate would go from 10 to 40.
        assertEquals(10 + mate.stats[4] * 30 / 100, mate.stats[3]);
        assertEquals(leader.stats[6] - 8, leader.stats[5]);
        assertEquals(1, menu().pageType);

        // the mate casts 愈洋术, which heals everyone standing by half, then 梵歌魂回 on the fallen leader
        Game.press(Game.FIRE);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        leader.stats[3] = 1;
        Game.press(Game.RIGHT);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        // From 1 HP the leader gains half of max HP, and the mate pays 20 MP.
        assertEquals(1 + leader.stats[4] / 2, leader.stats[3]);
        assertEquals(mate.stats[6] - 20, mate.stats[5]);
        // At 0 HP the leader counts as fallen, and the revive brings back half of max HP.
        leader.stats[3] = 0;
        Game.press(Game.FIRE);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.press(Game.RIGHT);
        Game.press(Game.RIGHT);
        Game.press(Game.FIRE);
        Game.press(Game.UP);
        Game.press(Game.FIRE);
        assertEquals(leader.stats[4] / 2, leader.stats[3]);

        // not enough MP: the skill is refused
        mate.stats[5] = 5;
        Game.press(Game.FIRE);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        assertEquals(4, menu().pageType);
    }

    @Test
    public void anItemUsedOnAMemberHealsAndIsUsedUp() throws Exception {
        Role mate = GameData.roles[1];
        mate.stats[3] = 20;
        openTab(4);
        assertEquals(6, menu().pageType);
        // A new game starts with item 1 three times in bag slot 0.
        assertEquals(1, GameData.itemBag[0][0]);
        assertEquals(3, GameData.itemBag[0][1]);
        Game.press(Game.FIRE);
        assertEquals(7, menu().pageType);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        // Item 1 raises the mate from 20 to 50 and the count drops from 3 to 2; the menu goes back
        // to its home page.
        assertEquals(50, mate.stats[3]);
        assertEquals(2, GameData.itemBag[0][1]);
        assertEquals(1, menu().pageType);

        // the page keeps painting with an item beyond the name and note tables under the cursor
        GameData.itemBag[0][0] = 32;
        Game.press(Game.FIRE);
        Game.frames(3);
        assertEquals(6, menu().pageType);
    }

    @Test
    public void equippingChangesStatsPoolAndPreview() throws Exception {
        Role leader = GameData.roles[0];
        // Base stats are read before anything is equipped.
        int attack = leader.getAttackPower();
        int defense = leader.getDefense();
        int speed = leader.getSpeedStat();
        GameData.addItem(10);
        openTab(5);
        assertEquals(8, menu().pageType);
        // The leader's pool of spare equipment starts as items 1 and 2.
        assertArrayEquals(new byte[]{1, 2}, GameData.roleEquips[0]);
        Game.press(Game.FIRE);
        assertEquals(7, menu().viewMode);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertEquals(1, leader.equipIds[0]);
        // Equipping item 1 takes it out of the pool, adds its attack bonus and switches the
        // preview's image slot 2.
        assertArrayEquals(new byte[]{2}, GameData.roleEquips[0]);
        assertEquals(attack + GameData.getAtkBonus(1), leader.getAttackPower());
        AnimPlayer preview = (AnimPlayer) Game.get(menu(), "roleAnim");
        assertEquals("g2.ps", preview.sprite.imageNames[2]);
        // back to 卸下
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        assertEquals(0, leader.equipIds[0]);
        // Taking it off puts item 1 back at the end of the pool and restores attack and the
        // preview image.
        assertArrayEquals(new byte[]{2, 1}, GameData.roleEquips[0]);
        assertEquals(attack, leader.getAttackPower());
        assertEquals("g0.ps", preview.sprite.imageNames[2]);
        // 皮甲 on the body slot
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertEquals(10, leader.equipIds[1]);
        assertEquals(defense + GameData.getDefBonus(10), leader.getDefense());
        // Item 10 on the body slot adds its defense bonus and leaves speed unchanged.
        assertEquals(speed, leader.getSpeedStat());
    }

    @Test
    public void systemPageSavesShowsTextsAndLeavesTheGame() throws Exception {
        openTab(6);
        assertEquals(9, menu().pageType);
        Game.press(Game.FIRE);
        // saveOk goes up after saving, and opening "game2" without create would throw if no save
        // had been written.
        assertTrue(menu().saveOk);
        RecordStore.openRecordStore("game2", false).closeRecordStore();
        // saveOk falls again by itself after a while.
        Game.waitFor(() -> !menu().saveOk, 5000);

        Game.press(Game.DOWN);
        boolean music = GameMIDlet.self.playMusic;
        Game.press(Game.FIRE);
        assertEquals(!music, GameMIDlet.self.playMusic);
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        // Each text item opens its own page mode, and the right soft key returns to mode 0.
        assertEquals(1, menu().pageMode);
        Game.press(Game.SOFT_RIGHT);
        assertEquals(0, menu().pageMode);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertEquals(2, menu().pageMode);
        Game.press(Game.SOFT_RIGHT);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        // Leaving returns to the title and clears the world and the party; the save is deleted for
        // later tests.
        Game.waitFor(() -> GameScreen.scene == 3, 5000);
        assertNull(Game.world());
        assertNull(GameData.roles);
        RecordStore.deleteRecordStore("game2");
    }

    @Test
    public void keySetupFromTheMenuReturnsToItAndBackStillWorks() throws Exception {
        openTab(6);
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        // Scene 2 is the key setup screen.
        assertEquals(2, GameScreen.scene);
        try {
            Game.press(Game.FIRE);
            // The eight presses bind the keys in turn, with the soft keys given in swapped order,
            // so the left soft key becomes the back key.
            for (int key : new int[]{Game.UP, Game.DOWN, Game.LEFT, Game.RIGHT, Game.FIRE, Game.SOFT_RIGHT, Game.SOFT_LEFT, Game.FIRE}) {
                Game.press(key);
            }
            // Setup returns to the game on the same system page 9.
            assertEquals(4, GameScreen.scene);
            assertEquals(9, menu().pageType);
            // the soft keys swapped: the left one now goes back
            Game.press(Game.SOFT_LEFT);
            assertEquals(1, menu().pageType);
        } finally {
            // Default soft keys are restored and the "keyset" store deleted even on failure, since
            // later tests press the soft keys by their default codes.
            KeyAction.softLeftKey = -6;
            KeyAction.softRightKey = -7;
            RecordStore.deleteRecordStore("keyset");
        }
    }

    @Test
    public void continueLoadsTheSavedGame() throws Exception {
        // Position (328,176), gold 345 and two more of item 6 are set before saving, to be checked
        // after loading.
        Game.place(20 * 16 + 8, 10 * 16 + 16, 3);
        GameData.gold = 345;
        GameData.addStock(6, 2);
        openTab(6);
        Game.press(Game.FIRE);
        // The first right soft press leaves the system page and the second closes the menu.
        Game.press(Game.SOFT_RIGHT);
        Game.press(Game.SOFT_RIGHT);
        GameData.gold = 0;
        Game.title();
        try {
            Game.select("继续旅程");
            Game.press(Game.FIRE);
            Game.waitFor(() -> GameScreen.scene == 4 && Game.world() != null && Game.world().phase == 2, 20000);
            assertEquals(20 * 16 + 8, Game.leader().x);
            assertEquals(10 * 16 + 16, Game.leader().y);
            assertEquals(345, GameData.gold);
            // A new game already holds one of item 6, so the save must bring back 3.
            assertEquals(1 + 2, GameData.getItemCount(6));
            assertEquals(2, GameData.roles.length);
            assertNotNull(Game.world().mapData);
        } finally {
            RecordStore.deleteRecordStore("game2");
        }
    }
}
