/*
 * Runs the world scene: startNewGame, startContinue or startTimeTrial fill a Party from GameData
 * and hand the scene to a PreloadTask, whose call to load builds the map, obstacles, party,
 * people, doors and things while paint shows the rising sword. Once ready is set, paintLoading
 * switches phase to 2, and each later paint moves the party and camera, then draws the scroll
 * buffer, the sprites sorted by y, and any dialog, menu or message over them. mode decides where
 * keys go: the open menu, the message queue, a battle round, or walking and talking. Talks end in
 * doJob, which may open a shop, recruit or compound page, and battles keep their enemy rows in
 * enemies until fightRound finds one side down.
 */
import java.util.Timer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The world: it loads a map on a PreloadTask behind the sword loading screen, then runs it. The
 * party walks under the direction keys, people stand or wander, and the in-game menu, talks and
 * messages open over the map.
 */
public final class Preloader {
    // 载入画面的剑
    Image swordImage;
    /**
     * startLoading clears it; paintLoading polls it every frame and starts the map once it is
     * true.
     */
    boolean ready;
    /**
     * How many of the sword's 120 rows show; it grows by 10 each loading frame, so the full sword
     * takes 12 frames.
     */
    private byte swordOffset;
    // 新游戏预载入的精灵库 {动画文件, 图片目录}
    private String[][] preloadLibs;

    // 0 载入中, 2 地图运行
    public byte phase;
    // 0 离开, 1 行走, 3 菜单, 4 战斗, 5 消息
    public byte mode;
    // 0 没有地图, 1 要求重新载入
    public byte state;
    // 2: 重新载入时队伍回到地图起点
    public static byte loadState;
    public MapData2 mapData;

    /**
     * Non-null while a menu page is open; a message raised from the menu returns to mode 3 because
     * of it.
     */
    public GameScene activeMenu;
    public boolean inputLocked;
    // 对话结束后要做的事：人物的工作
    public int pendingAction;
    // 非0时卷轴缓冲重绘
    public int refreshNeeded;
    /**
     * Rebuilt on every load from GameData.units, in their order.
     */
    public Party party;
    public String[] messages;
    public int messageIndex;
    /**
     * The MIDlet's own SoundManager, so music here and in the title share one player.
     */
    public SoundManager soundPlayer = GameMIDlet.self.soundManager;
    /**
     * Set by talk; while true update moves neither the leader nor the wanderers.
     */
    public boolean isPaused;

    public boolean ignoreBounds;
    public boolean movingToTarget;
    // 2: 本地图会遇敌
    public byte encounterState;
    public SpriteList sprites;
    public SpriteList hazards;
    public short cameraX;
    public short cameraY;
    public short mapBottom;
    public short mapRight;
    public boolean locked;
    public boolean active;

    boolean blinking;
    /**
     * Up to four enemies blink at once; flash takes the first null slot and gives its task that
     * slot's index.
     */
    private BlinkTask[] blinkSlots = new BlinkTask[4];
    /**
     * Static, so every scene shares one Timer, made on the first flash and reused afterwards.
     */
    private static Timer blinkTimer;

    // 战斗中的敌人：{种类, 生命, 最大生命, 攻击, 防御, 速度, 金钱, 0, 0, 0, 0, 受击闪烁}
    int[][] enemies;
    /**
     * Parallel to enemies, index for index.
     */
    private String[] enemyNames;
    private String battleText;
    private Image enemyImage;
    private Image numberImage;

    private ScrollBuffer scrollBuffer;
    private DialogBox dialog;
    private String npcText;
    // 载入的地图的关卡号
    private String stage;
    /**
     * In the order of the map's people rows; talkIds has the same order.
     */
    private Role[] people;
    // 每个人的对话编号
    private byte[] talkIds;

    /**
     * Gives another class the blink slots, which are private to the scene.
     */
    static BlinkTask[] getSlots(Preloader scene) {
        return scene.blinkSlots;
    }

    /**
     * A new game: the listed sprite libraries are loaded with the first map.
     */
    public void startNewGame(String[][] libs) {
        // Kept only until load has put them in the registry.
        preloadLibs = libs;
        startLoading();
    }

    public void startContinue() {
        // Reads the save named game2 into GameData before the party is built from it below.
        GameData.loadProgress("game2");
        startLoading();
    }

    public void startTimeTrial() {
        // The same path as continuing, but from the record store gamewin2.
        GameData.loadProgress("gamewin2");
        startLoading();
    }

    private void startLoading() {
        // the members met so far are those of GameData, new or loaded
        party = new Party();
        for (int i = 0; i < GameData.units.length; i++) {
            party.add(GameData.units[i]);
        }
        // phase 0 makes paint show the loading screen; active stays false until paintLoading
        // starts the map.
        phase = 0;
        ready = false;
        active = false;
        swordOffset = 0;
        // The task receives this scene; load then runs on the loader thread, so this method
        // returns without waiting for it.
        new PreloadTask(this);
    }

    public void setMode(int m) {
        mode = (byte) m;
    }

    /**
     * Runs on the loader thread: the map of GameData.stageId, its obstacles, the party and the
     * people, doors and things of /txt/npc.txt.
     */
    public void load() {
        // Only the registry call matters here: the returned libraries are not kept, so the roles
        // and people built below find them already loaded.
        for (int i = 0; preloadLibs != null && i < preloadLibs.length; i++) {
            SpLibRegistry.getOrCreateSpLib(preloadLibs[i][0], preloadLibs[i][1]);
        }
        // Cleared so that a later reload of this scene does not load them again.
        preloadLibs = null;
        stage = String.valueOf(GameData.stageId);
        mapData = new MapData2();
        // The file follows the stage number: stage 3 loads /map/map3.map.
        mapData.load("/map/map" + stage + ".map");
        mapData.loadTileImages();
        mapData.buildLayers();
        for (int i = 0; mapData.layers != null && i < mapData.layers.length; i++) {
            mapData.layers[i].visible = true;
        }
        // The map size bounds the camera in updateCamera and, through mapWidth and mapHeight, the
        // walking of party and people.
        mapRight = mapData.mapWidth;
        mapBottom = mapData.mapHeight;
        // The obstacle list is global, so the previous map's boxes go before this map's are added.
        HitBoxList.clear();
        for (int i = 0; mapData.obstacles != null && i < mapData.obstacles.length; i++) {
            for (int j = 0; j < mapData.obstacles[i].length; j++) {
                HitBoxList.add(mapData.obstacles[i][j]);
            }
        }
        // The scroll buffer is one screen large and draws the map layers; refreshNeeded makes the
        // first paint mark it dirty so it is drawn whole.
        scrollBuffer = new ScrollBuffer(GameData.screenWidth, GameData.screenHeight);
        scrollBuffer.sprites = mapData.layers;
        refreshNeeded = 1;

        npcText = RectUtil.readText("/txt/npc.txt");
        GameData.speakerNames = RectUtil.parseStrings(npcText, "speakerName:", "end", "=");
        GameData.nameImagePaths = RectUtil.parseStrings(npcText, "speakerImage:", "end", "=");
        // Only a map with its own enemy list, such as a section enemy3: for stage 3, gets
        // encounterState 2.
        encounterState = (byte) (RectUtil.parseBytes(npcText, "enemy" + stage + ":", "end", "=") != null ? 2 : 0);
        sprites = new SpriteList();
        hazards = new SpriteList();

        Role leader = GameData.roles[0];
        // A new game, or a load with loadState 2, puts the leader on the map's start row (column,
        // row, direction); a continued game keeps the spot loadProgress restored.
        if (!GameData.continueGame || loadState == 2) {
            byte[] start = RectUtil.parseByteRows(npcText, "start" + stage + ":", "end", "=")[0];
            putOnTile(leader, start[0], start[1]);
            leader.setDirection(start[2]);
        }
        // loadState counts for one load only.
        loadState = 0;
        // resetParty places the followers from leader.pathPoints, so the trail is saved from the
        // leader's final spot first.
        leader.saveTrail();
        resetParty();

        // Each people row is column, row, sprite library number, wander flag and talk id.
        byte[][] rows = RectUtil.parseByteRows(npcText, "people" + stage + ":", "end", "=");
        people = new Role[rows == null ? 0 : rows.length];
        talkIds = new byte[people.length];
        for (int i = 0; i < people.length; i++) {
            AnimPlayer person = new AnimPlayer();
            // The library number counts from 1, so 1 picks roleLibs[0].
            person.sprite = SpLibRegistry.getOrCreateSpLib(GameData.roleLibs[rows[i][2] - 1][0], GameData.roleLibs[rows[i][2] - 1][1]);
            person.setDefaultBox(true);
            putOnTile(person, rows[i][0], rows[i][1]);
            person.setDirection(0);
            person.collisionKind = 1;
            person.visible = true;
            person.mapWidth = mapRight;
            person.mapHeight = mapBottom;
            // 第四项为1的人在地图上随意走动
            person.canWander = rows[i][3] == 1;
            // Every person is started here and stopped in unload, whatever canWander says.
            person.startWandering();
            talkIds[i] = rows[i][4];
            people[i] = person;
            sprites.add(person);
        }
        // Door rows give column and row; a door starts at STATE_OFF, and the action key flips its
        // frame between 0 and 1.
        rows = RectUtil.parseByteRows(npcText, "door" + stage + ":", "end", "=");
        for (int i = 0; rows != null && i < rows.length; i++) {
            Sprite2 door = new Sprite2(RectUtil.loadImage("/map/door.ps"));
            putOnTile(door, rows[i][0], rows[i][1]);
            door.collisionKind = 5;
            door.frame = Sprite2.STATE_OFF;
            door.visible = true;
            sprites.add(door);
        }
        // Thing rows are type, column, row and collision kind: type 1 is a pickup, 2 a sign and
        // any other type a chest.
        rows = RectUtil.parseByteRows(npcText, "thing" + stage + ":", "end", "=");
        for (int i = 0; rows != null && i < rows.length; i++) {
            Sprite thing;
            if (rows[i][0] == 1) {
                thing = new Pickup(RectUtil.loadImage("/map/pickup.ps"));
            } else if (rows[i][0] == 2) {
                thing = new ImageSprite(RectUtil.loadImage("/map/sign.ps"));
            } else {
                thing = new ItemSprite(RectUtil.loadImage("/map/chest.ps"), 16, 16);
            }
            putOnTile(thing, rows[i][1], rows[i][2]);
            thing.collisionKind = rows[i][3];
            thing.visible = true;
            sprites.add(thing);
        }
        // updateCamera reads the leader's position, so it runs only after the leader is placed.
        dialog = new DialogBox();
        updateCamera();
    }

    /**
     * Stands a sprite at the bottom centre of a 16-pixel tile.
     */
    private static void putOnTile(Sprite s, int col, int row) {
        // Column 2, row 3 gives x 40, y 64: the sprite's position is the tile's bottom centre.
        s.setPosition(col * 16 + 8, row * 16 + 16);
    }

    /**
     * Stops the map's wanderers and drops the map and its obstacles.
     */
    public static void unload() {
        // Works on the scene GameScreen holds, so it has to run before worldScene is set to null,
        // as showCover does.
        Preloader scene = GameScreen.instance.worldScene;
        for (int i = 0; scene.people != null && i < scene.people.length; i++) {
            scene.people[i].stopWandering();
        }
        scene.people = null;
        scene.sprites = null;
        scene.hazards = null;
        scene.scrollBuffer = null;
        scene.active = false;
        HitBoxList.clear();
        // Asks the VM to reclaim the dropped map at once.
        System.gc();
    }

    /**
     * Frees the cached sprite libraries; the ones in use stay with their sprites.
     */
    public static void releaseAll() {
        // Dropping the registry's table leaves each library reachable only through the sprites
        // that still use it.
        SpLibRegistry.libs = null;
        System.gc();
    }

    /**
     * Matches the party on the map to GameData: new members join on the leader's trail, those
     * who left are taken off the map.
     */
    public void resetParty() {
        // The old roles come off the map first, so a member who left is no longer drawn; those
        // still in the party are added back below.
        Role[] before = GameData.roles;
        GameData.buildRoles();
        for (int i = 0; before != null && i < before.length; i++) {
            if (sprites != null) {
                sprites.remove(before[i]);
            }
        }
        Role leader = GameData.roles[0];
        // The trail holds one slot per tile step for each follower plus the leader's own: 3
        // members at 4 steps per tile need (3 - 1) * 4 + 1 = 9 points; any other length is saved
        // anew.
        if (leader.pathPoints == null || leader.pathPoints.length != (GameData.roles.length - 1) * GameData.stepsPerTile + 1) {
            leader.saveTrail();
        }
        for (int i = 0; i < GameData.roles.length; i++) {
            Role role = GameData.roles[i];
            role.mapWidth = mapRight;
            role.mapHeight = mapBottom;
            role.collisionKind = 1;
            // While mounted, the leader stays visible but is left out of sprites, and the
            // followers are hidden but still added.
            role.visible = i == 0 || !leader.isMounted;
            if (i > 0) {
                // Follower i stands i tiles back, at trail index i * stepsPerTile; a spot holds x,
                // y and direction.
                short[] spot = leader.pathPoints[i * GameData.stepsPerTile];
                role.setPosition(spot[0], spot[1]);
                role.setDirection(spot[2]);
            }
            // sprites is null after unload; then only GameData's roles and their positions are
            // rebuilt.
            if (sprites != null && (i > 0 || !leader.isMounted)) {
                sprites.add(role);
            }
        }
    }

    public void startMusic() {
        soundPlayer.play("/sys/bgm.mid");
    }

    public void stopMusic() {
        soundPlayer.stop();
    }

    /**
     * Opens the in-game menu on a page: the home page 1, or a shop, recruit or compound page
     * that the world opens itself. The world's keys go to it until it closes.
     */
    private void openMenu(int pageType) {
        // Each opening makes a new GameScene; the previous one is dropped.
        activeMenu = new GameScene();
        activeMenu.roles = GameData.roles;
        activeMenu.pageType = (byte) pageType;
        // mode 3 sends every world key and tap to KeyInputHandler until the menu is closed.
        inputLocked = true;
        mode = 3;
    }

    private void showMenu() {
        // For a shop doJob loads the shop data after this call, for compounding it loads the data
        // before it.
        activeMenu.enterPage();
        activeMenu.visible = true;
    }

    public void keyPressed(int keyCode) {
        int action = KeyAction.mapKeyCode(keyCode);
        if (phase != 2) {
            return;
        }
        // The raw key code, not the action, goes to the menu.
        if (mode == 3) {
            KeyInputHandler.handleKey(keyCode);
            return;
        }
        if (mode == 5) {
            // after the last message the world goes back to the menu still open, or to walking
            if (action == 8 && ++messageIndex >= messages.length) {
                messages = null;
                mode = (byte) (activeMenu != null ? 3 : 1);
                // Applies any recruit or dismissal the menu made to the party on the map.
                resetParty();
            }
            return;
        }
        if (mode == 4) {
            // Each press of action 8 plays one whole round.
            if (action == 8) {
                fightRound();
            }
            return;
        }
        if (mode != 1) {
            return;
        }
        // An open dialog takes the keys before walking, the menu or the mount.
        if (dialog.visible) {
            talkKey(action);
            return;
        }
        if (action != 0) {
            // The press is kept as bit 1 << action for update; clearing its release bit keeps a
            // release and a new press within one frame from cancelling each other.
            GameScreen.instance.pressedKeys |= 1 << action;
            GameScreen.instance.releasedKeys &= ~(1 << action);
        }
        Role leader = GameData.roles[0];
        // The left soft key opens the home page of the menu.
        if (action == KeyAction.softLeftKey) {
            openMenu(1);
            showMenu();
        } else if (action == 8) {
            // a blocked step stops the leader up to one step short, so the facing point reaches
            // one step around it
            Rect facing = leader.getFacingBox();
            // With speed 4 and the facing point at 100, 50 the reach is an 8 by 8 box from 96, 46.
            Rect reach = new Rect(facing.x - leader.speed, facing.y - leader.speed, leader.speed * 2, leader.speed * 2);
            for (int i = 0; sprites.items != null && i < sprites.items.length; i++) {
                Sprite s = sprites.items[i];
                // Only the first overlapping sprite is used: a Sprite2 flips its frame, a Role
                // starts a talk, and any other sprite just ends the search.
                if (s != leader && !GameData.isPartyMember(s) && RectUtil.intersects(reach, s.getBounds())) {
                    if (s instanceof Sprite2) {
                        ((Sprite2) s).frame = (byte) (1 - ((Sprite2) s).frame);
                    } else if (s instanceof Role) {
                        talk((Role) s);
                    }
                    break;
                }
            }
        } else if (action == 35) {
            // Action 35 toggles the mount.
            if (leader.isMounted) {
                leader.dismount();
            } else {
                leader.mount();
            }
            // the mount changes the speed, and with it the trail's length
            leader.restoreTrail();
        }
    }

    public void keyReleased(int keyCode) {
        int action = KeyAction.mapKeyCode(keyCode);
        if (action != 0) {
            // Only the release bit is set; update clears the pressed bit on its next frame after
            // reading it, so a press and release within one frame still move the leader once.
            GameScreen.instance.releasedKeys |= 1 << action;
        }
    }

    /**
     * The touch button of mode 1 opens the menu; in the menu the taps go to KeyInputHandler.
     */
    public void pointerPressed(int x, int y) {
        if (phase == 2 && mode == 3) {
            KeyInputHandler.handlePointerClick(x, y);
        } else if (phase == 2 && mode == 1 && !dialog.visible) {
            TouchButton button = TouchControls.findButtonAt(x, y);
            // Kind 1 is the menu button, the first of the labels paint draws.
            if (button != null && button.kind == 1) {
                openMenu(1);
                showMenu();
            }
        }
    }

    /**
     * The person's lines of /txt/npc.txt open in the dialog box; the world waits until it hides.
     */
    private void talk(Role person) {
        dialog.owner = person;
        int talkId = 0;
        // A person not found in people keeps talk id 0.
        for (int i = 0; i < people.length; i++) {
            if (people[i] == person) {
                talkId = talkIds[i];
            }
        }
        // The person turns to face the leader: the table maps each leader direction to its
        // opposite, 0 to 1 and 2 to 3 and back.
        person.setDirection(new byte[]{1, 0, 3, 2}[GameData.roles[0].direction]);
        dialog.lines = RectUtil.parseStrings(npcText, "talk" + talkId + ":", "end", "=");
        dialog.choices = RectUtil.parseStrings(npcText, "choice" + talkId + ":", "end", "=");
        dialog.hasChoices = dialog.choices != null;
        byte[] job = RectUtil.parseBytes(npcText, "job" + talkId + ":", "end", "=");
        // Packs the job and its argument into one number: job 1 with shop 7 gives 107, which doJob
        // splits again by 100, so the argument must stay below 100.
        pendingAction = job == null ? 0 : job[0] * 100 + job[1];
        dialog.lineIndex = 0;
        dialog.showEntry();
        dialog.visible = true;
        isPaused = true;
        locked = true;
        // Cleared so that a direction key held when the talk began does not walk on after it.
        GameScreen.instance.pressedKeys = 0;
    }

    private void talkKey(int action) {
        // While choosing, action 1 moves up, 6 moves down and 8 picks, each kept within the choice
        // list.
        if (dialog.mode == DialogBox.MODE_CHOICE) {
            if (action == 1 && dialog.choiceIndex > 0) {
                dialog.choiceIndex--;
            } else if (action == 6 && dialog.choiceIndex < dialog.choices.length - 1) {
                dialog.choiceIndex++;
            } else if (action == 8) {
                doJob(dialog.choiceIndex);
            }
        } else if (action == 1) {
            dialog.scrollUp();
        } else if (action == 8) {
            // Action 8 first pages through the current line, then moves to the next line, then
            // shows the choices; with no choices the talk ends as choice 0.
            if (!dialog.isFinished()) {
                dialog.nextPage();
            } else if (dialog.lineIndex < dialog.lines.length - 1) {
                dialog.advance();
            } else if (dialog.hasChoices) {
                dialog.mode = DialogBox.MODE_CHOICE;
            } else {
                doJob(0);
            }
        }
    }

    /**
     * Ends the talk, then the person's work: 1 a shop (choice 0 to 3 is shop mode 1 to 4), 2 recruit
     * (choice 0) or dismiss (choice 1), 3 compounding. The last choice is always "leave".
     */
    private void doJob(int choice) {
        // Hiding keeps dialog.choices, which the titles below still read.
        dialog.hide();
        locked = false;
        int job = pendingAction / 100;
        int arg = pendingAction % 100;
        pendingAction = 0;
        // A talk with no job ends here with the dialog hidden.
        if (job == 0 || dialog.hasChoices && choice == dialog.choices.length - 1) {
            return;
        }
        if (job == 1) {
            openMenu(10);
            // Choice 0 gives shop mode 1; arg is the shop number packed by talk.
            activeMenu.shopMode = (byte) (choice + 1);
            activeMenu.shopId = (byte) arg;
            activeMenu.title = dialog.choices[choice];
            showMenu();
            activeMenu.loadShopData();
        } else if (job == 2) {
            openMenu(11);
            // Choice 0 recruits as list mode 1, choice 1 dismisses as mode 2.
            activeMenu.memberListMode = (byte) (choice + 1);
            activeMenu.title = dialog.choices[choice];
            showMenu();
        } else if (job == 3) {
            openMenu(12);
            activeMenu.title = dialog.owner.name;
            activeMenu.loadCompoundData();
            showMenu();
        }
    }

    private void updateCamera() {
        Role leader = GameData.roles[0];
        // Centres the leader, held inside the map: with a 480-pixel map and the leader at x 460,
        // min(340, 240) gives 240; on a map narrower than the screen the max gives 0.
        cameraX = (short) Math.max(0, Math.min(leader.x - GameData.screenWidth / 2, mapRight - GameData.screenWidth));
        cameraY = (short) Math.max(0, Math.min(leader.y - GameData.screenHeight / 2, mapBottom - GameData.screenHeight));
    }

    /**
     * The party walks while a direction key is held.
     */
    private void update() {
        BaseCanvas canvas = GameScreen.instance;
        int keys = canvas.pressedKeys;
        // keys keeps the presses of this frame, while a released key is dropped from pressedKeys
        // for the next one.
        canvas.pressedKeys &= ~canvas.releasedKeys;
        canvas.releasedKeys = 0;
        Role leader = GameData.roles[0];
        if (mode == 1 && !isPaused) {
            // Directions are tried in the order of actions 1, 6, 2 and 5; with two held, the
            // earlier one wins.
            if ((keys & 1 << 1) != 0) {
                leader.setDirection(1);
                leader.isMoving = true;
            } else if ((keys & 1 << 6) != 0) {
                leader.setDirection(0);
                leader.isMoving = true;
            } else if ((keys & 1 << 2) != 0) {
                leader.setDirection(2);
                leader.isMoving = true;
            } else if ((keys & 1 << 5) != 0) {
                leader.setDirection(3);
                leader.isMoving = true;
            } else {
                if (leader.isMoving) {
                    // The frame goes back to 0 only when the leader stops, not on every idle
                    // frame.
                    leader.resetFrame(0);
                }
                leader.isMoving = false;
            }
            leader.updateMovement();
            // Wanderers move only while the party may walk.
            for (int i = 0; people != null && i < people.length; i++) {
                people[i].updateWandering();
            }
        }
        updateCamera();
    }

    /**
     * Sprites lower on the map are drawn later, over those above them.
     */
    private void paintSprites(Graphics g, SpriteList list) {
        if (list == null || list.items == null) {
            return;
        }
        // Sorts a copy, so the list keeps its own order; the insertion sort is stable, so sprites
        // on the same y keep their list order.
        Sprite[] order = new Sprite[list.items.length];
        System.arraycopy(list.items, 0, order, 0, order.length);
        for (int i = 1; i < order.length; i++) {
            for (int j = i; j > 0 && order[j - 1].y > order[j].y; j--) {
                Sprite s = order[j];
                order[j] = order[j - 1];
                order[j - 1] = s;
            }
        }
        for (int i = 0; i < order.length; i++) {
            if (order[i].visible) {
                order[i].paint(g);
            }
        }
    }

    public void paint(Graphics g) {
        if (phase == 0) {
            paintLoading(g);
            return;
        }
        // A reload request restarts the loader and skips this frame; startLoading sets phase 0, so
        // the next frames show the loading screen.
        if (state == 1) {
            state = 0;
            startLoading();
            return;
        }
        // A battle skips update, so nobody walks and the camera stays.
        if (mode == 4) {
            paintBattle(g);
            return;
        }
        update();
        g.setColor(0);
        g.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
        // The map and sprites are drawn in map coordinates; the translate back below leaves the
        // dialog, menu and messages in screen coordinates.
        g.translate(-cameraX, -cameraY);
        if (refreshNeeded != 0) {
            scrollBuffer.dirty = true;
            refreshNeeded = 0;
        }
        scrollBuffer.setScroll(cameraX, cameraY);
        scrollBuffer.redraw();
        scrollBuffer.paint(g, 0, 0);
        paintSprites(g, sprites);
        paintSprites(g, hazards);
        if (GameMIDlet.self.debug) {
            HitBoxList.drawBoxes(g);
        }
        g.translate(cameraX, cameraY);
        if (dialog.visible) {
            // The dialog sits above the bottom edge, three lines tall or one line per choice, plus
            // 14 pixels: a 16-pixel font with three lines gives 320 - 14 - 48 = 258.
            int top = GameData.screenHeight - 14 - RectUtil.font.getHeight() * (dialog.mode == DialogBox.MODE_CHOICE ? dialog.choices.length : 3);
            g.translate(0, top);
            dialog.paint(g);
            g.translate(0, -top);
        }
        if (mode == 3 && activeMenu != null) {
            activeMenu.paint(g);
        } else if (mode == 5 && messages != null) {
            int h = RectUtil.font.getHeight() + 10;
            // Minus binds tighter than the shift, so this is (screenHeight - h) / 2, centring the
            // box.
            int top = GameData.screenHeight - h >> 1;
            g.setColor(0xddddcc);
            g.fillRoundRect(10, top, GameData.screenWidth - 20, h, 6, 6);
            g.setColor(0x333355);
            g.drawRoundRect(10, top, GameData.screenWidth - 20, h, 6, 6);
            g.drawString(messages[messageIndex], GameData.screenWidth / 2, top + 5, Graphics.TOP | Graphics.HCENTER);
        }
        // the touch button of the bottom-right corner: 1 menu, 2 back, 3 close
        TouchButton button = TouchControls.findButtonAt(GameData.screenWidth - 1, GameData.screenHeight - 1);
        if (button != null) {
            g.setColor(0x333355);
            g.fillRect(button.area.x, button.area.y, button.area.width, button.area.height);
            g.setColor(0xffffff);
            g.drawRect(button.area.x, button.area.y, button.area.width - 1, button.area.height - 1);
            // The label is centred 13 pixels right of the button's left edge and around 13 pixels
            // below its top.
            g.drawString(new String[]{"\u83dc\u5355", "\u8fd4\u56de", "\u5173\u95ed"}[button.kind - 1], button.area.x + 13, button.area.y + 13 - RectUtil.font.getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * The sword grows while the map loads; the map starts once the loader is done.
     */
    private void paintLoading(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
        if (swordImage != null) {
            // The clip shows only the lowest swordOffset rows of the 120-pixel sword, so it rises
            // from the bottom: at offset 30, rows 90 to 119 show.
            g.setClip(GameData.coverX, GameData.coverY + 120 - swordOffset, 20, swordOffset);
            g.drawImage(swordImage, GameData.coverX, GameData.coverY, Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
        }
        if (swordOffset < 120) {
            swordOffset += 10;
        }
        // The map starts as soon as loading ends, even if the sword is not yet full.
        if (ready) {
            swordImage = null;
            phase = 2;
            active = true;
            if (GameMIDlet.self.playMusic) {
                startMusic();
            }
            // A menu opened during loading keeps mode 3; otherwise walking begins and the touch
            // controls switch to mode 1.
            if (mode != 3) {
                mode = 1;
                TouchControls.setMode(1);
            }
        }
    }

    /**
     * An encounter: the enemy kinds given, or for null the map's own list, from /txt/enemy.txt.
     */
    public void startBattle(byte[] kinds) {
        if (kinds == null) {
            // Null kinds take the map's own list, the same section that set encounterState.
            kinds = RectUtil.parseBytes(npcText, "enemy" + stage + ":", "end", "=");
        }
        String raw = RectUtil.readText("/txt/enemy.txt");
        String[] names = RectUtil.parseStrings(raw, "enemyName:", "end", "=");
        byte[][] stats = RectUtil.parseByteRows(raw, "enemyStats:", "end", "=");
        enemies = new int[kinds.length][12];
        enemyNames = new String[kinds.length];
        for (int i = 0; i < kinds.length; i++) {
            byte[] row = stats[kinds[i] - 1];
            // enemyStats columns are HP, attack, defence, speed and gold, so the HP value fills
            // both current and maximum.
            enemies[i] = new int[]{kinds[i], row[0], row[0], row[1], row[2], row[3], row[4], 0, 0, 0, 0, 0};
            enemyNames[i] = names[kinds[i] - 1];
        }
        // The images are loaded on the first battle and kept for the later ones.
        if (enemyImage == null) {
            enemyImage = RectUtil.loadImage("/battle/enemy.ps");
            numberImage = RectUtil.loadImage("/sys/white_number_s.ps");
        }
        battleText = "\u9047\u5230\u654c\u4eba\uff01";
        GameData.roles[0].isMoving = false;
        GameData.roles[0].resetFrame(0);
        GameScreen.instance.pressedKeys = 0;
        mode = 4;
    }

    /**
     * One round: everyone standing acts, the fastest first. Members hit the first enemy standing
     * and enemies the first member standing, for attack minus defence, at least 1.
     */
    private void fightRound() {
        Role[] party = GameData.roles;
        // Members take indexes 0 to party.length - 1 and enemies the ones after, so an index alone
        // tells the side.
        int count = party.length + enemies.length;
        int[] order = new int[count];
        int[] speed = new int[count];
        for (int i = 0; i < count; i++) {
            order[i] = i;
            speed[i] = i < party.length ? party[i].getSpeedStat() : enemies[i - party.length][5];
            // Each new actor is sorted in as it is added, fastest first; the sort is stable, so at
            // equal speed members act before enemies.
            for (int j = i; j > 0 && speed[order[j - 1]] < speed[order[j]]; j--) {
                int k = order[j];
                order[j] = order[j - 1];
                order[j - 1] = k;
            }
        }
        for (int n = 0; n < count; n++) {
            int who = order[n];
            // Targets are found again for each actor, so after one enemy falls the next attacker
            // hits the next enemy standing.
            int enemy = firstEnemyStanding();
            int member = firstMemberStanding();
            // The round stops as soon as one side is down.
            if (enemy == -1 || member == -1) {
                break;
            }
            // An actor downed earlier in the round loses its turn.
            if (who < party.length && party[who].stats[3] > 0) {
                // Attack 12 against defence 15 still deals 1.
                int damage = Math.max(1, party[who].getAttackPower() - enemies[enemy][4]);
                enemies[enemy][1] = Math.max(0, enemies[enemy][1] - damage);
                battleText = party[who].name + "\u653b\u51fb" + enemyNames[enemy] + "\uff0c\u9020\u6210" + damage + "\u70b9\u4f24\u5bb3";
                flash(enemies[enemy]);
            } else if (who >= party.length && enemies[who - party.length][1] > 0) {
                int damage = Math.max(1, enemies[who - party.length][3] - party[member].getDefense());
                party[member].stats[3] -= damage;
                GameData.refreshStats(party[member]);
                battleText = enemyNames[who - party.length] + "\u653b\u51fb" + party[member].name + "\uff0c\u9020\u6210" + damage + "\u70b9\u4f24\u5bb3";
            }
        }
        if (firstMemberStanding() == -1) {
            // 全军覆没：游戏结束，如同离开游戏
            enemies = null;
            soundPlayer.stop();
            // showCover runs while worldScene is still set, so it unloads the map before resetGame
            // clears GameData.
            GameMIDlet.self.showCover();
            GameData.resetGame();
        } else if (firstEnemyStanding() == -1) {
            int won = 0;
            for (int i = 0; i < enemies.length; i++) {
                // The gold of every enemy is summed: two enemies with 10 and 15 give 25.
                won += enemies[i][6];
            }
            GameData.gold += won;
            enemies = null;
            messages = new String[]{"\u6218\u6597\u80dc\u5229", "\u5f97\u5230" + won + "\u5143\u94b1"};
            messageIndex = 0;
            mode = 5;
        }
    }

    private int firstEnemyStanding() {
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i][1] > 0) {
                return i;
            }
        }
        return -1;
    }

    private int firstMemberStanding() {
        for (int i = 0; i < GameData.roles.length; i++) {
            // HP lives in stats[3].
            if (GameData.roles[i].stats[3] > 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The hit enemy blinks on a free slot; with every slot busy it does not.
     */
    private void flash(int[] enemy) {
        for (byte i = 0; i < blinkSlots.length; i++) {
            if (blinkSlots[i] == null) {
                BlinkTask task = new BlinkTask(this);
                task.values = enemy;
                task.index = i;
                blinkSlots[i] = task;
                blinking = true;
                if (blinkTimer == null) {
                    blinkTimer = new Timer();
                }
                // The task first runs at once and then every 60 ms.
                blinkTimer.schedule(task, 0, 60);
                return;
            }
        }
    }

    private void paintBattle(Graphics g) {
        g.setColor(0x202040);
        g.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
        for (int i = 0; i < enemies.length; i++) {
            // Enemies are spread evenly: two enemies on 240 pixels stand at x 80 and 160.
            int x = GameData.screenWidth * (i + 1) / (enemies.length + 1);
            // A nonzero blink value hides a living enemy for that frame, while its name and HP
            // stay shown.
            if (enemies[i][1] > 0 && enemies[i][11] == 0) {
                g.drawImage(enemyImage, x, 110, Graphics.BOTTOM | Graphics.HCENTER);
            }
            g.setColor(0xffffff);
            g.drawString(enemyNames[i] + " " + enemies[i][1] + "/" + enemies[i][2], x, 115, Graphics.TOP | Graphics.HCENTER);
        }
        for (int i = 0; i < GameData.roles.length; i++) {
            // Members are listed 40 pixels apart from y 160.
            int y = 160 + i * 40;
            g.setColor(0xffffff);
            g.drawString(GameData.roles[i].name, 8, y + 6, Graphics.TOP | Graphics.LEFT);
            GameScene.drawStatBars(g, GameData.roles[i], numberImage, 140, 80, y);
        }
        g.setColor(0xffff00);
        g.drawString(battleText, GameData.screenWidth / 2, GameData.screenHeight - 40, Graphics.TOP | Graphics.HCENTER);
        g.drawString("\u6309\u786e\u5b9a\u952e\u653b\u51fb", GameData.screenWidth / 2, GameData.screenHeight - 22, Graphics.TOP | Graphics.HCENTER);
    }
}
