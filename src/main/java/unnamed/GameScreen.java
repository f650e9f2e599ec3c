/*
 * Runs every menu and full-screen panel of the game. The constructor's type byte fixes screenType,
 * and paint, handleKey, isOpaque and releaseResources each dispatch on it: 0 intro, 1 title, 3
 * loading, 4 in-game menu, 5 stats, 6 equipment, 7 skill hotkeys, 8 items and 9 shop. The stats,
 * equipment, skill and settings screens edit working copies and write them back to GameCanvas
 * statics only on confirm, while the item and shop screens change the bag and gold directly. Items
 * travel as packed ints decoded through parallel per-id tables, and the bag is the 16-slot
 * GameCanvas.items array, kept compact by countItems. A static actionQueue holds scripted actions:
 * enqueueAction appends one with a trailing Integer state, processActions advances the head on
 * each pass and paintActions draws it, while the loading screen runs itself as a worker thread
 * that may fetch, parse and install map data over HTTP.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import app.MainMidlet;

/**
 * 物品编码：高8位为物品编号，20-23位为品级，14、8、2位起各6位为附加属性；
 * 消耗品的16-23位为数量。
 */
public class GameScreen implements Runnable {
    /**
     * Labels for the ten stat indices used across the code. Indices 0-3 are the base stats that
     * points and equipment bonuses raise, 4 and 5 are the caps useItem applies to hp and mp, and
     * 6-9 are the values computeStats derives. equipItem prints one label for each index whose
     * value changed.
     */
    public static final String[] statNames;
    /**
     * 文本行数
     */
    public static byte lineCount;
    /**
     * 两行文本框的高度（象素）
     */
    public static short dialogHeight;
    /**
     * One row per grade, grades 0-5, read from item bits 20-23. createItem rolls the total
     * attribute bonus between columns 0 and 1, and describeItem shows column 2 as a percentage on
     * graded weapons. Grade 0 always rolls a total of 0.
     */
    public static final byte[][] gradeBonuses;
    /**
     * Text colors indexed by grade for equipment (types 0-3) in getItemColor. Entry 0 also serves
     * every non-equipment item and every empty equipment slot. The six entries line up with the
     * six grade rows.
     */
    public static final int[] colors;
    /**
     * itemDescriptions, itemValues, itemNames, itemPrices and itemTypes are parallel tables
     * indexed by item id (bits 24-31). Id 0 is the empty item, with empty name and text and type
     * -1.
     */
    public static final String[] itemDescriptions;
    /**
     * For consumables this is the amount restored: types 4 and 5 in points, type 6 in percent of
     * the maxima (see useItem). For weapons it is the attack added, and for other equipment the
     * defense added, by computeStats.
     */
    public static final byte[] itemValues;
    public static final String[] itemNames;
    /**
     * Base price per id. getSellPrice raises it by a tenth per grade for equipment and then halves
     * it. Purchase prices in the shop come from GameCanvas.prices instead.
     */
    public static final short[] itemPrices;
    /**
     * Types 0-3 are the equipment slots, with 1 the weapon slot. Types 4, 5 and 6 stack, and 6
     * restores both. -1 marks the empty id, so it never matches a slot.
     */
    public static final byte[] itemTypes;
    /**
     * 全屏文本框可显示的行数
     */
    public static byte listRows;
    /**
     * Maps each row of the settings box to the setting it edits: 0 music, 1 effects, 2 vibration,
     * 3 difficulty. Only one row exists, so the box shows difficulty alone, and paintSettings and
     * handleSettingsScreen both loop over a single row.
     */
    private static final byte[] settingTypes;
    public static final String[] skillDescriptions;
    public static final String[] skillNames;
    private Image bannerImage;
    public static Image buttonsImage;
    /**
     * Working copy of GameCanvas.stats for the stats and equipment screens. Edits land here and
     * reach GameCanvas.stats only when the screen is confirmed.
     */
    private short[] playerStats;
    private int holdTicks;
    /**
     * Set by runMenuAction for every chosen entry. Once it is set, the next input pass on this
     * menu closes it and paintMenu draws nothing.
     */
    private boolean closing;
    /**
     * Its meaning depends on the screen. It can be the title entry, the menu entry within a tab
     * (starting at 1, because entry 0 is the tab label), a stat or equipment slot, a list row, or
     * the buy/sell choice in the shop.
     */
    private int selectedIndex;
    public static byte savedDifficulty;
    public byte difficulty;
    /**
     * pageData, pageNames, saveData and fileData hold the package that parseSaveData split out of
     * a server reply. syncWithServer hands them to GameCanvas.installData and nulls them in its
     * finally block.
     */
    private Object[] pageData;
    private String[] pageNames;
    private byte[] saveData;
    private byte[] fileData;
    /**
     * Resolved once and kept for the rest of the run. syncWithServer appends the required version
     * and a version parameter straight onto it.
     */
    public static String serverAddress;
    /**
     * For each of the four equipment slots, the index into equipItems of the piece currently
     * chosen, or -1 for none.
     */
    private int[] equipSlots;
    private String tipText;
    private String errorText;
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    private static final String[][] menuItems;
    public static int sessionId;
    public static Image gridImage;
    public String[] helpLines;
    public static byte hotkeyA;
    public static byte hotkeyB;
    /**
     * One entry per skillIds entry: 0 means no hotkey, 1 the first hotkey (shown as key 7, stored
     * in hotkeyA), 2 the second (shown as key 9, stored in hotkeyB).
     */
    private byte[] hotkeySlots;
    private boolean buyMode;
    private int itemCount;
    private Image entryImage;
    public static int selectedOption;
    /**
     * Phase 0 means downloading, and it is the only phase that shows and honors cancel. Phase 1
     * means saving the downloaded data, and phase 2 means entering the map.
     */
    private int loadPhase;
    /**
     * The loading thread. It is cleared on cancel, and the thread compares it with
     * Thread.currentThread() at each checkpoint, so a cancelled load stops touching state.
     */
    private Thread worker;
    private GameCanvas canvas;
    private Image logoImage;
    private byte introStep = 0;
    /**
     * The selected tab on the in-game menu. On the items screen it is the selected option of the
     * equip-or-use/discard submenu.
     */
    private int menuIndex;
    private static String[] titleNames = {
        "< 奇女木兰 >",
        "< 征程回忆 >",
        "< 游戏设置 >",
        "< 帮助 >",
        "< 关于 >",
        "< 退出江湖 >",
    };
    private int visibleRows;
    private int scrollTop;
    public static Vector actionQueue;
    public static boolean musicOn;
    /**
     * Reused by several screens. It is the music toggle while settings are open, the help-or-about
     * choice for paintHelp, and on a loading screen the flag that makes run reload the current map
     * locally.
     */
    public boolean musicEnabled;
    public static boolean savedEffects;
    /**
     * The effects toggle in settings. On a loading screen it also holds the saved musicOn value
     * while the load runs.
     */
    public boolean effectsOn;
    public static boolean savedVibrate;
    public boolean vibrateOn;
    /**
     * Twenty candidates for the equipment screen: entries 0-3 are the pieces worn when it opened,
     * and 4-19 are a copy of the bag.
     */
    private int[] equipItems;
    public static String proxyHost;
    public static Random random;
    private short skillPoints;
    /**
     * Set by the loading worker when it changes what the loading screen shows. handleLoadingInput
     * passes it to keyHandled once and then clears it.
     */
    private boolean stateChanged;
    private String detailText;
    private String detailTitle;
    private int[] shopItems;
    /**
     * Row cursor of the settings box. It is kept apart from selectedIndex so the title or menu
     * selection underneath survives.
     */
    public int cursorIndex;
    public boolean confirmClear;
    private boolean showMessage;
    public boolean confirmExit;
    public boolean helpOpen;
    public boolean noSaveWarning;
    private boolean inSubMenu;
    /**
     * 确认删除存档。
     */
    public boolean confirmDelete;
    /**
     * True while the items screen shows the result dialog of equipping or using an item. It blocks
     * other input on that screen until confirmed.
     */
    private boolean resultShown;
    public boolean inSettings = false;
    /**
     * Ids of the skills the player owns, in id order, built by the constructor for the hotkey
     * screen.
     */
    private int[] skillIds;
    private static Image splashImage;
    /**
     * The time the intro screen was built. handleIntroInput and paintIntro time every intro step
     * from it.
     */
    private long startTime;
    public byte screenType;
    private short nextLevelExp;
    public static String userAgent;

    static {
        // 用空格把两字标题撑到与四字标题同宽
        final int spaceCount = 2 * font.stringWidth("帮") / font.stringWidth(" ");
        String spaces = "";
        for (int k = 0; k < spaceCount; k++) {
            spaces = spaces + ' ';
        }
        titleNames[3] = "< 帮" + spaces + "助 >";
        titleNames[4] = "< 关" + spaces + "于 >";
        musicOn = true;
        savedEffects = true;
        savedVibrate = true;
        gridImage = null;
        settingTypes = new byte[]{3};
        // Each row is a tab: element 0 is its label, elements 1-4 are its entries, and the
        // trailing null ends the row. handleMenuInput's wrap-around and paintMenu's loop rely on
        // that null. runMenuAction receives tab * 10 + entry, so entry 2 of tab 1 is action 12.
        menuItems = new String[][]{{"\u4eba\u7269", "1. \u6728\u5170\u5c5e\u6027", "2. \u5973\u513f\u88c5\u5907",
                "3. \u6280\u80fd\u4f7f\u7528", "4. \u7ee3\u82b1\u8377\u5305", null},
                {"\u529f\u80fd", "1. \u4fdd    \u5b58", "2. \u9009    \u9879", "3. \u5e2e    \u52a9",
                "4. \u9000    \u51fa", null}};
        statNames = new String[]{"\u97e7\u529b", "\u67d4\u529b", "\u7075\u6c14", "\u5bb9\u8c8c", "\u751f\u547d", "\u5185\u529b",
                "\u653b\u51fb", "\u9632\u5fa1", "\u547d\u4e2d", "\u95ea\u8eb2"};
        itemNames = new String[]{"", "\u8102\u7c89\u5305", "\u8349\u836f\u7bb1", "\u4e07\u7075\u6c34", "\u7626\u8eab\u6c64",
                "\u9a6c\u5976\u9152", "\u795e\u9a7c\u8349", "\u7075\u829d\u8349", "\u7389\u7c2a", "\u85e4\u76d4",
                "\u94a2\u76d4", "\u9ec4\u91d1\u76d4", "\u7ea2\u5e03\u515c", "\u5e14\u5e1b", "\u4e1d\u7ef8\u888d",
                "\u9501\u5b50\u7532", "\u51e4\u7fbd\u91d1\u7532", "\u7fd8\u5934\u5c65", "\u7ee3\u82b1\u978b",
                "\u4e91\u7eb9\u9774", "\u795e\u884c\u9774", "\u51e4\u7fbd\u9774", "\u7389\u7af9\u67aa",
                "\u9752\u94dc\u957f\u77db", "\u503e\u57ce\u78a7\u5251", "\u503e\u56fd\u78a7\u5200",
                "\u51e4\u821e\u91d1\u67aa"};
        itemPrices = new short[]{0, 10, 20, 100, 10, 20, 100, 200, 60, 160, 500, 1800, 60, 160, 500, 1800, 4000, 60, 160, 500,
                1800, 4000, 60, 160, 500, 1800, 4000};
        itemDescriptions = new String[]{"", "\u5973\u5b69\u5b50\u7528\u7684\u8102\u7c89\u5305\uff0c\u6062\u590d5\u70b9\u751f\u547d",
                "\u5185\u88c5\u4e2d\u7ea7\u8349\u836f\uff0c\u6062\u590d20\u70b9\u751f\u547d",
                "\u975e\u5e38\u73cd\u8d35\u7684\u836f\u6c34\uff0c\u6062\u590d40\u70b9\u751f\u547d",
                "\u5973\u5b69\u5b50\u4fdd\u6301\u8eab\u6750\u7684\u79d8\u65b9\uff0c\u6062\u590d5\u70b9\u5185\u529b",
                "\u6ecb\u8865\u996e\u54c1\uff0c\u6062\u590d20\u70b9\u5185\u529b",
                "\u795e\u9a7c\u98df\u7269\uff0c\u6062\u590d40\u70b9\u5185\u529b",
                "\u53ef\u9047\u4e0d\u53ef\u6c42\u7684\u4ed9\u836f\uff0c\u6062\u590d6\u6210\u5185\u529b\u548c\u751f\u547d",
                "\u666e\u901a\u7684\u9970\u7269", "\u85e4\u6761\u7f16\u5236\u7684\u5934\u76d4",
                "\u7cbe\u94a2\u5236\u6210\u7684\u5934\u76d4", "\u9ec4\u91d1\u6253\u9020\u7684\u5934\u76d4",
                "\u5973\u5b69\u8d34\u8eab\u8863\u670d", "\u666e\u901a\u8d28\u5730\u8863\u670d",
                "\u5929\u8695\u4e1d\u7eba\u7ec7\u800c\u6210",
                "\u4e1d\u7ebf\u4e32\u8d77\u5c0f\u7247\u62a4\u7532\u5236\u6210",
                "\u63d2\u6709\u51e4\u7fbd\u7684\u73cd\u7a00\u91d1\u7532", "\u7fd8\u5934\u7684\u666e\u901a\u978b\u5b50",
                "\u7ee3\u4e0a\u82b1\u7eb9\u7684\u7cbe\u81f4\u5e03\u978b",
                "\u5e26\u6709\u4e0a\u53e4\u82b1\u7eb9\u7684\u6218\u9774",
                "\u9632\u62a4\u5f88\u5f3a\u4f46\u4ecd\u80fd\u5feb\u901f\u884c\u8d70\u7684\u7cbe\u81f4\u6218\u9774",
                "\u636e\u8bf4\u662f\u7528\u51e4\u7fbd\u505a\u7684", "\u7af9\u5b50\u524a\u523b\u800c\u6210",
                "\u9752\u94dc\u6253\u9020\u7684\u957f\u77db\uff0c\u4e0d\u8fc7\u6280\u672f\u597d\u50cf\u5df2\u7ecf\u6709\u70b9\u8fc7\u65f6\u4e86",
                "\u503e\u57ce\u503e\u56fd\u7684\u5973\u5b69\u5584\u7528\u4e4b\u5251",
                "\u503e\u57ce\u503e\u56fd\u7684\u5973\u5b69\u5584\u7528\u4e4b\u5200",
                "\u5973\u7528\u67aa\u4e2d\u6781\u54c1\uff0c\u65e0\u4eba\u80fd\u654c"};
        itemValues = new byte[]{0, 5, 20, 40, 5, 20, 40, 60, 1, 3, 6, 12, 1, 3, 6, 12, 20, 1, 3, 6, 12, 20, 1, 5, 12, 23, 40};
        itemTypes = new byte[]{-1, 4, 4, 4, 5, 5, 5, 6, 0, 0, 0, 0, 2, 2, 2, 2, 2, 3, 3, 3, 3, 3, 1, 1, 1, 1, 1};
        colors = new int[]{16777215, 65280, 3394815, 13408716, 16711782, 16763904};
        gradeBonuses = new byte[][]{{0, 0, 0}, {1, 2, 3}, {2, 4, 6}, {4, 7, 9}, {7, 10, 12}, {10, 16, 15}};
        random = new Random(System.currentTimeMillis());
        skillNames = new String[]{"\u957f\u67aa\u4e03\u4e8c", "\u7389\u6307\u51b0\u5f26", "\u51e4\u821e\u5929\u4e0b",
                "\u5929\u5973\u6563\u82b1", "\u5029\u5973\u5e7d\u9b42", "\u5973\u513f\u7c89\u5986",
                "\u9e1f\u8bed\u82b1\u9999", "\u9f99\u51e4\u540c\u7fd4", "\u5c65\u971c\u51b0\u81f3"};
        skillDescriptions = new String[]{"\u4ee5\u6c14\u5fa1\u5251\uff0c\u5377\u8d77\u5982\u7194\u7089\u822c\u7684\u70ed\u6d6a\u3002",
                "\u96c6\u4e2d\u5185\u529b\uff0c\u53d1\u51fa\u5288\u7a7a\u5251\u6c14\u3002",
                "\u5076\u5c14\u7528\u7528\u6697\u5668\u4e5f\u4e0d\u7b97\u8fdd\u89c4\u54e6\u3002",
                "\u594b\u8d77\u7cbe\u795e\uff0c\u6a2a\u626b\u5343\u94a7\u3002",
                "\u51e0\u4e4e\u5931\u4f20\u7684\u7edd\u9876\u8f7b\u529f\uff0c\u5927\u5e45\u63d0\u9ad8\u901f\u5ea6\u3002",
                "\u5c11\u6797\u7edd\u5b66\uff0c\u8fd0\u529f\u65f6\u5200\u67aa\u4e0d\u5165\u3002",
                "\u534a\u5165\u9b54\u9053\u7684\u5fc3\u6cd5\uff0c\u51ed\u5185\u529b\u63d0\u9ad8\u653b\u51fb\u529b\u3002",
                "\u4ee5\u5185\u529b\u7597\u4f24\u7684\u5fc3\u6cd5\u3002",
                "\u4ee5\u5185\u529b\u5c01\u5370\u654c\u4eba\u3002"};
        actionQueue = new Vector();
        lineCount = 2;
        // Example: a 16-px font gives 2 * 16 + 2 + 8 = 42 px. That covers two lines, a 2-px gap,
        // and 4 px of padding above and below.
        dialogHeight = (short) (lineCount * font.getHeight() + (lineCount - 1) * 2 + 4 + 4);
        // Rows that fit the screen with the same padding. Example: a 208-px screen and a 16-px
        // font give (208 - 8 + 2) / 18 = 11 rows, the page size paintActions uses for message and
        // choice boxes.
        listRows = (byte) ((GameCanvas.height - 4 - 4 + 2) / (font.getHeight() + 2));
    }

    /**
     * Sets defaults shared by every screen, then loads or builds the state its type needs. The
     * in-game menu (type 4) only starts on entry 1, because entry 0 of each menu row is the tab
     * label. The loading thread is not started here; handleLoadingInput starts it on its first
     * pass.
     */
    public GameScreen(byte type) {
        this.helpOpen = false;
        this.confirmDelete = false;
        this.noSaveWarning = false;
        this.confirmClear = false;
        this.holdTicks = 0;
        this.errorText = "";
        this.scrollTop = 0;
        this.visibleRows = 7;
        this.detailText = "";
        this.detailTitle = "";
        this.buyMode = true;
        this.tipText = "";
        this.screenType = type;
        this.canvas = GameCanvas.instance;
        if (type == 0) {
            try {
                this.logoImage = Image.createImage("/logo.png");
            } catch (Exception ex) {
            }
            this.startTime = System.currentTimeMillis();
        } else if (type == 1) {
            // Title screen: loads the shared assets. The splash is loaded only when no earlier
            // title screen has left it in the static field, which releaseResources clears.
            GameCanvas.loadAssets();
            try {
                if (GameScreen.splashImage == null) {
                    GameScreen.splashImage = Image.createImage("/splash.png");
                }
            } catch (Exception ex) {
            }
        } else if (type == 4) {
            this.selectedIndex = 1;
        } else if (type == 5) {
            // Stats screen: the derived values are refreshed first so the copy shows them current.
            // All edits then happen on the copy, so backing out discards them.
            computeStats(GameCanvas.stats, GameCanvas.equipped);
            this.playerStats = new short[GameCanvas.stats.length];
            System.arraycopy(GameCanvas.stats, 0, this.playerStats, 0, GameCanvas.stats.length);
            this.skillPoints = GameCanvas.skillPoints;
            this.nextLevelExp = getRequiredExp(GameCanvas.level);
        } else if (type == 6) {
            computeStats(GameCanvas.stats, GameCanvas.equipped);
            this.playerStats = new short[GameCanvas.stats.length];
            System.arraycopy(GameCanvas.stats, 0, this.playerStats, 0, GameCanvas.stats.length);
            // Equipment screen: worn pieces go in entries 0-3 and the 16 bag slots in 4-19. Each
            // slot first points at its own worn entry, so an empty slot points at a 0 entry, which
            // getEquipName shows as none.
            this.equipItems = new int[20];
            this.equipItems[0] = GameCanvas.equipped[0];
            this.equipItems[1] = GameCanvas.equipped[1];
            this.equipItems[2] = GameCanvas.equipped[2];
            this.equipItems[3] = GameCanvas.equipped[3];
            System.arraycopy(GameCanvas.items, 0, this.equipItems, 4, 16);
            this.equipSlots = new int[]{
                0,
                1,
                2,
                3
            };
            computeStats(this.playerStats, this.equipItems);
        } else if (type == 7) {
            // Skill screen: gathers the owned ids among 0-11 and trims the array to that count. It
            // then marks which of them currently hold hotkeyA (1) or hotkeyB (2).
            int index = 0;
            this.skillIds = new int[12];
            for (int skill = 0; skill < 12; ++skill) {
                if (GameCanvas.hasSkill((byte) skill)) {
                    this.skillIds[index++] = skill;
                }
            }
            final int[] owned = new int[index];
            System.arraycopy(this.skillIds, 0, owned, 0, index);
            this.skillIds = owned;
            this.hotkeySlots = new byte[this.skillIds.length];
            for (int i = 0; i < this.skillIds.length; ++i) {
                if (GameScreen.hotkeyA == this.skillIds[i]) {
                    this.hotkeySlots[i] = 1;
                } else if (GameScreen.hotkeyB == this.skillIds[i]) {
                    this.hotkeySlots[i] = 2;
                }
            }
            // Rows that fit with 4-px margins. Example: a 208-px screen and a 16-px font give 200
            // / 18 = 11.
            this.visibleRows = (GameCanvas.height - 8) / (GameScreen.font.getHeight() + 2);
        } else if (type == 8) {
            computeStats(GameCanvas.stats, GameCanvas.equipped);
            // countItems compacts the bag first, so rows 0 to itemCount - 1 are exactly the items.
            this.itemCount = countItems();
            this.visibleRows = (GameCanvas.height - 8) / (GameScreen.font.getHeight() + 2);
        } else if (type == 9) {
            this.visibleRows = (GameCanvas.height - 8) / (GameScreen.font.getHeight() + 2);
            // Shop: equipment ids (types 0-3) are rolled now with createItem at the shop's grade,
            // so each new shop screen offers fresh random bonuses. Other ids carry only the id,
            // with a count of 0 in bits 16-23. The screen opens on the buy/sell choice.
            this.shopItems = new int[GameCanvas.shopIds.length];
            for (int i = 0; i < GameCanvas.shopIds.length; ++i) {
                final byte itemType = GameScreen.itemTypes[GameCanvas.shopIds[i]];
                if (itemType >= 0 && itemType <= 3) {
                    this.shopItems[i] = createItem(GameCanvas.shopIds[i], GameCanvas.shopLevels[i]);
                } else {
                    this.shopItems[i] = (GameCanvas.shopIds[i] << 24);
                }
            }
            this.inSubMenu = true;
        }
    }

    /**
     * XORs even-indexed bytes into the high byte and odd-indexed bytes into the low byte; a
     * trailing odd byte goes into the high byte. Example: {0x12, 0x34, 0x56} gives 0x4434, and {1,
     * 2, 1, 2} gives 0. parseSaveData accepts a package only when its whole buffer checks to 0.
     */
    public static short checksum(final byte[] data) {
        byte high = 0;
        byte low = 0;
        for (int i = 0; i < data.length; i += 2) {
            if (i < data.length - 1) {
                high ^= data[i];
                low ^= data[i + 1];
            } else {
                high ^= data[i];
            }
        }
        return (short) (high << 8 | (low & 0xFF));
    }

    /**
     * Buys the selected shop row. Every failure returns before gold is touched, so gold drops only
     * after the item has been placed. A stackable id merges into an existing stack of the same id,
     * capped at 99, or starts a new stack of one; equipment always takes a free slot.
     */
    private void buyItem() {
        final int item = this.shopItems[this.selectedIndex];
        final byte id = (byte) (item >> 24 & 0xFF);
        final byte itemType = getItemType(item);
        final int price = GameCanvas.prices[this.selectedIndex];
        if (GameCanvas.gold < price) {
            this.showMessage = true;
            this.tipText = "金钱不足。";
            return;
        }
        if (itemType < 0 || itemType > 3) {
            int slot;
            // Searches all 16 slots for a stack of the same id. Ending with slot 16 means none was
            // found.
            for (slot = 0; slot < 16; ++slot) {
                final int owned = GameCanvas.items[slot];
                if ((byte) (owned >> 24 & 0xFF) == id) {
                    final int count = getItemCount(owned);
                    if (count >= 99) {
                        this.showMessage = true;
                        this.tipText = "物品已达到最大数量。";
                        return;
                    }
                    GameCanvas.items[slot] = withCount(owned, count + 1);
                    break;
                }
            }
            if (slot == 16) {
                // countItems compacts the bag and returns the item count, which is also the first
                // free index. A result of 16 means the bag is full.
                final int freeSlot = countItems();
                if (freeSlot == 16) {
                    this.showMessage = true;
                    this.tipText = "物品已满。";
                    return;
                }
                GameCanvas.items[freeSlot] = withCount(item, 1);
            }
        } else {
            final int freeSlot = countItems();
            if (freeSlot == 16) {
                this.showMessage = true;
                this.tipText = "物品已满。";
                return;
            }
            // The rolled piece goes to the bag as shown. The shop row is then refilled with a
            // fresh roll of the same id and grade, so the next purchase of that row gets different
            // bonuses.
            final int restocked = createItem(id, (byte) (item >> 20 & 0xF));
            GameCanvas.items[freeSlot] = item;
            this.shopItems[this.selectedIndex] = restocked;
        }
        GameCanvas.gold -= price;
    }

    /**
     * Rebuilds indices 4-9 from base stats 0-3 and then adds the four worn pieces. Example: bases
     * 5, 5, 5, 5 give index 4 = 20 + 10 = 30, 5 = 15, 6 = 15, 7 = 5 + 7 = 12, 8 = 5 + 2 = 7 and 9
     * = 5. The weapon in slot 1 adds its itemValues entry to index 6 and bits 2-7 to index 8; the
     * other slots add to 7 and 9. An empty slot is id 0, whose value and bits are 0.
     */
    public static void computeStats(final short[] stats, final int[] equipped) {
        stats[4] = (short) (stats[0] * 4 + (stats[1] + stats[2]));
        stats[5] = (short) (15 + (stats[3] - 5) * 2);
        stats[6] = (short) (stats[1] * 3);
        stats[7] = (short) (stats[1] + stats[2] * 3 / 2);
        stats[8] = (short) (stats[2] + stats[1] / 2);
        stats[9] = stats[2];
        for (int slot = 0; slot < 4; ++slot) {
            final boolean weapon = slot == 1;
            final int id = equipped[slot] >> 24 & 0xFF;
            if (weapon) {
                stats[6] += GameScreen.itemValues[id];
                stats[8] += (equipped[slot] >> 2 & 0x3F);
            } else {
                stats[7] += GameScreen.itemValues[id];
                stats[9] += (equipped[slot] >> 2 & 0x3F);
            }
        }
    }

    /**
     * Adds an item's two stored bonuses straight into the base stats, or subtracts them when
     * remove is set. For the weapon slot, bits 14-19 go to index 1 and bits 8-13 to index 2; for
     * the other slots they go to 0 and 3. Because the bases then carry the bonuses, every equip
     * must be paired with a remove when the piece comes off, and computeStats must run afterwards
     * to refresh indices 4-9. Item 0 changes nothing.
     */
    public static void applyItemBonus(final int slot, final int item, final boolean remove, final short[] stats) {
        final boolean weapon = slot == 1;
        if (item != 0) {
            if (weapon) {
                stats[1] += ((item >> 14 & 0x3F) * (remove ? -1 : 1));
                stats[2] += ((item >> 8 & 0x3F) * (remove ? -1 : 1));
            } else {
                stats[0] += ((item >> 14 & 0x3F) * (remove ? -1 : 1));
                stats[3] += ((item >> 8 & 0x3F) * (remove ? -1 : 1));
            }
        }
    }

    /**
     * List navigation with scrolling: key 0 moves up and key 1 down, both wrapping. scrollTop
     * shifts just enough to keep selectedIndex inside the visibleRows window. Example: with
     * visibleRows 5 and scrollTop 0, moving down from 4 to 5 sets scrollTop to 5 - 5 + 1 = 1, and
     * wrapping up from 0 to total - 1 shows the last page. Returns true when a key was consumed.
     */
    private boolean moveCursor(final int total) {
        if (GameCanvas.instance.checkKey(0, true)) {
            if (--this.selectedIndex < 0) {
                this.selectedIndex = total - 1;
            }
            if (this.selectedIndex < this.scrollTop) {
                this.scrollTop = this.selectedIndex;
            } else if (this.selectedIndex >= this.scrollTop + this.visibleRows) {
                this.scrollTop = this.selectedIndex - this.visibleRows + 1;
            }
            return true;
        }
        if (GameCanvas.instance.checkKey(1, true)) {
            if (++this.selectedIndex >= total) {
                this.selectedIndex = 0;
            }
            if (this.selectedIndex < this.scrollTop) {
                this.scrollTop = this.selectedIndex;
            } else if (this.selectedIndex >= this.scrollTop + this.visibleRows) {
                this.scrollTop = this.selectedIndex - this.visibleRows + 1;
            }
            return true;
        }
        return false;
    }

    /**
     * Wrapping cursor without scrolling, for short fixed lists. sideKeys lets keys 2 and 3 step as
     * well, and useCursor moves cursorIndex (the settings box) instead of selectedIndex. Example:
     * with total 6 at index 5, one step forward wraps to 0.
     */
    public boolean handleCursor(final boolean sideKeys, final int total, final boolean useCursor) {
        int cursorIndex;
        if (useCursor) {
            cursorIndex = this.cursorIndex;
        } else {
            cursorIndex = this.selectedIndex;
        }
        if (GameCanvas.instance.checkKey(0, true) || (sideKeys && GameCanvas.instance.checkKey(2, true))) {
            if (--cursorIndex < 0) {
                cursorIndex = total - 1;
            }
            if (useCursor) {
                this.cursorIndex = cursorIndex;
            } else {
                this.selectedIndex = cursorIndex;
            }
            return true;
        }
        if (GameCanvas.instance.checkKey(1, true) || (sideKeys && GameCanvas.instance.checkKey(3, true))) {
            if (++cursorIndex >= total) {
                cursorIndex = 0;
            }
            if (useCursor) {
                this.cursorIndex = cursorIndex;
            } else {
                this.selectedIndex = cursorIndex;
            }
            return true;
        }
        return false;
    }

    /**
     * Drops large references owned by the current screen type when it is discarded. The splash
     * lives in a static field, so a later title screen loads it again because its constructor
     * checks for null.
     */
    public void releaseResources() {
        switch (this.screenType) {
            case 0:
                this.logoImage = null;
                break;
            case 1:
                GameScreen.splashImage = null;
                break;
            case 3:
                this.worker = null;
                break;
            case 4:
                this.bannerImage = null;
                this.entryImage = null;
                break;
            case 5:
                this.playerStats = null;
                break;
            case 6:
                this.playerStats = null;
                this.equipSlots = null;
                this.equipItems = null;
                break;
            case 8:
                this.detailText = null;
                break;
            default:
                break;
        }
    }

    /**
     * Brings the local map data to the required version through the server. On success it returns
     * true after installing. On any failure it sets errorText, showMessage and stateChanged so the
     * loading screen shows the error, and returns false so run stops without closing the screen. A
     * cancel, seen as the worker no longer being this thread, returns true quietly at each
     * checkpoint.
     */
    private boolean syncWithServer(final short version, final short localVersion, final byte[] saveBytes) {
        try {
            if (GameScreen.serverAddress == null) {
                // Resolves the data server address once per run. It comes from the wansaddr header
                // of a 200 or 302 reply, or from the trimmed UTF-8 body when that header is
                // absent.
                final HttpConnection resolveConnection = openConnection("http://resolver.example:7000/wans/resolve2?an=YOUR_APP_ID&mt=NK-7650&pt=http");
                try {
                    resolveConnection.setRequestMethod("GET");
                    final int responseCode = resolveConnection.getResponseCode();
                    if (responseCode == 200 || responseCode == 302) {
                        GameScreen.serverAddress = resolveConnection.getHeaderField("wansaddr");
                        if (GameScreen.serverAddress == null) {
                            final DataInputStream input = resolveConnection.openDataInputStream();
                            final byte[] body = readAll(input);
                            input.close();
                            GameScreen.serverAddress = new String(body, "UTF-8").trim();
                        }
                    }
                } finally {
                    try {
                        resolveConnection.close();
                    } catch (Throwable t) {
                    }
                }
            }
            if (GameScreen.serverAddress == null) {
                throw new Exception("服务器忙，请稍后重试。");
            }
            // Cancelled while resolving: stop here, before any upload.
            if (this.worker != Thread.currentThread()) {
                return true;
            }
            // The request body is sessionId, then either the local version and the saved bytes, or
            // -1 when no save exists. The reply starts with a new session id, followed by the
            // package, which readAll reads with its 30000-byte limit.
            final HttpConnection connection = openConnection(GameScreen.serverAddress + version + "&version=" + 200);
            try {
                connection.setRequestMethod("POST");
                final DataOutputStream output = connection.openDataOutputStream();
                try {
                    output.writeInt(GameScreen.sessionId);
                    if (saveBytes != null) {
                        output.writeShort(localVersion);
                        output.write(saveBytes);
                    } else {
                        output.writeShort(-1);
                    }
                } finally {
                    output.close();
                }
                final int responseCode = connection.getResponseCode();
                if (responseCode < 200 || responseCode >= 300) {
                    throw new Exception("服务器忙，请稍后重试。");
                }
                final DataInputStream input = connection.openDataInputStream();
                final int newSessionId = input.readInt();
                final byte[] body = readAll(input);
                input.close();
                // sessionId is replaced only after the package has parsed, so a malformed reply
                // keeps the old session.
                parseSaveData(body);
                GameScreen.sessionId = newSessionId;
                GameCanvas.flushSave();
                if (this.worker != Thread.currentThread()) {
                    return true;
                }
                // loadPhase 1 switches the loading screen to its saving text and removes the
                // cancel button. stateChanged is copied once into keyHandled by handleLoadingInput,
                // so setting it marks the state change.
                this.loadPhase = 1;
                this.stateChanged = true;
                if (!GameCanvas.installData(this.fileData, this.pageNames, this.pageData, this.saveData)) {
                    throw new Exception("数据安装失败，可能是存储空间不足，请删除部分程序后再试。");
                }
            } finally {
                // Runs on success, failure and cancel alike, so the parsed buffers never outlive
                // this call.
                this.fileData = null;
                this.pageNames = null;
                this.pageData = null;
                this.saveData = null;
                try {
                    connection.close();
                } catch (Throwable t) {
                }
            }
            return true;
        } catch (IOException ex) {
            this.errorText = "服务器忙，请稍后重试。";
            this.showMessage = true;
            this.stateChanged = true;
            return false;
        } catch (Exception ex) {
            this.errorText = ex.getMessage();
            this.showMessage = true;
            this.stateChanged = true;
            return false;
        }
    }

    /**
     * Hands the frame to the painter for screenType. Types without a case, such as 2, draw
     * nothing.
     */
    public void paint(final Graphics graphics) {
        switch (this.screenType) {
            case 0:
                this.paintIntro(graphics);
                break;
            case 1:
                this.paintTitle(graphics);
                break;
            case 3:
                this.paintLoading(graphics);
                break;
            case 4:
                this.paintMenu(graphics);
                break;
            case 5:
                this.paintStatus(graphics);
                break;
            case 6:
                this.paintEquipment(graphics);
                break;
            case 7:
                this.paintSkillList(graphics);
                break;
            case 8:
                this.paintItems(graphics);
                break;
            case 9:
                this.paintShop(graphics);
                break;
            default:
                break;
        }
    }

    /**
     * Draws two one-pixel outlines and tiles grid.png over the inside. The tiles are clipped to
     * the inner rectangle, and the caller's clip is restored afterwards. The image is loaded on
     * first use; while it cannot be loaded, only the outlines are drawn.
     */
    public static void drawFrame(final Graphics graphics, final int x, final int y, final int width, final int height, final boolean filled) {
        if (GameScreen.gridImage == null) {
            try {
                GameScreen.gridImage = Image.createImage("/grid.png");
            } catch (Exception ex) {
            }
        }
        graphics.setColor(6710886);
        graphics.drawRect(x, y, width - 1, height - 1);
        graphics.setColor(0);
        graphics.drawRect(x + 1, y + 1, width - 3, height - 3);
        if (GameScreen.gridImage == null) {
            return;
        }
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        graphics.clipRect(x + 2, y + 2, width - 4, height - 4);
        for (int tileX = x + 2; tileX < x + width - 2; tileX += GameScreen.gridImage.getWidth()) {
            for (int tileY = y + 2; tileY < y + height - 2; tileY += GameScreen.gridImage.getHeight()) {
                graphics.drawImage(GameScreen.gridImage, tileX, tileY, Graphics.TOP | Graphics.LEFT);
            }
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Marks the soft keys with 9x9 cells cut from buttons.png. The left key gets the cell at x 0
     * in the bottom-left corner. The right key's strip is drawn 18 px left of the screen edge, so
     * its corner clip shows the cell at x 9. Only whether each label is null matters; the label
     * text is not drawn.
     */
    public static void drawButtons(final Graphics graphics, final String leftLabel, final String rightLabel) {
        if (GameScreen.buttonsImage == null) {
            try {
                GameScreen.buttonsImage = Image.createImage("/buttons.png");
            } catch (Exception ex) {
            }
            if (GameScreen.buttonsImage == null) {
                return;
            }
        }
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        if (leftLabel != null) {
            graphics.setClip(0, GameCanvas.height - 9, 9, 9);
            graphics.drawImage(GameScreen.buttonsImage, 0, GameCanvas.height - 9, Graphics.TOP | Graphics.LEFT);
        }
        if (rightLabel != null) {
            graphics.setClip(GameCanvas.width - 9, GameCanvas.height - 9, 9, 9);
            graphics.drawImage(GameScreen.buttonsImage, GameCanvas.width - 18, GameCanvas.height - 9, Graphics.TOP | Graphics.LEFT);
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Shop screen. While inSubMenu it shows the buy/sell chooser alone; otherwise it shows a list
     * on the left and the selected item's text and price on the right. Buy mode lists shopItems
     * with prices from GameCanvas.prices, and sell mode lists the bag with getSellPrice.
     */
    public void paintShop(final Graphics graphics) {
        graphics.setClip(0, 0, GameCanvas.width, GameCanvas.height);
        graphics.setFont(GameScreen.font);
        if (this.inSubMenu) {
            drawOptionMenu(graphics, new String[]{
                "买入",
                "卖出"
            }, 5, this.selectedIndex);
            drawButtons(graphics, "确认", "返回");
            return;
        }
        drawFrame(graphics, 0, 0, GameCanvas.width, GameCanvas.height, false);
        if (this.itemCount == 0) {
            final String emptyText = "没有道具。";
            drawShadowText(graphics, emptyText, (GameCanvas.width - GameScreen.font.stringWidth(emptyText)) / 2, (GameCanvas.height - GameScreen.font.getHeight()) / 2, 16777011);
            drawButtons(graphics, null, "返回");
            return;
        }
        final int lineHeight = GameScreen.font.getHeight() + 2;
        // The divider sits just past the width of a four-character name with a two-digit count, so
        // the longest list entries fit to its left.
        final int dividerX = GameScreen.font.stringWidth("冬虫夏草x99") + 8;
        final int detailX = dividerX + 4;
        final int listTop = lineHeight + 4;
        drawShadowText(graphics, "金" + GameCanvas.gold, 4, 4, 16777011);
        graphics.setColor(13408716);
        graphics.drawLine(dividerX, 4, dividerX, GameCanvas.height - 4);
        graphics.drawLine(4, listTop, dividerX, listTop);
        final int selected = this.buyMode ? this.shopItems[this.selectedIndex] : GameCanvas.items[this.selectedIndex];
        final String itemDescription = getItemDescription(selected);
        final int itemColor = getItemColor(selected);
        final int price = this.buyMode ? GameCanvas.prices[this.selectedIndex] : getSellPrice(selected);
        final String[] lines = wrapText(itemDescription + "\n" + "价格：" + price, GameScreen.font, GameCanvas.width - 2 - detailX);
        for (int row = 0; row < lines.length; ++row) {
            drawShadowText(graphics, lines[row], detailX, 4 + lineHeight * row, itemColor);
        }
        for (int i = this.scrollTop; i < this.itemCount && i < this.scrollTop + this.visibleRows; ++i) {
            final int item = this.buyMode ? this.shopItems[i] : GameCanvas.items[i];
            String name = getItemName(item);
            final int count = getItemCount(item);
            if (count > 1) {
                name = name + "x" + count;
            }
            drawShadowText(graphics, name, 4, listTop + 4 + (i - this.scrollTop) * lineHeight, getItemColor(item));
            if (i == this.selectedIndex) {
                final int arrowX = 6 + GameScreen.font.stringWidth(name);
                final int arrowY = listTop + 4 + (i - this.scrollTop) * lineHeight + (GameScreen.font.getHeight() - 10) / 2;
                // Bobbing offset: frameTime / 100 % 10 - 5 runs from -5 to 4, and its absolute
                // value from 0 to 5 px, repeating every 1000 units of frameTime. Example:
                // frameTime 1230 gives 2 - 5 = -3, so the arrow sits 3 px right.
                final long offset = GameCanvas.instance.frameTime / 100L % 10L - 5L;
                drawArrowButton(graphics, (int) (arrowX + ((offset > 0L) ? offset : (-offset))), arrowY);
            }
        }
        final boolean canScrollUp = this.scrollTop > 0;
        final boolean canScrollDown = this.scrollTop + this.visibleRows < this.itemCount;
        if (canScrollUp || canScrollDown) {
            drawScrollArrows(graphics, dividerX - 10, GameCanvas.height - 16, canScrollUp, canScrollDown);
        }
        if (this.showMessage) {
            drawDialog(graphics, "提示", this.tipText, false);
            drawButtons(graphics, null, "返回");
        } else {
            drawButtons(graphics, this.buyMode ? "买入" : "卖出", "返回");
        }
    }

    /**
     * Stats screen: level, experience and gold on top, and the four base stats of the working copy
     * on the left, with the one under the cursor in a different color. The derived values come
     * from the copy and appear on the right.
     */
    public void paintStatus(final Graphics graphics) {
        graphics.setClip(0, 0, GameCanvas.width, GameCanvas.height);
        drawFrame(graphics, 0, 0, GameCanvas.width, GameCanvas.height, false);
        graphics.setFont(GameScreen.font);
        final int lineHeight = GameScreen.font.getHeight() + 2;
        final int labelWidth = GameScreen.font.stringWidth("级<99>") + 4;
        final String hpText = "命 " + GameCanvas.hp + "/" + this.playerStats[4];
        final String mpText = "气 " + GameCanvas.mp + "/" + this.playerStats[5];
        int textWidth = GameScreen.font.stringWidth(hpText);
        final int mpWidth = GameScreen.font.stringWidth(mpText);
        if (mpWidth > textWidth) {
            textWidth = mpWidth;
        }
        // The right column is as wide as the wider of the two hp/mp lines. The leftover width is
        // split into two gaps, one on each side of the divider.
        final int gap = (GameCanvas.width - labelWidth - textWidth - 8) / 2;
        final int dividerX = GameCanvas.width - gap - textWidth - 5;
        final int rightColumn = dividerX + gap;
        final int charWidth = GameScreen.font.stringWidth("命");
        drawShadowText(graphics, "木兰 " + GameCanvas.level + "级", 4, 4, 16777011);
        final String expText = "经验 " + GameCanvas.exp + "/" + this.nextLevelExp;
        drawShadowText(graphics, expText, GameCanvas.width - 4 - GameScreen.font.stringWidth(expText), 4, 16777011);
        final String goldText = "金钱 " + GameCanvas.gold;
        drawShadowText(graphics, goldText, GameCanvas.width - 4 - GameScreen.font.stringWidth(goldText), GameScreen.font.getHeight() + 6, 16777011);
        // The age shown is 16 plus half the level, rounded down.
        drawShadowText(graphics, "年龄 " + (16 + GameCanvas.level / 2), 4, GameScreen.font.getHeight() + 6, 16777011);
        graphics.setColor(13408716);
        graphics.drawLine(4, 4 + lineHeight * 2, GameCanvas.width - 4, 4 + lineHeight * 2);
        graphics.drawLine(dividerX, 4 + lineHeight * 2, dividerX, GameCanvas.height - 4);
        drawShadowText(graphics, "点数 " + this.skillPoints, 4, 8 + lineHeight * 2, 16777011);
        drawShadowText(graphics, "韧", 4, 10 + lineHeight * 3, 16777011);
        drawShadowText(graphics, "<" + this.playerStats[0] + ">", 8 + charWidth, 10 + lineHeight * 3, (this.selectedIndex == 0) ? 16724736 : 16777011);
        drawShadowText(graphics, "柔", 4, 10 + lineHeight * 4, 16777011);
        drawShadowText(graphics, "<" + this.playerStats[1] + ">", 8 + charWidth, 10 + lineHeight * 4, (this.selectedIndex == 1) ? 16724736 : 16777011);
        drawShadowText(graphics, "灵", 4, 10 + lineHeight * 5, 16777011);
        drawShadowText(graphics, "<" + this.playerStats[2] + ">", 8 + charWidth, 10 + lineHeight * 5, (this.selectedIndex == 2) ? 16724736 : 16777011);
        drawShadowText(graphics, "貌", 4, 10 + lineHeight * 6, 16777011);
        drawShadowText(graphics, "<" + this.playerStats[3] + ">", 8 + charWidth, 10 + lineHeight * 6, (this.selectedIndex == 3) ? 16724736 : 16777011);
        drawShadowText(graphics, "命 " + GameCanvas.hp + "/" + this.playerStats[4], rightColumn + 1, 8 + lineHeight * 2, 16777011);
        drawShadowText(graphics, "气 " + GameCanvas.mp + "/" + this.playerStats[5], rightColumn + 1, 8 + lineHeight * 3, 16777011);
        drawShadowText(graphics, "攻 " + this.playerStats[6], rightColumn + 1, 8 + lineHeight * 4, 16777011);
        drawShadowText(graphics, "防 " + this.playerStats[7], rightColumn + 1, 8 + lineHeight * 5, 16777011);
        drawShadowText(graphics, "准 " + this.playerStats[8], rightColumn + 1, 8 + lineHeight * 6, 16777011);
        drawShadowText(graphics, "闪 " + this.playerStats[9], rightColumn + 1, 8 + lineHeight * 7, 16777011);
        drawButtons(graphics, "确认", "取消");
    }

    /**
     * Equipment screen: the four slots are placed around the top area above a divider. Below it,
     * the selected piece's full description sits on the left, and the working copy's base and
     * derived stats sit in two columns on the right.
     */
    public void paintEquipment(final Graphics graphics) {
        graphics.setClip(0, 0, GameCanvas.width, GameCanvas.height);
        drawFrame(graphics, 0, 0, GameCanvas.width, GameCanvas.height, false);
        graphics.setFont(GameScreen.font);
        final int lineHeight = GameScreen.font.getHeight() + 2;
        final int panelHeight = 4 * lineHeight;
        final int dividerY = GameCanvas.height - 8 - panelHeight;
        final int panelTop = dividerY + 4;
        final int statsX = GameCanvas.width - GameScreen.font.stringWidth("攻 155    攻 155") - 4;
        final int statsX2 = statsX + (GameCanvas.width - 4 - statsX) / 2;
        // Vertical gap that spreads the four slot rows evenly between the top margin and the
        // divider.
        final int rowGap = (dividerY - 8 - 4 * GameScreen.font.getHeight()) / 3;
        for (int slot = 0; slot < 4; ++slot) {
            final String equipName = this.getEquipName(slot);
            final int equipColor = this.getEquipColor(slot);
            final char part = "头手身脚".charAt(slot);
            int x = 4;
            // Slots 0 and 3 are centered, slot 1 sits at the left margin and slot 2 at the right.
            if (slot == 0 || slot == 3) {
                x = GameCanvas.width / 2 - GameScreen.font.stringWidth(part + " < " + equipName + " >") / 2;
            } else if (slot == 2) {
                x = GameCanvas.width - GameScreen.font.stringWidth(part + " < " + equipName + " >") - 4;
            }
            final int y = 4 + slot * (rowGap + GameScreen.font.getHeight());
            drawShadowText(graphics, part + " < ", x, y, (slot == this.selectedIndex) ? 16724736 : 16777011);
            final int nameX = x + GameScreen.font.stringWidth(part + " < ");
            drawShadowText(graphics, equipName, nameX, y, equipColor);
            drawShadowText(graphics, " >", nameX + GameScreen.font.stringWidth(equipName), y, (slot == this.selectedIndex) ? 16724736 : 16777011);
        }
        graphics.setColor(13408716);
        graphics.drawLine(4, dividerY, GameCanvas.width - 4, dividerY);
        graphics.drawLine(statsX, dividerY, statsX, GameCanvas.height - 4);
        graphics.drawLine(statsX2, dividerY, statsX2, GameCanvas.height - 4);
        final int itemEquip = this.getItemEquip(this.selectedIndex);
        final int itemColor = this.getEquipColor(this.selectedIndex);
        if (itemEquip != 0) {
            final String[] lines = wrapText(describeItem(itemEquip, false, false), GameScreen.font, statsX - 8);
            for (int row = 0; row < lines.length; ++row) {
                drawShadowText(graphics, lines[row], 4, panelTop + lineHeight * row, itemColor);
            }
        }
        drawShadowText(graphics, "韧 " + this.playerStats[0], statsX + 4, panelTop, 16777011);
        drawShadowText(graphics, "柔 " + this.playerStats[1], statsX + 4, panelTop + lineHeight, 16777011);
        drawShadowText(graphics, "灵 " + this.playerStats[2], statsX + 4, panelTop + lineHeight * 2, 16777011);
        drawShadowText(graphics, "貌 " + this.playerStats[3], statsX + 4, panelTop + lineHeight * 3, 16777011);
        drawShadowText(graphics, "攻 " + this.playerStats[6], statsX2 + 4, panelTop, 16777011);
        drawShadowText(graphics, "防 " + this.playerStats[7], statsX2 + 4, panelTop + lineHeight, 16777011);
        drawShadowText(graphics, "准 " + this.playerStats[8], statsX2 + 4, panelTop + lineHeight * 2, 16777011);
        drawShadowText(graphics, "闪 " + this.playerStats[9], statsX2 + 4, panelTop + lineHeight * 3, 16777011);
        if (this.showMessage) {
            drawDialog(graphics, "物品已满", "物品已满，无法卸下装备。", false);
            drawButtons(graphics, "确认", null);
        } else {
            drawButtons(graphics, "确认", "取消");
        }
    }

    /**
     * Items screen: the bag list sits on the left, showing counts above 1, and the selected item's
     * description on the right. The equip-or-use/discard submenu goes on top when open, and the
     * result dialog of the last action is drawn last, over everything.
     */
    public void paintItems(final Graphics graphics) {
        graphics.setClip(0, 0, GameCanvas.width, GameCanvas.height);
        drawFrame(graphics, 0, 0, GameCanvas.width, GameCanvas.height, false);
        graphics.setFont(GameScreen.font);
        if (this.itemCount != 0) {
            final int lineHeight = GameScreen.font.getHeight() + 2;
            final int dividerX = GameScreen.font.stringWidth("冬虫夏草x99") + 8;
            final int detailX = dividerX + 4;
            graphics.setColor(13408716);
            graphics.drawLine(dividerX, 4, dividerX, GameCanvas.height - 4);
            final int selected = GameCanvas.items[this.selectedIndex];
            final String itemDescription = getItemDescription(selected);
            final int itemColor = getItemColor(selected);
            final String[] lines = wrapText(itemDescription, GameScreen.font, GameCanvas.width - 2 - detailX);
            for (int row = 0; row < lines.length; ++row) {
                drawShadowText(graphics, lines[row], detailX, 4 + lineHeight * row, itemColor);
            }
            for (int i = this.scrollTop; i < this.itemCount && i < this.scrollTop + this.visibleRows; ++i) {
                final int item = GameCanvas.items[i];
                String name = getItemName(item);
                final int count = getItemCount(item);
                if (count > 1) {
                    name = name + "x" + count;
                }
                drawShadowText(graphics, name, 4, 4 + (i - this.scrollTop) * lineHeight, getItemColor(item));
                if (i == this.selectedIndex && !this.inSubMenu) {
                    // The pointer starts 5 px before the end of the name and bobs 0-5 px to the
                    // right of that.
                    final int arrowX = 4 + GameScreen.font.stringWidth(name) - 5;
                    final int arrowY = 4 + (i - this.scrollTop) * lineHeight + (GameScreen.font.getHeight() - 10) / 2;
                    final long offset = GameCanvas.instance.frameTime / 100L % 10L - 5L;
                    drawArrowButton(graphics, (int) (arrowX + ((offset > 0L) ? offset : (-offset))), arrowY);
                }
            }
            final boolean canScrollUp = this.scrollTop > 0;
            final boolean canScrollDown = this.scrollTop + this.visibleRows < this.itemCount;
            if (canScrollUp || canScrollDown) {
                drawScrollArrows(graphics, dividerX - 10, GameCanvas.height - 16, canScrollUp, canScrollDown);
            }
            if (this.inSubMenu) {
                // The first option reads equip for types 0-3 and use for the rest;
                // handleItemsInput sends both to equipItem.
                final byte itemType = getItemType(selected);
                drawOptionMenu(graphics, new String[]{
                    (itemType >= 0 && itemType <= 3) ? "装备" : "使用",
                    "丢弃"
                }, 5, this.menuIndex);
                if (!this.resultShown) {
                    drawButtons(graphics, "确认", "返回");
                }
            } else if (!this.resultShown) {
                drawButtons(graphics, "操作", "返回");
            }
        } else {
            drawShadowText(graphics, "没有道具。", (GameCanvas.width - GameScreen.font.stringWidth("没有道具。")) / 2, (GameCanvas.height - GameScreen.font.getHeight()) / 2, 16777011);
            if (!this.resultShown) {
                drawButtons(graphics, null, "返回");
            }
        }
        if (this.resultShown) {
            drawDialog(graphics, this.detailTitle, this.detailText, false);
            drawButtons(graphics, "确认", null);
        }
    }

    /**
     * Skill screen: owned skill names on the left and the selected skill's description on the
     * right. Its hotkey setting sits on a line of its own at the bottom of the detail column.
     */
    public void paintSkillList(final Graphics graphics) {
        graphics.setClip(0, 0, GameCanvas.width, GameCanvas.height);
        drawFrame(graphics, 0, 0, GameCanvas.width, GameCanvas.height, false);
        graphics.setFont(GameScreen.font);
        if (this.skillIds.length == 0) {
            drawShadowText(graphics, "没有技能。", (GameCanvas.width - GameScreen.font.stringWidth("没有技能。")) / 2, (GameCanvas.height - GameScreen.font.getHeight()) / 2, 16777011);
            drawButtons(graphics, null, "返回");
            return;
        }
        final int lineHeight = GameScreen.font.getHeight() + 2;
        final int dividerX = GameScreen.font.stringWidth("落日浮云") + 8;
        final int detailX = dividerX + 4;
        // The hotkey line sits one text line above the bottom margin of the detail column.
        final int hotkeyLineY = GameCanvas.height - 2 - lineHeight - 4;
        final int hotkeyY = hotkeyLineY + 4;
        for (int i = this.scrollTop; i < this.skillIds.length && i < this.scrollTop + this.visibleRows; ++i) {
            drawShadowText(graphics, GameScreen.skillNames[this.skillIds[i]], 4, 4 + (i - this.scrollTop) * lineHeight, (i == this.selectedIndex) ? 16724736 : 16777011);
        }
        graphics.setColor(13408716);
        graphics.drawLine(dividerX, 4, dividerX, GameCanvas.height - 4);
        graphics.drawLine(dividerX, hotkeyLineY, GameCanvas.width - 4, hotkeyLineY);
        final String[] lines = wrapText(GameScreen.skillDescriptions[this.skillIds[this.selectedIndex]], GameScreen.font, GameCanvas.width - 4 - detailX);
        for (int row = 0; row < lines.length; ++row) {
            drawShadowText(graphics, lines[row], detailX, 4 + lineHeight * row, 16777011);
        }
        String hotkeyText;
        if (this.hotkeySlots[this.selectedIndex] == 1) {
            hotkeyText = "热键  <7>";
        } else if (this.hotkeySlots[this.selectedIndex] == 2) {
            hotkeyText = "热键  <9>";
        } else {
            hotkeyText = "热键  <无>";
        }
        drawShadowText(graphics, hotkeyText, detailX, hotkeyY, 16724736);
        final boolean canScrollUp = this.scrollTop > 0;
        final boolean canScrollDown = this.scrollTop + this.visibleRows < this.skillIds.length;
        if (canScrollUp || canScrollDown) {
            drawScrollArrows(graphics, dividerX - 10, GameCanvas.height - 16, canScrollUp, canScrollDown);
        }
        if (this.showMessage) {
            drawDialog(graphics, "提示", "有重复热键，请检查。", false);
            drawButtons(graphics, "确认", null);
        } else {
            drawButtons(graphics, "确认", "取消");
        }
    }

    /**
     * In-game menu, drawn over the game because isOpaque is false for type 4. Open overlays win in
     * the same order handleMenuInput checks them, and a closing menu draws nothing. Otherwise tab
     * labels run across the top, and the selected tab's entries are drawn in a column below that
     * tab's x.
     */
    public void paintMenu(final Graphics graphics) {
        graphics.setClip(0, 0, GameCanvas.width, GameCanvas.height);
        if (this.inSettings) {
            this.paintSettings(graphics);
            return;
        }
        if (this.helpOpen) {
            this.paintHelp(graphics);
            return;
        }
        if (this.confirmExit) {
            drawDialog(graphics, "退出游戏", "此操作将退出游戏操作界面，是否继续？", false);
            drawButtons(graphics, "确认", "取消");
            return;
        }
        if (this.closing) {
            return;
        }
        int tabX = 0;
        int tabY = 0;
        int selectedTabX = tabX;
        // A banner image is drawn twice side by side across the top. Without it, a framed strip is
        // drawn when the grid image exists, and the labels shift down 2 px to sit inside it.
        if (this.bannerImage != null) {
            graphics.drawImage(this.bannerImage, tabX, tabY, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(this.bannerImage, tabX + this.bannerImage.getWidth(), tabY, Graphics.TOP | Graphics.LEFT);
        } else if (GameScreen.gridImage != null) {
            drawFrame(graphics, tabX, tabY, GameCanvas.width, GameScreen.font.getHeight() + 8, false);
            tabY += 2;
        }
        graphics.setFont(GameScreen.font);
        for (int tab = 0; tab < GameScreen.menuItems.length; ++tab) {
            final int color = (tab == this.menuIndex) ? 16746496 : 16777215;
            drawShadowText(graphics, GameScreen.menuItems[tab][0], tabX + 2, tabY + 2, color);
            if (tab == this.menuIndex) {
                selectedTabX = tabX;
            }
            // Each step is the label's width plus 5 pixels.
            tabX += GameScreen.font.stringWidth(GameScreen.menuItems[tab][0]) + 5;
        }
        int entryY;
        if (this.bannerImage != null) {
            entryY = tabY + this.bannerImage.getHeight();
        } else {
            entryY = tabY + (GameScreen.font.getHeight() + 8);
        }
        final String[] entries = GameScreen.menuItems[this.menuIndex];
        final int entryWidth = GameScreen.font.stringWidth(entries[1]);
        // Stops at the null that ends each row, so each tab shows its four entries.
        for (int row = 1; row < entries.length && entries[row] != null; ++row) {
            final int color = (row == this.selectedIndex) ? 16746496 : 16777215;
            if (this.entryImage != null) {
                graphics.drawImage(this.entryImage, selectedTabX, entryY, Graphics.TOP | Graphics.LEFT);
                drawShadowText(graphics, entries[row], selectedTabX + 12, entryY + 2, color);
            } else if (GameScreen.gridImage != null) {
                drawFrame(graphics, selectedTabX, entryY, entryWidth + 16, GameScreen.font.getHeight() + 6, false);
                drawShadowText(graphics, entries[row], selectedTabX + 8, entryY + 3, color);
            } else {
                drawShadowText(graphics, entries[row], selectedTabX + 12, entryY + 2, color);
            }
            if (this.entryImage != null) {
                entryY += this.entryImage.getHeight();
            } else {
                entryY += GameScreen.font.getHeight() + 8;
            }
        }
        drawButtons(graphics, "确认", "取消");
    }

    /**
     * Draws the 12x10 pointer cell found at x 36 of buttons.png at the given spot and restores the
     * caller's clip.
     */
    public static void drawArrowButton(final Graphics graphics, final int x, final int y) {
        if (GameScreen.buttonsImage == null) {
            try {
                GameScreen.buttonsImage = Image.createImage("/buttons.png");
            } catch (Exception ex) {
            }
            if (GameScreen.buttonsImage == null) {
                return;
            }
        }
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        graphics.setClip(x, y, 12, 10);
        graphics.drawImage(GameScreen.buttonsImage, x - 36, y, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Full-screen help or about text, chosen by the flag openHelpScreen left in musicEnabled. It
     * shows one page of visibleRows lines from scrollTop, with arrows for the directions that
     * still have lines.
     */
    public void paintHelp(final Graphics graphics) {
        drawFrame(graphics, 0, 0, GameCanvas.width, GameCanvas.height, true);
        final int textX = 4;
        final int titleY = 4;
        graphics.setFont(GameScreen.font);
        final String title = this.musicEnabled ? "帮助" : "关于";
        drawShadowText(graphics, title, GameCanvas.width / 2 - GameScreen.font.stringWidth("帮助") / 2, titleY, 16777011);
        int lineY = titleY + (GameScreen.font.getHeight() + 2);
        graphics.setColor(13408716);
        graphics.drawLine(textX, lineY, GameCanvas.width - 4, lineY);
        lineY += 4;
        for (int i = this.scrollTop; i < this.scrollTop + this.visibleRows && i < this.helpLines.length; ++i) {
            drawShadowText(graphics, this.helpLines[i], textX, lineY, 16777011);
            lineY += GameScreen.font.getHeight() + 2;
        }
        drawScrollArrows(graphics, GameCanvas.width / 2 - 5, GameCanvas.height - 16, this.scrollTop > 0, this.scrollTop + this.visibleRows < this.helpLines.length);
        drawButtons(graphics, null, "返回");
    }

    /**
     * The loading text follows loadPhase, which the worker thread sets. Only phase 0 offers the
     * cancel button that handleLoadingInput honors. Once showMessage is set, errorText replaces
     * the text and a confirm button appears.
     */
    public void paintLoading(final Graphics graphics) {
        final int width = GameCanvas.width;
        final int height = GameCanvas.height;
        graphics.setClip(0, 0, width, height);
        graphics.setColor(0);
        graphics.fillRect(0, 0, width, height);
        if (!this.showMessage) {
            if (this.loadPhase == 0) {
                drawDialog(graphics, "请稍候", "正在下载数据...", false);
                drawButtons(graphics, null, "取消");
            } else if (this.loadPhase == 1) {
                drawDialog(graphics, "请稍候", "正在保存数据...", false);
            } else {
                drawDialog(graphics, "请稍候", "正在载入...", false);
            }
        } else {
            drawDialog(graphics, "提示", this.errorText, false);
            drawButtons(graphics, "确认", null);
        }
    }

    /**
     * In steps 0 and 1 the current logo is drawn centered on white. Step 2 drops the image loaded
     * for that step onto black. When the drop is over, the screen turns black with a loading line
     * and introStep becomes 3, which handleIntroInput acts on.
     */
    public void paintIntro(final Graphics graphics) {
        graphics.setColor((this.introStep == 2) ? 0 : 16777215);
        graphics.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
        if (this.logoImage != null) {
            if (this.introStep < 2) {
                graphics.drawImage(this.logoImage, (GameCanvas.width - this.logoImage.getWidth()) / 2, (GameCanvas.height - this.logoImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
            } else if (this.introStep == 2) {
                final int restY = (GameCanvas.height - this.logoImage.getHeight()) / 2;
                final int logoX = (GameCanvas.width - this.logoImage.getWidth()) / 2;
                // Time since step 2 began, because handleIntroInput enters step 2 once 3000 ms
                // have passed.
                final long elapsed = System.currentTimeMillis() - this.startTime - 3000L;
                // 标志落下后弹跳两次
                int logoY;
                // The logo falls from y 0 to its rest position in 600 ms along e * e * restY /
                // 360000; at e 300 it is a quarter of the way down. It then sinks to 30 px below
                // rest and back by e 800, rises to 10 px above rest and back by e 1000, and stays
                // at rest.
                if (elapsed < 600L) {
                    logoY = (int) (elapsed * elapsed * restY / 360000L);
                } else if (elapsed < 700L) {
                    logoY = (int) (restY + (30L - (10000L - (elapsed - 600L) * (elapsed - 600L)) * 30L / 10000L));
                } else if (elapsed < 800L) {
                    logoY = (int) (restY + (10000L - (elapsed - 700L) * (elapsed - 700L)) * 30L / 10000L);
                } else if (elapsed < 900L) {
                    logoY = (int) (restY - (10L - (10000L - (elapsed - 800L) * (elapsed - 800L)) * 10L / 10000L));
                } else if (elapsed < 1000L) {
                    logoY = (int) (restY - (10000L - (elapsed - 900L) * (elapsed - 900L)) * 10L / 10000L);
                } else {
                    logoY = restY;
                }
                graphics.drawImage(this.logoImage, logoX, logoY, Graphics.TOP | Graphics.LEFT);
                // After 1100 ms the logo is covered by the loading text, and introStep 3 lets the
                // next input pass move on.
                if (elapsed >= 1100L) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
                    graphics.setColor(16711680);
                    graphics.setFont(GameScreen.font);
                    graphics.drawString("正在载入，请稍候...", GameCanvas.width / 2, (GameCanvas.height - GameScreen.font.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
                    this.introStep = 3;
                }
            }
        }
    }

    /**
     * Title screen: the splash is centered a little above the middle and the selected entry's name
     * sits near the bottom. At most one overlay is drawn, in the same priority order
     * handleTitleInput uses.
     */
    public void paintTitle(final Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
        if (GameScreen.splashImage != null) {
            final int splashY = (GameCanvas.height - GameScreen.splashImage.getHeight()) / 2 - 10;
            graphics.drawImage(GameScreen.splashImage, (GameCanvas.width - GameScreen.splashImage.getWidth()) / 2, splashY, Graphics.TOP | Graphics.LEFT);
        }
        final String title = GameScreen.titleNames[this.selectedIndex];
        final int stringWidth = GameScreen.font.stringWidth(title);
        graphics.setFont(GameScreen.font);
        graphics.setColor(16724736);
        graphics.drawString(title, (GameCanvas.width - stringWidth) / 2, GameCanvas.height - 20, Graphics.TOP | Graphics.LEFT);
        if (this.inSettings) {
            this.paintSettings(graphics);
        } else if (this.helpOpen) {
            this.paintHelp(graphics);
        } else if (this.confirmDelete) {
            drawDialog(graphics, "奇女木兰", "此操作将删除所有存盘数据，确认？", false);
            drawButtons(graphics, "确认", "取消");
        } else if (this.noSaveWarning) {
            drawDialog(graphics, "征程回忆", "没有存盘数据！", false);
            drawButtons(graphics, "确认", null);
        } else if (this.confirmClear) {
            drawDialog(graphics, "清除", "此操作将删除下载数据，确认？", false);
            drawButtons(graphics, "确认", "取消");
        } else {
            drawButtons(graphics, "确认", null);
        }
    }

    public static int drawDialog(final Graphics graphics, final String title, final String text, final boolean atBottom) {
        return drawTextBox(graphics, title, text, atBottom, true, 0, 0, 0, 0, 100);
    }

    /**
     * 画文本框；返回框的顶端 y，若还有未显示的行，高16位为下一页的起始行。
     */
    public static int drawTextBox(final Graphics graphics, final String title, final String text, final boolean atBottom, final boolean fitWidth, final int leftMargin, final int rightMargin, final int minHeight, final int firstLine, final int maxLines) {
        // Wraps to the inner width left after the margins and shows at most maxLines lines from
        // firstLine. Example: 5 wrapped lines with firstLine 0 and maxLines 2 show 2 lines and
        // return 2 << 16 | boxY; a call with firstLine 4 shows the last line and returns boxY
        // alone. graphics may be null to measure without drawing.
        final String[] lines = wrapText(text, GameScreen.font, GameCanvas.width - 4 - 4 - leftMargin - rightMargin);
        int textWidth = 0;
        final int shown = firstLine + maxLines < lines.length ? maxLines : lines.length - firstLine;
        int boxWidth;
        if (fitWidth) {
            for (int i = firstLine; i < firstLine + shown; ++i) {
                final int stringWidth = GameScreen.font.stringWidth(lines[i]);
                if (stringWidth > textWidth) {
                    textWidth = stringWidth;
                }
            }
            if (title != null) {
                final int titleWidth = GameScreen.font.stringWidth(title);
                if (titleWidth > textWidth) {
                    textWidth = titleWidth;
                }
            }
            boxWidth = textWidth + (leftMargin + rightMargin + 4 + 4);
        } else {
            boxWidth = GameCanvas.width;
        }
        // Example: 2 lines of a 16-px font give 2 * 16 + 2 + 8 = 42 px, or 22 px more with a
        // title. minHeight then raises it if needed.
        int boxHeight = shown * GameScreen.font.getHeight() + (shown - 1) * 2 + 4 + 4;
        if (title != null) {
            boxHeight += GameScreen.font.getHeight() + 6;
        }
        if (boxHeight < minHeight) {
            boxHeight = minHeight;
        }
        int boxX;
        if (fitWidth) {
            boxX = (GameCanvas.width - boxWidth) / 2;
        } else {
            boxX = 0;
        }
        // The box is placed at the bottom, or halfway there, which centers it vertically.
        int boxY = GameCanvas.height - boxHeight;
        if (!atBottom) {
            boxY /= 2;
        }
        if (graphics != null) {
            drawFrame(graphics, boxX, boxY, boxWidth, boxHeight, true);
        }
        final int textX = boxX + 4 + leftMargin;
        int textY = boxY + 4;
        if (graphics != null) {
            graphics.setFont(GameScreen.font);
        }
        if (title != null) {
            if (graphics != null) {
                drawShadowText(graphics, title, (GameCanvas.width + leftMargin - rightMargin - GameScreen.font.stringWidth(title)) / 2, textY, 16777011);
            }
            textY += GameScreen.font.getHeight() + 2;
            if (graphics != null) {
                graphics.setColor(13408716);
                graphics.drawLine(textX, textY, boxX + boxWidth - rightMargin - 4, textY);
            }
            textY += 4;
        }
        for (int line = firstLine; line < firstLine + shown; ++line) {
            if (graphics != null) {
                drawShadowText(graphics, lines[line], textX, textY, 16777011);
            }
            textY += GameScreen.font.getHeight() + 2;
        }
        if (firstLine + shown < lines.length) {
            // The next first line goes into bits 16 and up. paintActions keeps it in bits 16-23 of
            // an action's state, where processActions reads it as a byte.
            return firstLine + shown << 16 | boxY;
        }
        return boxY;
    }

    /**
     * A centered box of the options with 10-px padding. Its width comes from the first option; the
     * callers shown pass two-character options of equal width.
     */
    public static void drawOptionMenu(final Graphics graphics, final String[] options, final int spacing, final int selected) {
        final int menuHeight = options.length * GameScreen.font.getHeight() + (options.length - 1) * spacing;
        final int menuWidth = GameScreen.font.stringWidth(options[0]);
        final int menuX = (GameCanvas.width - menuWidth - 20) / 2;
        final int menuY = (GameCanvas.height - menuHeight - 20) / 2;
        drawFrame(graphics, menuX, menuY, menuWidth + 20, menuHeight + 20, false);
        for (int i = 0; i < options.length; ++i) {
            final int optionY = menuY + 10 + i * (GameScreen.font.getHeight() + spacing);
            drawShadowText(graphics, options[i], menuX + 10, optionY, (selected == i) ? 16724736 : 16777011);
            if (i == selected) {
                final int arrowX = menuX + 10 + GameScreen.font.stringWidth(options[i]) + 2;
                final int arrowY = optionY + (GameScreen.font.getHeight() - 10) / 2;
                final long offset = GameCanvas.instance.frameTime / 100L % 10L - 5L;
                drawArrowButton(graphics, (int) (arrowX + ((offset > 0L) ? offset : (-offset))), arrowY);
            }
        }
    }

    /**
     * Draws the up arrow (the cell at x 18 of buttons.png) and the down arrow (the cell at x 27)
     * stacked at the given spot. Each arrow is drawn only when asked for.
     */
    public static void drawScrollArrows(final Graphics graphics, final int x, final int y, final boolean up, final boolean down) {
        if (GameScreen.buttonsImage == null) {
            try {
                GameScreen.buttonsImage = Image.createImage("/buttons.png");
            } catch (Exception ex) {
            }
            if (GameScreen.buttonsImage == null) {
                return;
            }
        }
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        if (up) {
            graphics.setClip(x, y + 2, 9, 9);
            graphics.drawImage(GameScreen.buttonsImage, x - 18, y + 2, Graphics.TOP | Graphics.LEFT);
        }
        if (down) {
            graphics.setClip(x, y + 9, 9, 9);
            graphics.drawImage(GameScreen.buttonsImage, x - 27, y + 9, Graphics.TOP | Graphics.LEFT);
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * The settings box is sized for a title and one setting row. It shows the edited field values
     * rather than the saved statics.
     */
    public void paintSettings(final Graphics graphics) {
        final int boxHeight = 2 * GameScreen.font.getHeight() + 6 + 4 + 4;
        final int boxY = (GameCanvas.height - boxHeight) / 2;
        drawFrame(graphics, 0, boxY, GameCanvas.width, boxHeight, true);
        int textX = 4;
        final int titleY = boxY + 4;
        graphics.setFont(GameScreen.font);
        drawShadowText(graphics, "游戏设置", GameCanvas.width / 2 - GameScreen.font.stringWidth("游戏设置") / 2, titleY, 16777011);
        int lineY = titleY + (GameScreen.font.getHeight() + 2);
        graphics.setColor(13408716);
        graphics.drawLine(textX, lineY, GameCanvas.width - 4, lineY);
        lineY += 4;
        textX += 15;
        for (int row = 0; row < 1; ++row) {
            final int color = (this.cursorIndex == row) ? 16724736 : 16777011;
            String text = "";
            switch (GameScreen.settingTypes[row]) {
                case 0: {
                    text = "音乐：< " + (this.musicEnabled ? "开" : "关") + " >";
                    break;
                }
                case 1: {
                    text = "音效：< " + (this.effectsOn ? "开" : "关") + " >";
                    break;
                }
                case 2: {
                    text = "振动：< " + (this.vibrateOn ? "开" : "关") + " >";
                    break;
                }
                case 3: {
                    String level = "难度：< ";
                    if (this.difficulty == 0) {
                        level += "入门级";
                    } else if (this.difficulty == 1) {
                        level += "熟练级";
                    } else if (this.difficulty == 2) {
                        level += "专家级";
                    } else if (this.difficulty == 3) {
                        level += "骨灰级";
                    }
                    text = level + " >";
                    break;
                }
                default:
                    break;
            }
            drawShadowText(graphics, text, textX, lineY, color);
            lineY += GameScreen.font.getHeight() + 2;
        }
        drawButtons(graphics, "确认", "取消");
    }

    public static void drawShadowText(final Graphics graphics, final String text, final int x, final int y, final int color) {
        graphics.setColor(0);
        graphics.drawString(text, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(color);
        graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Deletes bag slot selectedIndex by shifting the later slots left and zeroing the last, which
     * keeps the bag compact. If the slot now under the cursor is empty, the deleted item was the
     * last one, so the cursor moves up; scrollTop is then clamped as in moveCursor. Example: bag
     * A, B, C with the cursor on C leaves A, B with the cursor on B.
     */
    private void removeItem() {
        for (int i = this.selectedIndex + 1; i < GameCanvas.items.length; ++i) {
            GameCanvas.items[i - 1] = GameCanvas.items[i];
        }
        --this.itemCount;
        GameCanvas.items[GameCanvas.items.length - 1] = 0;
        if (GameCanvas.items[this.selectedIndex] == 0) {
            --this.selectedIndex;
        }
        if (this.selectedIndex < this.scrollTop) {
            this.scrollTop = this.selectedIndex;
        } else if (this.selectedIndex >= this.scrollTop + this.visibleRows) {
            this.scrollTop = this.selectedIndex - this.visibleRows + 1;
        }
    }

    /**
     * Advances only the head of actionQueue, once per call, and returns whether an action was
     * pending. Each action is an Object[] whose element 0 is its type byte and whose last element
     * is the Integer state enqueueAction appended. A finished action is removed and runNextAction
     * is called. For paged text, state bits 16-23 hold the next page's first line as written by
     * paintActions, and bits 24-31 hold the first line shown.
     */
    public static boolean processActions() {
        if (GameScreen.actionQueue.size() == 0) {
            return false;
        }
        final Object[] action = (Object[]) GameScreen.actionQueue.elementAt(0);
        switch (((Byte) action[0]).byteValue()) {
            case 1: {
                // Type 1, a speech box: confirm (key 4 or 9) ends it when no page is left,
                // otherwise it moves the next page's start into bits 24-31. Other keys leave
                // keyHandled false.
                int state = ((Integer) action[4]).intValue();
                if (GameCanvas.instance.checkKey(4, true) || GameCanvas.instance.checkKey(9, true)) {
                    final int nextPage = state >> 16 & 0xFF;
                    if (nextPage == 0) {
                        GameScreen.actionQueue.removeElementAt(0);
                        GameCanvas.instance.runNextAction();
                    } else {
                        state = state & 0xFFFFFF | nextPage << 24;
                    }
                } else {
                    GameCanvas.instance.keyHandled = false;
                }
                action[4] = new Integer(state);
                break;
            }
            case 2: {
                // Type 2, a message. With a time limit it counts passes in bits 0-15 and ends once
                // passes * timeScale exceeds seconds * 1000. Example: 2 seconds with timeScale 100
                // ends on the pass whose count reads 21. Seconds -1 waits for a key, paging like
                // type 1.
                final byte seconds = ((Byte) action[2]).byteValue();
                int state = ((Integer) action[3]).intValue();
                if (seconds != -1) {
                    final int ticks = state & 0xFFFF;
                    if (ticks * GameCanvas.timeScale > seconds * 1000) {
                        GameScreen.actionQueue.removeElementAt(0);
                        GameCanvas.instance.runNextAction();
                        break;
                    }
                    state = state & ~0xFFFF | ticks + 1;
                }
                if (GameCanvas.instance.checkKey(4, true) || GameCanvas.instance.checkKey(9, true)) {
                    final int nextPage = state >> 16 & 0xFF;
                    if (nextPage == 0) {
                        GameScreen.actionQueue.removeElementAt(0);
                        GameCanvas.instance.runNextAction();
                    } else {
                        state = state & 0xFFFFFF | nextPage << 24;
                    }
                } else {
                    GameCanvas.instance.keyHandled = false;
                }
                action[3] = new Integer(state);
                break;
            }
            case 3: {
                // Type 3 shifts by whole tiles through moveBy, repeating on each pass until moveBy
                // returns false.
                final int dx = ((Byte) action[1]).byteValue() * GameCanvas.instance.tileWidth;
                final int dy = ((Byte) action[2]).byteValue() * GameCanvas.instance.tileHeight;
                if (!GameCanvas.instance.moveBy(dx, dy, false)) {
                    GameScreen.actionQueue.removeElementAt(0);
                    GameCanvas.instance.runNextAction();
                }
                break;
            }
            case 4: {
                // Type 4 walks a sprite in a direction for a distance in tiles. action[5] counts
                // the remaining walk passes.
                final Sprite sprite = GameCanvas.instance.sprites[((Byte) action[1]).byteValue()];
                final byte direction = ((Byte) action[2]).byteValue();
                final byte distance = ((Byte) action[3]).byteValue();
                final boolean follow = ((Boolean) action[4]).booleanValue();
                int steps = ((Integer) action[5]).intValue();
                final int dx = distance * GameCanvas.instance.tileWidth;
                final int dy = distance * GameCanvas.instance.tileHeight;
                if (sprite.type != 2) {
                    // Zero marks a walk not yet started. The step count is then set from the
                    // vertical distance and the sprite speed, so every direction uses tileHeight.
                    // Example: distance 2, tileHeight 16 and speed 4 give 1 + 32 / 4 = 9 walk ticks.
                    if (steps == 0) {
                        steps = 1 + dy / sprite.speed;
                    } else {
                        steps--;
                    }
                    action[5] = new Integer(steps);
                    if (steps > 0) {
                        sprite.setDirection(direction, false);
                        sprite.walk();
                        if (follow) {
                            GameCanvas.instance.moveSprite(sprite, false);
                        }
                        break;
                    }
                    GameScreen.actionQueue.removeElementAt(0);
                    GameCanvas.instance.runNextAction();
                    break;
                }
                // Sprites of type 2 jump at once by one diagonal offset.
                switch (direction) {
                    case Sprite.DIRECTION_UP_RIGHT:
                        sprite.translate(dx, -dy);
                        break;
                    case Sprite.DIRECTION_DOWN_RIGHT:
                        sprite.translate(dx, dy);
                        break;
                    case Sprite.DIRECTION_DOWN_LEFT:
                        sprite.translate(-dx, dy);
                        break;
                    case Sprite.DIRECTION_UP_LEFT:
                        sprite.translate(-dx, -dy);
                        break;
                    default:
                        break;
                }
                GameScreen.actionQueue.removeElementAt(0);
                GameCanvas.instance.runNextAction();
                break;
            }
            case 5: {
                // Type 5 turns a sprite one step per pass, from up-right to down-right to
                // down-left to up-left and round, four turns in all. The fifth pass ends it.
                final Sprite sprite = GameCanvas.instance.sprites[((Byte) action[1]).byteValue()];
                final int turns = ((Integer) action[2]).intValue();
                if (turns < 4) {
                    int next;
                    switch (sprite.direction) {
                        case Sprite.DIRECTION_UP_RIGHT:
                            next = Sprite.DIRECTION_DOWN_RIGHT;
                            break;
                        case Sprite.DIRECTION_DOWN_RIGHT:
                            next = Sprite.DIRECTION_DOWN_LEFT;
                            break;
                        case Sprite.DIRECTION_UP_LEFT:
                            next = Sprite.DIRECTION_UP_RIGHT;
                            break;
                        default:
                            next = Sprite.DIRECTION_UP_LEFT;
                            break;
                    }
                    sprite.setDirection((byte) next, true);
                    action[2] = new Integer(turns + 1);
                    break;
                }
                GameScreen.actionQueue.removeElementAt(0);
                GameCanvas.instance.runNextAction();
                break;
            }
            case 6: {
                // Type 6 moves the player to another spot and is removed first. Bits 4-15 of
                // target decide whether the map changes; run reads these same bits from saveState
                // as the required data version. The low 4 bits become the area that run enters.
                GameScreen.actionQueue.removeElementAt(0);
                GameCanvas.instance.runNextAction();
                final short target = ((Short) action[1]).shortValue();
                final boolean changeMap = (target >> 4 & 0xFFF) != GameCanvas.instance.mapId;
                final byte tileX = ((Byte) action[2]).byteValue();
                final byte tileY = ((Byte) action[3]).byteValue();
                GameCanvas.instance.prepare();
                // A map change saves first. If saving fails, a message waits for a key and
                // saveState stays unchanged.
                if (changeMap && !GameCanvas.instance.saveGame()) {
                    enqueueAction(new Object[]{
                        new Byte((byte) 2),
                        "存盘失败，存储空间可能不足。",
                        new Byte((byte) (-1))
                    });
                    return true;
                }
                GameCanvas.saveState = target;
                final Sprite player = GameCanvas.instance.sprites[0];
                player.setDirection(player.direction, true);
                // Places the player so its bottom edge sits on the bottom of tile row tileY.
                player.setPosition(GameCanvas.instance.tileWidth * tileX, GameCanvas.instance.tileHeight * (tileY + 1) - player.getHeight());
                // On the same map, a loading screen marked loaded reloads it locally in run, with
                // no download and no cancel. Otherwise sprites and menus are cleared and a title
                // screen and then a loading screen are pushed; that loading screen takes the full
                // path in run.
                if (!changeMap) {
                    final GameScreen gameScreen = new GameScreen((byte) 3);
                    gameScreen.markLoaded();
                    GameCanvas.instance.pushScreen(gameScreen, true);
                    break;
                }
                GameCanvas.instance.clearSprites();
                GameCanvas.instance.clearMenus();
                GameCanvas.instance.pushScreen(new GameScreen((byte) 1), true);
                GameCanvas.instance.pushScreen(new GameScreen((byte) 3), true);
                break;
            }
            case 7: {
                final Sprite sprite = GameCanvas.instance.sprites[((Byte) action[1]).byteValue()];
                if (!GameCanvas.instance.moveSprite(sprite, false)) {
                    GameScreen.actionQueue.removeElementAt(0);
                    GameCanvas.instance.runNextAction();
                }
                break;
            }
            case 8: {
                // Type 8, a choice: option keys 12 and up record the chosen index and end it.
                // Confirm only turns pages here and never ends it.
                final byte optionCount = ((Byte) action[2]).byteValue();
                // Option keys are codes 12 and up; the chosen option index goes to selectedOption.
                for (byte option = 0; option < optionCount; ++option) {
                    if (GameCanvas.instance.checkKey(12 + option, true)) {
                        GameScreen.selectedOption = option;
                        GameScreen.actionQueue.removeElementAt(0);
                        GameCanvas.instance.runNextAction();
                        break;
                    }
                }
                int state = ((Integer) action[3]).intValue();
                if (GameCanvas.instance.checkKey(4, true) || GameCanvas.instance.checkKey(9, true)) {
                    final int nextPage = state >> 16 & 0xFF;
                    if (nextPage != 0) {
                        state = state & 0xFFFFFF | nextPage << 24;
                    }
                } else {
                    GameCanvas.instance.keyHandled = false;
                }
                action[3] = new Integer(state);
                break;
            }
            case 9: {
                // Type 9 runs seven passes (counter 0 to 6). paintActions fills the screen black
                // or white by the counter's parity.
                final int counter = ((Integer) action[1]).intValue();
                action[1] = new Integer(counter + 1);
                if (counter > 5) {
                    GameScreen.actionQueue.removeElementAt(0);
                    GameCanvas.instance.runNextAction();
                }
                break;
            }
            case 10: {
                // Type 10 opens the shop. It is removed here without calling runNextAction.
                GameScreen.actionQueue.removeElementAt(0);
                GameCanvas.instance.pushScreen(new GameScreen((byte) 9), true);
                break;
            }
            case 11: {
                // Type 11 runs six passes (counter 0 to 5), which paintActions draws as a
                // full-screen overlay whose alpha steps by 50.
                final int counter = ((Integer) action[2]).intValue();
                action[2] = new Integer(counter + 1);
                if (counter >= 5) {
                    GameScreen.actionQueue.removeElementAt(0);
                    GameCanvas.instance.runNextAction();
                }
                break;
            }
            default:
                break;
        }
        return true;
    }

    /**
     * Exit confirmation of the in-game menu: confirm clears all menus and goes to a new title
     * screen, and back just closes the dialog.
     */
    public void handleConfirm() {
        if (GameCanvas.instance.checkKey(4, true) || GameCanvas.instance.checkKey(9, true)) {
            this.confirmExit = false;
            GameCanvas.instance.clearMenus();
            GameCanvas.instance.pushScreen(new GameScreen((byte) 1), true);
        } else if (GameCanvas.instance.checkKey(10, true)) {
            this.confirmExit = false;
        } else {
            GameCanvas.instance.keyHandled = false;
        }
    }

    /**
     * Splits text into lines no wider than maxWidth by summing character widths, and also breaks
     * at '\n', dropping a '\r' before it. Blank lines between two newlines stay as empty strings
     * and a trailing newline adds no line. A first character wider than maxWidth still gets a line
     * of its own.
     */
    public static String[] wrapText(final String text, final Font font, final int maxWidth) {
        final Vector lines = new Vector();
        int lineStart = 0;
        int lineWidth = 0;
        final int length = text.length();
        for (int i = 0; i < length; ++i) {
            final char ch = text.charAt(i);
            if (ch == '\n') {
                if (i > 0 && text.charAt(i - 1) == '\r') {
                    lines.addElement(text.substring(lineStart, i - 1));
                } else {
                    lines.addElement(text.substring(lineStart, i));
                }
                lineStart = i + 1;
                lineWidth = 0;
            } else {
                int charWidth = font.charWidth(ch);
                if (lineWidth != 0 && lineWidth + charWidth > maxWidth) {
                    // 标点不放在行首，连同前一个字一起换行
                    if (",.?:\"!;，。？：“”！；".indexOf(ch) >= 0) {
                        // Example: with room for three characters, "ABC，" breaks after AB, and the
                        // next line starts with C followed by the comma.
                        --i;
                        charWidth = font.charWidth(text.charAt(i));
                    }
                    lines.addElement(text.substring(lineStart, i));
                    lineStart = i;
                    lineWidth = charWidth;
                } else {
                    lineWidth += charWidth;
                }
            }
        }
        if (lineWidth > 0) {
            lines.addElement(text.substring(lineStart));
        }
        final String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Tells the canvas whether this screen hides everything behind it. The in-game menu never
     * does, and the shop does not while its buy/sell chooser is up.
     */
    public boolean isOpaque() {
        switch (this.screenType) {
            case 0: {
                return true;
            }
            case 1: {
                return true;
            }
            case 3: {
                return true;
            }
            case 5: {
                return true;
            }
            case 6: {
                return true;
            }
            case 8: {
                return true;
            }
            case 9: {
                return !this.inSubMenu;
            }
            case 7: {
                return true;
            }
            case 4: {
                return false;
            }
            default: {
                return true;
            }
        }
    }

    /**
     * Rolls the total bonus from the grade's range and splits it by three random weights of 0-99.
     * The rounding loss is shared out so the three parts add back to the total. Example: total 7
     * with weights 50, 30, 20 gives 3, 2, 1; the leftover 1 goes to the second part, giving 3, 3,
     * 1. The parts land in bits 14-19, 8-13 and 2-7, beside the id and grade.
     */
    public static int createItem(final byte id, final byte grade) {
        final int total = randomRange(GameScreen.gradeBonuses[grade][0], GameScreen.gradeBonuses[grade][1]);
        final int weightA = randomRange(0, 99);
        final int weightB = randomRange(0, 99);
        final int weightC = randomRange(0, 99);
        final int partA = total * weightA / (weightA + weightB + weightC);
        final int partB = total * weightB / (weightA + weightB + weightC);
        final int partC = total * weightC / (weightA + weightB + weightC);
        final int rest = total - (partA + partB + partC);
        int bonusA = partA + rest / 3;
        int bonusB = partB + rest / 3;
        int bonusC = partC + rest / 3;
        final int remainder = rest % 3;
        if (remainder == 1) {
            ++bonusB;
        } else if (remainder == 2) {
            ++bonusA;
            ++bonusC;
        }
        return (id & 0xFF) << 24 | (grade & 0xF) << 20 | (bonusA & 0x3F) << 14 | (bonusB & 0x3F) << 8 | (bonusC & 0x3F) << 2;
    }

    /**
     * getEquipColor, getItemEquip and getEquipName resolve an equipment slot through equipSlots. A
     * slot set to -1 reads as item 0, the default color and the none label.
     */
    private int getEquipColor(final int slot) {
        if (this.equipSlots[slot] != -1 && this.equipItems[this.equipSlots[slot]] != 0) {
            return getItemColor(this.equipItems[this.equipSlots[slot]]);
        }
        return GameScreen.colors[0];
    }

    private int getItemEquip(final int slot) {
        if (this.equipSlots[slot] == -1) {
            return 0;
        }
        return this.equipItems[this.equipSlots[slot]];
    }

    private String getEquipName(final int slot) {
        if (this.equipSlots[slot] != -1 && this.equipItems[this.equipSlots[slot]] != 0) {
            return getItemName(this.equipItems[this.equipSlots[slot]]);
        }
        return "无";
    }

    /**
     * Reads to the end of the stream in 256-byte chunks. Throws an IOException once 30000 or more
     * bytes have arrived.
     */
    public static byte[] readAll(final DataInputStream input) throws IOException {
        final ByteArrayOutputStream output = new ByteArrayOutputStream();
        int total = 0;
        final byte[] buffer = new byte[256];
        int read;
        while ((read = input.read(buffer)) != -1) {
            total += read;
            if (total >= 30000) {
                throw new IOException();
            }
            output.write(buffer, 0, read);
        }
        final byte[] result = output.toByteArray();
        output.close();
        return result;
    }

    /**
     * With proxyHost set, the host part after the 7-character scheme, up to the next '/', is
     * swapped for proxyHost and sent in X-Online-Host. Example: host h:7000 with path /x becomes
     * proxyHost followed by /x, with h:7000 in the header. A URL with no '/' after the host stays
     * unchanged.
     */
    public static HttpConnection openConnection(final String url) throws IOException {
        String target = url;
        String host = null;
        if (GameScreen.proxyHost != null) {
            final int index = url.indexOf('/', 7);
            if (index >= 0) {
                target = url.substring(0, 7) + GameScreen.proxyHost + url.substring(index);
                host = url.substring(7, index);
            }
        }
        final HttpConnection httpConnection = (HttpConnection) Connector.open(target);
        if (host != null) {
            httpConnection.setRequestProperty("X-Online-Host", host);
        }
        if (GameScreen.userAgent != null) {
            httpConnection.setRequestProperty("User-Agent", GameScreen.userAgent);
        }
        httpConnection.setRequestProperty("Content-Language", "en-US");
        httpConnection.setRequestProperty("Connection", "close");
        return httpConnection;
    }

    /**
     * Text for equipment bonuses: weapons show attack and their three bonuses, other pieces show
     * defense and theirs. compact joins pairs with two spaces, giving two lines instead of four.
     * withGrade adds a percentage line from gradeBonuses column 2 for weapons of grade 1 or more.
     */
    public static String describeItem(final int item, final boolean compact, final boolean withGrade) {
        final int id = item >> 24 & 0xFF;
        if (GameScreen.itemTypes[id] == 1) {
            String s = "攻+" + GameScreen.itemValues[id];
            s = s + (compact ? "  " : "\n");
            s = s + "柔+" + (item >> 14 & 0x3F);
            s = s + "\n" + "灵+" + (item >> 8 & 0x3F);
            s = s + (compact ? "  " : "\n");
            s = s + "准+" + (item >> 2 & 0x3F);
            if (withGrade && (item >> 20 & 0xF) != 0x0) {
                s = s + "\n";
                s = s + "愤击+" + GameScreen.gradeBonuses[item >> 20 & 0xF][2] + "%";
            }
            return s;
        }
        String s = "防+" + GameScreen.itemValues[id];
        s = s + (compact ? "  " : "\n");
        s = s + "韧+" + (item >> 14 & 0x3F);
        s = s + "\n" + "貌+" + (item >> 8 & 0x3F);
        s = s + (compact ? "  " : "\n");
        return s + "闪+" + (item >> 2 & 0x3F);
    }

    /**
     * The consumable types 4, 5 and 6 carry a count. Everything else counts as one.
     */
    public static int getItemCount(final int item) {
        final byte type = GameScreen.itemTypes[item >> 24 & 0xFF];
        if (type == 4 || type == 5 || type == 6) {
            return item >> 16 & 0xFF;
        }
        return 1;
    }

    /**
     * Color by grade for equipment, and the first color for everything else.
     */
    public static int getItemColor(final int item) {
        final byte type = GameScreen.itemTypes[item >> 24 & 0xFF];
        if (type >= 0 && type <= 3) {
            return GameScreen.colors[item >> 20 & 0xF];
        }
        return GameScreen.colors[0];
    }

    /**
     * For equipment, the compact bonus lines with grade are appended to the description. The shop
     * and items screens wrap the result.
     */
    public static String getItemDescription(final int item) {
        final int id = item >> 24 & 0xFF;
        final byte type = GameScreen.itemTypes[id];
        String s = GameScreen.itemDescriptions[id];
        if (type >= 0 && type <= 3) {
            s = s + "\n" + describeItem(item, true, true);
        }
        return s;
    }

    public static String getItemName(final int item) {
        return GameScreen.itemNames[item >> 24 & 0xFF];
    }

    /**
     * Example: base 500 at grade 3 gives 500 + 150 = 650, which sells for 325. A consumable with
     * base 20 sells for 10.
     */
    public int getSellPrice(final int item) {
        final byte itemType = getItemType(item);
        int price = GameScreen.itemPrices[item >> 24 & 0xFF];
        if (itemType >= 0 && itemType <= 3) {
            price += price * (item >> 20 & 0xF) / 10;
        }
        return price / 2;
    }

    public static byte getItemType(final int item) {
        return GameScreen.itemTypes[item >> 24 & 0xFF];
    }

    /**
     * Experience needed for the next level, 2L^3 - 3L^2 + 3L - 1: level 1 needs 1, level 10 needs
     * 1729 and level 25 needs 29449. Above 25 it is fixed at 32000, since level 26 would give
     * 33201, beyond the range of short.
     */
    public static short getRequiredExp(final short level) {
        if (level > 25) {
            return 32000;
        }
        int exp = (level * level * level << 1) - 3 * (level * level) + 3 * level;
        exp--;
        return (short) exp;
    }

    /**
     * Pages through helpLines a whole page at a time, back with keys 0 and 2 and forward with keys
     * 1 and 3. Back closes the overlay and frees the lines.
     */
    public void handleHelpInput() {
        if (GameCanvas.instance.checkKey(0, true) || GameCanvas.instance.checkKey(2, true)) {
            if (this.scrollTop > 0) {
                this.scrollTop -= this.visibleRows;
            }
        } else if (GameCanvas.instance.checkKey(1, true) || GameCanvas.instance.checkKey(3, true)) {
            if (this.scrollTop + this.visibleRows < this.helpLines.length) {
                this.scrollTop += this.visibleRows;
            }
        } else if (GameCanvas.instance.checkKey(10, true)) {
            this.helpOpen = false;
            this.helpLines = null;
        } else {
            GameCanvas.instance.keyHandled = false;
        }
    }

    /**
     * Wraps the help or about text to the screen width and opens it as an overlay on the title or
     * menu screen. The choice is kept in musicEnabled for paintHelp. Example: a 208-px screen with
     * a 16-px font gives (208 - 8 - 16 - 10 + 2) / 18 = 9 rows per page.
     */
    public void openHelpScreen(final boolean help) {
        this.musicEnabled = help;
        this.scrollTop = 0;
        this.visibleRows = (GameCanvas.height - 4 - 4 - GameScreen.font.getHeight() - 10 + 2) / (GameScreen.font.getHeight() + 2);
        this.helpLines = wrapText(help ? "游戏简介：少年木兰过着无忧无虑的生活。一天，朝廷征兵，花木兰之父被征，因父病弟幼，花木兰替父从军，踏上了攻打突厥的征程。游戏中花木兰将从在家纺织并抽时间苦练武艺开始，到女扮男装替父从军十二载，这十二年木兰有哪些奇遇，经历了怎样的坎坷，让我们从这里开始...\n\n游戏规则：这是一款离线RPG游戏，但是需要玩家在线下载地图。\n\n操作说明：\n[1]键-快速补充命值\n[3]键-快速补充气值\n[5]键-普通攻击\n[7]键-设置的技能快捷键\n[9]键-设置的技能快捷键\n[2/4/6/8]-控制人物走动\n[左软键]-呼出菜单或者确定\n[右软键]-返回\n[操作杆]-在游戏中控制人物走动；在菜单界面，上下拨动操作杆切换不同的设置项，左右拨动操作杆设置不同的值。\n\n技巧提示：\n1、韧力、柔力、灵性、容貌为基本值，当玩家装备道具的时候，命和气增加的值会根据道具的基本值自动算出。\n2、将属性中的点数设置到不同的基本值上，可以影响命、气、攻、防、准、闪的值。\n\n" : "示例网 互联网在线集团\n明日在线 今日再现\n北京客服：\n010-00000000\nservice@support.example\n内容提供：\n示例游戏工作室\n公司网址：\nwww.studio.example\n游戏版本：V1.0.0", GameScreen.font, GameCanvas.width - 4 - 4);
        this.helpOpen = true;
    }

    /**
     * Copies saved settings into editable fields: musicEnabled mirrors musicOn and effectsOn
     * mirrors savedEffects. Confirm in handleSettingsScreen writes them back; back discards them.
     */
    public void openSettings() {
        this.effectsOn = GameScreen.savedEffects;
        this.musicEnabled = GameScreen.musicOn;
        this.vibrateOn = GameScreen.savedVibrate;
        this.difficulty = GameScreen.savedDifficulty;
        this.cursorIndex = 0;
        this.inSettings = true;
    }

    /**
     * Routes one input pass to the handler for screenType.
     */
    public void handleKey() {
        switch (this.screenType) {
            case 0:
                this.handleIntroInput();
                break;
            case 1:
                this.handleTitleInput();
                break;
            case 3:
                this.handleLoadingInput();
                break;
            case 4:
                this.handleMenuInput();
                break;
            case 5:
                this.handleStatsInput();
                break;
            case 6:
                this.handleEquipInput();
                break;
            case 7:
                this.handleSkillKeyInput();
                break;
            case 8:
                this.handleItemsInput();
                break;
            case 9:
                this.handleShopInput();
                break;
            default:
                break;
        }
    }

    /**
     * Shop input has three states: the buy/sell chooser, a blocking state for an empty list or a
     * shown message, and the list itself. Back from the chooser closes the shop, and back from the
     * list returns to the chooser.
     */
    public void handleShopInput() {
        if (this.inSubMenu) {
            if (this.handleCursor(false, 2, false)) {
                return;
            }
            if (GameCanvas.instance.checkKey(4, true) || GameCanvas.instance.checkKey(9, true)) {
                this.inSubMenu = false;
                switch (this.selectedIndex) {
                    // Buy lists every shop row; sell lists the bag after countItems has compacted
                    // it.
                    case 0: {
                        this.buyMode = true;
                        this.itemCount = this.shopItems.length;
                        break;
                    }
                    case 1: {
                        this.buyMode = false;
                        this.itemCount = countItems();
                        break;
                    }
                    default:
                        break;
                }
                this.selectedIndex = 0;
            } else if (GameCanvas.instance.checkKey(10, true)) {
                GameCanvas.instance.pushScreen(null, true);
            }
            return;
        }
        // With the list empty, back returns to the chooser; with a message shown, back only
        // dismisses it.
        if (this.itemCount == 0 || this.showMessage) {
            if (GameCanvas.instance.checkKey(10, true)) {
                if (this.itemCount == 0) {
                    this.inSubMenu = true;
                    this.selectedIndex = 0;
                    this.scrollTop = 0;
                } else {
                    this.showMessage = false;
                }
            } else {
                GameCanvas.instance.keyHandled = false;
            }
            return;
        }
        if (moveCursor(this.itemCount)) {
            return;
        }
        if (GameCanvas.instance.checkKey(4, true) || GameCanvas.instance.checkKey(9, true)) {
            if (this.buyMode) {
                this.buyItem();
            } else {
                this.sellItem();
            }
        } else if (GameCanvas.instance.checkKey(10, true)) {
            this.inSubMenu = true;
            this.selectedIndex = 0;
            this.scrollTop = 0;
        }
    }

    /**
     * Spends or refunds points on the working copy. Key 2 lowers a base stat only down to its
     * committed value in GameCanvas.stats, so points spent on an earlier visit stay spent; key 3
     * raises it up to 99 while points remain. The derived values are recomputed after each change,
     * and confirm copies the stats and remaining points back.
     */
    public void handleStatsInput() {
        if (this.handleCursor(false, 4, false)) {
            return;
        }
        if (GameCanvas.instance.checkKey(2, true)) {
            final short base = GameCanvas.stats[this.selectedIndex];
            if (this.playerStats[this.selectedIndex] > base) {
                --this.playerStats[this.selectedIndex];
                ++this.skillPoints;
                computeStats(this.playerStats, GameCanvas.equipped);
            }
        } else if (GameCanvas.instance.checkKey(3, true)) {
            if (this.skillPoints > 0 && this.playerStats[this.selectedIndex] < 99) {
                ++this.playerStats[this.selectedIndex];
                --this.skillPoints;
                computeStats(this.playerStats, GameCanvas.equipped);
            }
        } else if (GameCanvas.instance.checkKey(9, true) || GameCanvas.instance.checkKey(4, true)) {
            System.arraycopy(this.playerStats, 0, GameCanvas.stats, 0, GameCanvas.stats.length);
            GameCanvas.skillPoints = this.skillPoints;
            GameCanvas.instance.pushScreen(null, true);
        } else if (GameCanvas.instance.checkKey(10, true)) {
            GameCanvas.instance.pushScreen(null, true);
        } else {
            GameCanvas.instance.keyHandled = false;
        }
    }

    /**
     * Keys 2 and 3 cycle a slot through the equipItems entries whose type equals the slot index,
     * reaching none (-1) past either end. Each step moves the bonuses on the working stats.
     * Confirm rebuilds the bag from every entry no slot has chosen; more than 16 shows the
     * bag-full dialog instead of saving, otherwise the stats, worn pieces and bag are written
     * back.
     */
    public void handleEquipInput() {
        int i = 0;
        if (this.showMessage) {
            if (GameCanvas.instance.checkKey(9, true)) {
                this.showMessage = false;
            } else {
                GameCanvas.instance.keyHandled = false;
            }
            return;
        }
        if (this.handleCursor(false, 4, false)) {
            return;
        }
        if (GameCanvas.instance.checkKey(2, true)) {
            final int current = this.equipSlots[this.selectedIndex];
            if (current != -1 && this.equipItems[current] != 0) {
                // Searches backwards from the current piece, and finding none leaves the slot
                // empty. Example: a slot on entry 5 with a match only at 2 moves to 2, and
                // pressing again from 2 empties it.
                for (i = current - 1; i >= 0; --i) {
                    if (GameScreen.itemTypes[this.equipItems[i] >> 24 & 0xFF] == this.selectedIndex) {
                        this.equipSlots[this.selectedIndex] = i;
                        applyItemBonus(this.selectedIndex, this.equipItems[current], true, this.playerStats);
                        applyItemBonus(this.selectedIndex, this.equipItems[i], false, this.playerStats);
                        break;
                    }
                }
                if (i < 0) {
                    this.equipSlots[this.selectedIndex] = -1;
                    applyItemBonus(this.selectedIndex, this.equipItems[current], true, this.playerStats);
                }
            } else {
                // From an empty slot the backward search starts at the last entry, so key 2 wraps
                // around.
                for (i = this.equipItems.length - 1; i >= 0; --i) {
                    if (GameScreen.itemTypes[this.equipItems[i] >> 24 & 0xFF] == this.selectedIndex) {
                        this.equipSlots[this.selectedIndex] = i;
                        applyItemBonus(this.selectedIndex, this.equipItems[i], false, this.playerStats);
                        break;
                    }
                }
            }
            this.syncEquipToStats();
        } else if (GameCanvas.instance.checkKey(3, true)) {
            final int current = this.equipSlots[this.selectedIndex];
            if (current != -1 && this.equipItems[current] != 0) {
                for (i = current + 1; i < this.equipItems.length; ++i) {
                    if (GameScreen.itemTypes[this.equipItems[i] >> 24 & 0xFF] == this.selectedIndex) {
                        this.equipSlots[this.selectedIndex] = i;
                        applyItemBonus(this.selectedIndex, this.equipItems[current], true, this.playerStats);
                        applyItemBonus(this.selectedIndex, this.equipItems[i], false, this.playerStats);
                        break;
                    }
                }
                if (i >= this.equipItems.length) {
                    this.equipSlots[this.selectedIndex] = -1;
                    applyItemBonus(this.selectedIndex, this.equipItems[current], true, this.playerStats);
                }
            } else {
                for (i = 0; i < this.equipItems.length; ++i) {
                    if (GameScreen.itemTypes[this.equipItems[i] >> 24 & 0xFF] == this.selectedIndex) {
                        this.equipSlots[this.selectedIndex] = i;
                        applyItemBonus(this.selectedIndex, this.equipItems[i], false, this.playerStats);
                        break;
                    }
                }
            }
            this.syncEquipToStats();
        } else if (GameCanvas.instance.checkKey(9, true) || GameCanvas.instance.checkKey(4, true)) {
            // Collects the unchosen pieces and bag items in order. Counting continues past 16 so
            // an overflow is detected before anything is written.
            final int[] items = new int[16];
            int count = 0;
            for (i = 0; i < this.equipItems.length; ++i) {
                if (this.equipItems[i] != 0) {
                    boolean equipped = false;
                    for (int j = 0; j < this.equipSlots.length; ++j) {
                        if (this.equipSlots[j] == i) {
                            equipped = true;
                            break;
                        }
                    }
                    if (!equipped) {
                        if (count < 16) {
                            items[count] = this.equipItems[i];
                        }
                        count++;
                    }
                }
            }
            if (count > 16) {
                this.showMessage = true;
                return;
            }
            System.arraycopy(this.playerStats, 0, GameCanvas.stats, 0, GameCanvas.stats.length);
            for (i = 0; i < 4; ++i) {
                // The worn slots take the chosen entries; the working stats already hold the bonus
                // changes made by applyItemBonus.
                GameCanvas.equipped[i] = ((this.equipSlots[i] == -1) ? 0 : this.equipItems[this.equipSlots[i]]);
            }
            GameCanvas.items = items;
            GameCanvas.instance.pushScreen(null, true);
        } else if (GameCanvas.instance.checkKey(10, true)) {
            GameCanvas.instance.pushScreen(null, true);
        } else {
            GameCanvas.instance.keyHandled = false;
        }
    }

    /**
     * Items input covers the submenu (equip or use, discard), the result dialog, the empty bag and
     * the list. Opening the submenu from the list starts on its first option.
     */
    public void handleItemsInput() {
        if (this.inSubMenu) {
            if (GameCanvas.instance.checkKey(0, true)) {
                if (--this.menuIndex < 0) {
                    this.menuIndex = 1;
                }
            } else if (GameCanvas.instance.checkKey(1, true)) {
                if (++this.menuIndex >= 2) {
                    this.menuIndex = 0;
                }
            } else if (GameCanvas.instance.checkKey(4, true) || GameCanvas.instance.checkKey(9, true)) {
                this.inSubMenu = false;
                // Option 0 goes to equipItem, which equips types 0-3 and uses consumables; option
                // 1 discards the item under the cursor.
                switch (this.menuIndex) {
                    case 0: {
                        this.equipItem();
                        break;
                    }
                    case 1: {
                        this.removeItem();
                        break;
                    }
                    default:
                        break;
                }
            } else if (GameCanvas.instance.checkKey(10, true)) {
                this.inSubMenu = false;
            }
        } else if (this.resultShown) {
            if (GameCanvas.instance.checkKey(4, true) || GameCanvas.instance.checkKey(9, true)) {
                this.resultShown = false;
            } else {
                GameCanvas.instance.keyHandled = false;
            }
        } else if (this.itemCount == 0) {
            if (GameCanvas.instance.checkKey(10, true)) {
                GameCanvas.instance.pushScreen(null, true);
            } else {
                GameCanvas.instance.keyHandled = false;
            }
        } else {
            if (moveCursor(this.itemCount)) {
                return;
            }
            if (GameCanvas.instance.checkKey(4, true) || GameCanvas.instance.checkKey(9, true)) {
                this.inSubMenu = true;
                this.menuIndex = 0;
            } else if (GameCanvas.instance.checkKey(10, true)) {
                GameCanvas.instance.pushScreen(null, true);
            }
        }
    }

    /**
     * Key 2 cycles the selected skill's hotkey through 0, 2, 1, 0, and key 3 through 0, 1, 2, 0.
     * Confirm refuses and shows a message when two skills share a hotkey. Otherwise hotkeyA and
     * hotkeyB take the chosen ids, or -1 when unused.
     */
    public void handleSkillKeyInput() {
        if (this.skillIds.length == 0) {
            if (GameCanvas.instance.checkKey(10, true)) {
                GameCanvas.instance.pushScreen(null, true);
            } else {
                GameCanvas.instance.keyHandled = false;
            }
            return;
        }
        if (this.showMessage) {
            if (GameCanvas.instance.checkKey(9, true)) {
                this.showMessage = false;
            } else {
                GameCanvas.instance.keyHandled = false;
            }
            return;
        }
        if (moveCursor(this.skillIds.length)) {
            return;
        }
        if (GameCanvas.instance.checkKey(2, true)) {
            --this.hotkeySlots[this.selectedIndex];
            if (this.hotkeySlots[this.selectedIndex] == -1) {
                this.hotkeySlots[this.selectedIndex] = 2;
            }
        } else if (GameCanvas.instance.checkKey(3, true)) {
            ++this.hotkeySlots[this.selectedIndex];
            if (this.hotkeySlots[this.selectedIndex] == 3) {
                this.hotkeySlots[this.selectedIndex] = 0;
            }
        } else if (GameCanvas.instance.checkKey(9, true) || GameCanvas.instance.checkKey(4, true)) {
            int firstHotkey = -1;
            int secondHotkey = -1;
            for (int i = 0; i < this.hotkeySlots.length; ++i) {
                if (this.hotkeySlots[i] == 1) {
                    if (firstHotkey != -1) {
                        this.showMessage = true;
                        break;
                    }
                    firstHotkey = this.skillIds[i];
                } else if (this.hotkeySlots[i] == 2) {
                    if (secondHotkey != -1) {
                        this.showMessage = true;
                        break;
                    }
                    secondHotkey = this.skillIds[i];
                }
            }
            if (!this.showMessage) {
                GameScreen.hotkeyA = (byte) firstHotkey;
                GameScreen.hotkeyB = (byte) secondHotkey;
                GameCanvas.instance.pushScreen(null, true);
            }
        } else if (GameCanvas.instance.checkKey(10, true)) {
            GameCanvas.instance.pushScreen(null, true);
        } else {
            GameCanvas.instance.keyHandled = false;
        }
    }

    /**
     * Overlays take input first, in the order settings, help, then exit confirmation, and a
     * closing menu leaves on the next pass. Keys 12-15 pick entries 1-4 of the current tab
     * directly. Keys 0 and 1 move within the tab, while keys 2 and 3 switch tabs and return to
     * entry 1.
     */
    public void handleMenuInput() {
        if (this.inSettings) {
            this.handleSettingsScreen();
            return;
        }
        if (this.helpOpen) {
            this.handleHelpInput();
            return;
        }
        if (this.confirmExit) {
            this.handleConfirm();
            return;
        }
        if (this.closing) {
            this.canvas.pushScreen(null, true);
            return;
        }
        if (this.canvas.checkKey(12, true)) {
            this.runMenuAction(this.menuIndex * 10 + 1);
        } else if (this.canvas.checkKey(13, true)) {
            this.runMenuAction(this.menuIndex * 10 + 2);
        } else if (this.canvas.checkKey(14, true)) {
            this.runMenuAction(this.menuIndex * 10 + 3);
        } else if (this.canvas.checkKey(15, true)) {
            this.runMenuAction(this.menuIndex * 10 + 4);
        } else if (this.canvas.checkKey(0, true)) {
            --this.selectedIndex;
            if (this.selectedIndex < 1) {
                // Wrapping up from entry 1 finds the last non-null entry, searching from the end
                // of the row.
                for (int i = GameScreen.menuItems[this.menuIndex].length - 1; i > 0; --i) {
                    if (GameScreen.menuItems[this.menuIndex][i] != null) {
                        this.selectedIndex = i;
                        break;
                    }
                }
            }
        } else if (this.canvas.checkKey(1, true)) {
            // Every row ends in null, so stepping past the last entry finds null and wraps to 1
            // without leaving the array.
            if (GameScreen.menuItems[this.menuIndex][++this.selectedIndex] == null) {
                this.selectedIndex = 1;
            }
        } else if (this.canvas.checkKey(2, true)) {
            --this.menuIndex;
            this.selectedIndex = 1;
            if (this.menuIndex < 0) {
                this.menuIndex = GameScreen.menuItems.length - 1;
            }
        } else if (this.canvas.checkKey(3, true)) {
            ++this.menuIndex;
            this.selectedIndex = 1;
            if (this.menuIndex >= GameScreen.menuItems.length) {
                this.menuIndex = 0;
            }
        } else if (this.canvas.checkKey(4, true) || this.canvas.checkKey(9, true)) {
            this.runMenuAction(this.menuIndex * 10 + this.selectedIndex);
        } else if (this.canvas.checkKey(10, true)) {
            this.canvas.pushScreen(null, true);
        } else {
            this.canvas.keyHandled = false;
        }
    }

    public void handleLoadingInput() {
        // The worker thread is created on the first input pass of a loading screen and never
        // twice, since worker stays set until a cancel. musicOn is parked in effectsOn and forced
        // off before the thread starts, so a cancel in this same pass restores the right value.
        if (this.worker == null) {
            GameCanvas.instance.stopMusic(0);
            this.effectsOn = GameScreen.musicOn;
            GameScreen.musicOn = false;
            this.worker = new Thread(this);
            this.worker.start();
        }
        if (this.showMessage) {
            // After an error, confirm leaves for a new title screen.
            if (GameCanvas.instance.checkKey(4, true) || GameCanvas.instance.checkKey(9, true)) {
                GameCanvas.instance.clearMenus();
                GameCanvas.instance.pushScreen(new GameScreen((byte) 1), true);
            } else {
                GameCanvas.instance.keyHandled = this.stateChanged;
                this.stateChanged = false;
            }
        } else if (this.loadPhase == 0 && GameCanvas.instance.checkKey(10, true)) {
            this.worker = null;
            GameCanvas.instance.clearMenus();
            GameCanvas.instance.pushScreen(new GameScreen((byte) 1), true);
            GameScreen.musicOn = this.effectsOn;
            GameCanvas.instance.setView(0, 0);
        } else {
            // stateChanged is passed on once and then cleared, so each state change from the
            // worker marks exactly one input pass as handled.
            GameCanvas.instance.keyHandled = this.stateChanged;
            this.stateChanged = false;
        }
    }

    /**
     * Advances the intro by elapsed time: after 1 s it swaps in the second logo, and after 3 s the
     * image for the drop. Step 3, set by paintIntro once the drop has been shown, pushes the title
     * screen and loads the package and world.
     */
    public void handleIntroInput() {
        if (System.currentTimeMillis() - this.startTime > 1000L && this.introStep == 0) {
            try {
                this.logoImage = Image.createImage("/logo2.png");
            } catch (Exception ex) {
            }
            this.introStep = 1;
            return;
        }
        if (System.currentTimeMillis() - this.startTime > 3000L && this.introStep == 1) {
            try {
                this.logoImage = Image.createImage("/press5.png");
            } catch (Exception ex) {
            }
            this.introStep = 2;
            return;
        }
        if (this.introStep != 3) {
            return;
        }
        if (this.introStep == 3) {
            // Load errors here are ignored; the title appears either way.
            this.canvas.pushScreen(new GameScreen((byte) 1), true);
            try {
                GameCanvas.instance.loadPackage("/1.pkge");
                GameCanvas.instance.initWorld();
                GameCanvas.instance.resetWorld();
            } catch (IOException ex) {
            }
            GameCanvas.instance.setView(0, 0);
        } else {
            this.canvas.keyHandled = false;
        }
    }

    /**
     * Title input checks the settings and help overlays first, then the delete, no-save and clear
     * dialogs. Entry selection comes last and uses all four direction keys.
     */
    public void handleTitleInput() {
        if (this.inSettings) {
            this.handleSettingsScreen();
            return;
        }
        if (this.helpOpen) {
            this.handleHelpInput();
            return;
        }
        if (this.confirmDelete) {
            if (GameCanvas.instance.checkKey(4, true) || GameCanvas.instance.checkKey(9, true)) {
                this.confirmDelete = false;
                GameCanvas.resetGame();
                this.canvas.pushScreen(new GameScreen((byte) 3), true);
            } else if (this.canvas.checkKey(10, true)) {
                this.confirmDelete = false;
            } else {
                GameCanvas.instance.keyHandled = false;
            }
            return;
        }
        if (this.noSaveWarning) {
            if (GameCanvas.instance.checkKey(4, true) || GameCanvas.instance.checkKey(9, true)) {
                this.noSaveWarning = false;
            } else {
                GameCanvas.instance.keyHandled = false;
            }
            return;
        }
        if (this.confirmClear) {
            if (GameCanvas.instance.checkKey(4, true) || GameCanvas.instance.checkKey(9, true)) {
                this.confirmClear = false;
                // Clears record 2, which run passes to syncWithServer as the save body, and the
                // two stores named dir and file. Errors such as a missing store are ignored.
                GameCanvas.deleteRecord((byte) 2);
                try {
                    RecordStore.deleteRecordStore("dir");
                } catch (Exception ex) {
                }
                try {
                    RecordStore.deleteRecordStore("file");
                } catch (Exception ex) {
                }
            } else if (this.canvas.checkKey(10, true)) {
                this.confirmClear = false;
            } else {
                GameCanvas.instance.keyHandled = false;
            }
            return;
        }
        if (this.handleCursor(true, GameScreen.titleNames.length, false)) {
            return;
        }
        if (this.canvas.checkKey(4, true) || this.canvas.checkKey(9, true)) {
            switch (this.selectedIndex) {
                case 0: {
                    // New game: when a save is present it asks before GameCanvas.resetGame wipes
                    // it. Continue needs record 1 and warns when it is absent.
                    if (GameCanvas.loadRecord((byte) 1) != null) {
                        this.confirmDelete = true;
                        break;
                    }
                    GameCanvas.resetGame();
                    this.canvas.pushScreen(new GameScreen((byte) 3), true);
                    break;
                }
                case 1: {
                    if (GameCanvas.loadRecord((byte) 1) == null) {
                        this.noSaveWarning = true;
                        break;
                    }
                    this.canvas.pushScreen(new GameScreen((byte) 3), true);
                    break;
                }
                case 2:
                    this.openSettings();
                    break;
                case 3:
                    this.openHelpScreen(true);
                    break;
                case 4:
                    this.openHelpScreen(false);
                    break;
                case 5:
                    GameCanvas.instance.stopMusic(0);
                    // Exit stops the music and then clears MainMidlet's gameThread reference.
                    MainMidlet.instance.gameThread = null;
                    break;
                default:
                    break;
            }
        } else if (this.canvas.checkKey(21, false)) {
            // 长按隐藏键弹出清除下载数据的确认框
            ++this.holdTicks;
            // The dialog opens on the 51st pass in which checkKey(21, false) reports the key.
            // holdTicks resets only when the dialog opens.
            if (this.holdTicks > 50) {
                this.holdTicks = 0;
                this.confirmClear = true;
            }
        } else {
            this.canvas.keyHandled = false;
        }
    }

    /**
     * Blends one color over the whole screen through DirectGraphics, drawing one row of identical
     * ARGB4444 pixels per screen line. Example: 100 << 24 keeps the top nibble of each channel,
     * giving 0x6000, which is black at alpha 6 of 15.
     */
    private static void drawOverlay(final Graphics graphics, final int argb) {
        final DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
        final short[] row = new short[GameCanvas.width];
        // ARGB8888 转 ARGB4444
        final int pixel = (argb & 0xF0) >> 4 | (argb & 0xF000) >> 8 | (argb & 0xF00000) >> 12 | (argb & 0xF0000000) >> 16;
        for (int x = 0; x < row.length; ++x) {
            row[x] = (short) pixel;
        }
        for (int y = 0; y < GameCanvas.height; ++y) {
            directGraphics.drawPixels(row, true, 0, GameCanvas.width, 0, y, GameCanvas.width, 1, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
        }
    }

    /**
     * Draws the head of actionQueue, if any, over the screen. It records in the action's state
     * where the next page starts, which processActions reads on the next confirm.
     */
    public static void paintActions(final Graphics graphics) {
        if (GameScreen.actionQueue.size() == 0) {
            return;
        }
        final Object[] action = (Object[]) GameScreen.actionQueue.elementAt(0);
        graphics.setClip(0, 0, GameCanvas.width, GameCanvas.height);
        switch (((Byte) action[0]).byteValue()) {
            case 1: {
                final byte speaker = ((Byte) action[1]).byteValue();
                final byte side = ((Byte) action[3]).byteValue();
                final int state = ((Integer) action[4]).intValue();
                // Dialog text sits at the bottom across the full width, at least dialogHeight tall.
                // It shows lineCount lines from the first line held in bits 24-31 of the state.
                // The side where the portrait sits gets a 24-px text margin.
                final int result = drawTextBox(graphics, null, (String) action[2], true, false, side == 0 ? 24 : 0, side == 0 ? 0 : 24, GameScreen.dialogHeight, state >> 24, GameScreen.lineCount);
                action[4] = new Integer(state & ~0xFF0000 | result & 0xFF0000);
                int portraitY = result & 0xFFFF;
                final Sprite sprite = GameCanvas.instance.sprites[speaker];
                if (sprite != null) {
                    portraitY -= 5;
                    int portraitX;
                    if (side == 0) {
                        portraitX = 3;
                    } else {
                        portraitX = GameCanvas.width - 3 - sprite.getWidth();
                    }
                    // The portrait is drawn just above the box on the speaker's side. Sprites of
                    // type 2 show their first frame.
                    if (sprite.type == 2) {
                        sprite.template.drawFrame(graphics, sprite.frames[0], portraitX, portraitY);
                    } else {
                        sprite.template.drawFrame(graphics, sprite.frames[sprite.frame], portraitX, portraitY);
                    }
                }
                drawButtons(graphics, "确定", null);
                break;
            }
            case 2: {
                final int state = ((Integer) action[3]).intValue();
                // Type 2 is a centered message box showing listRows lines per page, from the page
                // start held in bits 24-31.
                final int result = drawTextBox(graphics, null, (String) action[1], false, true, 0, 0, 0, state >> 24, GameScreen.listRows);
                action[3] = new Integer(state & ~0xFF0000 | result & 0xFF0000);
                drawButtons(graphics, "确定", null);
                break;
            }
            case 6: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
                break;
            }
            case 8: {
                final int state = ((Integer) action[3]).intValue();
                final int result = drawTextBox(graphics, null, (String) action[1], false, true, 0, 0, 0, state >> 24, GameScreen.listRows);
                action[3] = new Integer(state & ~0xFF0000 | result & 0xFF0000);
                // Type 8 shows the page button only while more text remains.
                if ((result & 0xFF0000) != 0) {
                    drawButtons(graphics, "翻页", null);
                }
                break;
            }
            case 9: {
                if (((Integer) action[1]).intValue() % 2 == 0) {
                    graphics.setColor(0);
                } else {
                    graphics.setColor(16777215);
                }
                graphics.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
                break;
            }
            case 11: {
                final boolean fadeIn = ((Boolean) action[1]).booleanValue();
                final int step = ((Integer) action[2]).intValue();
                // The alpha is 50 * step: over steps 0-5 it runs from 0 to 250 when fadeIn is
                // true, and from 250 to 0 otherwise.
                if (fadeIn) {
                    drawOverlay(graphics, 50 * step << 24);
                    break;
                }
                drawOverlay(graphics, 50 * (5 - step) << 24);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Parses a server package whose header is the magic, a status byte, the total length and two
     * skipped shorts. A nonzero status throws the server's UTF message, and a length mismatch or a
     * nonzero checksum rejects the package. The body is a length-prefixed blob for fileData, a
     * skipped short, a file count, that many names and that many length-prefixed contents. A file
     * named save becomes saveData, and the rest fill pageNames and pageData in order.
     */
    private void parseSaveData(final byte[] data) throws Exception {
        try {
            final DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
            // 数据以 "RPG" 开头
            if (data[0] == 82 && data[1] == 80 && data[2] == 71) {
                input.skip(3L);
                final byte status = input.readByte();
                final int length = input.readInt();
                input.readShort();
                input.readShort();
                if (status != 0) {
                    throw new Exception(input.readUTF());
                }
                // The header's length must match the received byte count exactly, and the checksum
                // of the whole buffer must come out 0.
                if (data.length != length) {
                    throw new IOException();
                }
                if (checksum(data) != 0) {
                    throw new IOException();
                }
                // Lengths are read as unsigned 16-bit values, so each blob holds up to 65535
                // bytes.
                this.fileData = new byte[input.readShort() & 0xFFFF];
                input.readFully(this.fileData);
                int saveIndex = -1;
                final Vector names = new Vector();
                input.readShort();
                final short fileCount = input.readShort();
                for (int i = 0; i < fileCount; ++i) {
                    final String name = input.readUTF();
                    names.addElement(name);
                    if (name.equals("save")) {
                        saveIndex = i;
                    }
                }
                final Vector contents = new Vector();
                for (int i = 0; i < fileCount; ++i) {
                    final byte[] content = new byte[input.readShort() & 0xFFFF];
                    input.readFully(content);
                    contents.addElement(content);
                }
                if (saveIndex != -1) {
                    this.saveData = (byte[]) contents.elementAt(saveIndex);
                    names.removeElementAt(saveIndex);
                    contents.removeElementAt(saveIndex);
                }
                this.pageNames = new String[names.size()];
                this.pageData = new Object[contents.size()];
                names.copyInto(this.pageNames);
                contents.copyInto(this.pageData);
                return;
            }
            throw new IOException();
        } catch (IOException ex) {
            throw new Exception("地图格式不正确，可能是传输过程中发生了网络错误，请稍后重试！");
        }
    }

    /**
     * closing is set for every action, so returning to the menu closes it on the next key.
     * Settings and help are checked before closing and stay usable.
     */
    private void runMenuAction(final int action) {
        this.closing = true;
        switch (action) {
            case 1:
                this.canvas.pushScreen(new GameScreen((byte) 5), true);
                break;
            case 2:
                this.canvas.pushScreen(new GameScreen((byte) 6), true);
                break;
            case 3:
                this.canvas.pushScreen(new GameScreen((byte) 7), true);
                break;
            case 4:
                this.canvas.pushScreen(new GameScreen((byte) 8), true);
                break;
            case 11: {
                // Action 11 saves and queues a message with seconds -1, which waits for a key.
                final boolean saved = GameCanvas.instance.saveGame();
                enqueueAction(new Object[]{
                    new Byte((byte) 2),
                    saved ? "游戏保存成功" : "存盘失败，存储空间可能不足。",
                    new Byte((byte) (-1))
                });
                break;
            }
            case 12:
                GameCanvas.instance.runNextAction();
                this.openSettings();
                break;
            case 13:
                GameCanvas.instance.runNextAction();
                this.openHelpScreen(true);
                break;
            case 14:
                this.confirmExit = true;
                break;
            default:
                break;
        }
    }

    /**
     * Returns a value from min to max inclusive by folding nextInt into that span and taking the
     * absolute value. Example: randomRange(4, 7) with nextInt -9 gives -9 % 4 = -1, then 1, so 5.
     */
    public static int randomRange(final int min, final int max) {
        int offset = GameScreen.random.nextInt() % (max - min + 1);
        if (offset < 0) {
            offset = -offset;
        }
        return min + offset;
    }

    /**
     * 把物品栏中的空位向后挤，返回物品数量。
     */
    public static int countItems() {
        int count = 0;
        int gaps = 0;
        // Example: A, 0, B, 0, C becomes A, B, C, 0, 0 and returns 3.
        for (int i = 0; i < GameCanvas.items.length; ++i) {
            if (GameCanvas.items[i] != 0) {
                ++count;
                if (gaps != 0) {
                    // The old slot is cleared, so the slots from the returned count onward are
                    // empty and callers can write a new item at index count.
                    GameCanvas.items[i - gaps] = GameCanvas.items[i];
                    GameCanvas.items[i] = 0;
                }
            } else {
                ++gaps;
            }
        }
        return count;
    }

    /**
     * Runs on the worker thread started by handleLoadingInput, which has parked musicOn in
     * effectsOn and forced it off while loading. The finally block restores it only if this
     * thread is still the current worker; a cancel restores it itself. The screen pops itself only
     * when loading finishes normally; every early return skips the pop.
     */
    public void run() {
        try {
            // A loading screen marked by markLoaded reloads the current package and map from local
            // storage and places the player, without contacting the server.
            if (this.musicEnabled) {
                GameCanvas.instance.releaseMap();
                System.gc();
                GameCanvas.instance.loadPackage("/1.pkge");
                GameCanvas.instance.loadMap();
                GameCanvas.instance.stepCount = 0;
                GameCanvas.instance.enterArea(GameCanvas.saveState & 0xF);
                GameCanvas.instance.resetWorld();
                GameCanvas.instance.moveSprite(GameCanvas.instance.sprites[0], true);
            } else {
                GameCanvas.instance.prepareLoad();
                // Bits 4-15 of saveState name the required data version. Version 1 needs no
                // version record and no server.
                final short requiredVersion = (short) (GameCanvas.saveState >> 4 & 0xFFF);
                if (requiredVersion != 1) {
                    final byte[] versionData = GameCanvas.loadVersionRecord();
                    // Without a version record the local data counts as version 1. A mismatch goes
                    // through syncWithServer, whose false return means the error is already on
                    // screen.
                    final short localVersion = versionData == null ? (short) 1 : GameCanvas.readShort(versionData, 0);
                    if (requiredVersion != localVersion && !this.syncWithServer(requiredVersion, localVersion, GameCanvas.loadRecord((byte) 2))) {
                        return;
                    }
                }
                // A cancel during the sync changes the worker field, so the thread stops before
                // entering the map.
                if (this.worker != Thread.currentThread()) {
                    return;
                }
                this.loadPhase = 2;
                this.stateChanged = true;
                GameCanvas.instance.enterMap();
            }
        } catch (Exception ex) {
            this.errorText = "载入数据错误！";
            this.showMessage = true;
            this.stateChanged = true;
            return;
        } finally {
            if (this.worker == Thread.currentThread()) {
                GameScreen.musicOn = this.effectsOn;
                GameCanvas.flushSave();
                GameCanvas.instance.setView(0, 0);
            }
        }
        GameCanvas.instance.pushScreen(null, true);
    }

    /**
     * Appends the action with a trailing Integer 0 as its state, whose bits processActions and
     * paintActions share: 0-15 hold the pass count, 16-23 the next page's start and 24-31 the
     * first line shown.
     */
    public static void enqueueAction(final Object[] action) {
        final Object[] queued = new Object[action.length + 1];
        System.arraycopy(action, 0, queued, 0, action.length);
        queued[action.length] = new Integer(0);
        GameScreen.actionQueue.addElement(queued);
        GameCanvas.instance.runNextAction();
    }

    /**
     * Sells one unit of the selected bag item at getSellPrice. Equipment leaves the bag, and a
     * stack loses one unit and leaves when that was its last. Gold rises after the bag changes.
     */
    private void sellItem() {
        final int item = GameCanvas.items[this.selectedIndex];
        final byte itemType = getItemType(item);
        final int price = getSellPrice(item);
        if (itemType >= 0 && itemType <= 3) {
            this.removeItem();
        } else if (itemType == 4 || itemType == 5 || itemType == 6) {
            final int count = getItemCount(item);
            if (count > 1) {
                GameCanvas.items[this.selectedIndex] = withCount(item, count - 1);
            } else {
                this.removeItem();
            }
        }
        GameCanvas.gold += price;
    }

    /**
     * Keeps the id in bits 24-31 and replaces all other bits with the count in bits 16-23.
     * Example: withCount(0x01000000, 5) gives 0x01050000.
     */
    public static int withCount(final int item, final int count) {
        return item & ~0xFFFFFF | count << 16;
    }

    /**
     * Turns a loading screen into a local reload: run takes the musicEnabled path, and phase 2
     * shows the loading text with no cancel.
     */
    public void markLoaded() {
        this.musicEnabled = true;
        this.loadPhase = 2;
    }

    /**
     * Edits the field copies made by openSettings; keys 2 and 3 toggle a flag or step the
     * difficulty through 0-3 with wrap. Confirm copies them to the statics, calls setView(0, 0)
     * when music is on or stopMusic when it is off, and persists them with flushSave.
     */
    public void handleSettingsScreen() {
        if (this.handleCursor(false, 1, true)) {
            return;
        }
        if (GameCanvas.instance.checkKey(2, true)) {
            switch (GameScreen.settingTypes[this.cursorIndex]) {
                case 0:
                    this.musicEnabled = !this.musicEnabled;
                    break;
                case 1:
                    this.effectsOn = !this.effectsOn;
                    break;
                case 2:
                    this.vibrateOn = !this.vibrateOn;
                    break;
                case 3:
                    --this.difficulty;
                    if (this.difficulty < 0) {
                        this.difficulty = 3;
                    }
                    break;
                default:
                    break;
            }
        } else if (GameCanvas.instance.checkKey(3, true)) {
            switch (GameScreen.settingTypes[this.cursorIndex]) {
                case 0:
                    this.musicEnabled = !this.musicEnabled;
                    break;
                case 1:
                    this.effectsOn = !this.effectsOn;
                    break;
                case 2:
                    this.vibrateOn = !this.vibrateOn;
                    break;
                case 3:
                    ++this.difficulty;
                    if (this.difficulty > 3) {
                        this.difficulty = 0;
                    }
                    break;
                default:
                    break;
            }
        } else if (GameCanvas.instance.checkKey(4, true) || GameCanvas.instance.checkKey(9, true)) {
            GameScreen.musicOn = this.musicEnabled;
            if (GameScreen.musicOn) {
                GameCanvas.instance.setView(0, 0);
            } else {
                GameCanvas.instance.stopMusic(0);
            }
            GameScreen.savedEffects = this.effectsOn;
            GameScreen.savedVibrate = this.vibrateOn;
            GameScreen.savedDifficulty = this.difficulty;
            GameCanvas.flushSave();
            this.inSettings = false;
        } else if (GameCanvas.instance.checkKey(10, true)) {
            this.inSettings = false;
        } else {
            GameCanvas.instance.keyHandled = false;
        }
    }

    /**
     * Rebuilds the four worn pieces from equipSlots and recomputes indices 4-9 of the working
     * copy. The bases already carry the bonus changes from applyItemBonus.
     */
    private void syncEquipToStats() {
        final int[] equipped = new int[4];
        for (int slot = 0; slot < 4; ++slot) {
            if (this.equipSlots[slot] == -1) {
                equipped[slot] = 0;
            } else {
                equipped[slot] = this.equipItems[this.equipSlots[slot]];
            }
        }
        computeStats(this.playerStats, equipped);
    }

    /**
     * Equips a piece or uses a consumable from the bag slot under the cursor, and fills the result
     * dialog. Equipping swaps with the piece worn in that type's slot, which takes over the bag
     * slot, or removes the bag entry when the slot was empty. The bonuses are then moved on a copy
     * of the stats, and every changed stat is listed.
     */
    private void equipItem() {
        final int item = GameCanvas.items[this.selectedIndex];
        final byte itemType = getItemType(item);
        if (itemType >= 0 && itemType <= 3) {
            final int previous = GameCanvas.equipped[itemType];
            GameCanvas.equipped[itemType] = item;
            final short[] stats = new short[GameCanvas.stats.length];
            System.arraycopy(GameCanvas.stats, 0, stats, 0, GameCanvas.stats.length);
            if (previous != 0) {
                applyItemBonus(itemType, previous, true, stats);
                GameCanvas.items[this.selectedIndex] = previous;
            } else {
                this.removeItem();
            }
            applyItemBonus(itemType, item, false, stats);
            computeStats(stats, GameCanvas.equipped);
            final StringBuffer changes = new StringBuffer();
            // Example: index 0 rising from 10 to 12 adds its label with +2, and a drop shows the
            // negative difference. The trailing separator is then removed, or a no-change text is
            // used when nothing differs.
            for (int k = 0; k < stats.length; ++k) {
                if (GameCanvas.stats[k] < stats[k]) {
                    changes.append(GameScreen.statNames[k] + " +" + (stats[k] - GameCanvas.stats[k]) + "，");
                } else if (GameCanvas.stats[k] > stats[k]) {
                    changes.append(GameScreen.statNames[k] + " " + (stats[k] - GameCanvas.stats[k]) + "，");
                }
            }
            if (changes.length() > 0) {
                changes.deleteCharAt(changes.length() - 1);
            } else {
                changes.append("无变化");
            }
            this.detailTitle = getItemName(item) + "已装备";
            this.detailText = changes.toString();
            GameCanvas.stats = stats;
            this.resultShown = true;
            return;
        }
        if (itemType == 4 || itemType == 5 || itemType == 6) {
            final int restored = useItem(this.selectedIndex);
            this.resultShown = true;
            this.detailTitle = getItemName(item) + "已使用";
            if (itemType == 4) {
                this.detailText = "生命 +" + restored;
            } else if (itemType == 5) {
                this.detailText = "内力 +" + restored;
            } else if (itemType == 6) {
                this.detailText = "生命 +" + (short) restored + "，内力 +" + (short) (restored >> 16);
            }
            // useItem clears the slot when the last unit is used, and removeItem then closes the
            // gap and moves the cursor.
            if (GameCanvas.items[this.selectedIndex] == 0) {
                this.removeItem();
            }
        }
    }

    /**
     * 使用物品栏中的消耗品，返回恢复量；两者都恢复时内力在高16位，生命在低16位。
     */
    public static int useItem(final int slot) {
        final int item = GameCanvas.items[slot];
        final byte amount = GameScreen.itemValues[item >> 24 & 0xFF];
        final byte itemType = getItemType(item);
        int restored;
        if (itemType == 4) {
            // Example: hp 28 with a maximum of 30 and amount 5 sets hp to 30 and returns 2.
            final short oldHp = GameCanvas.hp;
            GameCanvas.hp += amount;
            if (GameCanvas.hp > GameCanvas.stats[4]) {
                GameCanvas.hp = GameCanvas.stats[4];
            }
            restored = GameCanvas.hp - oldHp;
        } else if (itemType == 5) {
            final short oldMp = GameCanvas.mp;
            GameCanvas.mp += amount;
            if (GameCanvas.mp > GameCanvas.stats[5]) {
                GameCanvas.mp = GameCanvas.stats[5];
            }
            restored = GameCanvas.mp - oldMp;
        } else {
            final short oldHp = GameCanvas.hp;
            final short oldMp = GameCanvas.mp;
            // Type 6 restores a percentage of each maximum. Example: amount 60 with a maximum life
            // of 30 gives 18, and hp is capped so it never exceeds the maximum.
            final int hpGain = GameCanvas.stats[4] * amount / 100;
            final int mpGain = GameCanvas.stats[5] * amount / 100;
            GameCanvas.hp += hpGain;
            if (GameCanvas.hp > GameCanvas.stats[4]) {
                GameCanvas.hp = GameCanvas.stats[4];
            }
            GameCanvas.mp += mpGain;
            if (GameCanvas.mp > GameCanvas.stats[5]) {
                GameCanvas.mp = GameCanvas.stats[5];
            }
            restored = (GameCanvas.mp - oldMp << 16) + (GameCanvas.hp - oldHp);
        }
        int count = getItemCount(item);
        // Using the last one empties the slot.
        if (--count == 0) {
            GameCanvas.items[slot] = 0;
        } else {
            GameCanvas.items[slot] = withCount(item, count);
        }
        return restored;
    }
}
