package com.renrelix.TY_awty_4022L;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The in-world state (GameLoop state 3): the map, the roles, monsters and NPCs, the menus and the
 * player's values, all static like GameLoop and MessageHandler. MessageHandler writes what the
 * server sends, HudRenderer and the menus draw it, and handleAction/updateFrame run the world.
 */
public final class GameState {

    // Map / tiles / pathing
    static boolean canTeleport;
    static int[] cellIndex;
    static int[] cellOffsets;
    static MapCell[] cells;
    static int blockRectCount;
    static BlockRect[] blockRects;
    static boolean hasMapLabels;
    static int[] labelTransform;
    static String[] labelNames;
    static int[] labelX;
    static int[] labelY;
    static int mapHeight;
    static short[] mapLabels;
    static byte mapMode;
    static String mapName;
    static String mapPath;
    static Object mapScript;
    static int mapWidth;
    static int[] path;
    static boolean pathFollowing;
    static int pathIndex;
    static int rowCount;
    static short spawnX;
    static short spawnY;
    static int teleportTime;
    static byte tileHeight;
    static int[] tileIds;
    static SpriteFrame[] tileSets;
    static int tileSize;
    static byte tileWidth;
    static byte zoneType;

    // Sprites / roles / monsters / NPCs / targets
    static byte bubbleCount;
    static MessageBubble[] bubbles;
    static Hashtable bubbleTexts = new Hashtable();
    static RoleSprite currentRole;
    static Enemy[] enemies;
    static byte enemyCount;
    static boolean hasAutoTarget;
    static boolean hasTarget;
    static int hpBarLen;
    static int hpReduction;
    static boolean inTeam;
    static RoleSprite leader;
    static Bitmap markerImage;
    static int monsterCount;
    static Monster[] monsters;
    static int mpBarLen;
    static boolean npcFlag;
    static byte npcIndex;
    static byte npcIndexB;
    static String[] npcLabels;
    static int npcsListed;
    static String[] npcValues;
    static int pendingTarget;
    static boolean petActive;
    static String[] petLabels;
    static String[] petValues;
    static RoleSprite player;
    static PlayerInfo playerInfo;
    static int roleClass;
    /** Slots of roles[] for the other players (MessageHandler.applyFormation fills free ones, then reuses others). */
    static int roleCount;
    static boolean[] roleFlags;
    static boolean roleInputPending;
    static String[] roleNames;
    static RoleSprite[] roles;
    static String selfName;
    static boolean showTarget;
    static boolean spectator;
    static byte targetHp;
    static int[] targetIds;
    static int targetIndex;
    static byte targetLevel;
    static byte targetMp;
    static String targetName;
    static int targetRole;
    static int targetX;
    static int targetY;
    static byte targetZone;

    // Menus / dialogs / screen modes
    static Object activeDialog;
    static Bitmap arrowImage;
    static int bigMode;
    static String[] currentTitle;
    static boolean deathHold;
    static boolean dialogActive;
    static int dialogChoice;
    static String[] dialogHints;
    static int dialogIndex;
    static String[] dialogKeys;
    static String[] dialogLines;
    static String[] dialogOptions;
    static int dialogStart;
    static int dialogStep;
    static String[] dialogValues;
    static boolean dialogWaiting;
    static boolean eventFlag;
    static boolean flagMode;
    static Object gridPage;
    static Object gridPageSource;
    static String[][] gridTexts;
    static boolean hasHint;
    static boolean hasOptions;
    static boolean hasSubOptions;
    static int hintId;
    static String[] hintLines;
    static int hintMode;
    static boolean hintsVisible;
    static int hintY;
    static boolean inDialog;
    static String[] infoLines;
    static String[] introLines;
    static short[] listX;
    static short[] listY;
    static short[] listC;
    static Hashtable listCache = new Hashtable();
    static int listCount;
    static int[] listD;
    static String[] listItems;
    static String[] listNames;
    static boolean listReady;
    static String[] listValues;
    static boolean loopFlag;
    static MenuRenderer menu;
    static boolean menuConfirmed;
    static int menuIconType;
    static byte menuId;
    static String[] menuLabels;
    static boolean menuLocked;
    static int menuParams;
    static Hashtable menuTable = new Hashtable();
    static String[] menuTexts;
    static String[] menuValues;
    static int nextPage;
    static String[] menuPageOne;
    static int optionCount;
    static int optionDefault;
    static Hashtable optionExtra = new Hashtable();
    static String[] optionLabels;
    static Hashtable optionMap = new Hashtable();
    static String[] optionValues;
    static int pendingIndex;
    static Hashtable pendingMenus = new Hashtable();
    static String[] pendingTexts;
    static int previousMode;
    static int primaryCount;
    static int quickbarPage;
    static int[][] quickbarSlots;
    static int screenMode;
    static int secondaryCount;
    static int selectedOption;
    static byte subState;
    static int tabSelect;
    static int tabWidth;
    static String[] text3;
    static String[] menuPageTwo;

    // Items / inventory / shop / skills / currency / player stats
    static String[] amParts;
    static short attackBonus;
    static Hashtable[] bagItems;
    static int cooldownStart;
    static int cooldownTotal;
    static int copper;
    static String countryName;
    static short defenseBonus;
    static int diamonds;
    static int expNeeded;
    static int expValue;
    static short fightBonus;
    static int firstStat;
    static int[] flags;
    static int freePoints;
    static boolean freeTrade;
    static int gold;
    static int ingots;
    static short[] itemAh;
    static byte[] itemAn;
    static short[] itemAr;
    static String[] itemCodes;
    static byte[] itemCost;
    static ItemCursor itemCursor;
    static Hashtable[] itemFlagMaps;
    static String[] itemIds;
    static String[] itemLabels;
    static String[] itemLabelsA;
    static Hashtable[] itemNameMaps;
    static byte[] itemRefund;
    static boolean itemsLoaded;
    static int[] itemTag1;
    static short[] itemTag2;
    static String[] itemValuesA;
    static short level;
    static int levelIndex;
    static int maxItems;
    static int maxSlots;
    static int minFirstStat;
    static int minSecondStat;
    static int minThirdStat;
    static byte playerLevel;
    static short rankPoints;
    static int rmb;
    static boolean roomLocked;
    static int score;
    static int secondStat;
    static String[] shopIds;
    static String[] shopLabels;
    static String[] shopValues;
    static int[] skillCooldowns;
    static int[] skillLevels;
    static int skillPoints;
    static Object[] skills;
    static boolean skillsDirty;
    static int[][] skillSlots;
    static Hashtable[] slotExtras;
    static int[] slotFlags;
    static short[] slotHeal;
    static Hashtable slotHints = new Hashtable();
    static short[] slotItems;
    static byte[] slotLevels;
    static Hashtable[] slotMaps;
    static String[] slotMsgs;
    static String[] slotNames;
    static short[] slotValues;
    static int stallNumber;
    static int thirdStat;
    static boolean trading;

    // Chat / messages / banners / toasts
    static String badWords;
    static String[] bannerLines;
    static int bannerOffset;
    static int chatEnabled;
    static boolean logFlush;
    static String[] messages;
    static int pendingBanner;
    static String pendingCmd;
    static Hashtable pendingMsgs = new Hashtable();
    static Bitmap popupIcon;
    static int popupValue;
    static boolean toastDone;
    static int toastLimit;
    static String toastText;
    static int toastX;

    // Network / sendCommand / session
    static Vector callStack = new Vector();
    static boolean dirty;
    static boolean inputPending;
    static int keyCount;
    static int lastKeyCount;
    static int lastSyncTime;
    static int lastUpdateTime;
    static int loadMode;
    static Vector moveList = new Vector();
    static Hashtable pendingPos = new Hashtable();
    static int pendingX;
    static int pendingY;
    static boolean popupThird;
    static boolean ruleW;
    static boolean ruleX;
    static boolean ruleY;
    static boolean ruleZ;
    static int stage;

    // Settings / sound / display options
    static boolean autoAttack;
    static boolean autoFight;
    static boolean autoSave;
    static boolean autoWalk;
    static boolean bg;
    static byte chatLevel;
    static boolean eatEvent;
    static int frameMode;
    static int musicId;
    static boolean musicOn;
    static int musicVolume;
    static int scrollStep;
    static boolean showEffects;
    static boolean showHints;
    static boolean showMenuBtn;
    static boolean showNames;
    static boolean showPlayers;
    static boolean showSprites;
    static boolean showTips;
    static boolean soundEnabled;
    static byte speedLevel;
    static boolean useNewIcons;
    static boolean vibrate;

    // Camera / view / HUD layout
    static boolean altLayout;
    static int bgColor;
    static int bottomInset;
    static int cameraX;
    static int cameraY;
    static int colStep;
    static int[] drawQueue = new int[30];
    static boolean fullScreen;
    static int gaugeHeight;
    static int maxDrawEntries;
    static boolean needRefresh;
    static boolean needsRedraw;
    static boolean needsRefresh;
    static boolean overlayActive;
    static boolean overlayPending;
    static boolean redraw;
    static int rowHeight;
    static int rowPixelOffset;
    static int sceneMode;
    static int startCol;
    static int startRow;
    static int startX;
    static int viewBottom;
    static int viewRight;

    // Timing
    static int battleDelay;
    static int delayTicks;
    static int frameTick;
    static byte hour;
    static int idleStart;
    static int lastBattleTime;
    static int lastEffectTime;
    static int lastInputTime;
    static int lastSkillTime;
    static int lastTime;
    static byte minute;
    static int tickCounter;

    // Input / touch
    static boolean dragging;
    static int dragIndex;
    static boolean inputLocked;
    static boolean locked;
    static boolean touchActive;
    static boolean touchLocked;
    static boolean touchPending;

    // Lifecycle / global state
    static String cutPlan;
    static boolean hasBattleUi;
    static boolean inBattle;
    static boolean running;
    static int stateA;
    static int stateB;
    static int stateC;
    static int stateD;
    static Object tempData;
    static Object tempLabels;
    static Object tempNames;


    /** Language code; 3 hides the labels of message bubbles. */
    static int language;

    private static int touchMapX = -1;
    private static int touchMapY = -1;

    // ---------------------------------------------------------------------------------------
    // Lifecycle

    /** Sets up the in-world state once the resources are loaded (GameLoop.loadResources). */
    static void init() {
        player = new RoleSprite(-126);
        currentRole = player;
        leader = player;
        playerInfo = new PlayerInfo();
        itemCursor = new ItemCursor();
        try {
            menuLabels = GameDisplay.splitStrings(GameLoop.resources.getString(4), '|');
        } catch (Exception e) {
            menuLabels = new String[]{""};
        }
        messages = new String[40];
        // The lines DisplayUtil shows by index: 10 no route, 24 no team, 28 bag or skills under
        // level 10, 34 route finding in a team.
        messages[10] = "找不到去那里的路";
        messages[24] = "你还没有队伍";
        messages[28] = "10级以前部分物品和技能不能使用";
        messages[34] = "组队时不能使用寻路";
        // The message lists that MessageHandler.addMessage fills (system lines, chat).
        MessageHandler.initBuffers();
        // The two pages of the in-world main menu (DisplayUtil.showMainMenu, mode 4 grid of 12;
        // the order is the case order of DisplayUtil.handleMenuSelect subStates 1 and 2).
        menuPageOne = new String[]{"属性", "装备", "背包", "技能", "地图", "设置", "任务", "活动", "队伍", "状态", "消息", "注册"};
        menuPageTwo = new String[]{"充值", "商城", "商店", "成就", "挂机", "解散", "指南", "快捷", "排行", "退出", "GM", "寻路"};
        roles = new RoleSprite[32];
        roleCount = roles.length;
        roleNames = new String[3];
        roleFlags = new boolean[32];
        monsters = new Monster[0];
        enemies = new Enemy[0];
        bubbles = new MessageBubble[0];
        skillCooldowns = new int[64];
        skillLevels = new int[64];
        // One array under both names: mode 25 binds the 19 quick bar slots (quickbarSlots), the
        // HUD draws them (skillSlots).
        quickbarSlots = skillSlots = new int[19][4];
        targetIds = new int[1];
        flags = new int[4];
        // Item pages by C=14 T: 16-18 the bag's (0-2), 12 the equipment (3), 20 the stall (4, the
        // bag page's tab 摊位, which the cursor reaches from 行囊).
        slotMaps = new Hashtable[5];
        slotExtras = new Hashtable[5];
        itemNameMaps = new Hashtable[5];
        itemFlagMaps = new Hashtable[5];
        bagItems = new Hashtable[3];
        for (int i = 0; i < 5; i++) {
            slotMaps[i] = new Hashtable();
            slotExtras[i] = new Hashtable();
            // The menus read the item texts (C=14 M) and cells (count << 7 | icon) that
            // MessageHandler.updateItemSlot keeps in slotExtras/slotMaps under these names.
            itemNameMaps[i] = slotExtras[i];
            itemFlagMaps[i] = slotMaps[i];
            if (i < 3) {
                bagItems[i] = slotMaps[i];
            }
        }
        // A task's text lines, by task key (C=43 M), as the task panel reads them.
        menuTable = pendingMsgs;
        slotItems = new short[16];
        slotValues = new short[128];
        slotFlags = new int[16];
        slotHeal = new short[16];
        slotLevels = new byte[16];
        slotMsgs = new String[16];
        slotNames = new String[16];
        itemAh = new short[16];
        itemAr = new short[16];
        itemAn = new byte[16];
        itemTag1 = new int[16];
        itemTag2 = new short[16];
        pendingTexts = new String[2];
        gridTexts = new String[2][];
        // The five lines of the player info panel (DisplayUtil.showPlayerInfo).
        infoLines = new String[5];
        // The skill panel's 28 cells (main 0-16, life 17-21, guild 22-27) index skillLevels (C=37 PY).
        skills = new Object[28];
        for (int i = 0; i < skills.length; i++) {
            skills[i] = Integer.valueOf(i);
        }
        // The world map's current place; 99 = none known (the cursor starts on the first place,
        // and travel is refused as off the map); placeOnWorldMap sets it when the map opens.
        shopIds = new String[]{"99"};
        markerImage = GameDisplay.loadDrawable("suoding");
        // The arrows between the skill page's cells (GameLoop's own copy goes with the title screens).
        arrowImage = GameDisplay.loadDrawable("arrow");
        maxItems = 20;
        maxDrawEntries = 0;
        level = 1;
        battleDelay = 1000;
        showTips = true;
        showNames = true;
        showSprites = true;
        chatEnabled = 1;
        resetMap();
        setMode(1);
    }

    /** Back to the state before login (a new login, or a failed UI post). */
    static void reset() {
        running = false;
        activeDialog = null;
        hasTarget = false;
        clearTarget();
        stopPath();
        pendingMenus.clear();
        listCache.clear();
        pendingPos.clear();
        mapPath = null;
        mapScript = null;
        loadMode = 0;
        idleStart = 0;
        inputLocked = false;
        keyCount = 0;
        inputPending = false;
        if (roles != null) {
            for (int i = roles.length - 1; i >= 0; i--) {
                roles[i] = null;
            }
        }
        monsterCount = 0;
        enemyCount = 0;
        bubbleCount = 0;
    }

    /** GameLoop.setState(3) path: the world is entered. */
    static void changeMode(int newMode) {
        if (newMode == 3) {
            running = true;
            // The login screens' menu layout (the role editor is mode 22, with the on-screen pad)
            // is not the world's: the world starts with no menu, as closeMenu leaves it.
            MenuRenderer.mode = -1;
            activeDialog = player;
            lastInputTime = GameLoop.frameTime;
            // The session polls in the world from now on (poll + position, Session.run).
            Session.poll();
            if (mapPath == null) {
                setMode(2);
                sceneMode = 1;
            } else {
                setMode(1);
            }
        }
    }

    /** Keeps the player's name and flags for the next start (quit dialog, main menu's 退出). */
    static void save() {
        if (player != null && player.text != null) {
            playerInfo.displayName = player.text;
        }
        if (player != null && player.titleTag != null) {
            playerInfo.titleName = player.titleTag;
        }
        GameLoop.saveRecord(1);
        GameLoop.saveRecord(2);
    }

    static void prepareQuit() {
        running = false;
        stopPath();
        save();
    }

    static void resumeGame(int newMode) {
        setMode(newMode == 0 ? 1 : newMode);
        running = true;
    }

    /** Session.restart: everything bound to the connection is dropped. */
    static void clearAll() {
        reset();
        clearSession();
    }

    /** Reset of what the session filled in (with Session.clearPending). */
    static void clearSession() {
        pendingMenus.clear();
        optionMap.clear();
        optionExtra.clear();
        pendingMsgs.clear();
        bubbleTexts.clear();
        moveList.removeAllElements();
        callStack.removeAllElements();
        itemsLoaded = false;
    }

    /** A new map is coming (C=37 F with another map): the world data of the old one goes. */
    static void resetSession(boolean full) {
        clearTarget();
        stopPath();
        monsterCount = 0;
        enemyCount = 0;
        bubbleCount = 0;
        // The old map's NPC moves (C=41 MOVE) go with its NPCs.
        moveList.removeAllElements();
        for (int i = 0; i < roles.length; i++) {
            roles[i] = null;
        }
        if (full) {
            clearSession();
        }
    }

    /** Session layer: 0 after a reconnect or a failure puts the world back on the map screen. */
    static void setLayer(int layer) {
        stage = layer;
        if (layer == 0 && GameLoop.state == 3 && mapPath != null && screenMode == 2 && loadMode == 0) {
            setMode(1);
        }
    }

    /**
     * False with the team list's members (C=40 T=10), true when it comes empty or on C=18 SC:
     * the team has ended, and no role is a member (teamSlot, the role menu's) or follows (following).
     */
    static void setTeamEnded(boolean ended) {
        inTeam = !ended;
        for (int i = 0; ended && i < roleCount; i++) {
            if (roles[i] != null) {
                roles[i].teamSlot = 0;
                roles[i].following = false;
            }
        }
    }

    /**
     * The player's id (C=18 I): the role label that the poll and the attribute panel's use send.
     * The poll built when the world was entered goes out again with it.
     */
    static void setPlayerId(String id) {
        currentRole.label = id;
        if (running) {
            Session.poll();
        }
    }

    /** Session found dirty set: the pending status goes with the next poll. */
    static void flush() {
        dirty = false;
        inputPending = true;
    }

    // ---------------------------------------------------------------------------------------
    // Commands to the server

    /**
     * Builds "C&lt;name&gt; &lt;a&gt; &lt;b&gt; &lt;c&gt; &lt;d&gt; ~" (null arguments are left out) and
     * queues it on GameLoop.connectionA; force puts it at the head of the queue.
     */
    static void sendCommand(String name, String a, String b, String c, String d, boolean force) {
        CommandBuffer buf = new CommandBuffer();
        buf.appendField(name);
        if (a != null) buf.appendField(a);
        if (b != null) buf.appendField(b);
        if (c != null) buf.appendField(c);
        if (d != null) buf.appendField(d);
        String command = buf.buildCommand("");
        lastInputTime = GameLoop.frameTime;
        if (GameLoop.connectionA != null) {
            GameLoop.connectionA.enqueue(command, force);
        }
    }

    /** The menus' form of sendCommand. */
    static void sendRequest(String name, String a, String b, String c, String d, boolean force) {
        sendCommand(name, a, b, c, d, force);
    }

    /** Before a menu sends a request: the menu waits for the answer. */
    static void beginRequest() {
        Session.busy = true;
        lastInputTime = GameLoop.frameTime;
    }

    /** Before a panel sends a request that it stays open for (settings rows, lookme). */
    static void prepareRequest() {
        Session.busy = true;
        hideDialog();
    }

    // ---------------------------------------------------------------------------------------
    // Modes

    static void setMode(int m) {
        screenMode = m;
    }

    static void setSubMode(int s) {
        subState = (byte) s;
    }

    /** Screen 0 leaves the world for the title screen; any other n is a world screen. */
    static void gotoScreen(int n) {
        if (n == 0) {
            running = false;
            closeMenu(true);
            // The title's bitmaps and strings went on entering the world (GameLoop.clearCache).
            GameLoop.loadResources();
            GameLoop.setState((byte) 2);
            // The quit dialog's 是 (Session.quitting) quits the game, not only the world: once the
            // server has let the world go (C=100), the loop ends and GameLoop.run ends the activity.
            if (Session.quitting) {
                Session.quitting = false;
                GameMidlet.requestExit();
            }
        } else {
            setMode(n);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Menus and dialogs

    static boolean canOpenMenu() {
        return screenMode == 1 && !inputLocked && !menuLocked && !inBattle && player != null && player.hp > 0;
    }

    /** Opens (true) or closes the in-game main menu. */
    static void toggleMenu(boolean open) {
        if (open && canOpenMenu()) {
            DisplayUtil.showMainMenu(false);
        } else if (!open) {
            closeMenu(true);
        }
    }

    /**
     * Puts item page n into the open item menu: pages 0-2 are the bag groups (C=14 T=16..18,
     * slotMaps[n]: item key -> count << 7 | icon), page 3 the ten equipment slots (T=12,
     * slotMaps[3]: slot -> item key, slotValues: icon by slot), page 4 the stall's (T=20). The cells' item keys are the
     * menu's answers (getAnswer). first = the page opens anew, else the cursor stays on its cell.
     */
    static void openPage(int n, boolean first) {
        short[] cells;
        String[] keys;
        if (n == 3) {
            cells = new short[10];
            keys = new String[10];
            for (int i = 0; i < 10; i++) {
                keys[i] = (String) slotMaps[3].get(String.valueOf(i));
                cells[i] = keys[i] != null ? slotValues[i] : 0;
            }
        } else {
            cells = new short[slotMaps[n].size()];
            keys = new String[cells.length];
            int i = 0;
            for (java.util.Enumeration e = slotMaps[n].keys(); e.hasMoreElements() && i < cells.length; i++) {
                keys[i] = (String) e.nextElement();
                cells[i] = ((Short) slotMaps[n].get(keys[i])).shortValue();
            }
        }
        int cell = menu.selection[2];
        menu.setSizes(cells);
        menu.setItems(null, keys);
        if (n == 3) {
            // The attribute column of the equipment page starts from the stored stats, which are
            // also the floors a point can be taken back to; the pool is the free points (C=18 P).
            minFirstStat = firstStat;
            minSecondStat = secondStat;
            minThirdStat = thirdStat;
            levelIndex = level - 1;
            MenuRenderer.setIcons(new int[]{firstStat, secondStat, thirdStat, freePoints}, false);
        }
        if (!first && cell < cells.length) {
            menu.selection[2] = cell;
        }
        MenuRenderer.inputEnabled = true;
    }

    /** Closes the open menu and goes back to the map; reset also clears the menu. */
    static void closeMenu(boolean resetMenuState) {
        if (resetMenuState) {
            menu.reset();
        }
        MenuRenderer.compact = false;
        MenuRenderer.mode = -1;
        inDialog = false;
        Session.busy = false;
        setSubMode(0);
        setMode(1);
    }

    /** Clears the dialog shown before another menu opens or a command is sent. */
    static void clearDialog() {
        dialogOptions = null;
        hasOptions = false;
        hasSubOptions = false;
        optionCount = 0;
        inDialog = false;
        closeMenu(false);
    }

    static void closeDialog() {
        overlayActive = false;
        overlayPending = false;
        tickCounter = 0;
    }

    static void hideDialog() {
        dialogOptions = null;
        hasOptions = false;
        inDialog = false;
    }

    static void resetMenu() {
        menu.reset();
        MenuRenderer.mode = -1;
        setSubMode(0);
    }

    static void prepareMenu() {
        menu.reset();
        MenuRenderer.compact = false;
    }

    static void reloadMenu(boolean keepSelection) {
        int sel = menu.getSelected(2);
        menu.reset();
        if (keepSelection) {
            menu.selection[2] = sel;
        }
    }

    static void confirmMenu() {
        menuConfirmed = true;
        if (screenMode == 4 || screenMode == 7) {
            answerNpc();
            return;
        }
        DisplayUtil.handleMenuSelect(menu.getSelected(2));
    }

    /**
     * The trade lists (mode 7) start on their first row; their lower grid is the bag's page 0
     * (the items to sell or store, read back through getAnswer/itemNameMaps[0]).
     */
    static void clearSelection() {
        openPage(0, true);
        menu.selection[0] = 0;
    }

    /**
     * Fills the open task list: the current tasks (menuId 40) are the C=43 T=1 entries, titles in
     * bubbleTexts under their keys; a task's text lines (C=43 M) are in pendingMsgs (menuTable).
     */
    static void refreshTasks() {
        if (menuId != 40) {
            // The tasks one can take are a C=40 T=50 list; the achievement tabs 51-54 are the
            // C=40 lists of their own number (texts N, keys O), kept apart by MessageHandler.
            if (menuId == 51) {
                menu.setItems(itemValuesA, itemLabelsA);
            } else if (menuId == 52) {
                menu.setItems(npcValues, npcLabels);
            } else if (menuId == 53) {
                menu.setItems(shopValues, shopLabels);
            } else if (menuId == 54) {
                menu.setItems(petValues, petLabels);
            } else {
                menu.setItems(listItems, listValues);
            }
            return;
        }
        String[] keys = new String[bubbleTexts.size()];
        String[] titles = new String[keys.length];
        int i = 0;
        for (java.util.Enumeration e = bubbleTexts.keys(); e.hasMoreElements() && i < keys.length; i++) {
            keys[i] = (String) e.nextElement();
            titles[i] = (String) bubbleTexts.get(keys[i]);
        }
        menu.setItems(titles, keys);
    }

    /** A tip over the map (only when tips are on). */
    static void showTip(String text) {
        if (showTips && text != null) {
            toastText = text;
            toastX = 0;
            toastLimit = GameLoop.screenWidth;
        }
    }

    /** A line of the message table in the message box. */
    static void showMessage(String text) {
        if (text != null) {
            MessageHandler.addMessage("-2", text, 2, "0");
        }
    }

    /** An alert: a line of the system channel and the dialog box at the top. */
    static void showAlert(String text) {
        if (text != null) {
            dialogLines = GameDisplay.splitToWidth(text, (GameDisplay.glyphWidth << 2) + (GameDisplay.glyphWidth << 1));
            dialogStart = GameLoop.frameTime;
            MessageHandler.addMessage("-2", text, 2, "0");
            // Outside the world nothing draws the box, so the text goes into the message dialog
            // the other screens use (a refused role name, a failed delete).
            if (GameLoop.state != 3 && GameMidlet.activity != null) {
                final String message = text;
                GameMidlet.activity.runOnUiThread(new Runnable() {
                    public void run() {
                        GameMidlet.showMessage(message);
                    }
                });
            }
        }
    }

    /** An information line, such as the countdown "10秒后退出". */
    static void showInfo(String text) {
        toastText = text;
        toastX = 0;
        toastLimit = GameLoop.screenWidth;
    }

    /** Shows a line of the log buffer as the scrolling toast (HudRenderer flushes the buffer through it while no toast shows). */
    static void addLine(String line) {
        if (line != null && line.length() > 0) {
            toastText = line;
            toastX = 0;
        }
    }

    /** Opens the NPC menu of the bubble that was tapped (MessageBubble) or talked to. */
    static void openBubbleMenu() {
        for (int i = 0; i < bubbleCount; i++) {
            if (bubbles[i] != null && bubbles[i].focused) {
                if (bubbles[i].tips != null || bubbles[i].lines != null) {
                    DisplayUtil.showNpcMenu((byte) i);
                }
                return;
            }
        }
    }

    // ---------------------------------------------------------------------------------------
    // Items and skills

    /** After a trade (C=14 with a trade list open): the list's bag grid shows the bag as it is now. */
    static void refreshBagPage() {
        int area = menu.focusArea;
        openPage(0, false);
        menu.focusArea = area;
    }

    /** After an item update: the request is answered and the item's text box closes (the page is rebuilt next). */
    static void closeItemMenu() {
        Session.busy = false;
        menu.setOptions(null);
    }

    /** The item id kept in the low 12 bits of an item slot value. */
    static int itemIdOf(short slot) {
        return slot & 0xFFF;
    }

    static void refreshInventory() {
        itemsLoaded = false;
        listCache.clear();
    }

    static void refreshItemPanel() {
        menu.reset();
    }

    static void refreshSkills() {
        skillsDirty = false;
    }

    static void resetSlot() {
        dragIndex = -1;
        dragging = false;
        pendingIndex = -1;
    }

    /**
     * The item under the cursor of a list, shop or stall: the cursor the showcase reads, and the
     * item's text (C=40 data[3], C=14 M1 in optionMap) in the text box. The grid's own cursor
     * stays where it is (the shops call this on each of its moves).
     */
    static void selectItem(String id) {
        itemCursor.set(menu.getSelected(0) < bagItems.length ? menu.getSelected(0) : 0, id);
        if (id != null && optionMap.get(id) != null) {
            menu.setOptions(GameDisplay.splitToWidth((String) optionMap.get(id), GameLoop.screenWidth - 30));
        }
    }

    static boolean isSkillLearned(int n) {
        return n >= 0 && n < skillLevels.length && skillLevels[n] > 0;
    }

    static int skillId(int n) {
        return n < skillSlots.length ? skillSlots[n][0] : 0;
    }

    static int skillSlot(int n) {
        return n < skillSlots.length ? skillSlots[n][1] : 0;
    }

    static int skillLevel(Object skill) {
        return skill instanceof Integer ? skillLevels[((Integer) skill).intValue()] : 0;
    }

    static int slotIndex(int i) {
        return i;
    }

    /** The role slot that owns item slot n (stored in its flags, bits 8 and up). */
    static int slotRoleId(int slot) {
        return slotFlags[slot] >> 8;
    }

    // ---------------------------------------------------------------------------------------
    // Roles, monsters, targets

    /**
     * Slot in enemies[] bound to the server reference id (Enemy.kind, 0 = free slot), or -1; create
     * binds a free one. Its callers (C=41 with the enemy flag, C=34 BXY/IB/IM/BS) index enemies[].
     */
    static int findEnemySlot(int id, boolean create) {
        int free = -1;
        for (int i = 0; i < enemyCount; i++) {
            if (enemies[i] != null && enemies[i].kind == id) {
                return i;
            }
            if (enemies[i] != null && enemies[i].kind == 0 && free == -1) {
                free = i;
            }
        }
        if (create && free != -1) {
            enemies[free].kind = id;
            return free;
        }
        return -1;
    }

    /** Index in roles[] of the role whose label is name, or -1. */
    static int findRoleByLabel(String name) {
        if (name == null) return -1;
        for (int i = 0; i < roles.length; i++) {
            if (roles[i] != null && name.equals(roles[i].label)) {
                return i;
            }
        }
        return -1;
    }

    /** A role in slot index with the given appearance part ids. */
    static void initRoleSlot(int index, short[] parts) {
        if (roles[index] == null) {
            roles[index] = new RoleSprite(1);
        }
        roles[index].netIndex = index;
        if (parts != null) {
            roles[index].frames = parts;
        }
        roleFlags[index] = true;
    }

    /** Loads the animation of role slot n, copied from the player's with its own parts. */
    static void prepareRole(int n) {
        RoleSprite role = roles[n];
        // The slot a tap on the role opens the menu of (RoleSprite.render).
        if (role != null) role.netIndex = n;
        if (role != null && player != null && player.sprite != null) {
            role.sprite.copyFrom(player.sprite, role.frames, 0);
            role.enabled = true;
        }
    }

    static void removeRole(int slot) {
        if (slot >= 0 && slot < roles.length && roles[slot] != null) {
            if (roles[slot].sprite != null) {
                roles[slot].sprite.release();
            }
            roles[slot] = null;
        }
    }

    static void evictRole(int slot) {
        removeRole(slot);
    }

    static void clearPendingRoles() {
        for (int i = 0; i < roleFlags.length; i++) {
            roleFlags[i] = false;
        }
    }

    static void setRoleOnline(String id, boolean online) {
        int i = findRoleByLabel(id);
        if (i != -1) {
            roles[i].enabled = online;
        }
    }

    static void clearTarget() {
        targetName = null;
        hasTarget = false;
        targetIndex = 0;
        if (targetIds != null) {
            targetIds[0] = 0;
        }
        pendingTarget = 0;
    }

    /** Id of the selected target: the role label of an NPC bubble or enemy. */
    static String getTargetId() {
        if (targetIds == null || targetIds[targetIndex] == 0) return "-1";
        int id = targetIds[targetIndex];
        if (id > 99 && id - 100 < enemyCount) {
            return enemies[id - 100].text;
        }
        return String.valueOf(id);
    }

    /** A death or fail result for the player; refresh opens the death menu. */
    static void applyDeath(int[] result, boolean refresh) {
        if (result[0] == 1) {
            player.setAction(18);
            inBattle = false;
            deathHold = false;
            if (refresh) {
                DisplayUtil.showDeath();
            }
        }
    }

    /** The server brought the dead player back (the pending revive DisplayUtil.showDeath runs): back on the map. */
    static void revive() {
        player.setAction(0);
        closeMenu(true);
    }

    /** Online flags (ints) and state texts (strings) of the roles, in slot order. */
    static void applyRoleStates(int[] states, String[] texts) {
        for (int i = 0; i < roles.length; i++) {
            if (roles[i] == null) continue;
            if (states != null && i < states.length) {
                roles[i].enabled = states[i] != 0;
            }
            if (texts != null && i < texts.length) {
                roles[i].titleTag = texts[i];
            }
        }
    }

    /** A hit of the given strength on the player; true when the player dies. */
    static boolean attack(short strength, boolean onPlayer) {
        lastBattleTime = GameLoop.frameTime;
        if (!onPlayer) return false;
        player.damageValue = strength;
        player.hp -= strength;
        if (player.hp <= 0) {
            player.hp = 0;
            applyDeath(new int[]{1}, true);
            return true;
        }
        return false;
    }

    static void clearEffects() {
        blockRectCount = 0;
        lastEffectTime = 0;
    }

    static void playCutscene(int[] steps) {
        inputLocked = true;
        idleStart = 0;
        path = steps;
        pathIndex = 0;
        pathFollowing = true;
    }

    /** Sets the player's experience and the experience the next level needs (C=18 EX). */
    static void setExp(int value, int needed) {
        expValue = value;
        expNeeded = needed;
    }

    /** Idle: the player stops and stands still. */
    static void setIdle(boolean idle) {
        if (idle) {
            stopPath();
            player.setAction(0);
        }
        locked = idle;
    }

    // ---------------------------------------------------------------------------------------
    // Boxes and hit tests

    /** True when the w*h boxes at (x1,y1) and (x2,y2) overlap. */
    static boolean rectsOverlap(int x1, int y1, int x2, int y2, int w, int h) {
        return x1 - x2 < w && x2 - x1 < w && y1 - y2 < h && y2 - y1 < h;
    }

    // ---------------------------------------------------------------------------------------
    // Touch

    static void clearTouch() {
        touchActive = false;
        touchMapX = -1;
        touchMapY = -1;
    }

    static int getTouchX() {
        return touchMapX;
    }

    static int getTouchY() {
        return touchMapY;
    }

    // ---------------------------------------------------------------------------------------
    // Settings

    /** Applies the option values after they were read or changed. */
    static void applySettings() {
        useNewIcons = soundEnabled;
        musicOn = soundEnabled;
        // The settings panel's row 1 keeps the scroll speed (2/4/6) in scrollStep; 2 until set.
        scrollStep = scrollStep > 0 ? scrollStep : 2;
        GameLoop.setMusicPlaying(soundEnabled);
    }

    // ---------------------------------------------------------------------------------------
    // The map

    /*
     * Map data: res/raw/<mapPath>.map (mapPath is the map key of C=37 F, e.g. "world_lu_tyj"),
     * looked up with getIdentifier(mapPath, "raw", package). Big-endian (DataInputStream):
     *
     *   short cols, short rows       size in tiles
     *   byte  tileW, byte tileH      tile size in pixels (1..127)
     *   byte  subRows                depth rows per tile row for sprites (1..tileH)
     *   int   bgColor                0xRRGGBB filled behind the ground
     *   byte  setCount               tile sets (at most 63), numbered 1..setCount in the cells
     *     setCount x { byte kind     1 single image, 2 image picked by the cell's frame,
     *                                3 animated (frame every 4 ticks), 4 drawn over the sprites,
     *                                5 single image with the name of label n, 6 single image
     *                  byte offsetX, byte offsetY   drawn at (cellX - offsetX, cellY - offsetY)
     *                  byte frames, frames x UTF drawable name (res/drawable-nodpi/<name>.png) }
     *   int[cols*rows] tile cells, row-major; per cell:
     *                  bits 0-5 ground set (0 = none), bit 6 ground mirrored, bits 7-12 ground frame,
     *                  bits 13-18 object set (0 = none), bit 19 object mirrored,
     *                  bits 20-25 object frame, bits 26-31 label number (1-based) for kind 5
     *   byte  walkTypes              walk table (cells[])
     *     walkTypes x byte walkFlag  0 blocks, anything else lets through
     *   int[cols*rows] walk cells, row-major; low 16 bits: walk type (1-based, 0 = free) of the
     *                  cell's left part, high 16 bits: walk type of its upper part
     *   short labelCount             map markers (blinking marker image and name)
     *     labelCount x { short x, short y, byte markerTransform, UTF name }
     *   short blockCount             blocking boxes (width centred on x, height down from y)
     *     blockCount x { short x, short y, byte width, byte height }
     *
     * An empty 1x1 map: 0001 0001 10 10 01 00000000 00 00000000 00 00000000 0000 0000.
     */
    static boolean loadMap(String name) {
        DataInputStream in = null;
        try {
            android.content.res.Resources res = GameMidlet.activity.getResources();
            int id = res.getIdentifier(name, "raw", GameMidlet.activity.getPackageName());
            if (id == 0) {
                return false;
            }
            in = new DataInputStream(res.openRawResource(id));
            int cols = in.readShort();
            int rows = in.readShort();
            tileWidth = in.readByte();
            tileHeight = in.readByte();
            rowHeight = in.readByte();
            bgColor = in.readInt();
            colStep = cols;
            mapWidth = cols * tileWidth;
            mapHeight = rows * tileHeight;
            tileSize = rows * rowHeight;
            int sets = in.readByte();
            tileSets = new SpriteFrame[sets];
            for (int i = 0; i < sets; i++) {
                SpriteFrame set = new SpriteFrame();
                set.kind = in.readByte();
                set.offsetX = in.readByte();
                set.offsetY = in.readByte();
                set.count = in.readByte();
                set.frames = new Bitmap[set.count];
                for (int f = 0; f < set.count; f++) {
                    set.frames[f] = GameDisplay.loadDrawable(in.readUTF());
                }
                tileSets[i] = set;
            }
            // Padded by two rows and a screen width of empty cells, so that the drawing loops
            // never read past the end at the right and bottom edges.
            int count = cols * rows;
            tileIds = new int[count + (cols << 1) + 64];
            for (int i = 0; i < count; i++) {
                tileIds[i] = in.readInt();
            }
            int types = in.readByte();
            cells = new MapCell[types];
            for (int i = 0; i < types; i++) {
                cells[i] = new MapCell(in.readByte());
            }
            cellIndex = new int[count];
            for (int i = 0; i < count; i++) {
                cellIndex[i] = in.readInt();
            }
            int labels = in.readShort();
            labelX = new int[labels];
            labelY = new int[labels];
            labelTransform = new int[labels];
            labelNames = new String[labels];
            for (int i = 0; i < labels; i++) {
                labelX[i] = in.readShort();
                labelY[i] = in.readShort();
                labelTransform[i] = in.readByte();
                labelNames[i] = in.readUTF();
            }
            hasMapLabels = labels > 0;
            blockRectCount = in.readShort();
            blockRects = new BlockRect[blockRectCount];
            for (int i = 0; i < blockRectCount; i++) {
                blockRects[i] = new BlockRect(in.readShort(), in.readShort(), in.readByte(), in.readByte());
            }
            cellOffsets = new int[(GameLoop.scaledWidth > 0 ? GameLoop.scaledWidth : 480) / tileWidth + 4];
            for (int k = 0; k < cellOffsets.length; k++) {
                cellOffsets[k] = k;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (in != null) in.close();
            } catch (Exception e) {
            }
        }
    }

    /** No map: one empty cell, so the drawing and walking code have arrays to read. */
    private static void resetMap() {
        tileWidth = 16;
        tileHeight = 16;
        rowHeight = 2;
        colStep = 1;
        mapWidth = mapHeight = 16;
        tileSize = 2;
        tileSets = new SpriteFrame[0];
        tileIds = new int[68];
        cellIndex = new int[1];
        cells = new MapCell[0];
        labelX = labelY = labelTransform = new int[0];
        labelNames = new String[0];
        hasMapLabels = false;
        blockRects = new BlockRect[0];
        blockRectCount = 0;
        cellOffsets = new int[64];
        for (int k = 0; k < cellOffsets.length; k++) {
            cellOffsets[k] = k;
        }
    }

    /** Ground tile set (1-based, 0 = none) of a tile cell. */
    static int tileSetOf(int cell) {
        return cell & 0x3F;
    }

    static int tileFlagOf(int cell) {
        return cell >> 6 & 1;
    }

    static int tileFrameOf(int cell) {
        return cell >> 7 & 0x3F;
    }

    /** Object tile set (1-based, 0 = none) of a tile cell. */
    static int layerSet(int cell) {
        return cell >> 13 & 0x3F;
    }

    static int layerFlag(int cell) {
        return cell >> 19 & 1;
    }

    static int layerFrame(int cell) {
        return cell >> 20 & 0x3F;
    }

    /** Label number (1-based) of a kind-5 object cell. */
    static int labelOf(int cell) {
        return cell >>> 26;
    }

    /** Index of the cell that holds map pixel (x, y). */
    static int cellAt(int x, int y) {
        int i = y / tileHeight * colStep + x / tileWidth;
        return i < 0 ? 0 : (i >= cellIndex.length ? cellIndex.length - 1 : i);
    }

    /** Walk type (1-based, 0 = none) of the left part of a walk cell. */
    static int leftWalkType(int cell) {
        return cell & 0xFFFF;
    }

    static int upWalkType(int cell) {
        return cell >>> 16;
    }

    /** Inside the map, and both parts of its cell let through. */
    static boolean isWalkable(int x, int y) {
        if (x < 0 || y < 0 || x >= mapWidth || y >= mapHeight) {
            return false;
        }
        int cell = cellIndex[cellAt(x, y)];
        int left = leftWalkType(cell) - 1;
        int up = upWalkType(cell) - 1;
        return (left < 0 || left >= cells.length || cells[left].walkFlag != 0) && (up < 0 || up >= cells.length || cells[up].walkFlag != 0);
    }

    static boolean isBlocked(int x, int y) {
        return !isWalkable(x, y);
    }

    /**
     * Places the camera around the player, kept inside the map, and works out what the map drawing
     * reads: the first drawn cell (startCol is one row above it, as the drawing adds colStep), its
     * screen position (startX, startRow), the first drawn tile row (rowCount) and the visible box.
     */
    static void rebuildView() {
        int viewW = GameLoop.scaledWidth;
        int viewH = GameLoop.scaledHeight - bottomInset;
        int cx = player.x - (viewW >> 1);
        int cy = player.y - (viewH >> 1);
        if (cx > mapWidth - viewW) cx = mapWidth - viewW;
        if (cy > mapHeight - viewH) cy = mapHeight - viewH;
        if (cx < 0) cx = 0;
        if (cy < 0) cy = 0;
        cameraX = cx;
        cameraY = cy;
        int firstCol = cx / tileWidth;
        int firstRow = cy / tileHeight;
        startX = firstCol * tileWidth - cx;
        startRow = firstRow * tileHeight - cy;
        rowPixelOffset = 0;
        startCol = (firstRow - 1) * colStep + firstCol;
        rowCount = firstRow;
        viewRight = cx + viewW;
        viewBottom = cy + viewH;
    }

    static void refreshMap() {
        player.row = (byte) (player.y / (tileHeight / rowHeight));
        rebuildView();
    }

    static void refreshView(boolean full) {
        if (full) {
            needsRefresh = true;
        }
        redraw = true;
        rebuildView();
        // On the death menu (C=18 HP refreshes it) a player alive again comes back: the menu
        // shown anew runs the revive that its choice left pending (deathHold).
        if (full && screenMode == 6 && player.hp > 0 && deathHold) {
            DisplayUtil.showDeath();
        }
    }

    /** Before a reconnect from the battle bar: the world waits for the server again. */
    static void resetScene() {
        idleStart = 0;
        stopPath();
        setMode(2);
        sceneMode = 1;
    }

    /**
     * The map named by C=37 F is loaded; the player goes to the spawn point (C=37 Y). pendingX and
     * pendingY are the task point on this map (C=43 AP, or kept for it by C=37 F), the task key's.
     */
    private static void enterMap() {
        if (!loadMap(mapPath)) {
            resetMap();
        }
        player.setPosition(spawnX, spawnY);
        stopPath();
        clearTarget();
        rebuildView();
        loadMode = 0;
        sceneMode = 0;
        idleStart = 0;
        lastUpdateTime = GameLoop.frameTime;
        setMode(1);
    }

    // ---------------------------------------------------------------------------------------
    // Walking

    /** Stops the player's current step; a route being followed goes on (DisplayUtil's route menu). */
    static void resetPath() {
        if (player != null) {
            player.pendingDirection = 0;
            player.moveCounter = 0;
        }
    }

    /** Drops the route being followed and stops the player. */
    private static void stopPath() {
        pathFollowing = false;
        resetPath();
    }

    /** Starts the player towards pixel (x, y), along x first. */
    static void moveTo(int x, int y) {
        player.following = false;
        player.chooseDirection(x != player.x, x, y);
        if (player.moveCounter <= 0 && (x != player.x || y != player.y)) {
            player.moveCounter = 1;
        }
        inputPending = true;
    }

    /** Next path point once the player got to the current one; stops at the end. */
    private static void followPath() {
        if (!pathFollowing || path == null) {
            return;
        }
        int px = path[pathIndex] & 0x7FFF;
        int py = path[pathIndex] >> 15 & 0x7FFF;
        if (player.moveCounter <= 0) {
            if (rectsOverlap(player.x, player.y, px, py, player.speed, player.speed) || player.moveCounter == -1) {
                if (player.moveCounter == -1 || ++pathIndex >= path.length) {
                    pathFollowing = false;
                    inputLocked = false;
                    return;
                }
                px = path[pathIndex] & 0x7FFF;
                py = path[pathIndex] >> 15 & 0x7FFF;
            }
            moveTo(px, py);
        }
    }

    private static void walk(int direction) {
        stopPath();
        player.pendingDirection = (byte) direction;
        player.moveCounter = 1;
        keyCount++;
        inputPending = true;
    }

    // ---------------------------------------------------------------------------------------
    // Targets

    /**
     * The next target near the player. targetIds holds one entry a bubble (index + 1, so that
     * targetIndex is the NPC's index, as DisplayUtil.showNpcMenu sets it) and then one an enemy
     * (100 + index), 0 where it is off the screen.
     */
    private static void nextTarget() {
        int[] ids = new int[bubbleCount + enemyCount];
        for (int i = 0; i < bubbleCount && i < 99; i++) {
            if (bubbles[i] != null && bubbles[i].left > cameraX && bubbles[i].left < viewRight && bubbles[i].top > cameraY && bubbles[i].top < viewBottom) {
                ids[i] = i + 1;
            }
        }
        for (int i = 0; i < enemyCount; i++) {
            if (enemies[i] != null && enemies[i].x > cameraX && enemies[i].x < viewRight && enemies[i].y > cameraY && enemies[i].y < viewBottom) {
                ids[bubbleCount + i] = 100 + i;
            }
        }
        int next = -1;
        int from = pendingTarget == 0 ? -1 : targetIndex;
        for (int k = 1; k <= ids.length && next < 0; k++) {
            if (ids[(from + k) % ids.length] != 0) {
                next = (from + k) % ids.length;
            }
        }
        if (next < 0) {
            clearTarget();
            return;
        }
        targetIds = ids;
        targetIndex = next;
        hasAutoTarget = true;
        pendingTarget = ids[next];
        int id = ids[next];
        if (id > 99) {
            hasTarget = true;
            targetName = enemies[id - 100].text;
            targetX = enemies[id - 100].x;
            targetY = enemies[id - 100].y;
        } else {
            hasTarget = false;
            targetName = bubbles[id - 1].label;
            targetX = bubbles[id - 1].left;
            targetY = bubbles[id - 1].top;
        }
    }

    /** Centre key: talk to the NPC bubble in target, or attack the enemy in target. */
    private static void actOnTarget() {
        if (targetIds == null || targetIds[targetIndex] == 0) {
            nextTarget();
            return;
        }
        int id = targetIds[targetIndex];
        if (id < 100) {
            bubbles[id - 1].focused = true;
            openBubbleMenu();
            bubbles[id - 1].focused = false;
        } else {
            player.setAction(2);
            lastBattleTime = GameLoop.frameTime;
            inBattle = true;
            sendCommand("attack", "0", getTargetId(), null, null, false);
        }
    }

    /**
     * Key 5 (HUD slot 4): the player strikes the nearest monster within RoleSprite.baseRange with
     * its attack (C=18 AA) plus attackBonus; 0 is a miss. The hit floats over the monster and goes
     * to the server as "attack <monsterId> <damage>", which answers with the kill (C=17 DM).
     */
    private static void attackMonster() {
        Monster best = null;
        int bestDist = RoleSprite.baseRange + 1;
        for (int i = 0; i < monsterCount; i++) {
            Monster m = monsters[i];
            if (m != null && m.onScreen) {
                int d = Math.max(Math.abs(m.x - player.x), Math.abs(m.y - player.y));
                if (d < bestDist) {
                    bestDist = d;
                    best = m;
                }
            }
        }
        if (best == null) {
            showTip("没有可攻击的目标");
            return;
        }
        int damage = Math.max(0, RoleSprite.getSliceIdA() + attackBonus);
        best.frames[2] = best.frames[1];
        best.frames[1] = best.frames[0];
        best.frames[0] = (short) damage;
        best.flashTimer = 20;
        best.hp = Math.max(0, best.hp - damage);
        best.alerted = true;
        player.setAction(2);
        lastBattleTime = GameLoop.frameTime;
        inBattle = true;
        sendCommand("attack", String.valueOf(best.monsterId), String.valueOf(damage), null, null, false);
    }

    // ---------------------------------------------------------------------------------------
    // Input and frame update of GameLoop state 3

    /** One key or pending action in the world: walking and targeting on the map, else the menu. */
    static void handleAction(int key) {
        lastInputTime = GameLoop.frameTime;
        // A hardware key comes as its raw code (pendingKey); handleKey put its meaning in pendingAction.
        // A key still held after the frame that took it (pendingKey stays until it is up) lost its
        // meaning at that frame's end (GameLoop.run) and means nothing now, not a direction 1-4.
        if (key == GameLoop.pendingKey) {
            key = GameLoop.pendingAction;
        }
        if (countEntry != null) {
            enterCount();
        } else if (screenMode == 1) {
            switch (key) {
                case 1:
                case 2:
                case 3:
                case 4:
                    if (!inputLocked && player.hp > 0) {
                        walk(key);
                    }
                    break;
                case -6:
                    if (canOpenMenu()) {
                        DisplayUtil.showMainMenu(false);
                    } else if (player.hp <= 0) {
                        // A dead player on the map (等待救援, or the menu left) gets the death menu back.
                        DisplayUtil.showDeath();
                    }
                    break;
                case -7:
                    // The right soft key opens the main menu's second page (the left one the
                    // first); the centre key still cycles the targets when none is chosen.
                    if (canOpenMenu()) {
                        DisplayUtil.showMainMenu(true);
                    }
                    break;
                case -8:
                    actOnTarget();
                    break;
                case 53:
                    attackMonster();
                    break;
                case 35:
                    // The HUD's round button and '#' (35, the key menu's code for 打开世界): the world map.
                    if (canOpenMenu()) {
                        DisplayUtil.showMainMenu(false);
                        DisplayUtil.handleMenuSelect(4);
                    }
                    break;
                case 42:
                    // '*' (the quick bar's tab button) turns its page, as the key menu's title says.
                    quickbarPage = (quickbarPage + 1) % 3;
                    break;
                default:
                    if (key > 48 && key <= 57) {
                        useSlot(key - 48);
                    }
                    break;
            }
        } else if (screenMode == 31) {
            if (GameLoop.pendingKey != 0 && GameLoop.pendingAction != -1) {
                // A key works the symbol grid as its on-screen buttons do: GridMenu.handleTouch acts
                // on the pending action when the touch hits none of its cells (UI thread, as touches).
                final int action = GameLoop.pendingAction;
                GameMidlet.activity.runOnUiThread(new Runnable() {
                    public void run() {
                        // Between frames, as the key came: no frame reads the action it lends the grid.
                        synchronized (GameMidlet.activity) {
                            GameLoop.pendingAction = action;
                            GameMidlet.symbolGrid.handleTouch(android.view.MotionEvent.obtain(0L, 0L, android.view.MotionEvent.ACTION_DOWN, -1f, -1f, 0));
                            GameLoop.pendingAction = -1;
                        }
                    }
                });
            } else if (key == -7 || key == -6) {
                setMode(previousMode == 31 || previousMode == 0 ? 1 : previousMode);
            }
        } else if (screenMode != 2) {
            menu.handleAction();
            if (MenuRenderer.confirmed && screenMode == 11 && isItemPage()) {
                actOnItem(rowAction());
            } else if (MenuRenderer.confirmed && (screenMode == 5 || screenMode == 11 && menu.focusArea == 1 || screenMode == 12)) {
                // Another player's role menu (DisplayUtil.showRoleMenu, sharing subState 2 with the
                // main menu's second page) and the panels' lists' action rows (area 1: messages,
                // team, friends) act on the role of the row: their actions are their own, not
                // handleMenuSelect's. A list's row confirmed with no action row (the system and
                // task lines, an empty list) has none.
                actOnRole(screenMode == 12 ? "赠送物品" : rowAction());
            } else if (MenuRenderer.confirmed && (screenMode == 4 || screenMode == 7)) {
                answerNpc();
            } else if (MenuRenderer.confirmed && screenMode == 6) {
                chooseDeath(menu.getSelected(2));
            } else if (MenuRenderer.confirmed && screenMode == 3) {
                // handleMenuSelect's subStates are those of the main menu and the menus it opens
                // (screen 3); a panel keeps the subState it was opened from, and its actions
                // (a list's, the gift page's) are not the main menu's.
                DisplayUtil.handleMenuSelect(menu.getSelected(menu.focusArea));
            } else if (MenuRenderer.closeRequested) {
                closeMenu(true);
            }
        }
        GameLoop.pendingAction = -1;
        GameLoop.pendingKey = 0;
    }

    /** The confirmed action row's label without the key it carries (1对话; past the ninth *, 0 and #). */
    private static String rowAction() {
        return menu.getItem(1).replaceFirst("^[0-9*#]", "");
    }

    /** The key menu's panel codes (DisplayUtil.showItemMenu 97) in the order of the main menu's first page. */
    private static final int[] PANEL_CODES = {48, 23, 52, 57, 35, 40, 43};

    /**
     * A digit on the quick bar's page, its slots numbered as the key menu (mode 25) binds them:
     * 2, 4, 6 and 8 walk on page 0, and 9 on page 1 mounts or gets off (ride); a slot bound to a
     * panel's code opens that panel, the task key (42) walks to the task point, and 使用红药 and
     * 使用蓝药 (codes 36, 37) use a potion from the bag.
     */
    private static void useSlot(int digit) {
        int slot = -1;
        if (quickbarPage == 0 && digit % 2 == 0) {
            if (!inputLocked && player.hp > 0) {
                walk(digit == 2 ? 1 : digit == 4 ? 4 : digit == 6 ? 2 : 3);
            }
        } else if (quickbarPage == 0) {
            slot = digit == 1 ? 0 : digit == 3 ? 1 : digit == 7 ? 2 : 3;
        } else if (quickbarPage == 1 && digit < 9) {
            slot = digit <= 4 ? digit + 3 : digit + 2;
        } else if (quickbarPage == 2) {
            slot = digit <= 4 ? digit + 10 : digit + 9;
        }
        boolean panel = false;
        if (slot >= 0 && (quickbarSlots[slot][0] == 36 || quickbarSlots[slot][0] == 37)) {
            sendCommand("potion", "0", String.valueOf(quickbarSlots[slot][0] - 35), null, null, false);
        } else if (slot >= 0 && quickbarSlots[slot][0] == 42) {
            walkToTask();
        } else if (quickbarPage == 1 && digit == 9) {
            ride();
        }
        for (int i = 0; slot >= 0 && i < PANEL_CODES.length; i++) {
            if (quickbarSlots[slot][0] == PANEL_CODES[i]) {
                panel = true;
                DisplayUtil.showMainMenu(false);
                DisplayUtil.handleMenuSelect(i);
            }
        }
        // Any other entry the key menu bound (type 2: the potions, the task key) starts the
        // quick bar's shared 6 s cooldown sweep (HudRenderer.drawTopBar, from lastSkillTime).
        if (slot >= 0 && quickbarSlots[slot][2] != 0 && !panel) {
            lastSkillTime = GameLoop.frameTime;
        }
    }

    // ---------------------------------------------------------------------------------------
    // NPC talk, server dialogs, death, the world map, the task key and the NPCs' moves

    /** Frames (80 ms each) an NPC's lines stay over it: MessageBubble.timer, as C=41 M or MOVE give them. */
    static final int SPEECH_FRAMES = 60;

    /**
     * The choice in an NPC's menu (screen 4, DisplayUtil.showNpcMenu: C=41 s) or in a C=28 dialog
     * (screen 7) goes to the server for the NPC talked to (targetIndex, as showNpcMenu keeps it):
     * "npc 0 <NPC id> <value>". A compact list's first entry is its text, so its row i is the
     * entry after (getNextAnswer). An NPC with lines only has nothing to choose: its menu closes.
     * The answer comes as the NPC's lines (C=41 M) or a dialog (C=28).
     */
    private static void answerNpc() {
        String value = MenuRenderer.compact ? menu.getNextAnswer() : menu.getAnswer();
        int npc = targetIndex >= 0 && targetIndex < bubbleCount ? Math.abs(bubbles[targetIndex].bubbleId) : 0;
        closeMenu(true);
        if (!value.equals("-1")) {
            sendRequest("npc", "0", String.valueOf(npc), value, null, true);
        }
    }

    /**
     * A C=28 dialog (MessageHandler.applyMessageBlock sets screen 7 with subState 1): its text (n,
     * kept in roleNames) over its choices, the labels s/ks with their values c (dialogKeys,
     * dialogValues), else the options m (optionValues). A compact one (MT) has its text as the
     * first entry, as the NPC menu has.
     */
    private static void showServerDialog() {
        menu.initLayout(2, roleNames, null);
        if (dialogKeys != null) {
            menu.setItems(dialogKeys, dialogValues);
        } else {
            // setItems numbers the labels in place, and these are the values too.
            menu.setItems(optionValues.clone(), optionValues);
        }
        subState = 0;
    }

    /**
     * A choice of the death menu (DisplayUtil.showDeath: 正常死亡, 等待救援, 原地复活, 满血复活)
     * goes to the server as "revive 0 <choice>". 等待救援 leaves the dead player on the map for
     * another's 援救 (the left soft key brings the menu back); the others wait on the menu with
     * the revive pending (deathHold) until the server's HP brings the player back (refreshView).
     */
    private static void chooseDeath(int choice) {
        deathHold = choice != 1;
        sendRequest("revive", "0", String.valueOf(choice), null, null, true);
        if (choice == 1) {
            closeMenu(true);
        }
    }

    /**
     * The world map (DisplayUtil.handleMenuSelect 99) opens on the place the player is on: the map
     * that C=37 Y or C=30 WN names (mapName) among its places, where that map allows travel (C=37
     * CS, canTeleport); elsewhere the place is 99 and travel is refused (MenuRenderer mode 20).
     */
    static String[] placeOnWorldMap(String[] places) {
        int place = java.util.Arrays.asList(places).indexOf(mapName);
        shopIds[0] = String.valueOf(canTeleport && place >= 0 ? place : 99);
        menu.selection[2] = canTeleport && place >= 0 ? place : 0;
        return places;
    }

    /**
     * The quick bar's 万能任务键 (key menu code 42): the player walks the route to the task point
     * on this map (C=43 AP, pendingX/pendingY), as the route menu walks to an NPC.
     */
    private static void walkToTask() {
        int[] route = pendingX == 0 && pendingY == 0 ? null
                : PathFinder.findPath(player.x, player.y, pendingX, pendingY);
        if (route == null) {
            showMessage(messages[10]);
            return;
        }
        player.x = player.x / tileWidth * tileWidth;
        player.y = player.y / tileHeight * tileHeight;
        resetPath();
        path = route;
        pathIndex = 0;
        pathFollowing = true;
    }

    /**
     * Page 1's key 9, whose icon shows whether the player rides (player.enabled, as C=18 ST sets
     * it): "ride 0 <1 mount, 0 get off>"; the server's ST changes the player.
     */
    private static void ride() {
        sendRequest("ride", "0", player.enabled ? "0" : "1", null, null, true);
    }

    /**
     * Per frame: NPC lines count down, and C=41 MOVE's steps (moveList: NPC slot, x, y, two
     * numbers nothing reads, and a flag for the text that follows) walk their NPC to the point,
     * 6 px a frame (MessageBubble.stepToward; 0|0 puts it beside the player). The step's text is what
     * the NPC says once there, as C=41 M gives lines.
     */
    private static void updateBubbles() {
        for (int i = 0; i < bubbleCount; i++) {
            if (bubbles[i] != null && bubbles[i].timer > 0) {
                bubbles[i].timer--;
            }
        }
        if (moveList.isEmpty()) {
            return;
        }
        short[] step = (short[]) moveList.firstElement();
        MessageBubble npc = bubbles[step[0]];
        if (npc.stepToward(step[1], step[2], false)) {
            moveList.removeElementAt(0);
            if (step[5] == 1) {
                npc.lines = GameDisplay.splitToWidth((String) moveList.firstElement(), GameDisplay.glyphWidth * 6);
                npc.timer = SPEECH_FRAMES;
                moveList.removeElementAt(0);
            }
        }
    }

    /**
     * The role actions' requests, one each: the row's label, its verb and what it asks, sent as
     * "&lt;verb&gt; 0 &lt;what&gt; &lt;role name&gt; [&lt;item or amount&gt;]" (as team 0 dismiss). 删除
     * takes the verb of the list it is in (friends 6, pupils 11, enemies 14).
     */
    private static final String[][] ROLE_REQUESTS = {
            {"结交", "friend", "add"}, {"加为好友", "friend", "add"}, {"删除好友", "friend", "del"},
            {"删除全部", "friend", "clear"}, {"删除", null, "del"}, {"添加黑名单", "black", "add"},
            {"删除黑名单", "black", "del"}, {"黑名单管理", "black", "list"},
            {"组队", "team", "invite"}, {"跟随", "team", "follow"}, {"单飞", "team", "alone"},
            {"禅让", "team", "leader"}, {"离队", "team", "leave"}, {"踢出", "team", "kick"},
            {"招募", "guild", "invite"}, {"授职", "guild", "post"}, {"修改", "guild", "post"},
            {"分物", "guild", "items"}, {"恩典", "guild", "grace"}, {"惩罚", "guild", "punish"},
            {"驱逐", "guild", "expel"}, {"分钱", "guild", "money"}, {"探寻", "enemy", "seek"},
            {"悬赏", "enemy", "bounty"}, {"猎人", "enemy", "hunter"}, {"档案", "look", "info"},
            {"交友信息", "look", "info"}, {"佩戴", "look", "equip"}, {"买货", "stall", "list"},
            {"援救", "corpse", "rescue"}, {"掠夺", "corpse", "loot"}, {"鞭尸", "corpse", "whip"},
            {"送监狱", "corpse", "jail"}, {"赠钱", "money", "give"}, {"赠送物品", "gift", "item"}};

    /**
     * An action picked in the role menu of roles[targetRole] (mode 4 grid, labels keyed by
     * setLines' digit), in a panel's action row (the row's role) or on the gift page (screen 12).
     * 对话 opens the talk dialog with the role as its target (from a message row also with the
     * line's channel), 看展示 the showcase of the line's item, 赠物 the gift page; 赠钱 and 分钱
     * first ask the amount; the others send their request.
     */
    private static void actOnRole(String action) {
        // The role: the gift page's, the role menu's, a message's speaker, else the first field of
        // a list row ("name/level/…" or "name N级").
        String role = screenMode == 12 ? targetName : screenMode == 5 ? roles[targetRole].text
                : menuId == 30 ? menu.getAnswer()
                : GameDisplay.splitStrings(GameDisplay.splitStrings(menu.getItem(2), '/')[0], ' ')[0];
        if (action.endsWith("赠物")) {
            targetName = role;
            DisplayUtil.showGift();
        } else if (action.equals("对话") || action.equals("发送消息")) {
            targetName = role;
            if (screenMode == 11 && menuId == 30) {
                DialogController.selectChannelByPrefix(menu.getItem(2));
            }
            GameMidlet.openDialog((byte) 3, null);
        } else if (action.equals("看展示")) {
            // A showcase line keeps its item's key as the row's text (showMailList).
            if (!menu.getText().equals("-1") && !menu.getText().equals("0")) {
                targetName = role;
                itemCursor.set(0, menu.getText());
                GameMidlet.openDialog((byte) 15, null);
            }
        }
        for (int i = 0; i < ROLE_REQUESTS.length; i++) {
            if (!ROLE_REQUESTS[i][0].equals(action)) {
                continue;
            }
            String[] request = ROLE_REQUESTS[i];
            if (request[1] == null) {
                request = new String[]{action, menuId == 14 ? "enemy" : menuId == 11 ? "pupil" : "friend", request[2]};
            }
            if (action.equals("赠钱") || action.equals("分钱")) {
                primaryCount = copper;
                countRequest = new String[]{request[1], request[2], role};
                countEntry = new TextEntryMenu(action + ":", 4);
            } else {
                sendCommand(request[1], "0", request[2], role, screenMode == 12 ? menu.getAnswer() : null, true);
            }
        }
    }

    // ---------------------------------------------------------------------------------------
    // Items, shops and skills: the action rows of the bag, equipment, trade, shop, stall and
    // skill pages (screen 11)

    /** The number entry of an action that asks for a count or an amount (TextEntryMenu mode 4 or 5), or null. */
    static TextEntryMenu countEntry;
    /** The request that waits for countEntry's count: verb, list id or what it asks, item key or role name. */
    private static String[] countRequest;
    /** The page of the shop list open, turned by 上页 and 下页. */
    static int listPage;

    /**
     * The rows' requests, by label: the verb sent as "verb 0 list key count" (skills: "verb 0
     * cell"); a third entry asks for the count first, with the item's price (4, primaryCount)
     * or the number held (5, secondaryCount) beside it. 取一个 takes one.
     */
    private static final String[][] ITEM_ACTIONS = {
        {"购买", "buy", "4"}, {"出售", "sell", "5"}, {"存储", "store", "5"}, {"寄卖", "consign", "5"},
        {"取出", "take", "5"}, {"取一个", "take"}, {"回收", "recycle"}, {"装备降级", "degrade"},
        {"卸载", "unequip"},
        {"升级", "skillup"}, {"详情", "skillinfo"}, {"删除", "skilldel"}, {"下级", "skilldown"}};

    /** The pages whose action rows are the items' and skills': bag and shops (5), equipment, trade, stall, skills. */
    private static boolean isItemPage() {
        int mode = MenuRenderer.mode;
        return mode == 5 || mode == 6 || mode == 7 || mode == 11 || mode == 13;
    }

    /**
     * A row confirmed on an item page. The bag pages have no row: the cell confirmed twice is
     * used (an equipment piece is worn, C=14 E=4). 更换 opens the bag to pick the piece, 说明
     * shows the item's text, 上页/下页 ask for the list's other page; the rest send their
     * request for the row's item (a trade list's upper row acts on the list, its lower on the bag).
     */
    private static void actOnItem(String action) {
        String key = MenuRenderer.mode == 7 && MenuRenderer.flagBonus ? menu.getItem(0) : menu.getAnswer();
        String list = String.valueOf(menuId);
        if (action.length() == 0 && MenuRenderer.mode == 5) {
            // An empty bag's confirm comes here too, with no item ("-1"): nothing to use.
            if (!key.equals("-1")) {
                sendCommand("useitem", "0", list, key, null, true);
            }
        } else if (action.equals("更换")) {
            menuId = 16;
            DisplayUtil.showItemMenu();
        } else if (action.equals("说明") && MenuRenderer.mode == 6) {
            DisplayUtil.onSelectionChange(2, false);
        } else if (action.equals("说明")) {
            Object text = optionMap.get(key) != null ? optionMap.get(key) : itemNameMaps[0].get(key);
            menu.setOptions(text != null ? GameDisplay.splitToWidth((String) text, GameLoop.screenWidth - 30) : null);
        } else if (action.equals("上页") || action.equals("下页")) {
            listPage = Math.max(0, listPage + (action.equals("下页") ? 1 : -1));
            sendCommand("listpage", "0", list, String.valueOf(listPage), null, true);
        }
        for (int i = 0; i < ITEM_ACTIONS.length; i++) {
            if (!ITEM_ACTIONS[i][0].equals(action)) {
                continue;
            }
            if (MenuRenderer.mode == 13 || MenuRenderer.mode == 6) {
                // A skill's cell, an equipment slot.
                sendCommand(ITEM_ACTIONS[i][1], "0", String.valueOf(menu.getSelected(2)), null, null, true);
            } else if (ITEM_ACTIONS[i].length > 2) {
                int entryMode = Integer.parseInt(ITEM_ACTIONS[i][2]);
                Object held = bagItems[0].get(key);
                primaryCount = optionExtra.get(key) != null ? Integer.parseInt((String) optionExtra.get(key)) : 0;
                secondaryCount = held != null ? ((Short) held).shortValue() >> 7 & 127 : 0;
                countRequest = new String[]{ITEM_ACTIONS[i][1], list, key};
                countEntry = new TextEntryMenu(action, entryMode);
            } else {
                sendCommand(ITEM_ACTIONS[i][1], "0", list, key, "1", true);
            }
        }
    }

    /** A key while countEntry is open: its confirm sends the waiting request with the count typed, Back drops it. */
    private static void enterCount() {
        countEntry.handleInput();
        if (countEntry.confirmed) {
            sendCommand(countRequest[0], "0", countRequest[1], countRequest[2], countEntry.firstInput.buffer.toString(), true);
        }
        if (countEntry.confirmed || countEntry.cancelled) {
            countEntry = null;
        }
    }

    /**
     * What went is gone from the quick bar: a bag item whose count reached 0 (C=14, its key) or a
     * skill whose level did (C=16, its id); the slots bound to it are cleared as the key menu
     * clears one.
     */
    static void clearShortcut(int id) {
        for (int i = 0; i < quickbarSlots.length; i++) {
            if (quickbarSlots[i][0] == id) {
                quickbarSlots[i][0] = 0;
                quickbarSlots[i][1] = 0;
                quickbarSlots[i][2] = 0;
            }
        }
    }

    /** Per frame: map loading, path, player, roles, monsters, camera. */
    static void updateFrame() {
        frameTick++;
        // A menu of screen 3 drops the target (DisplayUtil sets targetIndex -1).
        if (targetIndex < 0) {
            clearTarget();
        }
        // C=37 F sets loadMode 1 (2 for login mode 5) and 3 at its end unless the session was
        // busy; then the map is loaded once the reply has been still for 3 s.
        if (mapPath != null && (loadMode == 3 || (loadMode == 1 || loadMode == 2) && GameLoop.frameTime - lastUpdateTime > 3000)) {
            enterMap();
        }
        // A list from the server (C=40 T=menu id, texts N and keys O): screen 10 opens it, 20
        // rebuilds the one open; the menus read the list as listItems/listValues.
        if (screenMode == 10 || screenMode == 20) {
            // A list opened anew starts on its first page (上页/下页).
            listPage = screenMode == 10 ? 0 : listPage;
            listItems = menuTexts;
            listValues = menuValues;
            DisplayUtil.showItemMenu();
        }
        // The HUD's HP and MP bars: the black part of each 50 px bar is what is missing of
        // HP/MHP (C=18 HP, MHP) and MP/MMP.
        hpBarLen = RoleSprite.maxHp > 0 ? 50 - 50 * player.hp / RoleSprite.maxHp : 0;
        mpBarLen = RoleSprite.maxMp > 0 ? 50 - 50 * player.mp / RoleSprite.maxMp : 0;
        // The strip under the quick bar (HudRenderer.drawTabBar, 240 px) fills with the experience
        // towards the next level (C=18 EX exp|next).
        tabWidth = expNeeded > 0 ? expValue * 240 / expNeeded : 0;
        if (screenMode == 7 && subState == 1) {
            showServerDialog();
        }
        if (screenMode == 2) {
            sceneMode = loadMode != 0 ? 1 : sceneMode;
            return;
        }
        followPath();
        updateBubbles();
        if (player.moveCounter > 0) {
            keyCount++;
        }
        player.update();
        RoleSprite.followDistance = 0;
        for (int i = 0; i < roles.length; i++) {
            if (roles[i] != null && roles[i].enabled) {
                roles[i].update();
            }
        }
        for (int i = 0; i < monsterCount; i++) {
            // Slots made by C=37 MM stay free (no sprite) until a C=17 record fills them.
            Monster m = monsters[i];
            boolean live = m != null && m.monsterId != 0 && m.sprite != null;
            if (m != null) {
                m.onScreen = live && m.x >= cameraX && m.x <= viewRight && m.y >= cameraY && m.y <= viewBottom;
            }
            if (live) {
                monsters[i].updateAi(i);
                monsters[i].tick();
                // A free-roaming monster parked off the map (updateAi's y -100) comes back once
                // the player has left its home.
                if (m.freeRoaming && m.y == -100) {
                    m.respawnIfOutside();
                }
            }
        }
        for (int i = 0; i < enemyCount; i++) {
            if (enemies[i] != null) {
                enemies[i].update();
            }
        }
        if (inBattle && GameLoop.frameTime - lastBattleTime > 10000) {
            inBattle = false;
        }
        maxDrawEntries = Math.max(Math.max(Math.max(monsterCount, enemyCount), bubbleCount), roleCount);
        rebuildView();
    }
}
