/*
 * Drives the in-game SMS shop through key presses and checks its menu state, paging and rewards.
 * Before each test the shop is opened at page type 13, with sub-state -1 on the top menu. choose
 * walks to a list and row and reaches the confirm sub-state 10. buy presses SOFT_LEFT and waits
 * for sub-state 12 (paid) or 13 (failed). Which of the two comes depends on SmsSender.answerPaid,
 * because send copies it into success and marks the send finished. @After resets that flag and
 * sortMode so that neither carries into the next test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SmsShopTest extends InGame {
    @Before
    public void openTheShop() throws Exception {
        Game.press(Game.SOFT_LEFT);
        Game.press(Game.FIRE);
        assertEquals(13, menu().pageType);
        assertEquals(-1, menu().subState);
    }

    @After
    public void unpaid() {
        // Both values are static, so without this reset a paid answer or round-robin mode would
        // leak into the next test.
        SmsSender.answerPaid = false;
        GameData.sortMode = 1;
    }

    /**
     * From the top menu: list n, row row, then the confirm screen.
     */
    private static void choose(int n, int row) throws Exception {
        // The top menu has four lists and stops at its ends (four DOWN presses leave menuIndex at
        // 3), so three UP presses always return to list 0.
        for (int i = 0; i < 3; i++) {
            Game.press(Game.UP);
        }
        for (int i = 0; i < n; i++) {
            Game.press(Game.DOWN);
        }
        Game.press(Game.FIRE);
        for (int i = 0; i < row; i++) {
            Game.press(Game.DOWN);
        }
        Game.press(Game.FIRE);
        assertEquals(10, menu().subState);
    }

    private static void buy() throws Exception {
        Game.press(Game.SOFT_LEFT);
        // The outcome need not be set on the press itself, so this polls for up to 30000 ms
        // instead of checking once.
        Game.waitFor(() -> menu().subState == 12 || menu().subState == 13, 30000);
    }

    @Test
    public void listsPageFiveRowsAndConfirmGoesBack() throws Exception {
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        assertEquals(3, menu().menuIndex);
        Game.press(Game.UP);
        Game.press(Game.FIRE);
        assertEquals(2, menu().subState);
        assertEquals(7, menu().storyLines.length);
        assertEquals("仙桃", menu().storyLines[0]);
        assertEquals(9, menu().actionIds[0]);
        // Five DOWN presses from row 0 stop at cursor 4, the last row of the page. RIGHT moves a
        // page: 4 becomes 6 on page 2, the last of seven entries. A second RIGHT stays on page 2,
        // and LEFT takes 6 back to 1.
        for (int i = 0; i < 5; i++) {
            Game.press(Game.DOWN);
        }
        assertEquals(4, menu().cursorIndex);
        Game.press(Game.RIGHT);
        assertEquals(2, menu().pageIndex);
        assertEquals(6, menu().cursorIndex);
        Game.press(Game.RIGHT);
        assertEquals(2, menu().pageIndex);
        Game.press(Game.LEFT);
        assertEquals(1, menu().cursorIndex);
        Game.press(Game.FIRE);
        assertEquals(10, menu().subState);
        // The confirm screen for row 1 shows GameData.texts[1], wrapped to textOffset - 10.
        assertArrayEquals(RectUtil.wrapText(GameData.texts[1], GameData.textOffset - 10), menu().creditLines);
        Game.press(Game.SOFT_RIGHT);
        assertEquals(2, menu().subState);
        Game.press(Game.SOFT_RIGHT);
        assertEquals(-1, menu().subState);

        Game.press(Game.UP);
        Game.press(Game.UP);
        // These are the entry counts of lists 0 to 3, visited in order. Each SOFT_RIGHT backs out
        // of a list before DOWN moves to the next one.
        int[] sizes = {2, 9, 7, 2};
        for (int n = 0; n < 4; n++) {
            Game.press(Game.FIRE);
            assertEquals(sizes[n], menu().storyLines.length);
            Game.press(Game.SOFT_RIGHT);
            Game.press(Game.DOWN);
        }
        // On the top menu, SOFT_RIGHT leaves the shop for page type 1.
        Game.press(Game.SOFT_RIGHT);
        assertEquals(1, menu().pageType);
    }

    @Test
    public void anUnpaidPurchaseCountsDownFailsAndGrantsNothing() throws Exception {
        int gold = GameData.gold;
        int level = GameData.level;
        choose(0, 1);
        assertEquals(1, GameData.sortIndex);
        buy();
        // With answerPaid false the send is finished but not successful, so the failed sub-state
        // follows and no reward is applied.
        assertEquals(13, menu().subState);
        assertEquals(-1, menu().countdown);
        assertNull(GameData.smsSender);
        assertEquals(gold, GameData.gold);
        assertEquals(level, GameData.level);
        Game.press(Game.FIRE);
        assertEquals(-1, menu().subState);
    }

    @Test
    public void paidPurchasesGrantEachKindOfReward() throws Exception {
        SmsSender.answerPaid = true;
        int level = GameData.level;
        // After each paid purchase, FIRE returns to the top menu, so every choose starts from the
        // same place.
        choose(0, 0);
        buy();
        assertEquals(12, menu().subState);
        assertEquals(level + 5, GameData.level);
        assertEquals(0, GameData.points);
        Game.press(Game.FIRE);

        int gold = GameData.gold;
        choose(0, 1);
        buy();
        assertEquals(gold + 10000, GameData.gold);
        Game.press(Game.FIRE);

        choose(1, 2);
        buy();
        assertArrayEquals(new byte[]{32}, GameData.roleEquips[1]);
        Game.press(Game.FIRE);

        choose(2, 0);
        buy();
        assertEquals(5, GameData.getItemCount(9));
        Game.press(Game.FIRE);

        choose(3, 0);
        buy();
        assertEquals(1, GameData.getItemCount(28));
    }

    @Test
    public void roundRobinSendsToEachTargetInTurn() throws Exception {
        // In round-robin mode a single SOFT_LEFT send from sortIndex 4 wraps the index back to 0;
        // no result wait is needed to see it.
        GameData.sortMode = 2;
        GameData.sortIndex = 4;
        choose(2, 0);
        Game.press(Game.SOFT_LEFT);
        assertEquals(0, GameData.sortIndex);
    }
}
