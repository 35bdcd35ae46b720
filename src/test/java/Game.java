import java.lang.reflect.Field;

import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator with no display and drives the canvas like a player.
 */
final class Game {
    /**
     * Negative key codes the canvas receives for the arrows, fire and the two soft keys.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    interface Check {
        boolean holds() throws Exception;
    }

    /**
     * Runs the MIDlet until the title's carousel is up.
     */
    static void start(String... options) throws Exception {
        // Four more slots for the fixed emulator arguments, which follow the options.
        String[] args = new String[options.length + 4];
        System.arraycopy(options, 0, args, 0, options.length);
        // The tests read the MIDlet's static fields, so its classes must come from the test's own
        // class loader.
        System.arraycopy(new String[]{"--usesystemclassloader", "--device", "org/microemu/device/large/device.xml", "GameMIDlet"}, 0, args, options.length, 4);
        Headless.main(args);
        // Scene 3 is the title and menu state 3 its carousel; the first start may take up to 40 s.
        waitFor(() -> GameScreen.scene == 3 && GameScreen.instance.menuScene != null && menuState() == 3, 40000);
    }

    /**
     * Back to the title as the game returns to it (showCover), waiting for the carousel.
     */
    static void title() throws Exception {
        synchronized (GameScreen.instance) {
            GameMIDlet.self.showCover();
        }
        waitFor(() -> menuState() == 3, 20000);
    }

    /**
     * Walks the carousel right to the item, with the key bound to right.
     */
    static void select(String item) throws Exception {
        // At most 10 presses, then the test fails instead of looping when the item is missing.
        for (int i = 0; i < 10 && !menuItem().equals(item); i++) {
            // rightKey rather than RIGHT, because a test may have rebound the keys.
            press(KeyAction.rightKey);
        }
        if (!menuItem().equals(item)) {
            throw new AssertionError("no item " + item);
        }
    }

    /**
     * Holds a key down for n frames.
     */
    static void hold(int keyCode, int n) throws Exception {
        GameScreen.instance.keyPressed(keyCode);
        // The key stays down for n frames; the two frames after the release let the game see it.
        frames(n);
        GameScreen.instance.keyReleased(keyCode);
        frames(2);
    }

    /**
     * 开始旅程 from the title: the story scrolls (fast while fire is held), a key starts the game,
     * and the first map loads.
     */
    static void newGame() throws Exception {
        title();
        select("开始旅程");
        press(FIRE);
        // Holding fire speeds up the story scroll until the menu reaches state 8.
        GameScreen.instance.keyPressed(FIRE);
        waitFor(() -> menuState() == 8, 20000);
        GameScreen.instance.keyReleased(FIRE);
        // This key starts the game; phase 2 means the first map has loaded.
        press(FIRE);
        waitFor(() -> GameScreen.scene == 4 && GameScreen.instance.worldScene.phase == 2, 20000);
    }

    static Preloader world() {
        return GameScreen.instance.worldScene;
    }

    static Role leader() {
        return GameData.roles[0];
    }

    /**
     * Puts the leader at a spot, facing dir, with its trail behind it; no encounter comes for a
     * long walk.
     */
    static void place(int x, int y, int dir) throws Exception {
        synchronized (GameScreen.instance) {
            // 10000 steps keeps random encounters away; tests that want one set a lower count.
            leader().encounterSteps = 10000;
            leader().setPosition(x, y);
            leader().setDirection(dir);
            // The trail is saved after the move, so followers line up behind the new spot.
            leader().saveTrail();
        }
    }

    /**
     * Stands the leader right below a person, facing it, and presses fire.
     */
    static void talkTo(Role person) throws Exception {
        synchronized (GameScreen.instance) {
            // 16 pixels below the person, facing 1, toward it.
            place(person.x, person.y + 16, 1);
            GameScreen.instance.keyPressed(FIRE);
            GameScreen.instance.keyReleased(FIRE);
        }
        frames(2);
    }

    static Role person(int i) throws Exception {
        return ((Role[]) get(world(), "people"))[i];
    }

    static DialogBox dialog() throws Exception {
        return (DialogBox) get(world(), "dialog");
    }

    /**
     * Fire until the talk reaches its choices or ends.
     */
    static void readTalk() throws Exception {
        // At most 20 presses, so a talk that never closes cannot hang the test.
        for (int i = 0; i < 20 && dialog().visible && dialog().mode != DialogBox.MODE_CHOICE; i++) {
            press(FIRE);
        }
    }

    static void waitFor(Check check, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // Polls every 20 ms on the test thread; an exception from the check ends the wait.
        while (!check.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    /**
     * Waits for n frames of the game loop.
     */
    static void frames(int n) throws Exception {
        // The target is fixed before waiting, so n counts frames from this moment.
        int target = GameScreen.instance.frameCounter + n;
        waitFor(() -> GameScreen.instance.frameCounter >= target, 20000);
    }

    static void tap(int x, int y) throws Exception {
        GameScreen.instance.pointerPressed(x, y);
        frames(2);
    }

    static void press(int keyCode) throws Exception {
        GameScreen.instance.keyPressed(keyCode);
        GameScreen.instance.keyReleased(keyCode);
        // Two frames after the release let the game handle both the press and the release.
        frames(2);
    }

    static Object get(Object target, String name) throws Exception {
        Class c = target.getClass();
        // Walks up the superclasses, because the field may be declared in a parent; the error is
        // rethrown once Object has been passed.
        while (true) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target);
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
                if (c == null) {
                    throw e;
                }
            }
        }
    }

    static int menuState() throws Exception {
        // state and selectedIndex are byte fields, which reflection returns boxed as Byte.
        return ((Byte) get(GameScreen.instance.menuScene, "state")).intValue();
    }

    static String menuItem() throws Exception {
        String[] items = (String[]) get(GameScreen.instance.menuScene, "currentItems");
        return items[((Byte) get(GameScreen.instance.menuScene, "selectedIndex")).intValue()];
    }
}
