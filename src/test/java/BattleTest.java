/*
 * Battle tests, each starting from a new game with the leader placed on a street. They force an
 * encounter by cutting the leader's encounter countdown and check where fights can happen, the
 * order and damage of a round, the blink of a hit enemy, the gold paid for a win and the end after
 * a loss. Mode 4 is what the tests treat as battle, 1 as walking and 5 as the win messages.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class BattleTest extends InGame {
    @Before
    public void onTheStreet() throws Exception {
        // Tile (5,9) gives (88,160); place also sets the countdown to 10000, so no fight comes
        // until a test lowers it.
        Game.place(5 * 16 + 8, 9 * 16 + 16, 3);
    }

    /**
     * Walks right until an encounter, with the countdown near its end.
     */
    private static void encounter() throws Exception {
        // A countdown of 2 runs out within the 8 frames of walking right.
        Game.leader().encounterSteps = 2;
        Game.hold(Game.RIGHT, 8);
        assertEquals(4, Game.world().mode);
    }

    @Test
    public void walkingCountsDownToAnEncounterExceptInTheUnpaidTrainingCave() throws Exception {
        // A negative countdown is drawn again on the next steps; after 3 frames it must lie in
        // 98..150.
        Game.leader().encounterSteps = -1;
        Game.hold(Game.RIGHT, 3);
        int steps = Game.leader().encounterSteps;
        assertTrue(steps >= 98 && steps <= 150);
        // Stage 11 with trainingDone false gives no fight even though the countdown runs out; once
        // it is set, the same walk meets two enemies.
        GameData.stageId = 11;
        Game.leader().encounterSteps = 2;
        Game.hold(Game.LEFT, 8);
        assertEquals(1, Game.world().mode);
        GameData.trainingDone = true;
        Game.leader().encounterSteps = 2;
        Game.hold(Game.RIGHT, 8);
        assertEquals(4, Game.world().mode);
        assertEquals(2, Game.world().enemies.length);
        // GameData is static and shared by every test of the class, so the stage goes back to 1.
        GameData.stageId = 1;
    }

    @Test
    public void roundsGoByspeedAndWinningPaysTheEnemiesGold() throws Exception {
        encounter();
        int gold = GameData.gold;
        Role leader = GameData.roles[0];
        Game.press(Game.FIRE);
        // 山贼 (speed 14) hits the leader for 18 - 12, 小梅 (12) and 云天 (10) hit 野狗 for 11 and
        // 17, and 野狗 (6) hits the leader for 14 - 12
        assertEquals(2, Game.world().enemies[0][1]);
        // Slot 1 is the hit points the tests check: 野狗 ends at 2 after 11 + 17, and the second
        // enemy is untouched at 40.
        assertEquals(40, Game.world().enemies[1][1]);
        // 100 - 6 - 2 = 92.
        assertEquals(100 - 6 - 2, leader.stats[3]);
        // Further fire presses are sent only after the hit blink ends; the loop gives up after 10
        // presses so a fight that never ends fails instead of hanging.
        Game.waitFor(() -> !Game.world().blinking, 5000);
        for (int i = 0; i < 10 && Game.world().mode == 4; i++) {
            Game.press(Game.FIRE);
        }
        assertEquals(5, Game.world().mode);
        // 20 + 35 = 55, the same sum the second message shows.
        assertEquals(gold + 20 + 35, GameData.gold);
        assertArrayEquals(new String[]{"战斗胜利", "得到55元钱"}, Game.world().messages);
        // Each press dismisses one of the two messages, and then the party walks again.
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        assertEquals(1, Game.world().mode);
    }

    @Test
    public void aHitEnemyBlinksOnAFreeSlot() throws Exception {
        encounter();
        // The enemy's array is held by reference, so slot 11 can be sampled while the blink runs.
        int[] dog = Game.world().enemies[0];
        Game.press(Game.FIRE);
        assertTrue(Game.world().blinking);
        boolean shown = false;
        boolean hidden = false;
        // Up to 100 samples 10 ms apart catch both 0 and 1 in slot 11.
        for (int i = 0; i < 100 && Game.world().blinking; i++) {
            shown |= dog[11] == 0;
            hidden |= dog[11] == 1;
            Thread.sleep(10);
        }
        assertTrue(shown && hidden);
        assertFalse(Game.world().blinking);
        assertEquals(0, dog[11]);
        // All four BlinkTask slots are empty again once the blink ends.
        assertArrayEquals(new BlinkTask[4], Preloader.getSlots(Game.world()));
    }

    @Test
    public void losingEndsTheGameOnTheTitle() throws Exception {
        encounter();
        // Both members at 1 HP fall in the first round, and the game returns to the title with
        // world and roles cleared.
        GameData.roles[0].stats[3] = 1;
        GameData.roles[1].stats[3] = 1;
        Game.press(Game.FIRE);
        Game.waitFor(() -> GameScreen.scene == 3, 5000);
        assertNull(Game.world());
        assertNull(GameData.roles);
    }
}
