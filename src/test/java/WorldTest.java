/*
 * Checks the map world after a new game shared by all tests: loading, party movement and camera,
 * collision with walls, people and a door, and a wandering person. Game.place puts the leader at a
 * pixel position facing a direction, and Game.hold or Game.frames run the game for a while.
 * Positions are then compared against tile edges, 16 pixels per tile. Tests that move sprites by
 * hand hold the GameScreen.instance lock so that no frame runs between those changes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class WorldTest {
    @BeforeClass
    public static void start() throws Exception {
        Game.start();
        Game.newGame();
    }

    /**
     * Returns the first sprite in the world's list at exactly (x, y), or null.
     */
    private static Sprite at(int x, int y) {
        Sprite[] items = Game.world().sprites.items;
        for (int i = 0; i < items.length; i++) {
            if (items[i].x == x && items[i].y == y) {
                return items[i];
            }
        }
        return null;
    }

    @Test
    public void newGameLoadsTheFirstMapWithTheParty() throws Exception {
        Preloader world = Game.world();
        assertEquals(1, world.mode);
        assertEquals(480, world.mapRight);
        assertEquals(1, world.mapData.layers.length);
        // A 16 by 16 box at the map origin overlaps an obstacle box.
        assertTrue(HitBoxList.intersects(new Rect(0, 0, 16, 16)));
        assertEquals(2, GameData.roles.length);
        assertTrue(Game.leader() instanceof AnimPlayer);

        // debug draws the obstacle boxes in red: the west wall's box at row 12
        Game.place(5 * 16 + 8, 12 * 16 + 16, 0);
        GameMIDlet.self.debug = true;
        Game.frames(3);
        int[] pixel = new int[1];
        // The back buffer is read under the screen lock so that no frame draws at the same time.
        // The pixel is column 8 at row 12's top, converted to screen y by subtracting cameraY.
        synchronized (GameScreen.instance) {
            GameScreen.instance.backBuffer.getRGB(pixel, 0, 1, 8, 12 * 16 - world.cameraY, 1, 1);
        }
        GameMIDlet.self.debug = false;
        assertEquals(0xff0000, pixel[0] & 0xffffff);
    }

    @Test
    public void partyWalksFollowersTrailAndTheCameraFollows() throws Exception {
        Game.place(15 * 16 + 8, 22 * 16 + 16, 1);
        Game.hold(Game.UP, 20);
        Role leader = Game.leader();
        assertTrue(leader.y < 22 * 16 + 16 - 40);
        assertEquals(1, leader.direction);
        // Follower 1 stands on the leader's path at index stepsPerTile.
        short[] spot = leader.pathPoints[GameData.stepsPerTile];
        assertEquals(spot[0], GameData.roles[1].x);
        assertEquals(spot[1], GameData.roles[1].y);
        assertTrue(GameData.roles[1].y > leader.y);
        // The camera keeps the leader 160 pixels below its top, capped at 480 - 320 = 160; cameraX
        // is either 0 or leader.x - 120.
        assertEquals(Math.min(leader.y - 160, 480 - 320), Game.world().cameraY);
        assertEquals(0, Game.world().cameraX == 0 ? 0 : Game.world().cameraX - (leader.x - 120));
        // turning back the leader walks through its own follower
        int y = leader.y;
        Game.hold(Game.DOWN, 10);
        assertTrue(leader.y > y + 12);
    }

    @Test
    public void wallsPeopleAndAClosedDoorStopTheLeader() throws Exception {
        // the west wall: x stays more than half the box right of its edge
        Game.place(5 * 16 + 8, 12 * 16 + 16, 2);
        Game.hold(Game.LEFT, 40);
        // 16 + 7 = 23 is the lowest x the wall allows, and the check tolerates up to 2 pixels
        // more.
        assertTrue(Game.leader().x >= 16 + 7 && Game.leader().x < 16 + 7 + 3);

        // blocked a little off the house's corner, the leader side-steps round it
        Game.place(44, 9 * 16, 1);
        Game.hold(Game.UP, 40);
        assertTrue(Game.leader().x <= 48 - 7 && Game.leader().y < 6 * 16);

        // the shopkeeper at tile (10, 6)
        Game.place(10 * 16 + 8, 9 * 16 + 16, 1);
        Game.hold(Game.UP, 30);
        // The leader's top, y - 14, stays at or below the bottom of the shopkeeper's tile, 6 * 16
        // + 16 = 112.
        assertTrue(Game.leader().y - 14 >= 6 * 16 + 16);

        // the yard's door at tile (22, 17): closed it blocks, open it lets the party in
        Game.place(22 * 16 + 8, 14 * 16 + 16, 0);
        Game.hold(Game.DOWN, 30);
        assertTrue(Game.leader().y <= 17 * 16);
        Sprite2 door = (Sprite2) at(22 * 16 + 8, 17 * 16 + 16);
        assertNotNull(door);
        // FIRE while facing the door sets its frame to 1, and after that walking down passes row
        // 18.
        Game.press(Game.FIRE);
        assertEquals(1, door.frame);
        Game.hold(Game.DOWN, 30);
        assertTrue(Game.leader().y > 18 * 16);
    }

    @Test
    public void theWanderingPersonWalksWhileOnScreen() throws Exception {
        Role person = ((Role[]) Game.get(Game.world(), "people"))[3];
        RandomPlacer placer = (RandomPlacer) Game.get(person, "wanderer");
        // its placer's timer picks new spots
        short x = placer.position.x;
        short y = placer.position.y;
        // Waits up to 12 seconds for the placer's timer to move its target.
        Game.waitFor(() -> placer.position.x != x || placer.position.y != y, 12000);

        // off screen it stands still, on screen it walks to its spot
        synchronized (GameScreen.instance) {
            // The person is at tile (8, 14), the leader is far off at (25, 27), and the target is
            // 40 pixels right. After ten frames x has not changed.
            person.setPosition(8 * 16 + 8, 14 * 16 + 16);
            Game.place(25 * 16 + 8, 27 * 16 + 16, 0);
            placer.position.x = (short) (person.x + 40);
            placer.position.y = person.y;
        }
        Game.frames(10);
        assertEquals(8 * 16 + 8, person.x);
        synchronized (GameScreen.instance) {
            // Placing the leader 48 pixels below the person brings it on screen. It then walks
            // more than 30 of the 40 pixels within 3 seconds.
            Game.place(person.x, person.y + 48, 1);
            placer.position.x = (short) (person.x + 40);
            placer.position.y = person.y;
        }
        Game.waitFor(() -> person.x > 8 * 16 + 8 + 30, 3000);
    }
}
