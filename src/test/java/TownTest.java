/*
 * Plays the townsfolk through key presses: talking, the shopkeeper's four shops, the recruiter's
 * recruit and dismiss lists, and compounding. Game.person picks a person by index, and readTalk
 * passes the opening text to reach the choices. Menu fields such as pageType, shopMode, buyCount
 * and confirmState show where each press has led. Gold, items and equipment are read from static
 * GameData before and after each step, so the tests that spend gold set it first.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TownTest extends InGame {
    /**
     * Reads a private numeric field by name, whatever boxed integer type it has.
     */
    private static int intField(Object o, String name) throws Exception {
        return ((Number) Game.get(o, name)).intValue();
    }

    @Test
    public void talkTypesOutTurnsAndEnds() throws Exception {
        Game.talkTo(Game.person(3));
        DialogBox box = Game.dialog();
        assertTrue(box.visible);
        assertTrue(Game.world().isPaused);
        assertEquals(3, box.lines.length);
        assertEquals("村民", Game.get(box, "speaker"));
        // Text types out frame by frame, so after six frames only part of the line shows. The
        // first FIRE completes the line and the second moves to the next one.
        Game.frames(6);
        assertTrue(intField(box, "charIndex") > 0);
        assertFalse(box.isFinished());
        Game.press(Game.FIRE);
        assertTrue(box.isFinished());
        Game.press(Game.FIRE);
        assertEquals(1, box.lineIndex);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        assertEquals(2, box.lineIndex);
        assertEquals("云天", Game.get(box, "speaker"));
        // FIRE past the last line hides the box, unpauses the world and leaves it in mode 1.
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        assertFalse(box.visible);
        assertFalse(Game.world().isPaused);
        assertEquals(1, Game.world().mode);

        // the shopkeeper has a portrait and choices
        Game.talkTo(Game.person(0));
        assertNotNull(Game.get(box, "nameImage"));
        Game.readTalk();
        assertEquals(DialogBox.MODE_CHOICE, box.mode);
        // From choice 0, two DOWN presses reach 2 and UP goes back to 1. Three more DOWN presses
        // then pass the shop choices 0 to 3, and FIRE there closes the talk without opening a
        // menu.
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        assertEquals(2, box.choiceIndex);
        Game.press(Game.UP);
        assertEquals(1, box.choiceIndex);
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertFalse(box.visible);
        assertNull(menu());

        // after the choices, text is shown in the three-line box again
        Game.talkTo(Game.person(3));
        assertEquals(3 * RectUtil.font.getHeight() + 10, intField(box, "boxHeight"));
    }

    /**
     * Talks to the shopkeeper and opens the shop of choice n.
     */
    private static void shop(int n) throws Exception {
        // Choice n opens shop mode n + 1 on page type 10.
        Game.talkTo(Game.person(0));
        Game.readTalk();
        for (int i = 0; i < n; i++) {
            Game.press(Game.DOWN);
        }
        Game.press(Game.FIRE);
        assertEquals(10, menu().pageType);
        assertEquals(n + 1, menu().shopMode);
    }

    /**
     * FIRE opens the confirm prompt at confirmState 1. LEFT then FIRE answers it and returns to 0,
     * which applies the trade.
     */
    private static void confirm() throws Exception {
        Game.press(Game.FIRE);
        assertEquals(1, menu().confirmState);
        Game.press(Game.LEFT);
        Game.press(Game.FIRE);
        assertEquals(0, menu().confirmState);
    }

    @Test
    public void shopsBuyAndSellWithinGoldAndStock() throws Exception {
        // Three RIGHT presses stop buyCount at 2 with 50 gold. Gold falls from 50 to 10, so each
        // of item 1 costs 20, and the count rises to 5.
        GameData.gold = 50;
        shop(0);
        assertEquals(7, menu().shopEntries.length);
        assertEquals(1, menu().shopEntries[0][0]);
        Game.press(Game.RIGHT);
        Game.press(Game.RIGHT);
        Game.press(Game.RIGHT);
        assertEquals(2, menu().buyCount);
        confirm();
        assertEquals(10, GameData.gold);
        assertEquals(5, GameData.getItemCount(1));
        Game.press(Game.SOFT_RIGHT);
        assertNull(menu());
        assertEquals(1, Game.world().mode);

        shop(1);
        // Selling is capped at the stock: eight RIGHT presses stop at 5, all of item 1. At 10
        // each, gold goes from 10 to 60.
        for (int i = 0; i < 8; i++) {
            Game.press(Game.RIGHT);
        }
        assertEquals(5, menu().buyCount);
        confirm();
        assertEquals(0, GameData.getItemCount(1));
        assertEquals(10 + 5 * 10, GameData.gold);
        Game.press(Game.SOFT_RIGHT);

        GameData.gold = 500;
        // One piece of equipment at 30 is bought and appended to role 0's list, giving {1, 2, 1}.
        shop(2);
        Game.press(Game.RIGHT);
        confirm();
        assertEquals(500 - 30, GameData.gold);
        assertArrayEquals(new byte[]{1, 2, 1}, GameData.roleEquips[0]);
        Game.press(Game.SOFT_RIGHT);

        // Shop 3 groups role 0's equipment by id: two entries, the first owned twice. Three RIGHT
        // presses stop at those 2, each sold for 15, leaving {2} and 470 + 30 gold.
        shop(3);
        assertEquals(2, menu().shopEntries.length);
        assertEquals(2, menu().ownedCounts[0]);
        Game.press(Game.RIGHT);
        Game.press(Game.RIGHT);
        Game.press(Game.RIGHT);
        confirm();
        assertArrayEquals(new byte[]{2}, GameData.roleEquips[0]);
        assertEquals(470 + 2 * 15, GameData.gold);
    }

    /**
     * Talks to the recruiter and opens list n: 0 recruit, 1 dismiss.
     */
    private static void recruiter(int n) throws Exception {
        // Person 1: choice 0 recruits and choice 1 dismisses, and both open page type 11.
        Game.talkTo(Game.person(1));
        Game.readTalk();
        for (int i = 0; i < n; i++) {
            Game.press(Game.DOWN);
        }
        Game.press(Game.FIRE);
        assertEquals(11, menu().pageType);
    }

    @Test
    public void recruitingCostsGoldAndDismissingTakesTheMemberOff() throws Exception {
        GameData.gold = 150;
        recruiter(0);
        // Recruiting costs 100 gold, and 150 - 100 = 50 is too little for the second attempt
        // below.
        assertArrayEquals(new byte[]{13, 14, 15, 16}, menu().memberTypeIds);
        Game.press(Game.FIRE);
        assertEquals(5, Game.world().mode);
        assertArrayEquals(new String[]{"减少100元钱", "猴子加入队伍"}, Game.world().messages);
        assertEquals(50, GameData.gold);
        // Two FIRE presses step through the two messages and back to mode 1.
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        assertEquals(1, Game.world().mode);
        assertEquals(3, GameData.roles.length);
        Role monkey = GameData.roles[2];
        assertEquals("猴子", monkey.name);
        assertTrue(java.util.Arrays.asList(Game.world().sprites.items).contains(monkey));

        recruiter(0);
        Game.press(Game.FIRE);
        assertArrayEquals(new String[]{"你的钱不够"}, Game.world().messages);
        Game.press(Game.FIRE);
        // A refusal ends in mode 3 rather than 1, so SOFT_RIGHT is needed to close the recruiter.
        assertEquals(3, Game.world().mode);
        Game.press(Game.SOFT_RIGHT);

        recruiter(1);
        // The dismiss list shows the party's types, 2 and then the recruited 13; DOWN selects the
        // second.
        assertArrayEquals(new byte[]{2, 13}, menu().memberTypeIds);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertArrayEquals(new String[]{"猴子离开队伍"}, Game.world().messages);
        Game.press(Game.FIRE);
        assertEquals(2, GameData.roles.length);
        assertFalse(java.util.Arrays.asList(Game.world().sprites.items).contains(monkey));

        // the member who left comes back as the same unit, rested
        GameData.gold = 100;
        // stats[3] is lowered so the check after re-recruiting shows it is restored to stats[4].
        monkey.stats[3] = 1;
        recruiter(0);
        // These three presses are the recruit and then its two messages.
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        assertSame(monkey, GameData.roles[2]);
        assertEquals(monkey.stats[4], monkey.stats[3]);
    }

    @Test
    public void compoundingTurnsTwoMaterialsIntoTheirRuleOrFails() throws Exception {
        // Person 2 opens compounding, on page type 12 with three slots.
        Game.talkTo(Game.person(2));
        Game.readTalk();
        assertEquals(12, menu().pageType);
        assertEquals(3, menu().compoundSlots.length);
        // 铁矿石 + 木材 -> 火石
        Game.press(Game.FIRE);
        // FIRE picks the first material, DOWN moves, and FIRE picks the second. Stage 3 shows the
        // result, and FIRE returns to stage 1.
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertEquals(3, menu().compoundStage);
        assertEquals(25, menu().compoundResultItem);
        assertEquals(1, GameData.getItemCount(3));
        assertEquals(1, GameData.getItemCount(4));
        assertEquals(1, GameData.getItemCount(25));
        Game.press(Game.FIRE);
        assertEquals(1, menu().compoundStage);
        // 铁矿石 + 火石 -> the equipment 铁剑
        Game.press(Game.UP);
        // Two UP presses return to the top. A result that is equipment is set in
        // compoundResultEquip and appended to role 0's list as 2.
        Game.press(Game.UP);
        Game.press(Game.FIRE);
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertEquals(2, menu().compoundResultEquip);
        assertEquals(0, GameData.getItemCount(3));
        assertArrayEquals(new byte[]{1, 2, 2}, GameData.roleEquips[0]);
        Game.press(Game.FIRE);
        // 木材 + 木材 match no rule
        Game.press(Game.UP);
        Game.press(Game.UP);
        // FIRE twice on the same entry uses one material twice. No rule matches, so both result
        // fields stay 0 and the material count stays 1.
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        assertEquals(3, menu().compoundStage);
        assertEquals(0, menu().compoundResultItem);
        assertEquals(0, menu().compoundResultEquip);
        assertEquals(1, GameData.getItemCount(4));
        Game.press(Game.SOFT_RIGHT);
        assertNull(menu());
    }
}
