/*
 * Drives a game's menu system: a home hub with six tabs, plus inner pages for role status, party,
 * skills, items, equipment, settings, shops, a member list, item compounding and a
 * request-and-reward flow. enterPage lazily loads text tables and images and sets the list layout
 * for the current pageType. paint redraws that page each frame and, as side effects, advances
 * animations, scroll offsets, blinking and countdowns. openSelectedTab, confirmItem and cancelItem
 * change pageType and call enterPage again. The action methods change the shared GameData tables
 * (item bag, equipment pool, gold) and the roles array, which must be assigned before any page
 * that indexes it.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Public mode and cursor fields are not range-checked here: paint and the action methods index
 * arrays with them directly, so any code that sets them must keep each inside the list currently
 * shown. Every table loaded from text is indexed by id minus one, so ids start at 1, and an
 * equipment id of 0 means the slot is empty.
 */
public final class GameScene {

    // ========== 数字图片 ==========
    private Image whiteNumber;
    /**
     * When cutImg is set, loadNumberImages slices each digit strip into eleven 7-by-7 frames and
     * drops the strip, so only the Frames array is used. Otherwise the strip is kept, and
     * drawNumber is given the 7-pixel cell size to cut it while drawing. The same either-or
     * pairing holds for the icon, arrow and sign images below.
     */
    private Image[] whiteNumberFrames;
    /**
     * Red digits draw decreases and blue digits draw increases in the equipment comparisons on
     * pages 8 and 10; white digits are used for every plain number.
     */
    private Image redNumber;
    private Image[] redNumberFrames;
    private Image blueNumber;
    private Image[] blueNumberFrames;

    // ========== 图标与指示 ==========
    private Image levelIcon;
    private Image expIcon;
    private Image infoPanel;
    private Image equipIcon;
    /**
     * Six 13-pixel cells. Cells 0 to 4 are the equipment slot icons, indexed by slot or by slot
     * type minus one. Cell 5 is the icon drawn in front of every item row.
     */
    private Image[] equipIconFrames;
    private Image arrowImage;
    /**
     * Frame 0 marks hidden rows above a scrolled list and frame 1 marks hidden rows below it.
     * Frames 2 and 3 are cell 0 turned 90 and 270 degrees; they are drawn as the next-role and
     * previous-role hints and as the quantity selector in the shop.
     */
    private Image[] arrowFrames;
    private Image skillIcon;
    /**
     * Three cells chosen by skill type: type 1 uses cell 2, type 2 uses cell 0 and type 3 uses
     * cell 1.
     */
    private Image[] skillIconFrames;
    private Image cursorImage;
    /**
     * Mirrored copy of cursorImage, used when cutImg is set; otherwise the same mirror is applied
     * with drawRegion at draw time. Several pages draw cursorImage itself, unmirrored, with a
     * right anchor.
     */
    private Image cursorFrame;
    private Image attackIcon;
    private Image addDelImage;
    /**
     * Cell 0 goes before a blue increase, cell 1 before a red decrease, and cell 2 before an owned
     * count.
     */
    private Image[] addDelFrames;
    private Image equipUsingIcon;
    private Image coinIcon;
    private Image qiIcon;

    /**
     * Copy of tabIndex taken by openSelectedTab, so the tab that opened the inner page is
     * remembered even if tabIndex moves later.
     */
    private byte selectedTab;
    private byte tabIndex;      // 底部菜单高亮索引(1-6)
    /**
     * 1 while the home hub is showing, which makes paint draw the floating house, the tab title
     * and the home animation under the page; 2 on inner pages.
     */
    private byte tabGroup;
    /**
     * Page ids switched on by enterPage and paint: 1 home, 2 status, 3 party list, 4 skills, 5
     * skill target, 6 items, 7 item target, 8 equipment, 9 settings, 10 shop, 11 member list, 12
     * compounding, 13 reward flow.
     */
    public byte pageType;       // 当前页面
    public byte menuIndex;      // 开始菜单项索引
    /**
     * On page 13: -1 shows the start menu, 0 to 3 the product list, 10 the confirmation text, 11
     * the countdown, 12 the success screen and 13 the failure screen.
     */
    public byte subState; // 菜单/购买阶段
    /**
     * Parallel with actionIds and itemCounts; paint shows each entry as its text followed by " x"
     * and the matching count.
     */
    public String[] storyLines; // 商品名称
    public byte[] actionIds; // 商品ID
    public byte[] itemCounts; // 商品数量
    public String[] headerTexts; // 标题文字
    public byte pageIndex; // 页码
    public byte cursorIndex; // 选择光标
    public String[] creditLines; // 确认界面文本行
    /**
     * Chooses the reward granted when the request succeeds: 0 gives points or gold depending on
     * cursorIndex, 1 adds one piece with addItem, and 2 or 3 add a stack of itemCounts pieces with
     * addStock.
     */
    public byte resultType; // 结果类型
    /**
     * Lowered once per painted frame in subState 11, each frame after a one-second sleep; reaching
     * -1 ends the wait.
     */
    public byte countdown; // 倒计时秒数
    /**
     * On page 9: 0 shows the settings menu, 1 the staff lines and 2 the version lines.
     */
    public byte pageMode; // 子页面模式标志
    public String title; // 商店标题文本
    public byte shopMode; // 商店模式(1买道具,2卖道具,3买装备,4卖装备)
    /**
     * While 1, paint replaces the description line with the total-price text and the two answer
     * labels, highlighted by confirmCursor.
     */
    public byte confirmState; // 是否显示确认界面
    public byte confirmCursor; // 确认光标(0=否,1=是)
    /**
     * 1 lists chapter members not yet in the party; 2 lists current party members other than type
     * id 1. Any other value leaves the list empty.
     */
    public byte memberListMode; // 列表来源
    public byte memberCursor; // 队员列表光标
    public byte compoundStage; // 合成阶段
    public byte compoundCursor; // 合成列表光标
    /**
     * Rows of the item bag eligible for compounding, as {id, count}. Vector.copyInto stores the
     * bag's own row arrays, so count changes made through the bag show here without a rebuild.
     */
    public short[][] compoundSlots;
    public byte compoundItemA;
    public byte compoundItemB;
    public byte compoundSlotA; // 合成第一格索引
    public byte compoundSlotB; // 合成第二格索引
    /**
     * Read in stage 3: a positive item result takes precedence over compoundResultEquip, and with
     * neither positive the failure text is shown.
     */
    public byte compoundResultItem; // 合成结果物品
    public byte compoundResultEquip; // 合成结果装备
    public byte[][] compoundItems; // 道具合成规则
    public byte[][] compoundEquips; // 装备合成规则
    /**
     * Built by initNavTable and read through RectUtil.navigate in confirmItem and cancelItem.
     */
    private byte[][] navTable = null;

    /**
     * While false, paint returns at once and draws nothing, not even the background.
     */
    public boolean visible;
    /**
     * Cleared at the start of enterPage and set at its end. paint skips the page body while it is
     * false but still draws the background and the home hub.
     */
    private boolean pageReady;
    /**
     * Toggles between 0 and 3 every fourth frame and is added to cursor and arrow positions, so
     * they twitch by three pixels.
     */
    private byte blinkOffset;

    // 技能视图
    public byte viewMode;
    /**
     * Skill tables are indexed by skill id minus one and loaded together by loadSkillData.
     * viewMode, declared above, picks what pages 2 and 8 show: 1 the status panel, 6 slot
     * selection, 7 the option picker for one slot.
     */
    private String[] skillNames;
    public byte[] skillTypes;
    private String[] skillNotes;
    /**
     * Cost subtracted from the caster's stats[5] by useSkill and shown in the badge on page 4.
     */
    public short[] skillMP;
    /**
     * 1 means one target, drawn as a cursor on targetRole; 2 means every role, drawn as a cursor
     * beside each.
     */
    private byte[] skillRanges;
    /**
     * Index into roleSkillIds. The grid puts entry i at column i % skillCols and row i /
     * skillCols, so with 2 columns entry 5 is on row 2, column 1.
     */
    public byte listCursor;
    public byte[] roleSkillIds;

    // 物品视图
    public String[] itemNames;
    /**
     * Type 3 makes an item eligible for compounding in buildCompoundSlots. All item tables,
     * itemNames above included, are indexed by item id minus one.
     */
    public byte[] itemTypes;
    private String[] itemNotes;
    /**
     * Unit price copied into column 1 of shopEntries in buy mode 1.
     */
    private short[] itemBuyPrices;
    /**
     * Unit price for sell mode 2. An item whose id lies past this table keeps price 0, and the
     * shop then adds a fixed suffix to its note.
     */
    private short[] itemSellPrices;
    public byte itemCursor;

    // 装备视图
    private String[] equipNames;
    /**
     * Parsed from the same equipName section as the names, using the "," separator: the 1-based
     * slot an equipment id fits. It chooses the piece's icon and the equipment pool row it is
     * counted in.
     */
    private byte[] equipSlotTypes;
    /**
     * Compared with a role's allowedTypes to decide whether that role may wear the piece.
     */
    private byte[] equipTypes;
    private String[] equipEffectNotes;
    private short[] equipBuyPrices;
    private short[] equipSellPrices;
    /**
     * Slot 0 to 4 on page 8; changing slots 0 to 3 also swaps a part image of the preview sprite.
     */
    public byte slotCursor;
    /**
     * 0 selects the row-0 entry, which unequips; k above 0 selects roleEquipOptions[slotCursor][k
     * - 1].
     */
    public byte optionCursor;
    /**
     * One row per pool slot: the pieces in GameData.roleEquips for that slot that the current role
     * may wear. buildEquipSlots rebuilds it whenever the pool or the role changes.
     */
    public byte[][] roleEquipOptions;

    // 系统设置
    public String[] menuItems;
    /**
     * Row in menuItems. When music is allowed, row 1 is the toggle whose on/off state paint draws
     * beside it.
     */
    public byte settingsCursor;

    // 商店
    public byte shopId;
    /**
     * Rows of {item or equipment id, unit price} for the current shopMode, built by loadShopData;
     * null when there is nothing to list.
     */
    public short[][] shopEntries;
    /**
     * Quantity to buy or sell on the cursor row. Totals are unit price times buyCount, and it goes
     * back to 0 after each completed trade.
     */
    public byte buyCount;
    /**
     * Parallel to shopEntries and filled by setOwnedCounts.
     */
    public short[] ownedCounts;
    public byte shopCursor;

    // 角色
    public Role[] roles;
    /**
     * Role shown on pages 2, 4 and 8 and the caster in useSkill. Page 3 resets it to 0 and draws
     * its cursor on it; page 4 keeps it, so the skills shown belong to the role chosen on page 3.
     */
    public byte roleIndex;
    /**
     * Row of the chosen target on pages 5 and 7, and the role useSkill acts on.
     */
    public byte targetRole;

    // 布局
    private short savedClipX, savedClipY, savedClipW, savedClipH;
    /**
     * List box in screen coordinates. scrollOffset starts at 0 each time a page is entered, goes
     * negative as the list scrolls down, and is added to every row's y in whole rows.
     */
    private short listX, listY, listWidth, listHeight, scrollOffset;
    /**
     * Option picker box on page 8 in view mode 7, with its own scroll value descScroll that works
     * like scrollOffset.
     */
    private short descX, descY, descW, descH, descScroll;

    /**
     * While true, page 9 shows the save banner and counts saveTimer down once per frame, clearing
     * both when it reaches zero.
     */
    public boolean saveOk;
    public byte saveTimer;
    private Image saveBarImg;

    // 字符串
    private String[] staffLines;
    /**
     * Staff and version lines are both wrapped to the screen width less 10 pixels and loaded once,
     * on the first entry to page 9.
     */
    private String[] versionLines;

    /**
     * Vertical step between role entries on pages 1, 3, 5 and 7. It is separate from
     * RectUtil.rowHeight, which spaces list rows.
     */
    private byte rowHeight = 47;

    // 等级数据
    private static final byte[][] chapterMemberIds = {
            {},
            {13, 14, 15, 16},
            {13, 14, 15, 16, 17, 18, 19, 20},
            {13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24},
    };

    /**
     * Built on page 11. chapterMemberIds, declared above, is indexed by chapter minus one: chapter
     * 1 has no candidates, and with unlock flag 25 the rows for chapters 3 and 4 are replaced by
     * copies ending in member 25. That replacement writes into a static array, so it stays for
     * every later instance.
     */
    public byte[] memberTypeIds;
    /**
     * Parallel to memberTypeIds: stats[17] of each member's role data, or 0 when getRoleData
     * returns null.
     */
    private byte[] memberAffinities;
    /**
     * One line per member, built from a fixed prefix, the entry's index and each skill name with
     * its value in brackets; paint scrolls it across the bottom line.
     */
    private String[] memberInfoTexts;

    // 列表网格布局
    public byte skillCols = 2;
    /**
     * Columns on the skill and item grids, computed in enterPage from the screen width; skillCols
     * is declared above.
     */
    public byte itemCols = 2;
    /**
     * Column widths: 15 pixels for the icon, four character widths, then 10 more pixels for skills
     * or 35 for items, which leaves room for the item count.
     */
    private short skillColWidth = 0;
    private short itemColWidth = 0;

    /**
     * Outline and fill colours for the highlighted entry drawn through RectUtil.drawText.
     */
    private int outlineColor = 0x000000;
    private int highlightColor = 0xffffff;
    /**
     * The member info text starts at the right screen edge, moves 2 pixels left per frame, and
     * restarts once scrollX falls below scrollMinX, the negative width of the text.
     */
    private short scrollStartX = GameData.screenWidth;
    private short scrollMinX;
    private short scrollX;

    // 首页角色帧动画
    private Image houseImage;
    /**
     * Home animation. Action 2 is held still, while actions 0 and 1 are played once through by
     * advanceHomeAnim. houseImage above is the floating house drawn on the hub.
     */
    public AnimPlayer homeAnim;
    private AnimPlayer roleAnim;
    private short houseX, houseY;
    /**
     * 0 at rest, 1 sliding right off the screen, 2 coming back in from the left until centred.
     * paint moves the house 10 pixels per frame in states 1 and 2.
     */
    public byte slideState;
    /**
     * Four-frame bob cycle: phases 0 to 3 move the house up, down, down and up by one pixel, so
     * houseY goes 70, 69, 70, 71, 70 and returns to its start.
     */
    private byte bobPhase;

    /**
     * Image file names per equipment id minus one, loaded on page 8 and used to swap parts of the
     * preview sprite.
     */
    private String[] equipImgNames;
    /**
     * Full-screen background; when it is null, paint draws two rounded panels instead.
     */
    private Image coverImage;

    /**
     * Restarts the home animation at action 1, frame 0. advanceHomeAnim then plays it to its last
     * frame and falls back to action 2.
     */
    public final void playHomeAnimLeft() {
        if (homeAnim != null) {
            homeAnim.action = 1;
            homeAnim.resetFrame(0);
        }
    }

    /**
     * Same as playHomeAnimLeft, but with action 0.
     */
    public final void playHomeAnimRight() {
        if (homeAnim != null) {
            homeAnim.action = 0;
            homeAnim.resetFrame(0);
        }
    }

    /**
     * Steps the home animation one frame per call. Action 2 is never advanced. When the current
     * frame is the last of the action, the animation switches to action 2, frame 0, instead of
     * advancing; an action of 4 frames therefore shows frames 0, 1, 2 and 3 and then rests.
     */
    private void advanceHomeAnim() {
        if (homeAnim == null || homeAnim.action == 2) {
            return;
        }
        if (homeAnim.currentFrame == homeAnim.frameCountOf(homeAnim.action) - 1) {
            homeAnim.action = 2;
            homeAnim.resetFrame(0);
            return;
        }
        homeAnim.currentFrame++;
    }

    /**
     * Drops the cover, the house and both animations. enterPage reloads them the next time page 1
     * or page 8 is entered. The images are only unreferenced, left for the garbage collector.
     */
    public final void releaseImages() {
        if (coverImage != null) {
            coverImage = null;
        }
        if (houseImage != null) {
            houseImage = null;
        }
        if (homeAnim != null) {
            homeAnim = null;
        }
        if (roleAnim != null) {
            roleAnim = null;
        }
    }

    /**
     * Each row is {from page, key, to page}; key 8 (fire) and softLeftKey are the two navigation
     * keys that confirmItem and cancelItem look up.
     */
    public final void initNavTable() {
        // Reading the rows: confirm leads from page 3 to 4, 4 to 5 and 5 back to 1, and from 6 to
        // 7 and 7 back to 1. Cancel steps back from 5 to 4, 4 to 3 and 3 to 1, from 7 to 6 and 6
        // to 1, and from pages 2, 8, 9 and 13 to 1. Pages 1, 10, 11 and 12 have no rows, so
        // neither key moves away from them.
        navTable = null;
        navTable = new byte[14][];
        navTable[0] = new byte[]{2, KeyAction.softLeftKey, 1};
        navTable[1] = new byte[]{3, 8, 4};
        navTable[2] = new byte[]{4, 8, 5};
        navTable[3] = new byte[]{5, 8, 1};
        navTable[4] = new byte[]{5, KeyAction.softLeftKey, 4};
        navTable[5] = new byte[]{4, KeyAction.softLeftKey, 3};
        navTable[6] = new byte[]{3, KeyAction.softLeftKey, 1};
        navTable[7] = new byte[]{6, 8, 7};
        navTable[8] = new byte[]{7, 8, 1};
        navTable[9] = new byte[]{7, KeyAction.softLeftKey, 6};
        navTable[10] = new byte[]{6, KeyAction.softLeftKey, 1};
        navTable[11] = new byte[]{8, KeyAction.softLeftKey, 1};
        navTable[12] = new byte[]{9, KeyAction.softLeftKey, 1};
        navTable[13] = new byte[]{13, KeyAction.softLeftKey, 1};
    }

    /**
     * Starts on the home page with tab 1 highlighted and the hub touch layout (mode 2). The number
     * and icon images are loaded at once because every page draws them; pageReady stays false
     * until enterPage runs.
     */
    public GameScene() {
        this.tabGroup = 1;
        this.tabIndex = 1;
        this.pageType = 1;
        this.pageReady = false;
        initNavTable();
        TouchControls.setMode(2);
        loadNumberImages();
    }

    /**
     * Parses skill.txt once; later calls return at once because skillNames is set. Every table
     * uses the same end marker and separator, and the tables line up by skill id minus one.
     */
    private void loadSkillData() {
        if (skillNames != null) {
            return;
        }
        System.out.println("readSkillData()");
        String raw = RectUtil.readText("/txt/skill.txt");
        skillNames = RectUtil.parseStrings(raw, "skillName:", "end", "=");
        skillTypes = RectUtil.parseBytes(raw, "skillType:", "end", "=");
        skillRanges = RectUtil.parseBytes(raw, "skillRange:", "end", "=");
        skillNotes = RectUtil.parseStrings(raw, "skillNote:", "end", "=");
        skillMP = RectUtil.parseShorts(raw, "skillMP:", "end", "=");
    }

    /**
     * Loads item.txt once, guarded by itemNames; the five tables share the same indexing by item
     * id minus one.
     */
    public final void loadItemData() {
        if (itemNames != null) {
            return;
        }
        System.out.println("readItemData()");
        String raw = RectUtil.readText("/txt/item.txt");
        itemNames = RectUtil.parseStrings(raw, "itemName:", "end", "=");
        itemTypes = RectUtil.parseBytes(raw, "itemType:", "end", "=");
        itemNotes = RectUtil.parseStrings(raw, "itemNote:", "end", "=");
        itemBuyPrices = RectUtil.parseShorts(raw, "itemBuyPrice:", "end", "=");
        itemSellPrices = RectUtil.parseShorts(raw, "itemSellPrice:", "end", "=");
    }

    /**
     * Loaded once, guarded by equipNames. The equipName section is parsed twice, with "=" and ","
     * for the names and with "," for equipSlotTypes, so the slot numbers come from the same lines
     * as the names.
     */
    public final void loadEquipData() {
        if (equipNames != null) {
            return;
        }
        System.out.println("readEquipData()");
        String raw = RectUtil.readText("/txt/equip.txt");
        equipNames = RectUtil.parseStrings(raw, "equipName:", "end", "=", ",");
        equipSlotTypes = RectUtil.parseBytes(raw, "equipName:", "end", ",");
        equipTypes = RectUtil.parseBytes(raw, "equipType:", "end", "=");
        equipEffectNotes = RectUtil.parseStrings(raw, "equipEffectNote:", "end", "=");
        equipBuyPrices = RectUtil.parseShorts(raw, "equipBuyPrice:", "end", "=");
        equipSellPrices = RectUtil.parseShorts(raw, "equipSellPrice:", "end", "=");
    }

    /**
     * Precondition: loadEquipData has run and roles[roleIndex] exists. A role with null
     * allowedTypes may wear anything, so each pool row is copied whole. Otherwise a piece is kept
     * only when its equipTypes entry is in allowedTypes: pool row {3, 7}, where only the type of
     * piece 3 is allowed, gives {3}.
     */
    public final void buildEquipSlots() {
        if (roles[roleIndex].allowedTypes == null) {
            roleEquipOptions = new byte[GameData.roleEquips.length][];
            for (int i = 0; i < roleEquipOptions.length; i++) {
                ByteList list = new ByteList();
                for (int j = 0; GameData.roleEquips[i] != null && j < GameData.roleEquips[i].length; j++) {
                    list.add(GameData.roleEquips[i][j]);
                }
                roleEquipOptions[i] = list.toByteArray();
            }
            return;
        }
        roleEquipOptions = new byte[GameData.roleEquips.length][];
        for (int i = 0; i < roleEquipOptions.length; i++) {
            ByteList list = new ByteList();
            for (int j = 0; GameData.roleEquips[i] != null && j < GameData.roleEquips[i].length; j++) {
                // equipTypes is indexed by id minus one, so the pool must hold only ids of 1 or
                // more here.
                byte equipType = equipTypes[GameData.roleEquips[i][j] - 1];
                if (RectUtil.contains(roles[roleIndex].allowedTypes, equipType)) {
                    list.add(GameData.roleEquips[i][j]);
                }
            }
            roleEquipOptions[i] = list.toByteArray();
        }
    }

    /**
     * Reads item.txt again on every call, with no null guard like the other loaders; each rule
     * becomes one row of compoundItems or compoundEquips.
     */
    public final void loadCompoundData() {
        String raw = RectUtil.readText("/txt/item.txt");
        compoundItems = RectUtil.parseByteRows(raw, "compoundItem:", "end", "=");
        compoundEquips = RectUtil.parseByteRows(raw, "compoundEquip:", "end", "=");
    }

    /**
     * Fills shopEntries for the current shopMode. Buy modes 1 and 3 read the id list of shop
     * shopId, for example the section "itemShop2:" when shopId is 2, and pair each id with its buy
     * price; if the section is absent, shopEntries keeps its old value. Sell mode 2 lists every
     * bag row with its sell price, and sell mode 4 lists each distinct id in the equipment pool.
     * Then owned counts are refreshed and the cursor is pulled back onto the list.
     */
    public final void loadShopData() {
        if (GameMIDlet.self.debug) {
            System.out.println("\u8bfb\u53d6\u5546\u5e97\u6570\u636e");
        }
        if (shopMode == 1) {
            String raw = RectUtil.readText("/txt/shop.txt");
            short[] ids = RectUtil.parseShorts(raw, "itemShop" + shopId + ":", "end", "=");
            if (ids != null) {
                shopEntries = new short[ids.length][2];
                for (int i = 0; i < ids.length; i++) {
                    shopEntries[i][0] = ids[i];
                    // Needs loadItemData first, which enterPage runs for modes 1 and 2; the buy
                    // price table is indexed by id minus one.
                    shopEntries[i][1] = itemBuyPrices[shopEntries[i][0] - 1];
                }
            }
        } else if (shopMode == 3) {
            String raw = RectUtil.readText("/txt/shop.txt");
            short[] ids = RectUtil.parseShorts(raw, "equipShop" + shopId + ":", "end", "=");
            if (ids != null) {
                shopEntries = new short[ids.length][2];
                for (int i = 0; i < ids.length; i++) {
                    shopEntries[i][0] = ids[i];
                    shopEntries[i][1] = equipBuyPrices[shopEntries[i][0] - 1];
                }
            }
        } else if (shopMode == 2) {
            shopEntries = null;
            if (GameData.itemBag != null) {
                shopEntries = new short[GameData.itemBag.length][2];
                for (int i = 0; i < GameData.itemBag.length; i++) {
                    shopEntries[i][0] = GameData.itemBag[i][0];
                    // Ids past the sell price table keep price 0.
                    if (GameData.itemBag[i][0] - 1 < itemSellPrices.length) {
                        shopEntries[i][1] = itemSellPrices[GameData.itemBag[i][0] - 1];
                    }
                }
            }
        } else if (shopMode == 4) {
            shopEntries = null;
            Vector vector = new Vector();
            // Builds {id, tally} pairs: each positive pool entry either raises the tally of the
            // pair with the same id or starts a new pair with tally 1. Pool rows {5, 5} and {9}
            // give {5, 2} and {9, 1}.
            for (int i = 0; GameData.roleEquips != null && i < GameData.roleEquips.length; i++) {
                for (int j = 0; GameData.roleEquips[i] != null && j < GameData.roleEquips[i].length; j++) {
                    if (GameData.roleEquips[i][j] > 0) {
                        boolean found = false;
                        for (int k = 0; k < vector.size(); k++) {
                            short[] slot = (short[]) vector.elementAt(k);
                            if (slot[0] == GameData.roleEquips[i][j]) {
                                slot[1]++;
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            vector.addElement(new short[]{GameData.roleEquips[i][j], 1});
                        }
                    }
                }
            }
            // Only the ids are kept: column 1 of each row is replaced by the sell price, and the
            // number owned is recomputed in setOwnedCounts. With an empty pool, shopEntries stays
            // null.
            if (vector.size() > 0) {
                short[][] tmp = new short[vector.size()][2];
                vector.copyInto(tmp);
                shopEntries = new short[vector.size()][2];
                for (int i = 0; i < vector.size(); i++) {
                    shopEntries[i][0] = tmp[i][0];
                    shopEntries[i][1] = equipSellPrices[shopEntries[i][0] - 1];
                }
            }
        }
        setOwnedCounts(shopEntries);
        // After a sale the list can shrink: with 3 rows left and the cursor on row 4, the cursor
        // becomes 2. An empty but non-null list sets it to -1.
        if (shopEntries != null && shopCursor > shopEntries.length - 1) {
            shopCursor = (byte) (shopEntries.length - 1);
        }
        if (GameMIDlet.self.debug) {
            System.out.println("\u8bfb\u53d6\u5546\u5e97\u6570\u636e\u5b8c\u6bd5");
        }
    }

    /**
     * ownedCounts holds the counts owned: stack size for items, number of matching pieces in the
     * pool for equipment.
     */
    private void setOwnedCounts(short[][] entries) {
        if (entries == null) {
            return;
        }
        ownedCounts = new short[entries.length];
        // Item modes copy the stack count from the bag. With two bag rows for one id the last row
        // wins, and an id not in the bag stays 0.
        if (shopMode == 1 || shopMode == 2) {
            for (int i = 0; i < entries.length; i++) {
                for (int j = 0; GameData.itemBag != null && j < GameData.itemBag.length; j++) {
                    if (GameData.itemBag[j][0] == entries[i][0]) {
                        ownedCounts[i] = GameData.itemBag[j][1];
                    }
                }
            }
            return;
        }
        // Equipment modes count matching pieces in the single pool row for the piece's slot: an id
        // whose slot type is 2 is counted in roleEquips[1]. Pieces worn by roles are held in their
        // equipIds, not in the pool, so they are not counted.
        if (shopMode == 3 || shopMode == 4) {
            ownedCounts = new short[entries.length];
            for (int i = 0; i < entries.length; i++) {
                short pooled = 0;
                for (int j = 0; GameData.roleEquips != null && GameData.roleEquips[equipSlotTypes[entries[i][0] - 1] - 1] != null && j < GameData.roleEquips[equipSlotTypes[entries[i][0] - 1] - 1].length; j++) {
                    if (GameData.roleEquips[equipSlotTypes[entries[i][0] - 1] - 1][j] == entries[i][0]) {
                        pooled++;
                    }
                }
                ownedCounts[i] = pooled;
            }
        }
    }

    /**
     * Loads the white, red and blue digit strips, the cursor, the level and experience icons, the
     * skill, equipment, arrow and sign strips, and the attack and worn-marker icons. With cutImg,
     * each strip is sliced once into frames with Image.createImage and the strip is released;
     * without it, the strips are kept and cut at draw time with drawRegion.
     */
    private void loadNumberImages() {
        whiteNumber = RectUtil.loadImage("/sys/white_number_s.ps");
        if (GameMIDlet.self.cutImg) {
            whiteNumberFrames = new Image[11];
            for (int i = 0; i < 11; i++) {
                whiteNumberFrames[i] = Image.createImage(whiteNumber, i * 7, 0, 7, 7, Sprite.TRANS_NONE);
            }
            whiteNumber = null;
        }
        redNumber = RectUtil.loadImage("/sys/red_number_s.ps");
        if (GameMIDlet.self.cutImg) {
            redNumberFrames = new Image[11];
            for (int i = 0; i < 11; i++) {
                redNumberFrames[i] = Image.createImage(redNumber, i * 7, 0, 7, 7, Sprite.TRANS_NONE);
            }
            redNumber = null;
        }
        blueNumber = RectUtil.loadImage("/sys/blue_number_s.ps");
        if (GameMIDlet.self.cutImg) {
            blueNumberFrames = new Image[11];
            for (int i = 0; i < 11; i++) {
                blueNumberFrames[i] = Image.createImage(blueNumber, i * 7, 0, 7, 7, Sprite.TRANS_NONE);
            }
            blueNumber = null;
        }
        // The cursor is loaded only if it is missing, and is kept whole in both modes because many
        // calls draw it directly.
        if (cursorImage == null) {
            cursorImage = RectUtil.loadImage("/sys/cloudCursor.ps");
            cursorFrame = Image.createImage(cursorImage, 0, 0, cursorImage.getWidth(), cursorImage.getHeight(), Sprite.TRANS_MIRROR);
        }
        levelIcon = RectUtil.loadImage("/sys/lv.ps");
        expIcon = RectUtil.loadImage("/sys/exp.ps");
        skillIcon = RectUtil.loadImage("/sys/skill_icon.ps");
        if (GameMIDlet.self.cutImg) {
            skillIconFrames = new Image[3];
            for (int i = 0; i < 3; i++) {
                skillIconFrames[i] = Image.createImage(skillIcon, i * 13, 0, 13, 13, Sprite.TRANS_NONE);
            }
            skillIcon = null;
        }
        equipIcon = RectUtil.loadImage("/sys/equip_icon.ps");
        if (GameMIDlet.self.cutImg) {
            equipIconFrames = new Image[6];
            for (int i = 0; i < 6; i++) {
                equipIconFrames[i] = Image.createImage(equipIcon, i * 13, 0, 13, 13, Sprite.TRANS_NONE);
            }
            equipIcon = null;
        }
        arrowImage = RectUtil.loadImage("/sys/arrow.ps");
        if (GameMIDlet.self.cutImg) {
            arrowFrames = new Image[4];
            for (int i = 0; i < 2; i++) {
                arrowFrames[i] = Image.createImage(arrowImage, i * 11, 0, 11, 7, Sprite.TRANS_NONE);
            }
            // The two side arrows are both rotated copies of cell 0; cell 1 is used only as the
            // lower scroll hint.
            arrowFrames[2] = Image.createImage(arrowImage, 0, 0, 11, 7, Sprite.TRANS_ROT90);
            arrowFrames[3] = Image.createImage(arrowImage, 0, 0, 11, 7, Sprite.TRANS_ROT270);
            arrowImage = null;
        }
        addDelImage = RectUtil.loadImage("/sys/adddel.ps");
        if (GameMIDlet.self.cutImg) {
            addDelFrames = new Image[3];
            for (int i = 0; i < 3; i++) {
                addDelFrames[i] = Image.createImage(addDelImage, i * 7, 0, 7, 7, Sprite.TRANS_NONE);
            }
            addDelImage = null;
        }
        attackIcon = RectUtil.loadImage("/sys/atk.ps");
        equipUsingIcon = RectUtil.loadImage("/sys/equip_using.ps");
    }

    /**
     * Every role still without a head image gets the same default picture, and roles that have one
     * keep it. Repeated calls change nothing once all are set.
     */
    private void loadRoleHeadImages() {
        for (int i = 0; roles != null && i < roles.length; i++) {
            if (roles[i].iconImage == null) {
                roles[i].iconImage = RectUtil.loadImage("/sys/houzi.ps");
            }
        }
    }

    /**
     * Prepares the page in pageType: lazily loads the tables and images it needs, resets its
     * cursors and sets its list box. pageReady is false during the work so paint skips the
     * half-built page, and System.gc is requested before and after.
     */
    public final void enterPage() {
        System.gc();
        pageReady = false;
        // Example: with a 12-pixel character, skill columns are 15 + 48 + 10 = 73 pixels wide and
        // item columns 98, so a 240-pixel screen fits 3 skill columns and 2 item columns. The
        // shift by 2 multiplies the character width by four.
        skillColWidth = (short) (15 + (RectUtil.font.stringWidth("\u5b57") << 2) + 10);
        skillCols = (byte) (GameData.screenWidth / skillColWidth);
        itemColWidth = (short) (15 + (RectUtil.font.stringWidth("\u5b57") << 2) + 35);
        itemCols = (byte) (GameData.screenWidth / itemColWidth);

        switch (pageType) {
            case 1:
                loadRoleHeadImages();
                if (coverImage == null) {
                    coverImage = RectUtil.loadImage("/sys/cover2.ps");
                }
                if (houseImage == null) {
                    houseImage = RectUtil.loadImage("/sys/hou.ps");
                }
                // The subtraction binds before the shift, so this centres the house: a 240-wide
                // screen and a 120-wide image give 60.
                houseX = (short) (GameData.screenWidth - houseImage.getWidth() >> 1);
                houseY = 70;
                slideState = 0;
                bobPhase = 0;
                // The home animation is built once: its sprite library and images are loaded from
                // /sys/, cut into frames when cutSpLibImg is set, and the animation starts resting
                // in action 2.
                if (homeAnim == null) {
                    String imgDir = "/sys/";
                    String frameTex = "/sys/taozi.ani";
                    SpLib lib = new SpLib();
                    AnimPlayer anim = new AnimPlayer();
                    lib.load(frameTex);
                    lib.loadImages(imgDir);
                    if (GameMIDlet.self.cutSpLibImg) {
                        lib.cutAll();
                    }
                    anim.sprite = lib;
                    anim.action = 2;
                    anim.x = 120;
                    anim.y = 275;
                    anim.collisionKind = 1;
                    anim.resetFrame(0);
                    anim.visible = true;
                    homeAnim = anim;
                }
                break;

            case 2:
                loadRoleHeadImages();
                loadEquipData();
                if (infoPanel == null) {
                    infoPanel = RectUtil.loadImage("/sys/info_params.ps");
                }
                // Page 2 opens on the first role with the status panel showing.
                viewMode = 1;
                listCursor = 0;
                roleIndex = 0;
                listX = 30;
                listY = 150;
                listWidth = (short) (GameData.screenWidth - 20);
                listHeight = (short) (GameData.screenHeight - 105);
                scrollOffset = 0;
                break;

            case 3:
                loadRoleHeadImages();
                roleIndex = 0;
                listCursor = 0;
                break;

            case 4:
                loadRoleHeadImages();
                loadSkillData();
                // roleIndex is not reset here, so the skills come from the role last selected on
                // page 3.
                roleSkillIds = roles[roleIndex].skillIds;
                listX = 45;
                listY = 150;
                listWidth = (short) (GameData.screenWidth - 20);
                listHeight = 130;
                scrollOffset = 0;
                break;

            case 5:
                // Pages 5 and 7 only need head images; they read listCursor or itemCursor as pages
                // 4 and 6 left them.
                loadRoleHeadImages();
                break;

            case 6:
                // The item grid starts scrolled to the top; itemCursor keeps its old value.
                loadItemData();
                listX = 30;
                listY = 85;
                listWidth = (short) (GameData.screenWidth - 20);
                listHeight = 160;
                scrollOffset = 0;
                break;

            case 7:
                loadRoleHeadImages();
                break;

            case 8:
                loadEquipData();
                // Page 8 loads the part image names once and builds the preview sprite when it is
                // missing; cancelItem drops that sprite, so it is rebuilt here next time. The page
                // then opens on role 0, slot 0, in slot-selection mode.
                if (equipImgNames == null) {
                    String raw = RectUtil.readText("/txt/equip.txt");
                    equipImgNames = RectUtil.parseStrings(raw, "equipImg:", "end", "=");
                }
                if (roleAnim == null) {
                    SpLib lib = new SpLib();
                    roleAnim = new AnimPlayer();
                    lib.load("/battle/role/role1.ani");
                    lib.loadImages("/battle/role/");
                    if (GameMIDlet.self.cutSpLibImg) {
                        lib.cutAll();
                    }
                    roleAnim.sprite = lib;
                    roleAnim.action = 0;
                    roleAnim.x = (short) (GameData.screenWidth >> 1);
                    roleAnim.y = 120;
                    roleAnim.collisionKind = 1;
                    roleAnim.resetFrame(0);
                    roleAnim.visible = true;
                }
                loadRoleHeadImages();
                roleIndex = 0;
                slotCursor = 0;
                buildEquipSlots();
                viewMode = 6;
                listX = 50;
                listY = 150;
                listWidth = GameData.screenWidth;
                // Whole rows only: a 320-pixel screen and 20-pixel rows give (320 - 128) / 20 * 20
                // = 180.
                listHeight = (short) ((GameData.screenHeight - 128) / RectUtil.rowHeight * RectUtil.rowHeight);
                scrollOffset = 0;
                // The option box is five characters wide and three rows plus 6 pixels tall, placed
                // at x 80 or further left if that would overflow. A 12-pixel character gives descW
                // 60, and on a 128-wide screen descX becomes 128 - 60 - 5 = 63.
                descW = (short) (RectUtil.font.stringWidth("\u5b57") * 5);
                descH = (short) (RectUtil.rowHeight * 3 + 6);
                descX = (short) (GameData.screenWidth - descW - 5) > 80 ? (short) 80 : (short) (GameData.screenWidth - descW - 5);
                descY = 165;
                // Pulled up so the box's bottom edge stays on the screen.
                if (descY + descH > GameData.screenHeight) {
                    descY = (short) (GameData.screenHeight - descH);
                }
                descScroll = 0;
                break;

            case 9:
                if (staffLines == null) {
                    String raw = RectUtil.readText("/txt/story.txt");
                    // Staff and version text come from sections of the story file, split on CR LF
                    // and wrapped to the screen width less 10.
                    staffLines = RectUtil.wrapText(RectUtil.sectionText(raw, "staff:", "staffEnd"), "\r\n", GameData.screenWidth - 10);
                    versionLines = RectUtil.wrapText(RectUtil.sectionText(raw, "ver:", "verEnd"), "\r\n", GameData.screenWidth - 10);
                }
                // menuItems is built only on the first visit. With music allowed it has six
                // entries, with the music toggle at row 1; otherwise it has five.
                if (GameMIDlet.self.allowMusic) {
                    if (menuItems == null) {
                        menuItems = new String[]{"\u50a8\u5b58\u8fdb\u5ea6", "\u97f3\u4e50\u5f00\u5173", "\u8bbe\u7f6e\u6309\u952e", "\u5236\u4f5c\u4eba\u5458", "\u7248\u672c\u8bf4\u660e", "\u79bb\u5f00\u6e38\u620f"};
                        break;
                    }
                } else if (menuItems == null) {
                    menuItems = new String[]{"\u50a8\u5b58\u8fdb\u5ea6", "\u8bbe\u7f6e\u6309\u952e", "\u5236\u4f5c\u4eba\u5458", "\u7248\u672c\u8bf4\u660e", "\u79bb\u5f00\u6e38\u620f"};
                }
                break;

            case 10:
                // Equipment modes put the list 30 pixels lower than item modes to leave room for
                // the role portraits and comparison numbers. Both heights keep a bar and two text
                // lines free at the bottom, in whole rows. Other shop modes change no layout.
                if (shopMode != 1 && shopMode != 2) {
                    if (shopMode == 3 || shopMode == 4) {
                        loadEquipData();
                        listX = 5;
                        listY = (short) (RectUtil.font.getHeight() + 8 + 30);
                        listWidth = (short) (GameData.screenWidth - 5);
                        listHeight = (short) ((GameData.screenHeight - (RectUtil.font.getHeight() + 8 + 30 + (RectUtil.font.getHeight() << 1) + 8)) / RectUtil.rowHeight * RectUtil.rowHeight);
                        scrollOffset = 0;
                        break;
                    }
                } else {
                    loadItemData();
                    listX = 5;
                    listY = (short) (RectUtil.font.getHeight() + 8);
                    listWidth = (short) (GameData.screenWidth - 5);
                    listHeight = (short) ((GameData.screenHeight - (RectUtil.font.getHeight() + 8 + 30 + (RectUtil.font.getHeight() << 1) + 8)) / RectUtil.rowHeight * RectUtil.rowHeight);
                    scrollOffset = 0;
                }
                break;

            case 11:
                loadSkillData();
                // The list is built anew each time the page is entered.
                memberTypeIds = null;
                memberAffinities = null;
                // Mode 1 lists the candidates for the current chapter that are not yet in the
                // party. Chapter 3 uses row 2 and chapter 4 uses row 3; with unlock flag 25 those
                // rows are first replaced to add member 25.
                if (memberListMode == 1) {
                    if (GameData.chapter == 3) {
                        if (RectUtil.contains(GameData.unlockFlags, (byte) 25)) {
                            chapterMemberIds[2] = new byte[]{13, 14, 15, 16, 17, 18, 19, 20, 25};
                        }
                    } else if (GameData.chapter == 4 && RectUtil.contains(GameData.unlockFlags, (byte) 25)) {
                        chapterMemberIds[3] = new byte[]{13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25};
                    }
                    // Chapter 1 selects the empty row, so no member is listed and memberTypeIds
                    // stays null. The chapter must be 1 to 4 to stay inside the table.
                    byte[] allowed = chapterMemberIds[GameData.chapter - 1];
                    for (int i = 0; allowed != null && i < allowed.length; i++) {
                        if (!RectUtil.contains(GameData.partyTypeIds, allowed[i])) {
                            memberTypeIds = RectUtil.append(memberTypeIds, allowed[i]);
                            Role member = GameData.getRoleData(allowed[i]);
                            if (member != null) {
                                memberAffinities = RectUtil.append(memberAffinities, member.stats[17]);
                            } else {
                                memberAffinities = RectUtil.append(memberAffinities, 0);
                            }
                        }
                    }
                    if (memberTypeIds != null) {
                        memberInfoTexts = new String[memberTypeIds.length];
                        // Each entry pairs an index with parallel name and value arrays; a member
                        // with skills A and B gets the prefix, then A(value), the separator and
                        // B(value).
                        TextEntry[] entries = GameData.getSkillEntries(memberTypeIds);
                        for (int i = 0; i < memberInfoTexts.length; i++) {
                            memberInfoTexts[i] = "\u7b49\u7ea7" + entries[i].index + "\uff0c\u62e5\u6709\u6280\u80fd\uff1a";
                            for (int j = 0; j < entries[i].names.length; j++) {
                                if (j > 0) {
                                    memberInfoTexts[i] = memberInfoTexts[i] + "\uff0c";
                                }
                                memberInfoTexts[i] = memberInfoTexts[i] + entries[i].names[j] + "(" + entries[i].values[j] + ")";
                            }
                        }
                        // Restarts the ticker for the line under memberCursor. memberCursor itself
                        // is not reset here, so it must already lie inside the new list.
                        updateRoleScroll();
                    }
                } else if (memberListMode == 2) {
                    // Mode 2 lists the party as it is, skipping type id 1.
                    for (int i = 0; GameData.partyTypeIds != null && i < GameData.partyTypeIds.length; i++) {
                        if (GameData.partyTypeIds[i] != 1) {
                            memberTypeIds = RectUtil.append(memberTypeIds, GameData.partyTypeIds[i]);
                            Role member = GameData.getRoleData(GameData.partyTypeIds[i]);
                            if (member != null) {
                                memberAffinities = RectUtil.append(memberAffinities, member.stats[17]);
                            } else {
                                memberAffinities = RectUtil.append(memberAffinities, 0);
                            }
                        }
                    }
                    if (memberTypeIds != null) {
                        memberInfoTexts = new String[memberTypeIds.length];
                        TextEntry[] entries = GameData.getSkillEntries(memberTypeIds);
                        for (int i = 0; i < memberInfoTexts.length; i++) {
                            memberInfoTexts[i] = "\u7b49\u7ea7" + entries[i].index + "\uff0c\u62e5\u6709\u6280\u80fd\uff1a";
                            for (int j = 0; j < entries[i].names.length; j++) {
                                if (j > 0) {
                                    memberInfoTexts[i] = memberInfoTexts[i] + "\uff0c";
                                }
                                memberInfoTexts[i] = memberInfoTexts[i] + entries[i].names[j] + "(" + entries[i].values[j] + ")";
                            }
                        }
                        updateRoleScroll();
                    }
                }
                // The list starts below two font heights of header and ends above two more,
                // trimmed to whole rows.
                listX = 20;
                listY = (short) ((RectUtil.font.getHeight() << 1) + 16);
                listWidth = (short) (GameData.screenWidth - 40);
                listHeight = (short) ((GameData.screenHeight - (RectUtil.font.getHeight() << 2) - 16) / RectUtil.rowHeight * RectUtil.rowHeight);
                scrollOffset = 0;
                break;

            case 12:
                loadItemData();
                loadEquipData();
                // Compounding starts at stage 1 with no slot chosen; -1 marks an empty choice.
                compoundStage = 1;
                compoundSlotA = -1;
                compoundSlotB = -1;
                buildCompoundSlots();
                listX = 20;
                listY = (short) (RectUtil.font.getHeight() + 16);
                listWidth = (short) (GameData.screenWidth - 5);
                listHeight = (short) ((GameData.screenHeight - ((RectUtil.font.getHeight() << 1) + 16)) / RectUtil.rowHeight * RectUtil.rowHeight);
                scrollOffset = 0;
                break;
        }
        System.gc();
        pageReady = true;
    }

    /**
     * Draws one frame and updates state along the way: blinkOffset, the house slide and bob,
     * animation frames, scroll offsets that follow the cursors, the member ticker, the save banner
     * timer, and, on page 13, the countdown and the reward outcome.
     */
    public final void paint(Graphics g) {
        if (!visible) {
            return;
        }
        // With frames numbered 0, 1, 2 and so on, the offset flips at frames 0, 4 and 8, so it is
        // 3 for four frames and 0 for the next four.
        if (GameScreen.instance.frameCounter % 4 == 0) {
            blinkOffset = (blinkOffset == 0) ? (byte) 3 : 0;
        }
        if (coverImage != null) {
            g.drawImage(coverImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        } else {
            g.setColor(13290434);
            g.fillRoundRect(0, 0, GameData.screenWidth, 19, 8, 8);
            g.setColor(0);
            g.drawRoundRect(0, 0, GameData.screenWidth, 19, 8, 8);
            g.setColor(13290434);
            g.fillRoundRect(0, 21, GameData.screenWidth, GameData.screenHeight - 19, 8, 8);
            g.setColor(0);
            g.drawRoundRect(0, 21, GameData.screenWidth, GameData.screenHeight - 19, 8, 8);
        }
        // The hub layer is drawn under the page whenever tabGroup is 1 and the page id is 1 to 9.
        if (1 <= pageType && pageType <= 9 && tabGroup == 1) {
            // Worked slide with a 240 screen and a 120 image: from 60 the house moves to 70, 80
            // and on until 250 passes the edge, jumps to -120 in state 2, then moves right again
            // until it reaches 60 and stops there in state 0.
            if (slideState == 1 || slideState == 2) {
                houseX += 10;
                if (houseX > GameData.screenWidth) {
                    houseX = (short) (-houseImage.getWidth());
                    slideState = 2;
                } else if (slideState == 2 && houseX >= GameData.screenWidth - houseImage.getWidth() >> 1) {
                    slideState = 0;
                    houseX = (short) (GameData.screenWidth - houseImage.getWidth() >> 1);
                }
            }
            switch (bobPhase) {
                case 0:
                    --houseY;
                    break;
                case 1:
                case 2:
                    ++houseY;
                    break;
                case 3:
                    --houseY;
                    bobPhase = -1;
                    break;
            }
            ++bobPhase;
            g.drawImage(houseImage, houseX, houseY, Graphics.TOP | Graphics.LEFT);
            RectUtil.drawText(g, GameData.tabTitles[tabIndex - 1], houseX + 45, houseY + 40, 15425792, 16775065, Graphics.TOP | Graphics.HCENTER);
            // All six tabs step and draw the same home animation; advanceHomeAnim runs before
            // paint, so the frame shown is the new one.
            switch (tabIndex) {
                case 1:
                    if (homeAnim != null) {
                        advanceHomeAnim();
                        homeAnim.paint(g);
                        break;
                    }
                    break;
                case 2:
                    if (homeAnim != null) {
                        advanceHomeAnim();
                        homeAnim.paint(g);
                        break;
                    }
                    break;
                case 3:
                    if (homeAnim != null) {
                        advanceHomeAnim();
                        homeAnim.paint(g);
                        break;
                    }
                    break;
                case 4:
                    if (homeAnim != null) {
                        advanceHomeAnim();
                        homeAnim.paint(g);
                        break;
                    }
                    break;
                case 5:
                    if (homeAnim != null) {
                        advanceHomeAnim();
                        homeAnim.paint(g);
                        break;
                    }
                    break;
                case 6:
                    if (homeAnim != null) {
                        advanceHomeAnim();
                        homeAnim.paint(g);
                        break;
                    }
                    break;
            }
        }

        // Everything below needs the data that enterPage loaded for this page.
        if (pageReady) {
            switch (pageType) {
                case 1: {
                    // Role rows start at y 170 and are rowHeight (47) apart.
                    for (int i = 0; roles != null && i < roles.length; i++) {
                        drawRoleEntry(g, roles[i], 20, 170 + i * rowHeight);
                    }
                    drawCoinBar(g, GameData.screenWidth - 60, GameData.screenHeight - 40);
                    break;
                }
                case 2: {
                    drawRoleEntry(g, roles[roleIndex], 20, 85);
                    if (viewMode == 1) {
                        g.drawImage(infoPanel, listX + 20, listY, Graphics.TOP | Graphics.LEFT);
                        byte fh = (byte) RectUtil.font.getHeight();
                        if (GameMIDlet.self.cutImg) {
                            // Five stat values right-aligned at listX + 75, one every 14 pixels:
                            // attack, defence, speed, luck and magic.
                            RectUtil.drawNumber(g, roles[roleIndex].getAttackPower(), listX + 75, listY + 2, whiteNumberFrames, 7, Graphics.TOP | Graphics.RIGHT);
                            RectUtil.drawNumber(g, roles[roleIndex].getDefense(), listX + 75, listY + 2 + 14, whiteNumberFrames, 7, Graphics.TOP | Graphics.RIGHT);
                            RectUtil.drawNumber(g, roles[roleIndex].getSpeedStat(), listX + 75, listY + 2 + 28, whiteNumberFrames, 7, Graphics.TOP | Graphics.RIGHT);
                            RectUtil.drawNumber(g, roles[roleIndex].getLuckStat(), listX + 75, listY + 2 + 42, whiteNumberFrames, 7, Graphics.TOP | Graphics.RIGHT);
                            RectUtil.drawNumber(g, roles[roleIndex].getMagicStat(), listX + 75, listY + 2 + 56, whiteNumberFrames, 7, Graphics.TOP | Graphics.RIGHT);
                        } else {
                            RectUtil.drawNumber(g, roles[roleIndex].getAttackPower(), listX + 75, listY + 2, whiteNumber, 7, 7, Graphics.TOP | Graphics.RIGHT);
                            RectUtil.drawNumber(g, roles[roleIndex].getDefense(), listX + 75, listY + 2 + 14, whiteNumber, 7, 7, Graphics.TOP | Graphics.RIGHT);
                            RectUtil.drawNumber(g, roles[roleIndex].getSpeedStat(), listX + 75, listY + 2 + 28, whiteNumber, 7, 7, Graphics.TOP | Graphics.RIGHT);
                            RectUtil.drawNumber(g, roles[roleIndex].getLuckStat(), listX + 75, listY + 2 + 42, whiteNumber, 7, 7, Graphics.TOP | Graphics.RIGHT);
                            RectUtil.drawNumber(g, roles[roleIndex].getMagicStat(), listX + 75, listY + 2 + 56, whiteNumber, 7, 7, Graphics.TOP | Graphics.RIGHT);
                        }
                        // Slot icons and worn names are spaced by the font height; an empty slot
                        // shows only its icon.
                        for (int i = 0; i < 5; i++) {
                            if (GameMIDlet.self.cutImg) {
                                g.drawImage(equipIconFrames[i], listX + 82, listY + i * fh, Graphics.TOP | Graphics.LEFT);
                            } else {
                                g.drawRegion(equipIcon, i * 13, 0, 13, 13, Sprite.TRANS_NONE, listX + 82, listY + i * fh, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                        g.setColor(0);
                        for (int i = 0; i < 5; i++) {
                            if (roles[roleIndex].equipIds[i] > 0) {
                                g.setColor(16775391);
                                g.drawString(equipNames[roles[roleIndex].equipIds[i] - 1], listX + 97, listY - 1 + i * fh, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                        // Next and previous role hints, each drawn only when another role exists
                        // in that direction. Screens wider than 128 put them at y 40, others at y
                        // 32.
                        if (GameData.screenWidth > 128) {
                            if (roleIndex < roles.length - 1) {
                                if (GameMIDlet.self.cutImg) {
                                    g.drawImage(arrowFrames[2], 64 + blinkOffset, 40, Graphics.HCENTER | Graphics.VCENTER);
                                } else {
                                    g.drawRegion(arrowImage, 0, 0, 11, 7, Sprite.TRANS_ROT90, 64 + blinkOffset, 40, Graphics.HCENTER | Graphics.VCENTER);
                                }
                            }
                            if (roleIndex > 0) {
                                if (GameMIDlet.self.cutImg) {
                                    g.drawImage(arrowFrames[3], 8 + blinkOffset, 40, Graphics.HCENTER | Graphics.VCENTER);
                                } else {
                                    g.drawRegion(arrowImage, 0, 0, 11, 7, Sprite.TRANS_ROT270, 8 + blinkOffset, 40, Graphics.HCENTER | Graphics.VCENTER);
                                }
                            }
                        } else {
                            if (roleIndex < roles.length - 1) {
                                if (GameMIDlet.self.cutImg) {
                                    g.drawImage(arrowFrames[2], 64 + blinkOffset, 32, Graphics.HCENTER | Graphics.VCENTER);
                                } else {
                                    g.drawRegion(arrowImage, 0, 0, 11, 7, Sprite.TRANS_ROT90, 64 + blinkOffset, 32, Graphics.HCENTER | Graphics.VCENTER);
                                }
                            }
                            if (roleIndex > 0) {
                                if (GameMIDlet.self.cutImg) {
                                    g.drawImage(arrowFrames[3], 8 + blinkOffset, 32, Graphics.HCENTER | Graphics.VCENTER);
                                } else {
                                    g.drawRegion(arrowImage, 0, 0, 11, 7, Sprite.TRANS_ROT270, 8 + blinkOffset, 32, Graphics.HCENTER | Graphics.VCENTER);
                                }
                            }
                        }
                    }
                    break;
                }
                case 3: {
                    for (int i = 0; roles != null && i < roles.length; i++) {
                        drawRoleEntry(g, roles[i], 10, 120 + i * rowHeight);
                    }
                    if (GameMIDlet.self.cutImg) {
                        // Cursor to the right of the role picture, on the row of roleIndex.
                        g.drawImage(cursorFrame, 42 + blinkOffset, 120 + roleIndex * rowHeight, Graphics.TOP | Graphics.LEFT);
                    } else {
                        g.drawRegion(cursorImage, 0, 0, cursorImage.getWidth(), cursorImage.getHeight(), Sprite.TRANS_MIRROR, 42 + blinkOffset, 120 + roleIndex * rowHeight, Graphics.TOP | Graphics.LEFT);
                    }
                    break;
                }
                case 4: {
                    drawRoleEntry(g, roles[roleIndex], 10, 85);
                    if (roleSkillIds != null) {
                        drawTitleBar(g, 0, GameData.screenHeight - RectUtil.font.getHeight() - 8);
                        savedClipX = (short) g.getClipX();
                        savedClipY = (short) g.getClipY();
                        savedClipW = (short) g.getClipWidth();
                        savedClipH = (short) g.getClipHeight();
                        g.setClip(listX, listY, listWidth, listHeight);
                        // 让光标所在行保持在可见区域内
                        int row = listY + listCursor / skillCols * RectUtil.rowHeight + scrollOffset;
                        // Scrolls in whole rows, with 10 pixels of margin at the bottom. Example:
                        // listY 150, listHeight 130, rows of 20, 2 columns, offset 0. Cursor 14 is
                        // on row 7, so row is 150 + 140 = 290, and 290 + 10 exceeds 280 by exactly
                        // one row, making the offset -20. Back on cursor 0, row is 130, 20 above
                        // listY, so the offset returns to 0.
                        if (row < listY) {
                            if ((listY - row) % RectUtil.rowHeight > 0) {
                                scrollOffset += RectUtil.rowHeight * ((listY - row) / RectUtil.rowHeight + 1);
                            } else {
                                scrollOffset += RectUtil.rowHeight * ((listY - row) / RectUtil.rowHeight);
                            }
                        } else if (row + 10 > listY + listHeight) {
                            if ((row + 10 - listY - listHeight) % RectUtil.rowHeight > 0) {
                                scrollOffset -= RectUtil.rowHeight * ((row + 10 - listY - listHeight) / RectUtil.rowHeight + 1);
                            } else {
                                scrollOffset -= RectUtil.rowHeight * ((row + 10 - listY - listHeight) / RectUtil.rowHeight);
                            }
                        }
                        // Rows are drawn at unscrolled positions; the translation applies the
                        // offset and the clip hides rows outside the box.
                        g.translate(0, scrollOffset);
                        int i = 0;
                        while (roleSkillIds != null && i < roleSkillIds.length) {
                            if (listCursor == i) {
                                g.setColor(highlightColor);
                            } else {
                                g.setColor(0);
                            }
                            // Icon cell by skill type; a skill of any other type gets no icon.
                            if (skillTypes[roleSkillIds[i] - 1] == 1) {
                                if (GameMIDlet.self.cutImg) {
                                    g.drawImage(skillIconFrames[2], listX + i % skillCols * skillColWidth, listY + 2 + i / skillCols * RectUtil.rowHeight, Graphics.TOP | Graphics.LEFT);
                                } else {
                                    g.drawRegion(skillIcon, 26, 0, 13, 13, Sprite.TRANS_NONE, listX + i % skillCols * skillColWidth, listY + 2 + i / skillCols * RectUtil.rowHeight, Graphics.TOP | Graphics.LEFT);
                                }
                            } else if (skillTypes[roleSkillIds[i] - 1] == 2) {
                                if (GameMIDlet.self.cutImg) {
                                    g.drawImage(skillIconFrames[0], listX + i % skillCols * skillColWidth, listY + 2 + i / skillCols * RectUtil.rowHeight, Graphics.TOP | Graphics.LEFT);
                                } else {
                                    g.drawRegion(skillIcon, 0, 0, 13, 13, Sprite.TRANS_NONE, listX + i % skillCols * skillColWidth, listY + 2 + i / skillCols * RectUtil.rowHeight, Graphics.TOP | Graphics.LEFT);
                                }
                            } else if (skillTypes[roleSkillIds[i] - 1] == 3) {
                                if (GameMIDlet.self.cutImg) {
                                    g.drawImage(skillIconFrames[1], listX + i % skillCols * skillColWidth, listY + 2 + i / skillCols * RectUtil.rowHeight, Graphics.TOP | Graphics.LEFT);
                                } else {
                                    g.drawRegion(skillIcon, 13, 0, 13, 13, Sprite.TRANS_NONE, listX + i % skillCols * skillColWidth, listY + 2 + i / skillCols * RectUtil.rowHeight, Graphics.TOP | Graphics.LEFT);
                                }
                            }
                            // The cursor entry is outlined with drawText, the others drawn plain
                            // in black.
                            if (listCursor == i) {
                                RectUtil.drawText(g, skillNames[roleSkillIds[i] - 1], listX + 15 + i % skillCols * skillColWidth, listY + i / skillCols * RectUtil.rowHeight, highlightColor, outlineColor, Graphics.TOP | Graphics.LEFT);
                            } else {
                                g.setColor(0);
                                g.drawString(skillNames[roleSkillIds[i] - 1], listX + 15 + i % skillCols * skillColWidth, listY + i / skillCols * RectUtil.rowHeight, Graphics.TOP | Graphics.LEFT);
                            }
                            ++i;
                        }
                        // The translation is undone before the clip is restored; otherwise the
                        // arrows and text below would be drawn shifted.
                        g.translate(0, -scrollOffset);
                        g.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
                        if (scrollOffset < 0) {
                            if (GameMIDlet.self.cutImg) {
                                g.drawImage(arrowFrames[0], listX + listWidth / 2, listY - 8 + blinkOffset, Graphics.TOP | Graphics.LEFT);
                            } else {
                                g.drawRegion(arrowImage, 0, 0, 11, 7, Sprite.TRANS_NONE, listX + listWidth / 2 - listX / 2, listY - 8 + blinkOffset, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                        // Hidden rows lie below when the rounded-up row count times the row
                        // height, plus the offset, exceeds the box: 15 skills in 2 columns make 8
                        // rows, and 160 - 20 = 140 > 130, so the arrow shows.
                        if (roleSkillIds != null && (roleSkillIds.length / skillCols + (roleSkillIds.length % skillCols == 0 ? 0 : 1)) * RectUtil.rowHeight + scrollOffset > listHeight) {
                            if (GameMIDlet.self.cutImg) {
                                g.drawImage(arrowFrames[1], listX + listWidth / 2, listY + listHeight + blinkOffset, Graphics.TOP | Graphics.HCENTER);
                            } else {
                                g.drawRegion(arrowImage, 11, 0, 11, 7, Sprite.TRANS_NONE, listX + listWidth / 2, listY + listHeight + blinkOffset, Graphics.TOP | Graphics.HCENTER);
                            }
                        }
                        // Shows the note of the skill under the cursor at the bottom and its cost
                        // in a badge just above the bottom bar.
                        if (roleSkillIds != null && listCursor >= 0) {
                            g.setColor(0);
                            g.drawString(skillNotes[roleSkillIds[listCursor] - 1], 6, GameData.screenHeight - 4, Graphics.BOTTOM | Graphics.LEFT);
                            drawMpBadge(g, skillMP[roleSkillIds[listCursor] - 1], GameData.screenWidth - 50, GameData.screenHeight - RectUtil.font.getHeight() - 8 - 18);
                        }
                    }
                    break;
                }
                case 5: {
                    drawTitleBar(g, 0, 0);
                    g.setColor(0);
                    // The title joins the name of the skill chosen on page 4, still at listCursor,
                    // with fixed text.
                    g.drawString(skillNames[roleSkillIds[listCursor] - 1] + "\u5bf9\u8c01\u4f7f\u7528\uff1f", 8, 4, Graphics.TOP | Graphics.LEFT);
                    int yBase = RectUtil.font.getHeight() + 8;
                    for (int i = 0; roles != null && i < roles.length; i++) {
                        drawRoleEntry(g, roles[i], 10, yBase + i * rowHeight);
                    }
                    // Range 1 draws one cursor, on targetRole; range 2 draws one beside every
                    // role; any other range draws none.
                    if (skillRanges[roleSkillIds[listCursor] - 1] == 1) {
                        if (GameMIDlet.self.cutImg) {
                            g.drawImage(cursorFrame, 42 + blinkOffset, yBase + 6 + targetRole * rowHeight, Graphics.TOP | Graphics.LEFT);
                        } else {
                            g.drawRegion(cursorImage, 0, 0, 19, 11, Sprite.TRANS_MIRROR, 42 + blinkOffset, yBase + 6 + targetRole * rowHeight, Graphics.TOP | Graphics.LEFT);
                        }
                    } else if (skillRanges[roleSkillIds[listCursor] - 1] == 2) {
                        for (int i = 0; roles != null && i < roles.length; i++) {
                            if (GameMIDlet.self.cutImg) {
                                g.drawImage(cursorFrame, 42 + blinkOffset, yBase + 6 + i * rowHeight, Graphics.TOP | Graphics.LEFT);
                            } else {
                                g.drawRegion(cursorImage, 0, 0, cursorImage.getWidth(), cursorImage.getHeight(), Sprite.TRANS_MIRROR, 42 + blinkOffset, yBase + 6 + i * rowHeight, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                    }
                    break;
                }
                case 6: {
                    drawTitleBar(g, 0, GameData.screenHeight - RectUtil.font.getHeight() - 8);
                    // With an empty bag, only the bottom bar is drawn.
                    if (GameData.itemBag != null) {
                        savedClipX = (short) g.getClipX();
                        savedClipY = (short) g.getClipY();
                        savedClipW = (short) g.getClipWidth();
                        savedClipH = (short) g.getClipHeight();
                        g.setClip(listX, listY, listWidth, listHeight);
                        // Same whole-row scrolling as the skill grid, following itemCursor
                        // instead.
                        int row = listY + itemCursor / itemCols * RectUtil.rowHeight + scrollOffset;
                        if (row < listY) {
                            if ((listY - row) % RectUtil.rowHeight > 0) {
                                scrollOffset += RectUtil.rowHeight * ((listY - row) / RectUtil.rowHeight + 1);
                            } else {
                                scrollOffset += RectUtil.rowHeight * ((listY - row) / RectUtil.rowHeight);
                            }
                        } else if (row + 10 > listY + listHeight) {
                            if ((row + 10 - listY - listHeight) % RectUtil.rowHeight > 0) {
                                scrollOffset -= RectUtil.rowHeight * ((row + 10 - listY - listHeight) / RectUtil.rowHeight + 1);
                            } else {
                                scrollOffset -= RectUtil.rowHeight * ((row + 10 - listY - listHeight) / RectUtil.rowHeight);
                            }
                        }
                        g.translate(0, scrollOffset);
                        int i = 0;
                        while (GameData.itemBag != null && i < GameData.itemBag.length) {
                            if (GameMIDlet.self.cutImg) {
                                g.drawImage(equipIconFrames[5], listX + i % itemCols * itemColWidth, listY + 2 + i / itemCols * RectUtil.rowHeight, Graphics.TOP | Graphics.LEFT);
                            } else {
                                g.drawRegion(equipIcon, 65, 0, 13, 13, Sprite.TRANS_NONE, listX + i % itemCols * itemColWidth, listY + 2 + i / itemCols * RectUtil.rowHeight, Graphics.TOP | Graphics.LEFT);
                            }
                            // An id past the name table gets a fixed fallback label instead of a
                            // name and count.
                            if (GameData.itemBag[i][0] <= itemNames.length) {
                                if (itemCursor == i) {
                                    RectUtil.drawText(g, itemNames[GameData.itemBag[i][0] - 1], listX + 15 + i % itemCols * itemColWidth, listY + i / itemCols * RectUtil.rowHeight, highlightColor, outlineColor, Graphics.TOP | Graphics.LEFT);
                                } else {
                                    g.setColor(0);
                                    g.drawString(itemNames[GameData.itemBag[i][0] - 1], listX + 15 + i % itemCols * itemColWidth, listY + i / itemCols * RectUtil.rowHeight, Graphics.TOP | Graphics.LEFT);
                                }
                                // The count follows the name and the sign cell, starting 10 pixels
                                // after the end of the name.
                                if (GameMIDlet.self.cutImg) {
                                    g.drawImage(addDelFrames[2], listX + 15 + i % itemCols * itemColWidth + RectUtil.font.stringWidth(itemNames[GameData.itemBag[i][0] - 1]), listY + 5 + i / itemCols * RectUtil.rowHeight, Graphics.TOP | Graphics.LEFT);
                                } else {
                                    g.drawRegion(addDelImage, 14, 0, 7, 7, Sprite.TRANS_NONE, listX + 15 + i % itemCols * itemColWidth + RectUtil.font.stringWidth(itemNames[GameData.itemBag[i][0] - 1]), listY + 5 + i / itemCols * RectUtil.rowHeight, Graphics.TOP | Graphics.LEFT);
                                }
                                if (GameMIDlet.self.cutImg) {
                                    RectUtil.drawNumber(g, GameData.itemBag[i][1], listX + 15 + i % itemCols * itemColWidth + RectUtil.font.stringWidth(itemNames[GameData.itemBag[i][0] - 1]) + 10, listY + 5 + i / itemCols * RectUtil.rowHeight, whiteNumberFrames, 7, Graphics.TOP | Graphics.LEFT);
                                } else {
                                    RectUtil.drawNumber(g, GameData.itemBag[i][1], listX + 15 + i % itemCols * itemColWidth + RectUtil.font.stringWidth(itemNames[GameData.itemBag[i][0] - 1]) + 10, listY + 5 + i / itemCols * RectUtil.rowHeight, whiteNumber, 7, 7, Graphics.TOP | Graphics.LEFT);
                                }
                            } else {
                                g.drawString("\u672a\u77e5\u7269\u54c1", listX + 15 + i % itemCols * itemColWidth, listY + i / itemCols * RectUtil.rowHeight, Graphics.TOP | Graphics.LEFT);
                            }
                            ++i;
                        }
                        g.translate(0, -scrollOffset);
                        g.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
                        if (scrollOffset < 0) {
                            if (GameMIDlet.self.cutImg) {
                                g.drawImage(arrowFrames[0], listX + listWidth / 2, listY - 8 + blinkOffset, Graphics.TOP | Graphics.LEFT);
                            } else {
                                g.drawRegion(arrowImage, 0, 0, 11, 7, Sprite.TRANS_NONE, listX + listWidth / 2, listY - 8 + blinkOffset, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                        if ((GameData.itemBag == null ? 0 : (GameData.itemBag.length / itemCols + (GameData.itemBag.length % itemCols == 0 ? 0 : 1)) * RectUtil.rowHeight + scrollOffset) > listHeight) {
                            if (GameMIDlet.self.cutImg) {
                                g.drawImage(arrowFrames[1], listX + listWidth / 2, listY + listHeight + blinkOffset, Graphics.TOP | Graphics.LEFT);
                            } else {
                                g.drawRegion(arrowImage, 11, 0, 11, 7, Sprite.TRANS_NONE, listX + listWidth / 2 - listX / 2, listY + listHeight + blinkOffset, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                        g.setColor(0);
                        // The note needs the cursor inside the bag and the id inside the note
                        // table.
                        if (GameData.itemBag != null && itemCursor < GameData.itemBag.length && GameData.itemBag[itemCursor][0] <= itemNotes.length) {
                            g.drawString(itemNotes[GameData.itemBag[itemCursor][0] - 1], 7, GameData.screenHeight - 4, Graphics.BOTTOM | Graphics.LEFT);
                        }
                    }
                    break;
                }
                case 7: {
                    drawTitleBar(g, 0, 0);
                    g.setColor(0);
                    // The title joins the name of the item under itemCursor with fixed text; the
                    // cursor below marks targetRole.
                    g.drawString(itemNames[GameData.itemBag[itemCursor][0] - 1] + "\u5bf9\u8c01\u4f7f\u7528\uff1f", 8, 4, Graphics.TOP | Graphics.LEFT);
                    int yBase = RectUtil.font.getHeight() + 120;
                    for (int i = 0; roles != null && i < roles.length; i++) {
                        drawRoleEntry(g, roles[i], 10, yBase + i * rowHeight);
                    }
                    if (GameMIDlet.self.cutImg) {
                        g.drawImage(cursorFrame, 42 + blinkOffset, yBase + 6 + targetRole * rowHeight, Graphics.TOP | Graphics.LEFT);
                    } else {
                        g.drawRegion(cursorImage, 0, 0, cursorImage.getWidth(), cursorImage.getHeight(), Sprite.TRANS_MIRROR, 42 + blinkOffset, yBase + 6 + targetRole * rowHeight, Graphics.TOP | Graphics.LEFT);
                    }
                    break;
                }
                case 8: {
                    // The preview sprite advances one frame per paint.
                    roleAnim.advanceFrame();
                    roleAnim.paint(g);
                    drawTitleBar(g, 0, GameData.screenHeight - RectUtil.font.getHeight() - 8);
                    // Four 12-pixel cells of the attack icon strip, each placed beside one of the
                    // four numbers drawn next.
                    g.drawRegion(attackIcon, 0, 0, 12, 12, Sprite.TRANS_NONE, 50, 115, Graphics.TOP | Graphics.LEFT);
                    g.drawRegion(attackIcon, 12, 0, 12, 12, Sprite.TRANS_NONE, 50, 130, Graphics.TOP | Graphics.LEFT);
                    g.drawRegion(attackIcon, 24, 0, 12, 12, Sprite.TRANS_NONE, 104, 115, Graphics.TOP | Graphics.LEFT);
                    g.drawRegion(attackIcon, 36, 0, 12, 12, Sprite.TRANS_NONE, 104, 130, Graphics.TOP | Graphics.LEFT);
                    if (GameMIDlet.self.cutImg) {
                        RectUtil.drawNumber(g, roles[roleIndex].getAttackPower(), 68, 117, whiteNumberFrames, 7, Graphics.TOP | Graphics.LEFT);
                        RectUtil.drawNumber(g, roles[roleIndex].getSpeedStat(), 68, 133, whiteNumberFrames, 7, Graphics.TOP | Graphics.LEFT);
                        RectUtil.drawNumber(g, roles[roleIndex].getDefense(), 120, 117, whiteNumberFrames, 7, Graphics.TOP | Graphics.LEFT);
                        RectUtil.drawNumber(g, roles[roleIndex].getLuckStat(), 120, 133, whiteNumberFrames, 7, Graphics.TOP | Graphics.LEFT);
                    } else {
                        RectUtil.drawNumber(g, roles[roleIndex].getAttackPower(), 68, 117, whiteNumber, 7, 7, Graphics.TOP | Graphics.LEFT);
                        RectUtil.drawNumber(g, roles[roleIndex].getSpeedStat(), 68, 133, whiteNumber, 7, 7, Graphics.TOP | Graphics.LEFT);
                        RectUtil.drawNumber(g, roles[roleIndex].getDefense(), 120, 117, whiteNumber, 7, 7, Graphics.TOP | Graphics.LEFT);
                        RectUtil.drawNumber(g, roles[roleIndex].getLuckStat(), 120, 133, whiteNumber, 7, 7, Graphics.TOP | Graphics.LEFT);
                    }
                    savedClipX = (short) g.getClipX();
                    savedClipY = (short) g.getClipY();
                    savedClipW = (short) g.getClipWidth();
                    savedClipH = (short) g.getClipHeight();
                    // Follows slotCursor in whole rows like the other lists.
                    int row = listY + slotCursor * RectUtil.rowHeight + scrollOffset;
                    if (row < listY) {
                        if ((listY - row) % RectUtil.rowHeight > 0) {
                            scrollOffset += RectUtil.rowHeight * ((listY - row) / RectUtil.rowHeight + 1);
                        } else {
                            scrollOffset += RectUtil.rowHeight * ((listY - row) / RectUtil.rowHeight);
                        }
                    } else if (row + 10 > listY + listHeight) {
                        if ((row + 10 - listY - listHeight) % RectUtil.rowHeight > 0) {
                            scrollOffset -= RectUtil.rowHeight * ((row + 10 - listY - listHeight) / RectUtil.rowHeight + 1);
                        } else {
                            scrollOffset -= RectUtil.rowHeight * ((row + 10 - listY - listHeight) / RectUtil.rowHeight);
                        }
                    }
                    g.setClip(listX, listY, listWidth, listHeight);
                    g.translate(0, scrollOffset);
                    for (int i = 0; i < 5; i++) {
                        if (GameMIDlet.self.cutImg) {
                            g.drawImage(equipIconFrames[i], listX, listY + i * RectUtil.rowHeight, Graphics.TOP | Graphics.LEFT);
                        } else {
                            g.drawRegion(equipIcon, i * 13, 0, 13, 13, Sprite.TRANS_NONE, listX, listY + i * RectUtil.rowHeight, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    g.setColor(0);
                    for (int i = 0; i < 5; i++) {
                        if (roles[roleIndex].equipIds[i] > 0) {
                            g.setColor(16775391);
                            g.drawString(equipNames[roles[roleIndex].equipIds[i] - 1], listX + 17, listY + i * RectUtil.rowHeight - 1, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    g.translate(0, -scrollOffset);
                    g.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
                    if (scrollOffset < 0) {
                        if (GameMIDlet.self.cutImg) {
                            g.drawImage(arrowFrames[0], listX + listWidth / 2, listY - 8 + blinkOffset, Graphics.TOP | Graphics.LEFT);
                        } else {
                            g.drawRegion(arrowImage, 0, 0, 11, 7, Sprite.TRANS_NONE, listX + listWidth / 2, listY - 8 + blinkOffset, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    // The slot list always has five rows.
                    if (5 * RectUtil.rowHeight + scrollOffset > listHeight) {
                        if (GameMIDlet.self.cutImg) {
                            g.drawImage(arrowFrames[1], listX + listWidth / 2, listY + listHeight + blinkOffset, Graphics.TOP | Graphics.LEFT);
                        } else {
                            g.drawRegion(arrowImage, 11, 0, 11, 7, Sprite.TRANS_NONE, listX + listWidth / 2, listY + listHeight + blinkOffset, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    // Mode 6 shows the cursor on the slot and the effect note of the worn piece;
                    // mode 7 shows stat changes and the option picker.
                    if (viewMode == 6) {
                        g.setColor(0);
                        if (roles[roleIndex].equipIds != null && slotCursor < roles[roleIndex].equipIds.length) {
                            g.drawImage(cursorImage, listX + blinkOffset, listY + slotCursor * RectUtil.rowHeight + scrollOffset, Graphics.TOP | Graphics.RIGHT);
                            if (roles[roleIndex].equipIds[slotCursor] > 0) {
                                g.drawString(equipEffectNotes[roles[roleIndex].equipIds[slotCursor] - 1], 6, GameData.screenHeight - 4, Graphics.BOTTOM | Graphics.LEFT);
                            }
                        }
                        if (GameData.screenWidth > 128) {
                            if (roleIndex < roles.length - 1) {
                                if (GameMIDlet.self.cutImg) {
                                    g.drawImage(arrowFrames[2], 64 + blinkOffset, 35, Graphics.HCENTER | Graphics.VCENTER);
                                } else {
                                    g.drawRegion(arrowImage, 0, 0, 11, 7, Sprite.TRANS_ROT90, 64 + blinkOffset, 35, Graphics.HCENTER | Graphics.VCENTER);
                                }
                            }
                            if (roleIndex > 0) {
                                if (GameMIDlet.self.cutImg) {
                                    g.drawImage(arrowFrames[3], 8 + blinkOffset, 35, Graphics.HCENTER | Graphics.VCENTER);
                                } else {
                                    g.drawRegion(arrowImage, 0, 0, 11, 7, Sprite.TRANS_ROT270, 8 + blinkOffset, 35, Graphics.HCENTER | Graphics.VCENTER);
                                }
                            }
                        } else {
                            if (roleIndex < roles.length - 1) {
                                if (GameMIDlet.self.cutImg) {
                                    g.drawImage(arrowFrames[2], 64 + blinkOffset, 27, Graphics.HCENTER | Graphics.VCENTER);
                                } else {
                                    g.drawRegion(arrowImage, 0, 0, 11, 7, Sprite.TRANS_ROT90, 64 + blinkOffset, 27, Graphics.HCENTER | Graphics.VCENTER);
                                }
                            }
                            if (roleIndex > 0) {
                                if (GameMIDlet.self.cutImg) {
                                    g.drawImage(arrowFrames[3], 8 + blinkOffset, 27, Graphics.HCENTER | Graphics.VCENTER);
                                } else {
                                    g.drawRegion(arrowImage, 0, 0, 11, 7, Sprite.TRANS_ROT270, 8 + blinkOffset, 27, Graphics.HCENTER | Graphics.VCENTER);
                                }
                            }
                        }
                    } else if (viewMode == 7) {
                        savedClipX = (short) g.getClipX();
                        savedClipY = (short) g.getClipY();
                        savedClipW = (short) g.getClipWidth();
                        savedClipH = (short) g.getClipHeight();
                        // Bonuses of the worn piece, 0 for an empty slot. The new values stay 0
                        // when optionCursor is 0, so unequipping shows a pure loss. Example: a
                        // worn attack bonus of 8 against an option with 12 draws a blue 4;
                        // unequipping draws a red 8.
                        int orgAtk = roles[roleIndex].equipIds[slotCursor] == 0 ? 0 : GameData.getAtkBonus(roles[roleIndex].equipIds[slotCursor]);
                        int orgDef = roles[roleIndex].equipIds[slotCursor] == 0 ? 0 : GameData.getDefBonus(roles[roleIndex].equipIds[slotCursor]);
                        int orgSpd = roles[roleIndex].equipIds[slotCursor] == 0 ? 0 : GameData.getSpdBonus(roles[roleIndex].equipIds[slotCursor]);
                        int orgMag = roles[roleIndex].equipIds[slotCursor] == 0 ? 0 : GameData.getMagBonus(roles[roleIndex].equipIds[slotCursor]);
                        int newAtk = 0, newDef = 0, newSpd = 0, newMag = 0;
                        if (optionCursor > 0) {
                            newAtk = optionCursor == 0 ? 0 : GameData.getAtkBonus(roleEquipOptions[slotCursor][optionCursor - 1]);
                            newDef = optionCursor == 0 ? 0 : GameData.getDefBonus(roleEquipOptions[slotCursor][optionCursor - 1]);
                            newSpd = optionCursor == 0 ? 0 : GameData.getSpdBonus(roleEquipOptions[slotCursor][optionCursor - 1]);
                            newMag = optionCursor == 0 ? 0 : GameData.getMagBonus(roleEquipOptions[slotCursor][optionCursor - 1]);
                        }
                        if (newAtk - orgAtk > 0) {
                            if (GameMIDlet.self.cutImg) {
                                g.drawImage(addDelFrames[0], 72, 125, Graphics.TOP | Graphics.RIGHT);
                                RectUtil.drawNumber(g, newAtk - orgAtk, 72, 125, blueNumberFrames, 7, Graphics.TOP | Graphics.LEFT);
                            } else {
                                g.drawRegion(addDelImage, 0, 0, 7, 7, Sprite.TRANS_NONE, 72, 125, Graphics.TOP | Graphics.RIGHT);
                                RectUtil.drawNumber(g, newAtk - orgAtk, 72, 125, blueNumber, 7, 7, Graphics.TOP | Graphics.LEFT);
                            }
                        } else if (newAtk - orgAtk < 0) {
                            if (GameMIDlet.self.cutImg) {
                                g.drawImage(addDelFrames[1], 72, 125, Graphics.TOP | Graphics.RIGHT);
                                RectUtil.drawNumber(g, orgAtk - newAtk, 72, 125, redNumberFrames, 7, Graphics.TOP | Graphics.LEFT);
                            } else {
                                g.drawRegion(addDelImage, 7, 0, 7, 7, Sprite.TRANS_NONE, 72, 125, Graphics.TOP | Graphics.RIGHT);
                                RectUtil.drawNumber(g, orgAtk - newAtk, 72, 125, redNumber, 7, 7, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                        if (newDef - orgDef > 0) {
                            if (GameMIDlet.self.cutImg) {
                                g.drawImage(addDelFrames[0], 72, 141, Graphics.TOP | Graphics.RIGHT);
                                RectUtil.drawNumber(g, newDef - orgDef, 72, 141, blueNumberFrames, 7, Graphics.TOP | Graphics.LEFT);
                            } else {
                                g.drawRegion(addDelImage, 0, 0, 7, 7, Sprite.TRANS_NONE, 72, 141, Graphics.TOP | Graphics.RIGHT);
                                RectUtil.drawNumber(g, newDef - orgDef, 72, 141, blueNumber, 7, 7, Graphics.TOP | Graphics.LEFT);
                            }
                        } else if (newDef - orgDef < 0) {
                            if (GameMIDlet.self.cutImg) {
                                g.drawImage(addDelFrames[1], 72, 141, Graphics.TOP | Graphics.RIGHT);
                                RectUtil.drawNumber(g, orgDef - newDef, 72, 141, redNumberFrames, 7, Graphics.TOP | Graphics.LEFT);
                            } else {
                                g.drawRegion(addDelImage, 7, 0, 7, 7, Sprite.TRANS_NONE, 72, 141, Graphics.TOP | Graphics.RIGHT);
                                RectUtil.drawNumber(g, orgDef - newDef, 72, 141, redNumber, 7, 7, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                        if (newSpd - orgSpd > 0) {
                            if (GameMIDlet.self.cutImg) {
                                g.drawImage(addDelFrames[0], 123, 125, Graphics.TOP | Graphics.RIGHT);
                                RectUtil.drawNumber(g, newSpd - orgSpd, 124, 125, blueNumberFrames, 7, Graphics.TOP | Graphics.LEFT);
                            } else {
                                g.drawRegion(addDelImage, 0, 0, 7, 7, Sprite.TRANS_NONE, 123, 125, Graphics.TOP | Graphics.RIGHT);
                                RectUtil.drawNumber(g, newSpd - orgSpd, 124, 125, blueNumber, 7, 7, Graphics.TOP | Graphics.LEFT);
                            }
                        } else if (newSpd - orgSpd < 0) {
                            if (GameMIDlet.self.cutImg) {
                                g.drawImage(addDelFrames[1], 123, 125, Graphics.TOP | Graphics.RIGHT);
                                RectUtil.drawNumber(g, orgSpd - newSpd, 124, 125, redNumberFrames, 7, Graphics.TOP | Graphics.LEFT);
                            } else {
                                g.drawRegion(addDelImage, 7, 0, 7, 7, Sprite.TRANS_NONE, 123, 125, Graphics.TOP | Graphics.RIGHT);
                                RectUtil.drawNumber(g, orgSpd - newSpd, 124, 125, redNumber, 7, 7, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                        if (newMag - orgMag > 0) {
                            if (GameMIDlet.self.cutImg) {
                                g.drawImage(addDelFrames[0], 123, 141, Graphics.TOP | Graphics.RIGHT);
                                RectUtil.drawNumber(g, newMag - orgMag, 124, 141, blueNumberFrames, 7, Graphics.TOP | Graphics.LEFT);
                            } else {
                                g.drawRegion(addDelImage, 0, 0, 7, 7, Sprite.TRANS_NONE, 123, 141, Graphics.TOP | Graphics.RIGHT);
                                RectUtil.drawNumber(g, newMag - orgMag, 124, 141, blueNumber, 7, 7, Graphics.TOP | Graphics.LEFT);
                            }
                        } else if (newMag - orgMag < 0) {
                            if (GameMIDlet.self.cutImg) {
                                g.drawImage(addDelFrames[1], 123, 141, Graphics.TOP | Graphics.RIGHT);
                                RectUtil.drawNumber(g, orgMag - newMag, 124, 141, redNumberFrames, 7, Graphics.TOP | Graphics.LEFT);
                            } else {
                                g.drawRegion(addDelImage, 7, 0, 7, 7, Sprite.TRANS_NONE, 123, 141, Graphics.TOP | Graphics.RIGHT);
                                RectUtil.drawNumber(g, orgMag - newMag, 124, 141, redNumber, 7, 7, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                        // Option box: row 0 holds the unequip entry, then one row per piece the
                        // role may wear.
                        g.setColor(13421755);
                        g.fillRoundRect(descX, descY, descW, descH, 4, 4);
                        g.setColor(0);
                        g.drawRoundRect(descX, descY, descW, descH, 4, 4);
                        g.setClip(descX, descY, descW, descH);
                        // Same whole-row scrolling, with the cursor height as the bottom margin.
                        row = descY + optionCursor * RectUtil.rowHeight + descScroll;
                        if (row < descY) {
                            if ((descY - row) % RectUtil.rowHeight > 0) {
                                descScroll += RectUtil.rowHeight * ((descY - row) / RectUtil.rowHeight + 1);
                            } else {
                                descScroll += RectUtil.rowHeight * ((descY - row) / RectUtil.rowHeight);
                            }
                        } else if (row + cursorImage.getHeight() > descY + descH) {
                            if ((row + cursorImage.getHeight() - descY - descH) % RectUtil.rowHeight > 0) {
                                descScroll -= RectUtil.rowHeight * ((row + cursorImage.getHeight() - descY - descH) / RectUtil.rowHeight + 1);
                            } else {
                                descScroll -= RectUtil.rowHeight * ((row + cursorImage.getHeight() - descY - descH) / RectUtil.rowHeight);
                            }
                        }
                        g.translate(0, descScroll);
                        g.setColor(0);
                        g.drawString("\u5378\u4e0b", descX + 5, descY + 3, Graphics.TOP | Graphics.LEFT);
                        for (int i = 0; roleEquipOptions != null && roleEquipOptions[slotCursor] != null && i < roleEquipOptions[slotCursor].length; i++) {
                            g.drawString(equipNames[roleEquipOptions[slotCursor][i] - 1], descX + 5, descY + 3 + (i + 1) * RectUtil.rowHeight, Graphics.TOP | Graphics.LEFT);
                        }
                        g.translate(0, -descScroll);
                        // The clip is restored before the cursor is drawn because the cursor sits
                        // left of descX, outside the box; the temporary translation keeps it on
                        // the scrolled row.
                        g.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
                        g.translate(0, descScroll);
                        g.drawImage(cursorImage, descX + blinkOffset, descY + 6 + optionCursor * RectUtil.rowHeight, Graphics.TOP | Graphics.RIGHT);
                        g.translate(0, -descScroll);
                        if (descScroll < 0) {
                            if (GameMIDlet.self.cutImg) {
                                g.drawImage(arrowFrames[0], descX + descW / 2, descY - 8 + blinkOffset, Graphics.TOP | Graphics.HCENTER);
                            } else {
                                g.drawRegion(arrowImage, 0, 0, 11, 7, Sprite.TRANS_NONE, descX + descW / 2, descY - 8 + blinkOffset, Graphics.TOP | Graphics.HCENTER);
                            }
                        }
                        // Row count is the number of options plus the row-0 entry.
                        if ((roleEquipOptions[slotCursor] == null ? 0 : roleEquipOptions[slotCursor].length + 1) * RectUtil.rowHeight + descScroll > descH) {
                            if (GameMIDlet.self.cutImg) {
                                g.drawImage(arrowFrames[1], descX + descW / 2, descY + descH - 2 + blinkOffset, Graphics.TOP | Graphics.HCENTER);
                            } else {
                                g.drawRegion(arrowImage, 11, 0, 11, 7, Sprite.TRANS_NONE, descX + descW / 2, descY + descH - 2 + blinkOffset, Graphics.TOP | Graphics.HCENTER);
                            }
                        }
                        g.setColor(0);
                        // The bottom line repeats the row-0 label, or shows the effect note of the
                        // chosen piece if it lies inside the option list.
                        if (optionCursor == 0) {
                            g.drawString("\u5378\u4e0b", 6, GameData.screenHeight - 4, Graphics.BOTTOM | Graphics.LEFT);
                        } else if (optionCursor > 0) {
                            if (roleEquipOptions != null && roleEquipOptions[slotCursor] != null && optionCursor <= roleEquipOptions[slotCursor].length) {
                                g.drawString(equipEffectNotes[roleEquipOptions[slotCursor][optionCursor - 1] - 1], 6, GameData.screenHeight - 4, Graphics.BOTTOM | Graphics.LEFT);
                            }
                        }
                    }
                    break;
                }
                case 9: {
                    if (pageMode == 0) {
                        // Centres the menu below a 20-pixel top: a 320 screen, 6 items and a
                        // 16-pixel font give sy = (300 - 96) / 2 + 20 = 122.
                        short sy = (short) ((GameData.screenHeight - 20 - menuItems.length * RectUtil.font.getHeight()) / 2 + 20);
                        for (int i = 0; menuItems != null && i < menuItems.length; i++) {
                            if (i == settingsCursor) {
                                RectUtil.drawText(g, menuItems[i], GameData.screenWidth / 2, sy + i * RectUtil.font.getHeight(), highlightColor, outlineColor, Graphics.TOP | Graphics.HCENTER);
                            } else {
                                g.setColor(0);
                                g.drawString(menuItems[i], GameData.screenWidth / 2, sy + i * RectUtil.font.getHeight(), Graphics.TOP | Graphics.HCENTER);
                            }
                            // The on/off word is placed a few characters right of the centre, on
                            // row 1.
                            if (GameMIDlet.self.allowMusic) {
                                g.setColor(0);
                                g.drawString(GameMIDlet.self.playMusic ? "\u5f00" : "\u5173", GameData.screenWidth / 2 + RectUtil.font.stringWidth("\u58f0\u97f3\u5f00"), sy + 1 * RectUtil.font.getHeight(), Graphics.TOP | Graphics.HCENTER);
                            }
                        }
                        if (cursorImage != null) {
                            // The cursor is right-anchored just left of the centred text on the
                            // selected row.
                            g.drawImage(cursorImage, GameData.screenWidth / 2 - RectUtil.font.stringWidth("\u50a8\u5b58") + blinkOffset, sy + settingsCursor * RectUtil.font.getHeight() + 3, Graphics.TOP | Graphics.RIGHT);
                        }
                        // The banner image is loaded on first use and released when the timer runs
                        // out; a saveTimer of 30 keeps it on for 30 frames.
                        if (saveOk) {
                            if (saveBarImg == null) {
                                saveBarImg = RectUtil.loadImage("/sys/savebar_ok.ps");
                            }
                            if (saveBarImg != null) {
                                g.drawImage(saveBarImg, GameData.screenWidth / 2, GameData.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                            }
                            if (--saveTimer <= 0) {
                                saveOk = false;
                                saveBarImg = null;
                            }
                        }
                    } else if (pageMode == 1) {
                        // Staff lines alternate highlight and black, from a start point centred as
                        // if the block were six rows tall.
                        short sy = (short) ((GameData.screenHeight - 20 - 6 * RectUtil.rowHeight) / 2 + 20);
                        for (int i = 0; i < staffLines.length; i++) {
                            if (i % 2 == 0) {
                                g.setColor(highlightColor);
                            } else {
                                g.setColor(0);
                            }
                            g.drawString(staffLines[i], GameData.screenWidth / 2, sy + RectUtil.rowHeight * i, Graphics.TOP | Graphics.HCENTER);
                        }
                    } else if (pageMode == 2) {
                        for (int i = 0; i < versionLines.length; i++) {
                            g.setColor(0);
                            g.drawString(versionLines[i], GameData.screenWidth / 2, GameData.screenHeight / 2 + RectUtil.font.getHeight() * i, Graphics.BASELINE | Graphics.HCENTER);
                        }
                    }
                    break;
                }
                case 10: {
                    drawTitleBar(g, 0, 0);
                    drawTitleBar(g, 0, GameData.screenHeight - RectUtil.font.getHeight() - 8);
                    int yBase = RectUtil.font.getHeight() + 8;
                    g.setColor(0);
                    if (title != null) {
                        g.drawString(title, 9, 3, Graphics.TOP | Graphics.LEFT);
                    }
                    // Equipment modes show each role's portrait 55 pixels apart with two stat
                    // icons, where the comparison numbers are drawn later.
                    if (shopMode == 3 || shopMode == 4) {
                        for (int i = 0; i < roles.length; i++) {
                            if (roles[i].image != null) {
                                g.drawRegion(roles[i].image, 0, 0, roles[i].cellWidth, roles[i].cellHeight, Sprite.TRANS_NONE, 8 + i * 55, yBase - 3, Graphics.TOP | Graphics.LEFT);
                            }
                            g.drawRegion(attackIcon, 0, 0, 12, 12, Sprite.TRANS_NONE, 24 + i * 55, yBase - 1, Graphics.TOP | Graphics.LEFT);
                            g.drawRegion(attackIcon, 12, 0, 12, 12, Sprite.TRANS_NONE, 24 + i * 55, yBase + 15, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    drawCoinBar(g, GameData.screenWidth - 60, 3);
                    // Without entries, only the bars, the title and the coin box are drawn.
                    if (shopEntries == null) {
                        break;
                    }
                    savedClipX = (short) g.getClipX();
                    savedClipY = (short) g.getClipY();
                    savedClipW = (short) g.getClipWidth();
                    savedClipH = (short) g.getClipHeight();
                    g.setClip(listX, listY, listWidth, listHeight);
                    // Same whole-row scrolling, with a 12-pixel bottom margin.
                    int row = listY + shopCursor * RectUtil.rowHeight + scrollOffset;
                    if (row < listY) {
                        if ((listY - row) % RectUtil.rowHeight > 0) {
                            scrollOffset += RectUtil.rowHeight * ((listY - row) / RectUtil.rowHeight + 1);
                        } else {
                            scrollOffset += RectUtil.rowHeight * ((listY - row) / RectUtil.rowHeight);
                        }
                    } else if (row + 12 > listY + listHeight) {
                        if ((row + 12 - listY - listHeight) % RectUtil.rowHeight > 0) {
                            scrollOffset -= RectUtil.rowHeight * ((row + 12 - listY - listHeight) / RectUtil.rowHeight + 1);
                        } else {
                            scrollOffset -= RectUtil.rowHeight * ((row + 12 - listY - listHeight) / RectUtil.rowHeight);
                        }
                    }
                    g.translate(0, scrollOffset);
                    int i = 0;
                    while (shopEntries != null && i < shopEntries.length) {
                        if (i == shopCursor) {
                            g.setColor(highlightColor);
                        } else {
                            g.setColor(0);
                        }
                        // Item modes use the item icon and equipment modes the slot icon of each
                        // piece; the sell modes add the owned count after the name.
                        if (shopMode == 1) {
                            if (GameMIDlet.self.cutImg) {
                                g.drawImage(equipIconFrames[5], 9, listY + 3 + i * RectUtil.rowHeight, Graphics.TOP | Graphics.LEFT);
                            } else {
                                g.drawRegion(equipIcon, 65, 0, 13, 13, Sprite.TRANS_NONE, 9, listY + 3 + i * RectUtil.rowHeight, Graphics.TOP | Graphics.LEFT);
                            }
                            if (i == shopCursor) {
                                RectUtil.drawText(g, itemNames[shopEntries[i][0] - 1], 28, listY + i * RectUtil.rowHeight, highlightColor, outlineColor, Graphics.TOP | Graphics.LEFT);
                            } else {
                                g.setColor(0);
                                g.drawString(itemNames[shopEntries[i][0] - 1], 28, listY + i * RectUtil.rowHeight, Graphics.TOP | Graphics.LEFT);
                            }
                        } else if (shopMode == 2) {
                            if (GameMIDlet.self.cutImg) {
                                g.drawImage(equipIconFrames[5], 9, listY + 3 + i * RectUtil.rowHeight, Graphics.TOP | Graphics.LEFT);
                            } else {
                                g.drawRegion(equipIcon, 65, 0, 13, 13, Sprite.TRANS_NONE, 9, listY + 3 + i * RectUtil.rowHeight, Graphics.TOP | Graphics.LEFT);
                            }
                            if (shopEntries[i][0] - 1 < itemNames.length) {
                                if (i == shopCursor) {
                                    RectUtil.drawText(g, itemNames[shopEntries[i][0] - 1], 28, listY + i * RectUtil.rowHeight, highlightColor, outlineColor, Graphics.TOP | Graphics.LEFT);
                                } else {
                                    g.setColor(0);
                                    g.drawString(itemNames[shopEntries[i][0] - 1], 28, listY + i * RectUtil.rowHeight, Graphics.TOP | Graphics.LEFT);
                                }
                                if (GameMIDlet.self.cutImg) {
                                    g.drawImage(addDelFrames[2], 30 + RectUtil.font.stringWidth(itemNames[shopEntries[i][0] - 1]), listY + 5 + i * RectUtil.rowHeight, Graphics.TOP | Graphics.LEFT);
                                } else {
                                    g.drawRegion(addDelImage, 14, 0, 7, 7, Sprite.TRANS_NONE, 30 + RectUtil.font.stringWidth(itemNames[shopEntries[i][0] - 1]), listY + 5 + i * RectUtil.rowHeight, Graphics.TOP | Graphics.LEFT);
                                }
                                if (GameMIDlet.self.cutImg) {
                                    RectUtil.drawNumber(g, ownedCounts[i], 30 + RectUtil.font.stringWidth(itemNames[shopEntries[i][0] - 1]) + 10, listY + 6 + i * RectUtil.rowHeight, whiteNumberFrames, 7, Graphics.TOP | Graphics.LEFT);
                                } else {
                                    RectUtil.drawNumber(g, ownedCounts[i], 30 + RectUtil.font.stringWidth(itemNames[shopEntries[i][0] - 1]) + 10, listY + 6 + i * RectUtil.rowHeight, whiteNumber, 7, 7, Graphics.TOP | Graphics.LEFT);
                                }
                            }
                        } else if (shopMode == 3) {
                            if (GameMIDlet.self.cutImg) {
                                g.drawImage(equipIconFrames[equipSlotTypes[shopEntries[i][0] - 1] - 1], 9, listY + 3 + i * RectUtil.rowHeight, Graphics.TOP | Graphics.LEFT);
                            } else {
                                g.drawRegion(equipIcon, (equipSlotTypes[shopEntries[i][0] - 1] - 1) * 13, 0, 13, 13, Sprite.TRANS_NONE, 9, listY + 3 + i * RectUtil.rowHeight, Graphics.TOP | Graphics.LEFT);
                            }
                            if (i == shopCursor) {
                                RectUtil.drawText(g, equipNames[shopEntries[i][0] - 1], 28, listY + i * RectUtil.rowHeight, highlightColor, outlineColor, Graphics.TOP | Graphics.LEFT);
                            } else {
                                g.setColor(0);
                                g.drawString(equipNames[shopEntries[i][0] - 1], 28, listY + i * RectUtil.rowHeight, Graphics.TOP | Graphics.LEFT);
                            }
                        } else if (shopMode == 4) {
                            if (GameMIDlet.self.cutImg) {
                                g.drawImage(equipIconFrames[equipSlotTypes[shopEntries[i][0] - 1] - 1], 9, listY + 3 + i * RectUtil.rowHeight, Graphics.TOP | Graphics.LEFT);
                                g.drawImage(addDelFrames[2], 30 + RectUtil.font.stringWidth(equipNames[shopEntries[i][0] - 1]), listY + 5 + i * RectUtil.rowHeight, Graphics.TOP | Graphics.LEFT);
                                RectUtil.drawNumber(g, ownedCounts[i], 30 + RectUtil.font.stringWidth(equipNames[shopEntries[i][0] - 1]) + 10, listY + 6 + i * RectUtil.rowHeight, whiteNumberFrames, 7, Graphics.TOP | Graphics.LEFT);
                            } else {
                                g.drawRegion(equipIcon, (equipSlotTypes[shopEntries[i][0] - 1] - 1) * 13, 0, 13, 13, Sprite.TRANS_NONE, 9, listY + 3 + i * RectUtil.rowHeight, Graphics.TOP | Graphics.LEFT);
                                g.drawRegion(addDelImage, 14, 0, 7, 7, Sprite.TRANS_NONE, 30 + RectUtil.font.stringWidth(equipNames[shopEntries[i][0] - 1]), listY + 5 + i * RectUtil.rowHeight, Graphics.TOP | Graphics.LEFT);
                                RectUtil.drawNumber(g, ownedCounts[i], 30 + RectUtil.font.stringWidth(equipNames[shopEntries[i][0] - 1]) + 10, listY + 6 + i * RectUtil.rowHeight, whiteNumber, 7, 7, Graphics.TOP | Graphics.LEFT);
                            }
                            if (i == shopCursor) {
                                RectUtil.drawText(g, equipNames[shopEntries[i][0] - 1], 28, listY + i * RectUtil.rowHeight, highlightColor, outlineColor, Graphics.TOP | Graphics.LEFT);
                            } else {
                                g.setColor(0);
                                g.drawString(equipNames[shopEntries[i][0] - 1], 28, listY + i * RectUtil.rowHeight, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                        ++i;
                    }
                    // Quantity selector on the cursor row: side arrows around buyCount, drawn
                    // before the translation is undone so it scrolls with that row.
                    if (GameMIDlet.self.cutImg) {
                        g.drawImage(arrowFrames[3], GameData.screenWidth - 36, listY + 4 + shopCursor * RectUtil.rowHeight, Graphics.TOP | Graphics.LEFT);
                        g.drawImage(arrowFrames[2], GameData.screenWidth - 15, listY + 4 + shopCursor * RectUtil.rowHeight, Graphics.TOP | Graphics.LEFT);
                        RectUtil.drawNumber(g, buyCount, GameData.screenWidth - 18, listY + 6 + shopCursor * RectUtil.rowHeight, whiteNumberFrames, 7, Graphics.TOP | Graphics.RIGHT);
                    } else {
                        g.drawRegion(arrowImage, 0, 0, 11, 7, Sprite.TRANS_ROT270, GameData.screenWidth - 36, listY + 4 + shopCursor * RectUtil.rowHeight, Graphics.TOP | Graphics.LEFT);
                        g.drawRegion(arrowImage, 0, 0, 11, 7, Sprite.TRANS_ROT90, GameData.screenWidth - 15, listY + 4 + shopCursor * RectUtil.rowHeight, Graphics.TOP | Graphics.LEFT);
                        RectUtil.drawNumber(g, buyCount, GameData.screenWidth - 18, listY + 6 + shopCursor * RectUtil.rowHeight, whiteNumber, 7, 7, Graphics.TOP | Graphics.RIGHT);
                    }
                    g.translate(0, -scrollOffset);
                    g.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
                    if (scrollOffset < 0) {
                        if (GameMIDlet.self.cutImg) {
                            g.drawImage(arrowFrames[0], GameData.screenWidth / 2, listY - 5 + blinkOffset, Graphics.TOP | Graphics.HCENTER);
                        } else {
                            g.drawRegion(arrowImage, 0, 0, 11, 7, Sprite.TRANS_NONE, GameData.screenWidth / 2, listY - 5 + blinkOffset, Graphics.TOP | Graphics.HCENTER);
                        }
                    }
                    // Hidden rows lie below when all rows, shifted by the offset, overflow the
                    // box.
                    if (shopEntries.length * RectUtil.rowHeight + scrollOffset > listHeight) {
                        if (GameMIDlet.self.cutImg) {
                            g.drawImage(arrowFrames[1], GameData.screenWidth / 2, listY + listHeight + blinkOffset, Graphics.TOP | Graphics.HCENTER);
                        } else {
                            g.drawRegion(arrowImage, 11, 0, 11, 7, Sprite.TRANS_NONE, GameData.screenWidth / 2, listY + listHeight + blinkOffset, Graphics.TOP | Graphics.HCENTER);
                        }
                    }
                    g.setColor(0);
                    if (shopMode == 1 || shopMode == 2) {
                        // Item modes: a price of 0 or less adds a fixed suffix to the note, and
                        // buy mode adds the owned count in brackets after it.
                        if (confirmState == 0 && shopEntries[shopCursor][0] - 1 < itemNotes.length) {
                            if (shopEntries[shopCursor][1] > 0) {
                                g.drawString(itemNotes[shopEntries[shopCursor][0] - 1], 7, GameData.screenHeight - 4, Graphics.BOTTOM | Graphics.LEFT);
                            } else {
                                g.drawString(itemNotes[shopEntries[shopCursor][0] - 1] + "(\u975e\u5356\u54c1)", 7, GameData.screenHeight - 4, Graphics.BOTTOM | Graphics.LEFT);
                            }
                            if (shopMode == 1 && ownedCounts[shopCursor] > 0) {
                                g.drawString("(" + ownedCounts[shopCursor] + ")", 7 + RectUtil.font.stringWidth(itemNotes[shopEntries[shopCursor][0] - 1]), GameData.screenHeight - 4, Graphics.BOTTOM | Graphics.LEFT);
                            }
                        }
                    } else if (shopMode == 3 || shopMode == 4) {
                        if (confirmState == 0) {
                            g.drawString(equipEffectNotes[shopEntries[shopCursor][0] - 1], 7, GameData.screenHeight - 4, Graphics.BOTTOM | Graphics.LEFT);
                            if (shopMode == 3 && ownedCounts[shopCursor] > 0) {
                                g.drawString("(" + ownedCounts[shopCursor] + ")", 7 + RectUtil.font.stringWidth(equipEffectNotes[shopEntries[shopCursor][0] - 1]), GameData.screenHeight - 4, Graphics.BOTTOM | Graphics.LEFT);
                            }
                        }
                        // For each role allowed to wear the piece under the cursor, compares it
                        // with what the role wears in the same slot. A worn marker appears when it
                        // is already worn, beside attack if the piece has an attack bonus and
                        // beside defence otherwise. Example: worn attack 5 and piece attack 9 draw
                        // a blue 4 in that role's column.
                        for (int i2 = 0; roles != null && i2 < roles.length; i2++) {
                            byte equipType = equipTypes[shopEntries[shopCursor][0] - 1];
                            if (roles[i2].allowedTypes == null || RectUtil.contains(roles[i2].allowedTypes, equipType)) {
                                int orgAtk = roles[i2].equipIds[equipSlotTypes[shopEntries[shopCursor][0] - 1] - 1] == 0 ? 0 : GameData.getAtkBonus(roles[i2].equipIds[equipSlotTypes[shopEntries[shopCursor][0] - 1] - 1]);
                                int orgDef = roles[i2].equipIds[equipSlotTypes[shopEntries[shopCursor][0] - 1] - 1] == 0 ? 0 : GameData.getDefBonus(roles[i2].equipIds[equipSlotTypes[shopEntries[shopCursor][0] - 1] - 1]);
                                int newAtk = GameData.getAtkBonus(shopEntries[shopCursor][0]);
                                int newDef = GameData.getDefBonus(shopEntries[shopCursor][0]);
                                if (shopEntries[shopCursor][0] == roles[i2].equipIds[equipSlotTypes[shopEntries[shopCursor][0] - 1] - 1]) {
                                    if (newAtk > 0) {
                                        g.drawImage(equipUsingIcon, 38 + i2 * 55, yBase, Graphics.TOP | Graphics.LEFT);
                                    } else {
                                        g.drawImage(equipUsingIcon, 38 + i2 * 55, yBase + 15, Graphics.TOP | Graphics.LEFT);
                                    }
                                }
                                if (newAtk - orgAtk > 0) {
                                    if (GameMIDlet.self.cutImg) {
                                        g.drawImage(addDelFrames[0], 38 + i2 * 55, yBase + 1, Graphics.TOP | Graphics.LEFT);
                                        RectUtil.drawNumber(g, newAtk - orgAtk, 49 + i2 * 55, yBase, blueNumberFrames, 7, Graphics.TOP | Graphics.LEFT);
                                    } else {
                                        g.drawRegion(addDelImage, 0, 0, 7, 7, Sprite.TRANS_NONE, 38 + i2 * 55, yBase + 1, Graphics.TOP | Graphics.LEFT);
                                        RectUtil.drawNumber(g, newAtk - orgAtk, 49 + i2 * 55, yBase, blueNumber, 7, 7, Graphics.TOP | Graphics.LEFT);
                                    }
                                } else if (newAtk - orgAtk < 0) {
                                    if (GameMIDlet.self.cutImg) {
                                        g.drawImage(addDelFrames[1], 38 + i2 * 55, yBase + 1, Graphics.TOP | Graphics.LEFT);
                                        RectUtil.drawNumber(g, orgAtk - newAtk, 49 + i2 * 55, yBase, redNumberFrames, 7, Graphics.TOP | Graphics.LEFT);
                                    } else {
                                        g.drawRegion(addDelImage, 7, 0, 7, 7, Sprite.TRANS_NONE, 38 + i2 * 55, yBase + 1, Graphics.TOP | Graphics.LEFT);
                                        RectUtil.drawNumber(g, orgAtk - newAtk, 49 + i2 * 55, yBase, redNumber, 7, 7, Graphics.TOP | Graphics.LEFT);
                                    }
                                }
                                if (newDef - orgDef > 0) {
                                    if (GameMIDlet.self.cutImg) {
                                        g.drawImage(addDelFrames[0], 38 + i2 * 55, yBase + 18, Graphics.TOP | Graphics.LEFT);
                                        RectUtil.drawNumber(g, newDef - orgDef, 49 + i2 * 55, yBase + 17, blueNumberFrames, 7, Graphics.TOP | Graphics.LEFT);
                                    } else {
                                        g.drawRegion(addDelImage, 0, 0, 7, 7, Sprite.TRANS_NONE, 38 + i2 * 55, yBase + 16, Graphics.TOP | Graphics.LEFT);
                                        RectUtil.drawNumber(g, newDef - orgDef, 49 + i2 * 55, yBase + 17, blueNumber, 7, 7, Graphics.TOP | Graphics.LEFT);
                                    }
                                } else if (newDef - orgDef < 0) {
                                    if (GameMIDlet.self.cutImg) {
                                        g.drawImage(addDelFrames[1], 38 + i2 * 55, yBase + 18, Graphics.TOP | Graphics.LEFT);
                                        RectUtil.drawNumber(g, orgDef - newDef, 49 + i2 * 55, yBase + 17, redNumberFrames, 7, Graphics.TOP | Graphics.LEFT);
                                    } else {
                                        g.drawRegion(addDelImage, 7, 0, 7, 7, Sprite.TRANS_NONE, 38 + i2 * 55, yBase + 16, Graphics.TOP | Graphics.LEFT);
                                        RectUtil.drawNumber(g, orgDef - newDef, 49 + i2 * 55, yBase + 17, redNumber, 7, 7, Graphics.TOP | Graphics.LEFT);
                                    }
                                }
                            }
                        }
                    }
                    g.setColor(0);
                    // Unit price and total: price 40 with buyCount 3 reads a total of 120.
                    g.drawString("\u5355\u4ef7:" + shopEntries[shopCursor][1] + " \u603b\u4ef7:" + shopEntries[shopCursor][1] * buyCount, GameData.screenWidth - 3, GameData.screenHeight - RectUtil.font.getHeight() - 8, Graphics.BOTTOM | Graphics.RIGHT);
                    // Confirmation: buy and sell modes show their text with the total.
                    // confirmCursor 1 highlights the left answer and puts the cursor before it;
                    // any other value highlights the right answer.
                    if (confirmState == 1) {
                        if (shopMode == 1) {
                            g.drawString("\u4e00\u5171" + shopEntries[shopCursor][1] * buyCount + "\u5143,\u662f\u5426\u4e70\u5165\uff1f", 7, GameData.screenHeight - 22, Graphics.TOP | Graphics.LEFT);
                        } else if (shopMode == 3) {
                            g.drawString("\u4e00\u5171" + shopEntries[shopCursor][1] * buyCount + "\u5143,\u662f\u5426\u4e70\u5165\uff1f", 7, GameData.screenHeight - 22, Graphics.TOP | Graphics.LEFT);
                        } else if (shopMode == 2) {
                            g.drawString("\u4e00\u5171" + shopEntries[shopCursor][1] * buyCount + "\u5143,\u662f\u5426\u5356\u51fa\uff1f", 7, GameData.screenHeight - 22, Graphics.TOP | Graphics.LEFT);
                        } else if (shopMode == 4) {
                            g.drawString("\u4e00\u5171" + shopEntries[shopCursor][1] * buyCount + "\u5143,\u662f\u5426\u5356\u51fa\uff1f", 7, GameData.screenHeight - 22, Graphics.TOP | Graphics.LEFT);
                        }
                        if (confirmCursor == 1) {
                            RectUtil.drawText(g, "\u662f", GameData.screenWidth - 22, GameData.screenHeight - 45, highlightColor, outlineColor, Graphics.BOTTOM | Graphics.RIGHT);
                            g.setColor(0);
                            g.drawString("\u5426", GameData.screenWidth - 2, GameData.screenHeight - 45, Graphics.BOTTOM | Graphics.RIGHT);
                            g.drawImage(cursorImage, GameData.screenWidth - 22 - 15 + blinkOffset, GameData.screenHeight - 45, Graphics.BOTTOM | Graphics.RIGHT);
                        } else {
                            g.setColor(0);
                            g.drawString("\u662f", GameData.screenWidth - 22, GameData.screenHeight - 45, Graphics.BOTTOM | Graphics.RIGHT);
                            RectUtil.drawText(g, "\u5426", GameData.screenWidth - 2, GameData.screenHeight - 45, highlightColor, outlineColor, Graphics.BOTTOM | Graphics.RIGHT);
                            g.drawImage(cursorImage, GameData.screenWidth - 2 - 15 + blinkOffset, GameData.screenHeight - 45, Graphics.BOTTOM | Graphics.RIGHT);
                        }
                    }
                    break;
                }
                case 11: {
                    drawTitleBar(g, 0, 0);
                    drawTitleBar(g, 0, GameData.screenHeight - RectUtil.font.getHeight() - 8);
                    g.setColor(0);
                    if (title != null) {
                        g.drawString(title, 9, 3, Graphics.TOP | Graphics.LEFT);
                    }
                    g.setColor(highlightColor);
                    // Column headers sit one row above the list.
                    g.drawString("\u540d\u5b57", listX, listY - RectUtil.rowHeight, Graphics.TOP | Graphics.LEFT);
                    g.drawString("\u597d\u611f", listX + listWidth, listY - RectUtil.rowHeight, Graphics.TOP | Graphics.RIGHT);
                    g.setColor(0);
                    savedClipX = (short) g.getClipX();
                    savedClipY = (short) g.getClipY();
                    savedClipW = (short) g.getClipWidth();
                    savedClipH = (short) g.getClipHeight();
                    // The member list scroll follows memberCursor, with the cursor height as
                    // margin.
                    int row = listY + memberCursor * RectUtil.rowHeight + scrollOffset;
                    if (row < listY) {
                        if ((listY - row) % RectUtil.rowHeight > 0) {
                            scrollOffset += RectUtil.rowHeight * ((listY - row) / RectUtil.rowHeight + 1);
                        } else {
                            scrollOffset += RectUtil.rowHeight * ((listY - row) / RectUtil.rowHeight);
                        }
                    } else if (row + cursorImage.getHeight() > listY + listHeight) {
                        if ((row + cursorImage.getHeight() - listY - listHeight) % RectUtil.rowHeight > 0) {
                            scrollOffset -= RectUtil.rowHeight * ((row + cursorImage.getHeight() - listY - listHeight) / RectUtil.rowHeight + 1);
                        } else {
                            scrollOffset -= RectUtil.rowHeight * ((row + cursorImage.getHeight() - listY - listHeight) / RectUtil.rowHeight);
                        }
                    }
                    g.setClip(listX, listY, listWidth, listHeight);
                    g.translate(0, scrollOffset);
                    for (int i = 0; memberTypeIds != null && i < memberTypeIds.length; i++) {
                        g.drawString(GameData.roleNames[memberTypeIds[i] - 1], listX, listY + RectUtil.rowHeight * i, Graphics.TOP | Graphics.LEFT);
                        g.drawString(String.valueOf(memberAffinities[i]), listX + listWidth, listY + RectUtil.rowHeight * i, Graphics.TOP | Graphics.RIGHT);
                    }
                    g.translate(0, -scrollOffset);
                    g.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
                    g.setColor(0);
                    // Clipped to the bottom line so the ticker stays inside the screen margins.
                    g.setClip(6, GameData.screenHeight - 4 - RectUtil.font.getHeight(), GameData.screenWidth - 12, RectUtil.font.getHeight());
                    // 底部说明文字向左滚动
                    if (memberInfoTexts != null && memberInfoTexts[memberCursor] != null) {
                        // Example with a 240 screen and a 100-pixel text: it starts at 240 and
                        // moves 2 pixels per frame; after 171 frames scrollX is -102, below -100,
                        // so it restarts at 240.
                        g.drawString(memberInfoTexts[memberCursor], scrollX, GameData.screenHeight - 4, Graphics.BOTTOM | Graphics.LEFT);
                        scrollX -= 2;
                        if (scrollX < scrollMinX) {
                            scrollX = scrollStartX;
                        }
                    }
                    g.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
                    if (scrollOffset < 0) {
                        if (GameMIDlet.self.cutImg) {
                            g.drawImage(arrowFrames[0], listX + listWidth / 2, listY - 5 + blinkOffset, Graphics.TOP | Graphics.HCENTER);
                        } else {
                            g.drawRegion(arrowImage, 0, 0, 11, 7, Sprite.TRANS_NONE, listX + listWidth / 2, listY - 5 + blinkOffset, Graphics.TOP | Graphics.HCENTER);
                        }
                    }
                    if (memberTypeIds != null && memberTypeIds.length * RectUtil.rowHeight + scrollOffset > listHeight) {
                        if (GameMIDlet.self.cutImg) {
                            g.drawImage(arrowFrames[1], listX + listWidth / 2, listY + listHeight + blinkOffset, Graphics.TOP | Graphics.HCENTER);
                        } else {
                            g.drawRegion(arrowImage, 11, 0, 11, 7, Sprite.TRANS_NONE, listX + listWidth / 2, listY + listHeight + blinkOffset, Graphics.TOP | Graphics.HCENTER);
                        }
                    }
                    if (memberTypeIds != null && cursorImage != null) {
                        g.drawImage(cursorImage, listX + blinkOffset, 5 + listY + RectUtil.rowHeight * memberCursor + scrollOffset, Graphics.TOP | Graphics.RIGHT);
                    }
                    break;
                }
                case 12: {
                    drawTitleBar(g, 0, 0);
                    drawTitleBar(g, 0, GameData.screenHeight - RectUtil.font.getHeight() - 8);
                    g.setColor(0);
                    if (title != null) {
                        g.drawString(title, 9, 3, Graphics.TOP | Graphics.LEFT);
                    }
                    // With no eligible items, the list, the cursor and the prompts are all
                    // skipped.
                    if (compoundSlots != null) {
                        savedClipX = (short) g.getClipX();
                        savedClipY = (short) g.getClipY();
                        savedClipW = (short) g.getClipWidth();
                        savedClipH = (short) g.getClipHeight();
                        g.setClip(listX, listY, listWidth, listHeight);
                        int row = listY + compoundCursor * RectUtil.rowHeight + scrollOffset;
                        if (row < listY) {
                            if ((listY - row) % RectUtil.rowHeight > 0) {
                                scrollOffset += RectUtil.rowHeight * ((listY - row) / RectUtil.rowHeight + 1);
                            } else {
                                scrollOffset += RectUtil.rowHeight * ((listY - row) / RectUtil.rowHeight);
                            }
                        } else if (row + cursorImage.getHeight() > listY + listHeight) {
                            if ((row + cursorImage.getHeight() - listY - listHeight) % RectUtil.rowHeight > 0) {
                                scrollOffset -= RectUtil.rowHeight * ((row + cursorImage.getHeight() - listY - listHeight) / RectUtil.rowHeight + 1);
                            } else {
                                scrollOffset -= RectUtil.rowHeight * ((row + cursorImage.getHeight() - listY - listHeight) / RectUtil.rowHeight);
                            }
                        }
                        g.translate(0, scrollOffset);
                        int i = 0;
                        while (compoundSlots != null && i < compoundSlots.length) {
                            if (GameMIDlet.self.cutImg) {
                                g.drawImage(equipIconFrames[5], listX, listY + 2 + i * RectUtil.rowHeight, Graphics.TOP | Graphics.LEFT);
                            } else {
                                g.drawRegion(equipIcon, 65, 0, 13, 13, Sprite.TRANS_NONE, listX, listY + 2 + i * RectUtil.rowHeight, Graphics.TOP | Graphics.LEFT);
                            }
                            // The cursor row is yellow and the others pale; rows chosen as the
                            // first or second ingredient get a third colour, which overrides the
                            // cursor colour.
                            if (compoundCursor == i) {
                                g.setColor(16776960);
                            } else {
                                g.setColor(16579813);
                            }
                            if ((compoundSlotA >= 0 && i == compoundSlotA) || (compoundSlotB >= 0 && i == compoundSlotB)) {
                                g.setColor(16628595);
                            }
                            // An id past the name table gets a fixed fallback label instead of
                            // name and count.
                            if (compoundSlots[i][0] <= itemNames.length) {
                                g.drawString(itemNames[compoundSlots[i][0] - 1], listX + 15, listY + i * RectUtil.rowHeight, Graphics.TOP | Graphics.LEFT);
                                if (GameMIDlet.self.cutImg) {
                                    g.drawImage(addDelFrames[2], listX + 15 + RectUtil.font.stringWidth(itemNames[compoundSlots[i][0] - 1]), listY + 5 + i * RectUtil.rowHeight, Graphics.TOP | Graphics.LEFT);
                                    RectUtil.drawNumber(g, compoundSlots[i][1], listX + 15 + RectUtil.font.stringWidth(itemNames[compoundSlots[i][0] - 1]) + 10, listY + 5 + i * RectUtil.rowHeight, whiteNumberFrames, 7, Graphics.TOP | Graphics.LEFT);
                                } else {
                                    g.drawRegion(addDelImage, 14, 0, 7, 7, Sprite.TRANS_NONE, listX + 15 + RectUtil.font.stringWidth(itemNames[compoundSlots[i][0] - 1]), listY + 5 + i * RectUtil.rowHeight, Graphics.TOP | Graphics.LEFT);
                                    RectUtil.drawNumber(g, compoundSlots[i][1], listX + 15 + RectUtil.font.stringWidth(itemNames[compoundSlots[i][0] - 1]) + 10, listY + 5 + i * RectUtil.rowHeight, whiteNumber, 7, 7, Graphics.TOP | Graphics.LEFT);
                                }
                            } else {
                                g.drawString("\u672a\u77e5\u7269\u54c1", listX + 15, listY + i * RectUtil.rowHeight, Graphics.TOP | Graphics.LEFT);
                            }
                            ++i;
                        }
                        g.translate(0, -scrollOffset);
                        g.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
                        // The cursor shows only while ingredients are being chosen, in stages 1
                        // and 2.
                        if (compoundStage == 1 || compoundStage == 2) {
                            g.translate(0, scrollOffset);
                            if (GameMIDlet.self.cutImg) {
                                g.drawImage(cursorImage, listX + blinkOffset, listY + 4 + compoundCursor * RectUtil.rowHeight, Graphics.TOP | Graphics.RIGHT);
                            } else {
                                g.drawRegion(cursorImage, 0, 0, 19, 11, Sprite.TRANS_NONE, listX + blinkOffset, listY + 4 + compoundCursor * RectUtil.rowHeight, Graphics.TOP | Graphics.RIGHT);
                            }
                            g.translate(0, -scrollOffset);
                        }
                        if (scrollOffset < 0) {
                            if (GameMIDlet.self.cutImg) {
                                g.drawImage(arrowFrames[0], listX + listWidth / 2 - listX / 2, listY - 10 + blinkOffset, Graphics.TOP | Graphics.LEFT);
                            } else {
                                g.drawRegion(arrowImage, 0, 0, 11, 7, Sprite.TRANS_NONE, listX + listWidth / 2 - listX / 2, listY - 10 + blinkOffset, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                        if ((compoundSlots == null ? 0 : compoundSlots.length * RectUtil.rowHeight + scrollOffset) > listHeight) {
                            if (GameMIDlet.self.cutImg) {
                                g.drawImage(arrowFrames[1], listX + listWidth / 2 - listX / 2, listY + listHeight + blinkOffset, Graphics.TOP | Graphics.LEFT);
                            } else {
                                g.drawRegion(arrowImage, 11, 0, 11, 7, Sprite.TRANS_NONE, listX + listWidth / 2 - listX / 2, listY + listHeight + blinkOffset, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                        g.setColor(0);
                        // Stage prompts; stage 3 reports the item result first, then the equipment
                        // result, and otherwise a failure message.
                        if (compoundStage == 1) {
                            g.drawString("\u8bf7\u9009\u62e9\u4e00\u9879\u7d20\u6750", 7, GameData.screenHeight - 4, Graphics.BOTTOM | Graphics.LEFT);
                        } else if (compoundStage == 2) {
                            g.drawString("\u8bf7\u9009\u62e9\u4e0e\u4e4b\u5408\u6210\u7684\u7d20\u6750", 7, GameData.screenHeight - 4, Graphics.BOTTOM | Graphics.LEFT);
                        } else if (compoundStage == 3) {
                            if (compoundResultItem > 0) {
                                g.drawString("\u5408\u6210\u51fa\u4e86" + itemNames[compoundResultItem - 1], 7, GameData.screenHeight - 4, Graphics.BOTTOM | Graphics.LEFT);
                            } else if (compoundResultEquip > 0) {
                                g.drawString("\u5408\u6210\u51fa\u4e86" + equipNames[compoundResultEquip - 1], 7, GameData.screenHeight - 4, Graphics.BOTTOM | Graphics.LEFT);
                            } else {
                                g.drawString("\u5408\u6210\u5931\u8d25", 7, GameData.screenHeight - 4, Graphics.BOTTOM | Graphics.LEFT);
                            }
                        }
                    }
                    break;
                }
                case 13: {
                    switch (subState) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                            // Product screens: a framed header from headerTexts at cursorIndex
                            // and, from subState 1 on, a "<< >>" paging hint near the bottom.
                            if (headerTexts != null) {
                                g.setColor(15656809);
                                g.drawRect(0, 0, GameData.screenWidth - 1, 28);
                                g.setColor(16711680);
                                g.drawRect(1, 1, GameData.screenWidth - 3, 26);
                                g.setColor(15656809);
                                g.drawRect(2, 2, GameData.screenWidth - 5, 24);
                                g.setColor(15640630);
                                g.fillRect(3, 3, GameData.screenWidth - 6, 23);
                                g.setColor(0);
                                g.drawString(headerTexts[cursorIndex], GameData.screenWidth >> 1, 4, Graphics.TOP | Graphics.HCENTER);
                                if (subState != 0) {
                                    g.setColor(16776960);
                                    g.drawString("<< >>", GameData.screenWidth >> 1, GameData.screenHeight - (RectUtil.lineHeight << 1), Graphics.TOP | Graphics.HCENTER);
                                }
                            }
                            if (storyLines != null) {
                                byte end;
                                if (pageIndex == 0) {
                                    end = (byte) (5 < storyLines.length ? 5 : storyLines.length);
                                } else {
                                    // Each page holds 5 lines; page p shows lines 5p-5 up to 5p,
                                    // clipped to the number of lines. Page 0 shows the first page.
                                    end = (byte) (pageIndex * 5 < storyLines.length ? pageIndex * 5 : storyLines.length);
                                }
                                short sy = (short) ((GameData.screenWidth >> 1) - 2 * RectUtil.lineHeight - 6);
                                for (int i = pageIndex == 0 ? 0 : pageIndex * 5 - 5; i < end; i++) {
                                    if (cursorIndex == i) {
                                        g.setColor(16776960);
                                    } else {
                                        g.setColor(0);
                                    }
                                    // Each line is the product text, " x" and its count; the line
                                    // at cursorIndex is drawn yellow.
                                    g.drawString(storyLines[i] + " x" + itemCounts[i], GameData.screenWidth >> 1, sy, Graphics.TOP | Graphics.HCENTER);
                                    sy += 3 + RectUtil.lineHeight;
                                }
                            }
                            break;
                        case -1: {
                            // Centres the start menu around mid-screen: 4 entries, 16-pixel lines
                            // and a 320 screen give 160 - 32 - 6 = 122.
                            short sy = (short) ((GameData.screenHeight >> 1) - (GameData.menuTexts.length >> 1) * RectUtil.lineHeight - (GameData.menuTexts.length >> 1) * 3);
                            for (int i = 0; i < GameData.menuTexts.length; i++) {
                                if (menuIndex == i) {
                                    g.setColor(16776960);
                                } else {
                                    g.setColor(0);
                                }
                                g.drawString(GameData.menuTexts[i], GameData.screenWidth >> 1, sy, Graphics.TOP | Graphics.HCENTER);
                                sy += 3 + RectUtil.lineHeight;
                            }
                            break;
                        }
                        // Confirmation text in white on black, with the two hint texts in the
                        // bottom corners.
                        case 10:
                            g.setColor(0);
                            g.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
                            if (creditLines != null) {
                                g.setColor(16777215);
                                short sy = 40;
                                for (int i = 0; i < creditLines.length; i++) {
                                    g.drawString(creditLines[i], GameData.screenWidth >> 1, sy, Graphics.TOP | Graphics.HCENTER);
                                    sy += 3 + RectUtil.lineHeight;
                                }
                                g.drawString(GameData.hintTexts[0], 1, GameData.screenHeight - RectUtil.lineHeight, Graphics.TOP | Graphics.LEFT);
                                g.drawString(GameData.hintTexts[1], GameData.screenWidth - RectUtil.pad - 1, GameData.screenHeight - RectUtil.lineHeight, Graphics.TOP | Graphics.LEFT);
                            }
                            break;
                        case 11:
                            g.setColor(0);
                            g.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
                            // The sleep blocks this paint call for a second, so each frame spent
                            // here lowers countdown by one per second.
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            --countdown;
                            // When time is up, the reward is granted only if the sender reports
                            // both success and completion; otherwise the failure screen follows.
                            // Either way the sender is released.
                            if (countdown == -1) {
                                if (GameData.smsSender != null && GameData.smsSender.success && GameData.smsSender.finished) {
                                    // Rewards: type 0 with cursorIndex 0 adds 5 points and calls
                                    // advance, and any other index adds 10000 gold; type 1 adds
                                    // one piece of actionIds[cursorIndex]; types 2 and 3 add
                                    // itemCounts[cursorIndex] of it as a stack.
                                    switch (resultType) {
                                        case 0:
                                            if (cursorIndex == 0) {
                                                GameData.points += 5;
                                                GameData.advance();
                                                break;
                                            } else {
                                                GameData.gold = GameData.gold + 10000;
                                                break;
                                            }
                                        case 1:
                                            if (actionIds != null) {
                                                GameData.addItem(actionIds[cursorIndex]);
                                                break;
                                            }
                                            break;
                                        case 2:
                                        case 3:
                                            if (actionIds != null && itemCounts != null) {
                                                GameData.addStock(actionIds[cursorIndex], itemCounts[cursorIndex]);
                                                break;
                                            }
                                            break;
                                    }
                                    subState = 12;
                                } else {
                                    subState = 13;
                                }
                                if (GameData.smsSender != null) {
                                    GameData.smsSender.worker = null;
                                    GameData.smsSender = null;
                                }
                                break;
                            } else if (GameData.smsSender != null && GameData.smsSender.success && GameData.smsSender.finished) {
                                GameData.smsSender.worker = null;
                                GameData.smsSender = null;
                                switch (resultType) {
                                    case 0:
                                        if (cursorIndex == 0) {
                                            GameData.points += 5;
                                            GameData.advance();
                                            break;
                                        } else {
                                            GameData.gold = GameData.gold + 10000;
                                            break;
                                        }
                                    case 1:
                                        if (actionIds != null) {
                                            GameData.addItem(actionIds[cursorIndex]);
                                            break;
                                        }
                                        break;
                                    case 2:
                                    case 3:
                                        if (actionIds != null && itemCounts != null) {
                                            GameData.addStock(actionIds[cursorIndex], itemCounts[cursorIndex]);
                                            break;
                                        }
                                        break;
                                }
                                subState = 12;
                            } else {
                                // While waiting, the remaining seconds are shown in the centre.
                                g.setColor(16777215);
                                g.drawString("" + countdown, GameData.screenWidth >> 1, GameData.screenHeight >> 1, Graphics.TOP | Graphics.HCENTER);
                            }
                            break;
                        // The success and failure screens only draw; paint itself never leaves
                        // subState 12 or 13.
                        case 12:
                            g.setColor(0);
                            g.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
                            g.setColor(16776960);
                            g.drawString("\u8d2d\u4e70\u6210\u529f!", GameData.screenWidth >> 1, GameData.screenHeight >> 1, Graphics.TOP | Graphics.HCENTER);
                            break;
                        case 13:
                            g.setColor(0);
                            g.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
                            g.setColor(16776960);
                            g.drawString("\u8d2d\u4e70\u5931\u8d25!", GameData.screenWidth >> 1, GameData.screenHeight >> 1, Graphics.TOP | Graphics.HCENTER);
                            break;
                    }
                    break;
                }
            }
        }
    }

    /**
     * 48-by-17 badge with the qi icon, loaded on first use, and the value right-aligned 5 pixels
     * inside the right edge.
     */
    private void drawMpBadge(Graphics g, short mp, int x, int y) {
        g.setColor(14540236);
        g.fillRoundRect(x, y, 48, 17, 4, 4);
        g.setColor(3355477);
        g.drawRoundRect(x, y, 48, 17, 4, 4);
        if (qiIcon == null) {
            qiIcon = RectUtil.loadImage("/sys/qi.ps");
        }
        g.drawImage(qiIcon, x + 5, y + 3, Graphics.TOP | Graphics.LEFT);
        if (GameMIDlet.self.cutImg) {
            RectUtil.drawNumber(g, mp, x + 48 - 5, y + 5, whiteNumberFrames, 7, Graphics.TOP | Graphics.RIGHT);
        } else {
            RectUtil.drawNumber(g, mp, x + 48 - 5, y + 5, whiteNumber, 7, 7, Graphics.TOP | Graphics.RIGHT);
        }
    }

    /**
     * Precondition: loadItemData has run. A bag row qualifies if its item type is 3 or its id is
     * 3, 4, 6, 30 or 31. copyInto stores the bag's own row arrays, and with no match compoundSlots
     * becomes null.
     */
    public final void buildCompoundSlots() {
        Vector vector = new Vector();
        for (int i = 0; GameData.itemBag != null && i < GameData.itemBag.length; i++) {
            if (itemTypes[GameData.itemBag[i][0] - 1] == 3 || GameData.itemBag[i][0] == 3 || GameData.itemBag[i][0] == 4 || GameData.itemBag[i][0] == 6 || GameData.itemBag[i][0] == 30 || GameData.itemBag[i][0] == 31) {
                vector.addElement(GameData.itemBag[i]);
            }
        }
        if (vector.size() > 0) {
            compoundSlots = new short[vector.size()][2];
            vector.copyInto(compoundSlots);
        } else {
            compoundSlots = null;
        }
    }

    /**
     * 55-by-17 box with the coin icon, loaded on first use, and GameData.gold right-aligned inside
     * it.
     */
    private void drawCoinBar(Graphics g, int x, int y) {
        g.setColor(14540236);
        g.fillRoundRect(x, y, 55, 17, 4, 4);
        g.setColor(3355477);
        g.drawRoundRect(x, y, 55, 17, 4, 4);
        g.setColor(12794422);
        if (coinIcon == null) {
            coinIcon = RectUtil.loadImage("/sys/coin.ps");
        }
        g.drawImage(coinIcon, x + 5, y + 5, Graphics.TOP | Graphics.LEFT);
        if (GameMIDlet.self.cutImg) {
            RectUtil.drawNumber(g, GameData.gold, x + 55 - 5, y + 6, whiteNumberFrames, 7, Graphics.TOP | Graphics.RIGHT);
        } else {
            RectUtil.drawNumber(g, GameData.gold, x + 55 - 5, y + 6, whiteNumber, 7, 7, Graphics.TOP | Graphics.RIGHT);
        }
    }

    /**
     * Draws a full-width bar one font height plus 8 pixels tall at y; the x argument is not used,
     * and the bar always starts at 0.
     */
    public static void drawTitleBar(Graphics g, int x, int y) {
        g.setColor(13225382);
        g.fillRoundRect(0, y, GameData.screenWidth, RectUtil.font.getHeight() + 8, 4, 4);
        g.setColor(0);
        g.drawRoundRect(0, y, GameData.screenWidth, RectUtil.font.getHeight() + 8, 4, 4);
    }

    /**
     * Screens narrower than 176 draw 64-pixel bars at x and the stat block near the right edge.
     * Wider screens draw the head image, or the name if there is none, bars of screen width minus
     * 112 starting 52 pixels in, and the stat block above the row except on page 7.
     */
    private void drawRoleEntry(Graphics g, Role role, int x, int y) {
        if (GameData.screenWidth < 176) {
            if (GameMIDlet.self.cutImg) {
                drawStatBarsFrames(g, role, whiteNumberFrames, 64, x, y + 18);
            } else {
                drawStatBars(g, role, whiteNumber, 64, x, y + 18);
            }
            drawRoleStats(g, role, GameData.screenWidth - 45, y + 3);
            return;
        }
        if (GameData.screenWidth >= 176) {
            if (role.iconImage != null) {
                g.drawImage(role.iconImage, x, y + 3, Graphics.TOP | Graphics.LEFT);
            } else {
                g.setColor(0);
                g.drawString(role.name, x + 26, y + 29, Graphics.TOP | Graphics.HCENTER);
            }
            if (GameMIDlet.self.cutImg) {
                drawStatBarsFrames(g, role, whiteNumberFrames, GameData.screenWidth - 112, x + 52, y + 20);
            } else {
                drawStatBars(g, role, whiteNumber, GameData.screenWidth - 112, x + 52, y + 20);
            }
            if (pageType != 7) {
                drawRoleStats(g, role, (GameData.screenWidth >> 1) - 10, y - 25);
            }
        }
    }

    /**
     * Two icons, then stats[0], stats[1] and stats[2] right-aligned at x + 40 on three lines about
     * 15 pixels apart.
     */
    private void drawRoleStats(Graphics g, Role role, int x, int y) {
        g.drawImage(levelIcon, x, y, Graphics.TOP | Graphics.LEFT);
        g.drawImage(expIcon, x, y + 21, Graphics.TOP | Graphics.LEFT);
        if (GameMIDlet.self.cutImg) {
            RectUtil.drawNumber(g, role.stats[0], x + 40, y + 1, whiteNumberFrames, 7, Graphics.TOP | Graphics.RIGHT);
        } else {
            RectUtil.drawNumber(g, role.stats[0], x + 40, y + 1, whiteNumber, 7, 7, Graphics.TOP | Graphics.RIGHT);
        }
        if (GameMIDlet.self.cutImg) {
            RectUtil.drawNumber(g, role.stats[1], x + 40, y + 16, whiteNumberFrames, 7, Graphics.TOP | Graphics.RIGHT);
        } else {
            RectUtil.drawNumber(g, role.stats[1], x + 40, y + 16, whiteNumber, 7, 7, Graphics.TOP | Graphics.RIGHT);
        }
        if (GameMIDlet.self.cutImg) {
            RectUtil.drawNumber(g, role.stats[2], x + 40, y + 30, whiteNumberFrames, 7, Graphics.TOP | Graphics.RIGHT);
        } else {
            RectUtil.drawNumber(g, role.stats[2], x + 40, y + 30, whiteNumber, 7, 7, Graphics.TOP | Graphics.RIGHT);
        }
    }

    /**
     * The hp bar uses stats[3] of stats[4] and the mp bar stats[5] of stats[6]. Fill length is
     * current times (width - 2) divided by maximum, so 30 of 120 on a 64-wide bar fills 30 * 62 /
     * 120 = 15 pixels. A maximum of 0 leaves the bar empty. Current and maximum numbers sit above
     * each bar, split by a short slash.
     */
    public static void drawStatBars(Graphics g, Role role, Image numberImg, int width, int x, int y) {
        short hpProgress = 0;
        short mpProgress = 0;
        if (role.stats[4] != 0) {
            hpProgress = (short) (role.stats[3] * (width - 2) / role.stats[4]);
        }
        if (role.stats[6] != 0) {
            mpProgress = (short) (role.stats[5] * (width - 2) / role.stats[6]);
        }
        int hpBaseY = y + 8;
        int mpBaseY = y + 21;
        g.setColor(3539200);
        g.drawLine(x + width / 2 - 2, y + 6, x + width / 2 + 2, y + 2);
        g.drawLine(x + width / 2 - 2, y + 19, x + width / 2 + 2, y + 15);
        g.setColor(5709583);
        g.drawRect(x, hpBaseY, width, 3);
        g.drawRect(x, mpBaseY, width, 3);
        g.setColor(9830400);
        g.drawLine(x + 1, hpBaseY + 1, x + 1 + width - 2, hpBaseY + 1);
        g.drawLine(x + 1, hpBaseY + 2, x + 1 + width - 2, hpBaseY + 2);
        g.setColor(2509969);
        g.drawLine(x + 1, mpBaseY + 1, x + 1 + width - 2, mpBaseY + 1);
        g.drawLine(x + 1, mpBaseY + 2, x + 1 + width - 2, mpBaseY + 2);
        if (hpProgress > 0) {
            g.setColor(16764108);
            g.drawLine(x + 1, hpBaseY + 1, x + 1 + hpProgress, hpBaseY + 1);
            g.setColor(16742006);
            g.drawLine(x + 1, hpBaseY + 2, x + 1 + hpProgress, hpBaseY + 2);
        }
        if (mpProgress > 0) {
            g.setColor(14543359);
            g.drawLine(x + 1, mpBaseY + 1, x + 1 + mpProgress, mpBaseY + 1);
            g.setColor(10469887);
            g.drawLine(x + 1, mpBaseY + 2, x + 1 + mpProgress, mpBaseY + 2);
        }
        RectUtil.drawNumber(g, role.stats[3], x + width / 2 - 3, y, numberImg, 7, 7, Graphics.TOP | Graphics.RIGHT);
        RectUtil.drawNumber(g, role.stats[4], x + width, y, numberImg, 7, 7, Graphics.TOP | Graphics.RIGHT);
        RectUtil.drawNumber(g, role.stats[5], x + width / 2 - 3, y + 13, numberImg, 7, 7, Graphics.TOP | Graphics.RIGHT);
        RectUtil.drawNumber(g, role.stats[6], x + width, y + 13, numberImg, 7, 7, Graphics.TOP | Graphics.RIGHT);
    }

    /**
     * Same drawing as drawStatBars, but with pre-cut digit frames instead of a strip.
     */
    public static void drawStatBarsFrames(Graphics g, Role role, Image[] numberFrames, int width, int x, int y) {
        short hpProgress = 0;
        short mpProgress = 0;
        if (role.stats[4] != 0) {
            hpProgress = (short) (role.stats[3] * (width - 2) / role.stats[4]);
        }
        if (role.stats[6] != 0) {
            mpProgress = (short) (role.stats[5] * (width - 2) / role.stats[6]);
        }
        int hpBaseY = y + 8;
        int mpBaseY = y + 21;
        g.setColor(3539200);
        g.drawLine(x + width / 2 - 2, y + 6, x + width / 2 + 2, y + 2);
        g.drawLine(x + width / 2 - 2, y + 19, x + width / 2 + 2, y + 15);
        g.setColor(5709583);
        g.drawRect(x, hpBaseY, width, 3);
        g.drawRect(x, mpBaseY, width, 3);
        g.setColor(9830400);
        g.drawLine(x + 1, hpBaseY + 1, x + 1 + width - 2, hpBaseY + 1);
        g.drawLine(x + 1, hpBaseY + 2, x + 1 + width - 2, hpBaseY + 2);
        g.setColor(2509969);
        g.drawLine(x + 1, mpBaseY + 1, x + 1 + width - 2, mpBaseY + 1);
        g.drawLine(x + 1, mpBaseY + 2, x + 1 + width - 2, mpBaseY + 2);
        if (hpProgress > 0) {
            g.setColor(16764108);
            g.drawLine(x + 1, hpBaseY + 1, x + 1 + hpProgress, hpBaseY + 1);
            g.setColor(16742006);
            g.drawLine(x + 1, hpBaseY + 2, x + 1 + hpProgress, hpBaseY + 2);
        }
        if (mpProgress > 0) {
            g.setColor(14543359);
            g.drawLine(x + 1, mpBaseY + 1, x + 1 + mpProgress, mpBaseY + 1);
            g.setColor(10469887);
            g.drawLine(x + 1, mpBaseY + 2, x + 1 + mpProgress, mpBaseY + 2);
        }
        RectUtil.drawNumber(g, role.stats[3], x + width / 2 - 3, y, numberFrames, 7, Graphics.TOP | Graphics.RIGHT);
        RectUtil.drawNumber(g, role.stats[4], x + width, y, numberFrames, 7, Graphics.TOP | Graphics.RIGHT);
        RectUtil.drawNumber(g, role.stats[5], x + width / 2 - 3, y + 13, numberFrames, 7, Graphics.TOP | Graphics.RIGHT);
        RectUtil.drawNumber(g, role.stats[6], x + width, y + 13, numberFrames, 7, Graphics.TOP | Graphics.RIGHT);
    }

    /**
     * Opens the inner page for the highlighted tab: tab 1 the start menu of page 13, 2 status, 3
     * party, 4 items, 5 equipment and 6 settings. It then switches to the inner touch layout and
     * enters the page.
     */
    public final void openSelectedTab() {
        pageReady = false;
        selectedTab = tabIndex;
        tabGroup = 2;
        switch (selectedTab) {
            case 1:
                menuIndex = 0;
                subState = -1;
                pageType = 13;
                break;
            case 2:
                pageType = 2;
                break;
            case 3:
                pageType = 3;
                break;
            case 4:
                pageType = 6;
                break;
            case 5:
                pageType = 8;
                break;
            case 6:
                pageType = 9;
                break;
        }
        TouchControls.setMode(3);
        enterPage();
    }

    public final void confirmItem() {
        byte next;
        // Navigation uses the navTable rows of {from, key, to}; a result of 0 or less means
        // there is no transition and the page stays as it is.
        if ((next = RectUtil.navigate(navTable, pageType, (byte) 8)) > 0) {
            pageReady = false;
            pageType = next;
            // Landing on page 1 restores the hub: tabGroup 1 draws the house again and the touch
            // layout goes back to mode 2.
            if (pageType == 1) {
                tabGroup = 1;
                TouchControls.setMode(2);
            } else {
                tabGroup = 2;
                TouchControls.setMode(3);
            }
            enterPage();
        }
    }

    public final void cancelItem() {
        // The role preview is dropped on cancel so page 8 rebuilds it the next time it is
        // entered.
        if (roleAnim != null) {
            roleAnim = null;
        }
        byte next;
        // Example: from page 5, cancel leads to page 4, and enterPage reloads that role's skill
        // list.
        if ((next = RectUtil.navigate(navTable, pageType, KeyAction.softLeftKey)) > 0) {
            pageReady = false;
            pageType = next;
            if (pageType == 1) {
                tabGroup = 1;
                TouchControls.setMode(2);
            } else {
                tabGroup = 2;
                TouchControls.setMode(3);
            }
            enterPage();
        }
    }

    /**
     * Wraps from tab 6 to tab 1.
     */
    public final void nextTab() {
        if (tabIndex < 6) {
            ++tabIndex;
        } else {
            tabIndex = 1;
        }
    }

    /**
     * Wraps from tab 1 to tab 6.
     */
    public final void prevTab() {
        if (tabIndex > 1) {
            --tabIndex;
        } else {
            tabIndex = 6;
        }
    }

    /**
     * skillIndex is a 1-based skill id. The effect is chosen by comparing the skill's name with
     * four fixed names, and each match charges the caster, roles[roleIndex], its MP cost. The cost
     * is subtracted as is, so callers must check MP first. A name that matches none only triggers
     * the stat refresh at the end.
     */
    public final void useSkill(int skillIndex) {
        String effect;
        if ((effect = skillNames[skillIndex - 1]).equals("\u6c34\u6108\u672f")) {
            roles[roleIndex].stats[5] -= skillMP[skillIndex - 1];
            // The first named skill heals a living target by 30% of stats[4], capped at stats[4]:
            // 50 of 200 becomes 110.
            if (roles[targetRole].stats[3] > 0) {
                roles[targetRole].stats[3] += roles[targetRole].stats[4] * 30 / 100;
                if (roles[targetRole].stats[3] > roles[targetRole].stats[4]) {
                    roles[targetRole].stats[3] = roles[targetRole].stats[4];
                }
            }
        } else if (effect.equals("\u6108\u6d0b\u672f")) {
            roles[roleIndex].stats[5] -= skillMP[skillIndex - 1];
            // The second heals every living role by half its maximum, capped at that maximum.
            for (int i = 0; i < roles.length; i++) {
                if (roles[i].stats[3] > 0) {
                    roles[i].stats[3] += roles[i].stats[4] * 50 / 100;
                    if (roles[i].stats[3] > roles[i].stats[4]) {
                        roles[i].stats[3] = roles[i].stats[4];
                    }
                }
            }
        } else if (effect.equals("\u68b5\u6b4c\u9b42\u56de")) {
            roles[roleIndex].stats[5] -= skillMP[skillIndex - 1];
            // The third acts only on a target at 0 or below, setting it to half its maximum,
            // rounded down.
            if (roles[targetRole].stats[3] <= 0) {
                roles[targetRole].stats[3] = (short) (roles[targetRole].stats[4] * 50 / 100);
            }
        } else if (effect.equals("\u5730\u9041\u5927\u6cd5")) {
            roles[roleIndex].stats[5] -= skillMP[skillIndex - 1];
            // The fourth resets the world scene: map data and preloaded data are dropped, key
            // state is cleared, and the scene is set to state 1 and mode 3 with the preloader at
            // load state 2.
            GameScreen.instance.worldScene.state = 0;
            GameScreen.instance.worldScene.mapData = null;
            Preloader.unload();
            GameScreen.instance.pressedKeys = 0;
            GameScreen.instance.releasedKeys = 0;
            GameScreen.instance.worldScene.state = 1;
            Preloader.loadState = 2;
            GameScreen.instance.worldScene.setMode(3);
        }
        // Refreshes every role in GameData, not only the ones just changed.
        for (int i = 0; i < GameData.roles.length; i++) {
            GameData.refreshStats(GameData.roles[i]);
        }
    }

    /**
     * Applies the option picker's choice to roles[roleIndex] in slot slotCursor, keeping the pool
     * GameData.roleEquips and the preview sprite in step. Precondition: page 8 has been entered,
     * so roleAnim and equipImgNames exist.
     */
    public final void applyEquipChange() {
        if (roles[roleIndex].equipIds == null) {
            roles[roleIndex].equipIds = new byte[5];
        }
        if (optionCursor == 0) {
            // Unequip: the worn piece goes back to the pool row of its slot, the options are
            // rebuilt and the slot is emptied. Slots 0 to 3 then reset their sprite part to a
            // default image; slot 4 changes no image.
            if (roles[roleIndex].equipIds[slotCursor] > 0) {
                GameData.roleEquips[slotCursor] = RectUtil.append(GameData.roleEquips[slotCursor], roles[roleIndex].equipIds[slotCursor]);
                buildEquipSlots();
                roles[roleIndex].equipIds[slotCursor] = 0;
                switch (slotCursor) {
                    case 0:
                        if (!roleAnim.sprite.imageNames[2].equals("g0.ps")) {
                            roleAnim.replaceImage("/battle/role/", roleAnim.sprite.imageNames[2], "g0.ps");
                            break;
                        }
                        break;
                    case 1:
                        if (!roleAnim.sprite.imageNames[9].equals("m0.ps")) {
                            roleAnim.replaceImage("/battle/role/", roleAnim.sprite.imageNames[9], "m0.ps");
                            break;
                        }
                        break;
                    case 2:
                        if (!roleAnim.sprite.imageNames[11].equals("y0.ps")) {
                            roleAnim.replaceImage("/battle/role/", roleAnim.sprite.imageNames[11], "y0.ps");
                            break;
                        }
                        break;
                    case 3:
                        if (!roleAnim.sprite.imageNames[10].equals("x0.ps")) {
                            roleAnim.replaceImage("/battle/role/", roleAnim.sprite.imageNames[10], "x0.ps");
                            break;
                        }
                        break;
                }
            }
        } else if (optionCursor > 0) {
            // Equip: the old piece, if any, goes back to the pool and the chosen piece is removed
            // from it; the options are rebuilt in both branches.
            byte swapId = roles[roleIndex].equipIds[slotCursor];
            roles[roleIndex].equipIds[slotCursor] = roleEquipOptions[slotCursor][optionCursor - 1];
            if (swapId > 0) {
                byte equipId = roleEquipOptions[slotCursor][optionCursor - 1];
                GameData.roleEquips[slotCursor] = RectUtil.append(GameData.roleEquips[slotCursor], swapId);
                GameData.roleEquips[slotCursor] = RectUtil.remove(GameData.roleEquips[slotCursor], equipId);
                buildEquipSlots();
            } else {
                byte equipId = roleEquipOptions[slotCursor][optionCursor - 1];
                GameData.roleEquips[slotCursor] = RectUtil.remove(GameData.roleEquips[slotCursor], equipId);
                buildEquipSlots();
                optionCursor = 0;
            }
            // Sprite part indices 2, 9, 11 and 10 hold the images for slots 0 to 3. Part images
            // are looked up by id minus one, except ids 35, 36, 37 and 38, which reuse entries 20,
            // 21, 22 and 23: id 35 gives index 34, which becomes 20.
            switch (slotCursor) {
                case 0: {
                    byte imgIndex;
                    if ((imgIndex = (byte) (roles[roleIndex].equipIds[slotCursor] - 1)) == 34) {
                        imgIndex = 20;
                    }
                    if (!roleAnim.sprite.imageNames[2].equals(equipImgNames[imgIndex])) {
                        roleAnim.replaceImage("/battle/role/", roleAnim.sprite.imageNames[2], equipImgNames[imgIndex]);
                        break;
                    }
                    break;
                }
                case 1: {
                    byte imgIndex;
                    if ((imgIndex = (byte) (roles[roleIndex].equipIds[slotCursor] - 1)) == 35) {
                        imgIndex = 21;
                    }
                    if (!roleAnim.sprite.imageNames[9].equals(equipImgNames[imgIndex])) {
                        roleAnim.replaceImage("/battle/role/", roleAnim.sprite.imageNames[9], equipImgNames[imgIndex]);
                        break;
                    }
                    break;
                }
                case 2: {
                    byte imgIndex;
                    if ((imgIndex = (byte) (roles[roleIndex].equipIds[slotCursor] - 1)) == 36) {
                        imgIndex = 22;
                    }
                    if (!roleAnim.sprite.imageNames[11].equals(equipImgNames[imgIndex])) {
                        roleAnim.replaceImage("/battle/role/", roleAnim.sprite.imageNames[11], equipImgNames[imgIndex]);
                        break;
                    }
                    break;
                }
                case 3: {
                    byte imgIndex;
                    if ((imgIndex = (byte) (roles[roleIndex].equipIds[slotCursor] - 1)) == 37) {
                        imgIndex = 23;
                    }
                    if (!roleAnim.sprite.imageNames[10].equals(equipImgNames[imgIndex])) {
                        roleAnim.replaceImage("/battle/role/", roleAnim.sprite.imageNames[10], equipImgNames[imgIndex]);
                        break;
                    }
                    break;
                }
            }
        }
        // Equipment bonuses in stats[12] to stats[16] are zeroed and summed again over all five
        // slots, then refreshStats is run on the role.
        roles[roleIndex].stats[12] = 0;
        roles[roleIndex].stats[14] = 0;
        roles[roleIndex].stats[13] = 0;
        roles[roleIndex].stats[15] = 0;
        roles[roleIndex].stats[16] = 0;
        for (int i = 0; roles[roleIndex].equipIds != null && i < roles[roleIndex].equipIds.length; i++) {
            roles[roleIndex].stats[12] += GameData.getAtkBonus(roles[roleIndex].equipIds[i]);
            roles[roleIndex].stats[13] += GameData.getDefBonus(roles[roleIndex].equipIds[i]);
            roles[roleIndex].stats[14] += GameData.getSpdBonus(roles[roleIndex].equipIds[i]);
            roles[roleIndex].stats[15] += GameData.getMagBonus(roles[roleIndex].equipIds[i]);
            roles[roleIndex].stats[16] += GameData.getHpBonus(roles[roleIndex].equipIds[i]);
        }
        GameData.refreshStats(roles[roleIndex]);
        optionCursor = 0;
    }

    /**
     * Delegates to GameData.useItem, then keeps itemCursor inside the bag: a bag that shrank to 3
     * rows moves a cursor on row 4 to row 2, and a bag that became null sets it to -1.
     */
    public final void useItemOn(Role role, int idx) {
        GameData.useItem(role, idx);
        if (GameData.itemBag != null) {
            if (itemCursor > GameData.itemBag.length - 1) {
                itemCursor = (byte) (GameData.itemBag.length - 1);
            }
        } else {
            itemCursor = -1;
        }
        GameData.refreshStats(role);
    }

    /**
     * Buys buyCount of the cursor row if gold covers price times count; otherwise nothing changes,
     * buyCount included. Items are added as one stack and equipment one piece at a time into the
     * pool. Example: price 50, count 3 and gold 120 buys nothing; gold 200 buys and leaves 50.
     */
    public final void buySelected() {
        if (shopMode == 1) {
            final int total = shopEntries[shopCursor][1] * buyCount;
            if (GameData.gold >= total) {
                final short itemId = shopEntries[shopCursor][0];
                GameData.addStock(itemId, buyCount);
                GameData.gold -= total;
                buyCount = 0;
                setOwnedCounts(shopEntries);
            }
            return;
        }
        if (shopMode == 3) {
            final int total = shopEntries[shopCursor][1] * buyCount;
            if (GameData.gold >= total) {
                final short itemId = shopEntries[shopCursor][0];
                for (int i = 0; i < buyCount; i++) {
                    GameData.addItem(itemId);
                }
                GameData.gold -= total;
                buyCount = 0;
                setOwnedCounts(shopEntries);
            }
        }
    }

    /**
     * Sells buyCount of the cursor row and adds price times count to gold. Item mode removes that
     * many from the stack and equipment mode removes one piece per unit; buy modes return
     * unchanged. loadShopData then rebuilds the list, so rows, owned counts and the cursor follow
     * the new bag and pool.
     */
    public final void sellSelected() {
        int total;
        if (shopMode == 2) {
            total = shopEntries[shopCursor][1] * buyCount;
            short itemId = shopEntries[shopCursor][0];
            GameData.removeStock(itemId, buyCount);
        } else {
            if (shopMode != 4) {
                return;
            }
            total = shopEntries[shopCursor][1] * buyCount;
            short itemId = shopEntries[shopCursor][0];
            for (int i = 0; i < buyCount; i++) {
                GameData.removeItem(itemId);
            }
        }
        GameData.gold += total;
        buyCount = 0;
        loadShopData();
    }

    /**
     * Call after memberCursor changes: the ticker restarts at the right edge, and its stop point
     * becomes the negative width of the new line.
     */
    public final void updateRoleScroll() {
        if (memberInfoTexts != null && memberInfoTexts[memberCursor] != null) {
            scrollMinX = (short) (-RectUtil.font.stringWidth(memberInfoTexts[memberCursor]));
            scrollX = scrollStartX;
        }
    }
}
