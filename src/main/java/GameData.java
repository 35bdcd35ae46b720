import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The game's state and settings, all static: screen layout, the party, the bag, the equipment
 * pool, money and progress, the SMS shop settings, and saving and loading them.
 */
public final class GameData {
    // ========== 屏幕 ==========
    public static short screenWidth = 240;
    /**
     * dialogWidth, textOffset and coverX copy the size when the class loads. Changing it later
     * leaves them as they were.
     */
    public static short screenHeight = 320;
    // 对话框宽度
    public static short dialogWidth = screenWidth;
    // 短信确认文字的换行宽度加 10
    public static int textOffset = screenWidth;
    // 载入画面中剑的位置（剑图 20x120）
    public static int coverX = screenWidth - 20 >> 1;
    /**
     * Minus binds tighter than >>, so (320 - 120) >> 1 = 100 and coverX (240 - 20) >> 1 = 110.
     * Together they centre the 20x120 sword.
     */
    public static int coverY = screenHeight - 120 >> 1;

    // ========== 启动与封面 ==========
    // [0] 标志图片, [1] 开场动画
    public static String[] resourcePaths = {"/sys/logo.ps", "/sys/logo.ani"};
    // 游戏中心菜单项的名字，空串时不显示
    public static String qqCenterLabel = "QQ\u6e38\u620f\u4e2d\u5fc3";
    // 关于我们
    public static String aboutSource = RectUtil.sectionText(RectUtil.readText("/txt/story.txt"), "about:", "aboutEnd");
    // 首页六个标签的标题
    public static String[] tabTitles = {"\u5546\u57ce", "\u72b6\u6001", "\u6280\u80fd", "\u7269\u54c1", "\u88c5\u5907", "\u7cfb\u7edf"};

    // ========== 短信商城 ==========
    public static String[] menuTexts = {"\u7279\u6b8a\u670d\u52a1", "\u8d2d\u4e70\u88c5\u5907", "\u8d2d\u4e70\u9053\u5177", "\u53ec\u5524\u9053\u5177"};
    public static String[] hintTexts = {"\u786e\u5b9a", "\u8fd4\u56de"};
    public static String[] texts = {"", "\u672c\u6b21\u8d2d\u4e70\u5c06\u53d1\u9001\u4e00\u6761\u77ed\u4fe1\uff0c\u6309\u5de6\u8f6f\u952e\u786e\u5b9a\u8d2d\u4e70\uff0c\u6309\u53f3\u8f6f\u952e\u8fd4\u56de\u3002"};
    // 1: sortIndex follows the chosen list, 2: round robin
    public static int sortMode = 1;
    public static int sortIndex = 0;
    public static String[] sendTargets = {"10000", "10001", "10002", "10003", "10004"};
    public static String saveSlot = "0";
    public static SmsSender smsSender;

    // ========== 对话 ==========
    public static String[] speakerNames;
    public static String[] nameImagePaths;

    // ========== 流程 ==========
    public static boolean continueGame;
    public static final int DEFAULT_PRESET = 0;

    // ========== 地图上的队伍 ==========
    public static Role[] roles;
    public static int stepsPerTile;
    public static boolean canInteract;
    public static int stageId;
    public static boolean trainingDone;
    // {动画文件, 图片目录}
    public static String[] stage1RideLib = {"/role/ride.ani", "/role/"};
    public static String[] rideLib = {"/role/ride.ani", "/role/"};
    public static String[] stage1WalkLib = {"/role/role1.ani", "/role/"};
    public static String[][] roleLibs = {{"/role/role1.ani", "/role/"}, {"/role/role2.ani", "/role/"}, {"/role/role3.ani", "/role/"}};
    // 新游戏预先载入的精灵库
    public static String[][] preloadList = roleLibs;
    public static String[] sharedImageNames;
    public static boolean sharedNamesEnabled;

    // ========== 金钱与进度 ==========
    public static int gold;
    public static int points;
    public static int level;
    public static int chapter;
    public static byte[] unlockFlags;

    // ========== 物品与装备 ==========
    // {物品id, 数量}
    public static short[][] itemBag;
    // 每个装备栏里未穿戴的装备id
    public static byte[][] roleEquips = new byte[5][];

    // ========== 队员 ==========
    // 队伍里各队员的类型id，与 roles 一一对应
    public static byte[] partyTypeIds;
    public static String[] roleNames;
    /**
     * Starts empty rather than null, so loops over units need no null check. resetGame keeps it
     * that way.
     */
    public static Unit[] units = new Unit[0];

    private static String roleText;
    private static String itemText;
    // 每件装备的装备栏和加成 {攻击, 防御, 速度, 法力, 生命}
    private static byte[] equipSlots;
    /**
     * Filled together with equipSlots by loadEquipData, so equipSlots being null means neither has
     * been read.
     */
    private static byte[][] equipBonus;

    private GameData() {
    }

    // ========== 角色 ==========

    /**
     * Builds the member of type typeId from /txt/role.txt: name, stats, skills, allowed equipment
     * types and walking sprite library.
     */
    private static Role createRole(int typeId) {
        if (roleText == null) {
            roleText = RectUtil.readText("/txt/role.txt");
            roleNames = RectUtil.parseStrings(roleText, "roleName:", "end", "=");
        }
        // Type ids start at 1, so a type reads row typeId - 1. The text is parsed again on every
        // call.
        byte[] base = RectUtil.parseByteRows(roleText, "roleStats:", "end", "=")[typeId - 1];
        AnimPlayer role = new AnimPlayer();
        role.name = roleNames[typeId - 1];
        // Always 18 slots, with 0 the level, 3 and 4 HP and its maximum, 5 and 6 MP and its
        // maximum. Slots past the file's row stay 0, and a row longer than 18 throws.
        role.stats = new int[18];
        for (int i = 0; i < base.length; i++) {
            role.stats[i] = base[i];
        }
        role.skillIds = RectUtil.parseByteRows(roleText, "roleSkill:", "end", "=")[typeId - 1];
        role.allowedTypes = RectUtil.parseByteRows(roleText, "roleEquipType:", "end", "=")[typeId - 1];
        // A 1-based index into roleLibs.
        role.libIndex = RectUtil.parseBytes(roleText, "roleLib:", "end", "=")[typeId - 1];
        // Five worn slots, one for each row of roleEquips.
        role.equipIds = new byte[5];
        role.collisionKind = 1;
        role.visible = true;
        role.sprite = SpLibRegistry.getOrCreateSpLib(roleLibs[role.libIndex - 1][0], roleLibs[role.libIndex - 1][1]);
        role.setDefaultBox(true);
        return role;
    }

    /**
     * The data of a member type, with its affinity in stats[17].
     */
    public static Role getRoleData(int typeId) {
        // Every call builds a fresh role, so changes to it never reach the party.
        return createRole(typeId);
    }

    /**
     * One entry per member type: index is its level, names and values its skills and their MP.
     */
    public static TextEntry[] getSkillEntries(byte[] typeIds) {
        String raw = RectUtil.readText("/txt/skill.txt");
        String[] skillNames = RectUtil.parseStrings(raw, "skillName:", "end", "=");
        short[] skillMP = RectUtil.parseShorts(raw, "skillMP:", "end", "=");
        TextEntry[] entries = new TextEntry[typeIds.length];
        for (int i = 0; i < typeIds.length; i++) {
            Role role = getRoleData(typeIds[i]);
            entries[i] = new TextEntry();
            entries[i].index = role.stats[0];
            int count = role.skillIds == null ? 0 : role.skillIds.length;
            entries[i].names = new String[count];
            entries[i].values = new String[count];
            for (int j = 0; j < count; j++) {
                // Skill ids are 1-based in both skillNames and skillMP.
                entries[i].names[j] = skillNames[role.skillIds[j] - 1];
                entries[i].values[j] = String.valueOf(skillMP[role.skillIds[j] - 1]);
            }
        }
        return entries;
    }

    /**
     * Party members walk through each other; true for every role of the party.
     */
    public static boolean isPartyMember(Sprite sprite) {
        // Compares by identity. With no party every sprite gives false.
        for (int i = 0; roles != null && i < roles.length; i++) {
            if (roles[i] == sprite) {
                return true;
            }
        }
        return false;
    }

    /**
     * Trail slots between two members: one tile of 16 px walked at the given speed.
     */
    public static void setStep(int speed) {
        // Integer division: speed 4 gives 4 slots and speed 3 gives 5. Speed 0 throws, and speeds
        // above 16 give 0, which stacks every follower on the leader.
        stepsPerTile = 16 / speed;
    }

    /**
     * Puts every follower on the leader's trail, one tile apart, facing the way the leader went.
     */
    public static void refreshTrail() {
        short[][] trail = roles[0].pathPoints;
        for (int i = 1; i < roles.length; i++) {
            // Slot i * stepsPerTile, so at 4 steps per tile the second member stands at slot 4 and
            // the third at slot 8. The trail needs (members - 1) * stepsPerTile + 1 points.
            short[] spot = trail[i * stepsPerTile];
            roles[i].setPosition(spot[0], spot[1]);
            roles[i].setDirection(spot[2]);
            // Followers step their animation only on frames whose counter is a multiple of their
            // moveInterval.
            if (GameScreen.instance.frameCounter % roles[i].moveInterval == 0) {
                roles[i].advanceFrame();
            }
        }
    }

    /**
     * Keeps HP and MP inside 0 and their maximum.
     */
    public static void refreshStats(Role role) {
        // The upper limit is applied first, so HP 120 of 100 becomes 100 and -5 becomes 0. A
        // negative maximum still yields 0.
        role.stats[3] = Math.max(0, Math.min(role.stats[3], role.stats[4]));
        role.stats[5] = Math.max(0, Math.min(role.stats[5], role.stats[6]));
    }

    // ========== 物品 ==========

    private static void loadItemText() {
        if (itemText == null) {
            itemText = RectUtil.readText("/txt/item.txt");
        }
    }

    public static int getItemCount(int itemId) {
        // An empty (null) bag, or an id not held, gives 0.
        for (int i = 0; itemBag != null && i < itemBag.length; i++) {
            if (itemBag[i][0] == itemId) {
                return itemBag[i][1];
            }
        }
        return 0;
    }

    /**
     * Adds count of item itemId, stacking on its row.
     */
    public static void addStock(int itemId, int count) {
        for (int i = 0; itemBag != null && i < itemBag.length; i++) {
            if (itemBag[i][0] == itemId) {
                // Counts are shorts, and += narrows silently, so a stack beyond 32767 wraps to
                // negative.
                itemBag[i][1] += count;
                return;
            }
        }
        // A new id goes at the end, and the first row turns a null bag into a one-row bag.
        short[][] grown = new short[itemBag == null ? 1 : itemBag.length + 1][];
        if (itemBag != null) {
            System.arraycopy(itemBag, 0, grown, 0, itemBag.length);
        }
        grown[grown.length - 1] = new short[]{(short) itemId, (short) count};
        itemBag = grown;
    }

    /**
     * Takes count of item itemId; a row that runs out leaves the bag, an empty bag is null.
     */
    public static void removeStock(int itemId, int count) {
        for (int i = 0; itemBag != null && i < itemBag.length; i++) {
            if (itemBag[i][0] == itemId) {
                itemBag[i][1] -= count;
                // A count of zero or below removes the row, so taking more than is held empties
                // it. Unknown ids change nothing.
                if (itemBag[i][1] <= 0) {
                    // The last row leaves null, not an empty array, and every loop here and
                    // saveProgress treats null as no items.
                    if (itemBag.length == 1) {
                        itemBag = null;
                    } else {
                        short[][] shrunk = new short[itemBag.length - 1][];
                        System.arraycopy(itemBag, 0, shrunk, 0, i);
                        System.arraycopy(itemBag, i + 1, shrunk, i, itemBag.length - i - 1);
                        itemBag = shrunk;
                    }
                }
                return;
            }
        }
    }

    /**
     * Uses one item itemId on role: type 1 restores HP and type 2 MP by the item's itemEffect.
     */
    public static void useItem(Role role, int itemId) {
        loadItemText();
        // Item ids are 1-based. Both sections are parsed again on every use.
        byte type = RectUtil.parseBytes(itemText, "itemType:", "end", "=")[itemId - 1];
        short effect = RectUtil.parseShorts(itemText, "itemEffect:", "end", "=")[itemId - 1];
        if (type == 1) {
            // HP and MP may pass their maximum here; refreshStats is what clamps them.
            role.stats[3] += effect;
        } else if (type == 2) {
            role.stats[5] += effect;
        }
        // One item is taken even when its type is neither 1 nor 2.
        removeStock(itemId, 1);
    }

    // 合成：消耗一个素材
    public static void consumeMaterial(int itemId, int count) {
        removeStock(itemId, count);
    }

    // 合成：得到道具
    public static void addCompoundItem(int itemId, int count) {
        addStock(itemId, count);
    }

    // 合成：得到装备
    public static void addCompoundEquip(int equipId) {
        addItem(equipId);
    }

    // ========== 装备 ==========

    private static void loadEquipData() {
        if (equipSlots == null) {
            String raw = RectUtil.readText("/txt/equip.txt");
            equipSlots = RectUtil.parseBytes(raw, "equipName:", "end", ",");
            equipBonus = RectUtil.parseByteRows(raw, "equipBonus:", "end", "=");
        }
    }

    /**
     * The pool row of a piece of equipment: its slot number minus 1.
     */
    private static int slotOf(int equipId) {
        loadEquipData();
        // Slot numbers 1 to 5 map to roleEquips rows 0 to 4. A slot of 0 gives row -1.
        return equipSlots[equipId - 1] - 1;
    }

    public static void addItem(int equipId) {
        int slot = slotOf(equipId);
        roleEquips[slot] = RectUtil.append(roleEquips[slot], equipId);
    }

    public static void removeItem(int equipId) {
        int slot = slotOf(equipId);
        roleEquips[slot] = RectUtil.remove(roleEquips[slot], (byte) equipId);
    }

    /**
     * Column column of the piece's equipBonus row (atk, def, spd, mag, hp); 0 for no piece.
     */
    private static int bonus(int equipId, int column) {
        // 0 marks an empty worn slot, so an empty equipIds entry adds nothing to any stat.
        if (equipId <= 0) {
            return 0;
        }
        loadEquipData();
        return equipBonus[equipId - 1][column];
    }

    public static int getAtkBonus(int equipId) {
        return bonus(equipId, 0);
    }

    public static int getDefBonus(int equipId) {
        return bonus(equipId, 1);
    }

    public static int getSpdBonus(int equipId) {
        return bonus(equipId, 2);
    }

    public static int getMagBonus(int equipId) {
        return bonus(equipId, 3);
    }

    public static int getHpBonus(int equipId) {
        return bonus(equipId, 4);
    }

    // ========== 队员 ==========

    public static Unit createUnit(int typeId) {
        Unit unit = new Unit();
        unit.typeId = (byte) typeId;
        unit.role = createRole(typeId);
        unit.name = unit.role.name;
        return unit;
    }

    /**
     * A unit that had left joins the party again.
     */
    public static void recruit(Unit unit) {
        // Only the flags change. register is what puts the type back in partyTypeIds.
        unit.dismissed = 0;
        unit.removed = false;
    }

    /**
     * Puts the unit in the party, after the members already there.
     */
    public static void register(Unit unit) {
        boolean known = false;
        for (int i = 0; i < units.length; i++) {
            // Compares by identity, so a second unit of an already known type is still added to
            // units.
            known |= units[i] == unit;
        }
        if (!known) {
            Unit[] grown = new Unit[units.length + 1];
            System.arraycopy(units, 0, grown, 0, units.length);
            grown[units.length] = unit;
            units = grown;
        }
        // partyTypeIds holds each type at most once.
        if (!RectUtil.contains(partyTypeIds, unit.typeId)) {
            partyTypeIds = RectUtil.append(partyTypeIds, unit.typeId);
        }
    }

    /**
     * Members of this type leave the party; they stay in units, marked to be recruited again.
     */
    public static void removeUnitType(int typeId) {
        // The units keep their stats and are saved with dismissed 1.
        partyTypeIds = RectUtil.remove(partyTypeIds, (byte) typeId);
        for (int i = 0; i < units.length; i++) {
            if (units[i].typeId == typeId) {
                units[i].dismissed = 1;
            }
        }
    }

    /**
     * The party's roles in the order of partyTypeIds.
     */
    public static void buildRoles() {
        // Needs partyTypeIds set, which resetGame leaves null.
        Role[] party = new Role[partyTypeIds.length];
        for (int i = 0; i < party.length; i++) {
            for (int j = 0; j < units.length; j++) {
                // With several usable units of one type, the last one wins. A type with none
                // leaves that slot of roles null.
                if (units[j].typeId == partyTypeIds[i] && !units[j].removed) {
                    party[i] = units[j].role;
                }
            }
        }
        roles = party;
    }

    // ========== 进度 ==========

    /**
     * A new game: stage 1, the leader and one companion, a little gold and a few items.
     */
    public static void prepare() {
        // Everything is cleared first, so nothing of an earlier game is kept.
        resetGame();
        stageId = 1;
        // 第一章是序章，招募从第二章开始
        chapter = 2;
        gold = 500;
        level = 20;
        canInteract = true;
        // Registration order is party order, so type 1 becomes roles[0], the leader.
        register(createUnit(1));
        register(createUnit(2));
        buildRoles();
        addStock(1, 3);
        addStock(2, 2);
        addStock(3, 2);
        addStock(4, 2);
        addStock(6, 1);
        // Equipment 1 and 2 go to the unworn pool, not onto a member.
        addItem(1);
        addItem(2);
    }

    /**
     * The cap bought with points is added to level.
     */
    public static void advance() {
        // Points are spent once: level grows by them and they return to 0.
        level += points;
        points = 0;
    }

    public static void resetGame() {
        roles = null;
        units = new Unit[0];
        partyTypeIds = null;
        itemBag = null;
        roleEquips = new byte[5][];
        unlockFlags = null;
        gold = 0;
        points = 0;
        level = 0;
        chapter = 0;
        stageId = 0;
        trainingDone = false;
        canInteract = false;
        continueGame = false;
        smsSender = null;
    }

    /**
     * After a save the SMS shop sends again from the target of the preset.
     */
    public static void applySettings(int preset) {
        sortIndex = preset;
    }

    private static void writeBytes(DataOutputStream out, byte[] values) throws IOException {
        // The length goes in one byte, and 0 stands for both null and empty, which readBytes gives
        // back as null. Lengths above 127 read back negative.
        out.writeByte(values == null ? 0 : values.length);
        for (int i = 0; values != null && i < values.length; i++) {
            out.writeByte(values[i]);
        }
    }

    private static byte[] readBytes(DataInputStream in) throws IOException {
        int count = in.readByte();
        byte[] values = count == 0 ? null : new byte[count];
        for (int i = 0; i < count; i++) {
            values[i] = in.readByte();
        }
        return values;
    }

    /**
     * Saves the game to the record store "game2".
     */
    public static void saveProgress() {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            // The order of these writes is the save format. loadProgress reads the same fields in
            // the same order, so the two must change together.
            out.writeByte(stageId);
            out.writeByte(chapter);
            out.writeInt(gold);
            out.writeInt(level);
            out.writeBoolean(trainingDone);
            // Needs roles set. The leader's position is stored as shorts.
            out.writeShort(roles[0].x);
            out.writeShort(roles[0].y);
            out.writeByte(roles[0].direction);
            writeBytes(out, unlockFlags);
            writeBytes(out, partyTypeIds);
            // The row count is one byte, like the lengths of writeBytes.
            out.writeByte(itemBag == null ? 0 : itemBag.length);
            for (int i = 0; itemBag != null && i < itemBag.length; i++) {
                out.writeShort(itemBag[i][0]);
                out.writeShort(itemBag[i][1]);
            }
            for (int i = 0; i < roleEquips.length; i++) {
                writeBytes(out, roleEquips[i]);
            }
            out.writeByte(units.length);
            for (int i = 0; i < units.length; i++) {
                out.writeByte(units[i].typeId);
                out.writeByte(units[i].dismissed);
                out.writeBoolean(units[i].removed);
                // All 18 stats of every unit are saved, including units that left the party.
                for (int j = 0; j < units[i].role.stats.length; j++) {
                    out.writeInt(units[i].role.stats[j]);
                }
                writeBytes(out, units[i].role.equipIds);
            }
            byte[] data = buffer.toByteArray();
            try {
                // Deleting first leaves exactly one record in the store, which loadProgress reads
                // as the first one it finds.
                RecordStore.deleteRecordStore("game2");
            } catch (RecordStoreException e) {
                // 第一次存档时还没有记录
            }
            RecordStore store = RecordStore.openRecordStore("game2", true);
            store.addRecord(data, 0, data.length);
            store.closeRecordStore();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the game saved in the record store storeName; the leader is put back where it was.
     */
    public static boolean loadProgress(String storeName) {
        try {
            RecordStore store = RecordStore.openRecordStore(storeName, false);
            // The store holds a single record, so the first id the enumeration gives is the save.
            byte[] data = store.getRecord(store.enumerateRecords(null, null, false).nextRecordId());
            store.closeRecordStore();
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            // The reset comes only after the record is read, so a missing store returns false and
            // the running game stays as it was.
            resetGame();
            stageId = in.readByte();
            chapter = in.readByte();
            gold = in.readInt();
            level = in.readInt();
            trainingDone = in.readBoolean();
            short x = in.readShort();
            short y = in.readShort();
            byte direction = in.readByte();
            unlockFlags = readBytes(in);
            partyTypeIds = readBytes(in);
            int rows = in.readByte();
            for (int i = 0; i < rows; i++) {
                addStock(in.readShort(), in.readShort());
            }
            for (int i = 0; i < roleEquips.length; i++) {
                roleEquips[i] = readBytes(in);
            }
            units = new Unit[in.readByte()];
            for (int i = 0; i < units.length; i++) {
                // createUnit rebuilds the role, name and sprite from the type. The saved stats
                // then overwrite the file's values.
                units[i] = createUnit(in.readByte());
                units[i].dismissed = in.readByte();
                units[i].removed = in.readBoolean();
                for (int j = 0; j < units[i].role.stats.length; j++) {
                    units[i].role.stats[j] = in.readInt();
                }
                units[i].role.equipIds = readBytes(in);
            }
            // Runs only after partyTypeIds and units are restored.
            buildRoles();
            // Only the leader's position is saved; followers are placed from its trail.
            roles[0].setPosition(x, y);
            roles[0].setDirection(direction);
            canInteract = true;
            // Tells Preloader.load to keep this position instead of the map's start tile.
            continueGame = true;
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The role part image names shared by sprite libraries that name "g1.ps": those of the battle
     * role.
     */
    public static String[] loadSharedNames() {
        // A fresh SpLib on every call, not one taken from SpLibRegistry.
        SpLib lib = new SpLib();
        lib.load("/battle/role/role1.ani");
        sharedImageNames = lib.imageNames;
        return sharedImageNames;
    }
}
