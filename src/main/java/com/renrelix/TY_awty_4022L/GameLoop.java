/*
 * Runs the front end of the game on one thread: every 80 ms it applies the pending key or touch
 * action to the current screen, then draws a frame into a device-sized bitmap and posts it to the
 * surface. The state byte picks the screen and screenState the step within it. UI-thread handlers
 * only store pendingAction, pendingKey and the touch point. The update consumes and clears them,
 * and the draw pass can turn a tapped row into an action for the next update. Logins go out
 * through Session, and account, profile and settings live in stored records.
 */
package com.renrelix.TY_awty_4022L;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.TimeZone;

public final class GameLoop implements Runnable {
    /**
     * Top-level screen: 1 logo, 2 main menu and options, 3 play, 4 login in progress, 5 and 6 text
     * pages, 7 line and role lists, 8 account entry, 9 stored summary, 10 paused. loadResources
     * leaves it at -1, so the setState that follows skips resetTouch.
     */
    static byte state;
    /**
     * Login mode that performLogin sends. State 2 sets 1 for account entry, and loadRecord sets 0
     * for the fallback user or 4 for a valid stored profile. The role list sets 2, 3 or 4.
     */
    static byte loginMode;
    /**
     * The single loop object, set by the constructor. run waits on this monitor, so it must be the
     * same object whose run is executing.
     */
    static GameLoop instance;
    /**
     * Raw Android key code of the last key press, kept apart from pendingAction. In state 3 a
     * nonzero value is handled instead of pendingAction. releaseTouch and clearKeyInput put it
     * back to 0.
     */
    static volatile int pendingKey;
    static StringTable resources;
    /**
     * Loop thread. run sets it to null when it ends, so attachSurface builds a new one; a finished
     * Thread cannot be started again.
     */
    static Thread loopThread;
    public static GameView gameView;
    /**
     * Scales the logical screen to the device separately in each axis. Each frame's back canvas
     * starts with it, and renderFrame returns to it after any square drawing.
     */
    public static Matrix fullScaleMatrix;
    public static Matrix smallScreenMatrix;
    /**
     * Scales both axes by the width ratio, so bitmaps drawn with it keep their aspect ratio
     * whatever the device height.
     */
    public static Matrix squareMatrix;
    /**
     * Last touch point in device pixels. touchX -1 means no touch is waiting, and every branch
     * that acts on a touch sets it back to -1 so that it is handled once.
     */
    public static int touchX;
    public static int touchY;
    public static long progress;
    private static String[] menuLabels;
    private static String[] labelStrings;
    private static SurfaceHolder surfaceHolder;
    /**
     * Read from the stored profile by loadRecord(1) and shown only on the summary page built in
     * state 2.
     */
    private static int coins;
    private static short roleLevel;
    /**
     * State to return to when resumeGame leaves the pause state 10.
     */
    private static byte savedState;
    public static long maxProgress;
    /**
     * When set, every frame ends with a message and a bar at the bottom that fills progress /
     * maxProgress of the screen width.
     */
    public static boolean versionTooLow;
    /**
     * True while a d-pad touch started by handleTouch is held. releaseTouch clears pendingAction
     * only in that case.
     */
    static boolean touchDown;
    static boolean ready;
    /**
     * Step within the current state. The branches of run and renderFrame for each state read it,
     * and the same value means different steps in different states.
     */
    protected static int screenState;
    public static boolean loaded;
    /**
     * True when an L_VISTOR record exists. Together with MenuRenderer.registered it decides how
     * the main menu box is drawn and whether the summary page can open.
     */
    private static boolean isVisitor;
    /**
     * Set when saveRecord finds an L_USER record already stored; performLogin mode 2 sends it as
     * "1" or "0".
     */
    private static boolean hasUserRecord;
    /**
     * Set on entering the main menu when the stored account is "*" or empty. Such a user gets no
     * summary page from row 1.
     */
    private static boolean isGuest;
    /**
     * Menu artwork loaded once by loadResources, which uses loginBox being null as its only
     * trigger; clearCache drops all of it.
     */
    private static Bitmap loginBox;
    private static Bitmap loginBoxHighlight;
    private static Bitmap menuBackground;
    private static Bitmap menuIcon49;
    private static Bitmap menuIcon50;
    private static Bitmap menuIcon51;
    private static Bitmap menuIcon52;
    private static Bitmap menuIcon53;
    private static Bitmap coverImage;
    private static Bitmap arrowImage;
    /**
     * The two logo images for state 1, loaded by setState(1) only while the array is null.
     */
    private static Bitmap[] logoBitmaps;
    /**
     * Intro text wrapped to the screen width minus 20 and scrolled below the second logo in state
     * 1, screenState 3.
     */
    private static String[] loadingLines;
    /**
     * Wrapped text shown as the page of state 5; vipLines fills the page of state 6.
     */
    private static String[] serverLines;
    private static String[] vipLines;
    /**
     * Summary lines built in state 2 when row 1 is chosen.
     */
    private static String[] menuItems;
    static boolean dataLoaded;
    static int lastTick;
    static String[] selectedServer;
    static boolean showConnectHint;
    static MusicPlayer music;
    static MusicPlayer popupSecond;
    static MusicPlayer popupThird;
    static MusicPlayer jingle;
    static MusicPlayer popupFifth;
    static MusicPlayer popupSixth;
    static MusicPlayer popupSeventh;
    static MusicPlayer popupEighth;
    static MusicPlayer popupNinth;
    /**
     * Low 31 bits of the wall clock at the start of each frame, in milliseconds. The login
     * timeouts subtract GameState.lastInputTime from it.
     */
    static int frameTime;
    /**
     * Cleared by loadResources and on account entry. When it is set, a failed profile read falls
     * back to a fixed user name.
     */
    static boolean guestMode;
    static String[] menuLines;
    /**
     * Account entry screen of state 8, made new each time main menu row 0 is chosen.
     */
    static TextEntryMenu loginPage;
    /**
     * Logical screen size. The options menu can change screenWidth and screenHeight while running,
     * and contentTop is kept 28 pixels above the height.
     */
    static int screenWidth;
    static int screenHeight;
    static int contentTop;
    /**
     * Panel size, with contentBottom 28 pixels above its height.
     */
    static int scaledWidth;
    static int scaledHeight;
    static int contentBottom;
    /**
     * Main connection, made on the first login. With platform 4 a second Session, connectionB, is
     * started beside it.
     */
    static Session connectionA;
    static Session connectionB;
    /**
     * Platform restored into Session.protocol when leaving menus. It is persisted in L_SYS and in
     * the user profile.
     */
    static byte defaultProtocol = 2;
    /**
     * Account type picked in the options menu: 0, 2, 6, 10 or 54. A first run stores 6 in L_SYS,
     * and performLogin sends the value as a field.
     */
    static byte accountType = 0;
    /**
     * Channel 0 to 3 picked in the options menu and kept in L_SYS.
     */
    private static byte channelType = 1;
    /**
     * "0" marks these strings as unset. The fallback path stores "*" in account and password
     * instead, and state 2 tests for both "*" and "".
     */
    static String userName = "0";
    static String password = "0";
    static String account = "0";
    static String gender = "\u7537\u6027";
    static String serverKey = "0";
    static String nickname = "0";
    static String inviteCode = "0";
    static String race = "0";
    static String regionName = "";
    /**
     * Chooses how state 7 screenState 1 reads the picked answer. 1 takes a server key and 2 a role
     * name. With 3 the back key returns to the main menu. Any other value takes a server by name.
     */
    static int serverListMode = 0;
    /**
     * Action for the next update: -6 and -7 are the soft keys, -8 the centre key, 1 to 4 the
     * directions, 42, 35 and 48 to 57 keypad characters, and -1 means none. UI handlers and the
     * draw pass write it; run clears it after each update.
     */
    static volatile int pendingAction = -1;
    /**
     * When cleared, both updating and drawing stop, and run waits on instance until it is
     * notified.
     */
    static boolean drawEnabled = true;
    /**
     * Set by GameMidlet.requestExit together with clearing GameMidlet.initialized, which ends run.
     */
    static boolean exitRequested;
    public static Paint paint = new Paint();
    /**
     * Summary strings filled from the stored profile by loadRecord(1); "-" until then.
     */
    private static String currentCountry = "-";
    private static String rank = "-";
    private static String country = "-";
    private static String career = "-";
    private static String roleGender = "-";
    /**
     * Walking task thread, created the first time a play-screen touch qualifies while the field is
     * still null.
     */
    Thread touchThread;
    /**
     * Repeater for a held d-pad touch; startTouchAction makes a new thread for every press.
     */
    Thread actionThread;
    boolean actionPending;
    /**
     * Device-sized bitmap that each frame is drawn into before it is copied to the surface.
     */
    private Bitmap backBuffer;
    private Canvas backCanvas;

    /**
     * Builds the three scaling matrices from the device size against ScreenSize, copies the
     * logical and panel sizes, picks the text size and measures the font. It then registers itself
     * as instance and creates the shared menu. It must run before attachSurface, which starts a
     * thread on instance.
     */
    protected GameLoop() {
        GameLoop.fullScaleMatrix = new Matrix();
        // Example: a 720x1280 device with a 240x320 logical screen gives x3 and y4.
        GameLoop.fullScaleMatrix.postScale(
                DisplayUtil.getScreenWidth() / (float) ScreenSize.screenWidth,
                DisplayUtil.getScreenHeight() / (float) ScreenSize.screenHeight);
        GameLoop.squareMatrix = new Matrix();
        // For the same 720x1280 device this is x3 on both axes, so squares stay square.
        GameLoop.squareMatrix.postScale(
                DisplayUtil.getScreenWidth() / (float) ScreenSize.screenWidth,
                DisplayUtil.getScreenWidth() / (float) ScreenSize.screenWidth);
        GameLoop.smallScreenMatrix = new Matrix();
        // Same mapping as fullScaleMatrix, but from the larger panel size, so what it draws comes out
        // smaller.
        GameLoop.smallScreenMatrix.postScale(
                DisplayUtil.getScreenWidth() / (float) ScreenSize.panelWidth,
                DisplayUtil.getScreenHeight() / (float) ScreenSize.panelHeight);
        // ARGB_8888 at device resolution takes four bytes per pixel, so 720x1280 needs about 3.7
        // MB.
        this.backBuffer = Bitmap.createBitmap(
                DisplayUtil.getScreenWidth(), DisplayUtil.getScreenHeight(),
                Bitmap.Config.ARGB_8888);
        this.backCanvas = new Canvas();
        this.backCanvas.setBitmap(this.backBuffer);
        GameLoop.screenWidth = ScreenSize.screenWidth;
        GameLoop.screenHeight = ScreenSize.screenHeight;
        // 28 pixels above the bottom; a 320-high screen gives 292, the same pair that the height
        // option writes.
        GameLoop.contentTop = GameLoop.screenHeight - 28;
        GameLoop.scaledWidth = ScreenSize.panelWidth;
        GameLoop.scaledHeight = ScreenSize.panelHeight;
        GameLoop.contentBottom = GameLoop.scaledHeight - 28;
        GameLoop.screenState = 1;
        GameDisplay.typeface = Typeface.create(Typeface.DEFAULT, 0);
        // Both orientations are tested, so an 800x480 screen gets the same text size as 480x800.
        // The text size in pixels: 20, 16 or 12.
        if ((GameLoop.screenWidth >= 480 && GameLoop.screenHeight >= 800)
                || (GameLoop.screenHeight >= 480 && GameLoop.screenWidth >= 800)) {
            GameDisplay.textSize = 20;
        } else if ((GameLoop.screenWidth >= 360 && GameLoop.screenHeight >= 640)
                || (GameLoop.screenHeight >= 360 && GameLoop.screenWidth >= 640)) {
            GameDisplay.textSize = 16;
        } else {
            GameDisplay.textSize = 12;
        }
        GameLoop.paint.setTextSize(GameDisplay.textSize);
        GameLoop.paint.setTypeface(GameDisplay.typeface);
        final Paint.FontMetrics fontMetrics = GameLoop.paint.getFontMetrics();
        final float fontHeight = fontMetrics.descent - fontMetrics.ascent;
        // The height is the full span from ascent to descent, rounded up: 18.6 becomes 19. The
        // byte field holds values up to 127.
        GameDisplay.lineHeight = (byte) Math.ceil(fontHeight);
        // Width of one wide character, the unit used for box widths throughout the drawing code.
        GameDisplay.glyphWidth = (byte) GameLoop.paint.measureText("\u65f6");
        // instance must be set before attachSurface creates the loop thread from it.
        GameLoop.instance = this;
        GameState.menu = new MenuRenderer();
    }

    protected static void onShown() {
    }

    /**
     * Switches to a new top-level state and sets its first screenState; the update and draw of
     * later frames continue from there. Touch input is reset first unless the old state is
     * negative, as loadResources leaves it. Any state without its own case is replaced by 2, the
     * main menu, with screenState 1. Exceptions are printed, and the state stays as assigned.
     */
    protected static void setState(final byte newState) {
        try {
            if (GameLoop.state >= 0) {
                resetTouch();
            }
            GameLoop.state = newState;
            switch (GameLoop.state) {
                case 1:
                    if (GameLoop.logoBitmaps == null) {
                        GameLoop.logoBitmaps = new Bitmap[2];
                        GameLoop.logoBitmaps[0] = GameDisplay.loadDrawable("logo");
                        GameLoop.logoBitmaps[1] = GameDisplay.loadDrawable("logoc");
                    }
                    GameLoop.screenState = 1;
                    break;
                case 2:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                    GameLoop.screenState = 1;
                    break;
                case 3:
                    // The play state hands its setup to GameState.changeMode and leaves
                    // screenState as it was.
                    GameState.changeMode(3);
                    break;
                case 4:
                    // showConnectHint makes the login start at the connection hint (screenState 8)
                    // instead of 2.
                    GameLoop.screenState = GameLoop.showConnectHint ? 8 : 2;
                    break;
                default:
                    GameLoop.state = 2;
                    GameLoop.screenState = 1;
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds the login command and sends it on connectionA. Fields are appended purely by
     * position, so inserting or reordering one shifts every later field. mode is the login mode and
     * is sent as the sixth field; only modes 2, 4 and 14 also attach the stored key list.
     */
    protected static void performLogin(final int mode) {
        // Each appendField adds one positional field. buildCommand then closes the command with
        // either the stored key list or an empty string.
        final CommandBuffer commandBuffer = new CommandBuffer();
        GameState.screenMode = 2;
        GameState.reset();
        commandBuffer.appendField("login");
        commandBuffer.appendField(GameLoop.account);
        commandBuffer.appendField(GameLoop.password);
        commandBuffer.appendField(GameLoop.userName);
        // Gender and platform share one field, for example the gender text followed by "_3" for
        // platform 3.
        commandBuffer.appendField(GameLoop.gender + "_" + Session.protocol);
        commandBuffer.appendField(String.valueOf(mode));
        // Platforms below 2 send "0"; every other platform sends "3".
        if (Session.protocol < 2) {
            commandBuffer.appendField("0");
        } else {
            commandBuffer.appendField("3");
        }
        // The client family code comes from the first marker found in the version string, and
        // "S60" is sent when none matches. A version holding both "D." and "S." sends "S61".
        if (GameMidlet.version.indexOf("D.") != -1) {
            commandBuffer.appendField("S61");
        } else if (GameMidlet.version.indexOf("S.") != -1) {
            commandBuffer.appendField("S40");
        } else if (GameMidlet.version.indexOf("L.") != -1) {
            commandBuffer.appendField("S62");
        } else if (GameMidlet.version.indexOf("X.") != -1) {
            commandBuffer.appendField("S20");
        } else {
            commandBuffer.appendField("S60");
        }
        commandBuffer.appendField(GameMidlet.versionTag);
        commandBuffer.appendField(GameLoop.serverKey);
        commandBuffer.appendField(GameLoop.nickname);
        commandBuffer.appendField(GameMidlet.version);
        commandBuffer.appendField(GameLoop.race);
        // accountType and zoneType are the options-menu values restored from L_SYS.
        commandBuffer.appendField(String.valueOf(GameLoop.accountType));
        commandBuffer.appendField(String.valueOf(GameState.zoneType));
        commandBuffer.appendField(GameMidlet.version);
        if (GameLoop.inviteCode.equals("") || GameLoop.inviteCode == null) {
            GameLoop.inviteCode = "0";
        }
        commandBuffer.appendField(GameLoop.inviteCode);
        // Reset after use, so an invite code is sent with only this one command.
        GameLoop.inviteCode = "0";
        // A role made (2) or deleted (3) changes the role list: what serverCache keeps goes, as on
        // C=18 LG, the login replies (key server + account) with it, so the next login asks again.
        if (mode == 2 || mode == 3) {
            GameDisplay.serverCache.clear();
        }
        // Only a role creation appends two extra fields: whether an account record already
        // existed, and the four prices joined by '|', for example "5|10|20|50".
        if (mode == 2) {
            if (GameLoop.hasUserRecord) {
                commandBuffer.appendField("1");
            } else {
                commandBuffer.appendField("0");
            }
            commandBuffer.appendField(String.valueOf(MenuRenderer.prices[0])
                    + "|" + MenuRenderer.prices[1] + "|" + MenuRenderer.prices[2]
                    + "|" + MenuRenderer.prices[3]);
        }
        String command;
        if (mode != 2 && mode != 4 && mode != 14) {
            command = commandBuffer.buildCommand("");
        } else {
            command = commandBuffer.buildCommand(GameDisplay.listStoredKeys());
        }
        // The connection is made on first use and kept for later logins, which only queue the
        // command.
        if (GameLoop.connectionA == null) {
            // Platform 4 needs a network and two sessions; the 500 ms pause lets both start before
            // the command is queued. Without a network only screenState 9 is set, and the command
            // is never queued.
            if (Session.protocol == 4) {
                if (Session.hasNetwork()) {
                    GameLoop.connectionA = new Session(true);
                    GameLoop.connectionA.start();
                    GameLoop.connectionB = new Session(false);
                    GameLoop.connectionB.start();
                    try {
                        Thread.sleep(500L);
                    } catch (InterruptedException ex) {
                    }
                    GameLoop.connectionA.enqueue(command, false);
                } else {
                    GameLoop.screenState = 9;
                }
            } else {
                GameLoop.connectionA = new Session(true);
                GameLoop.connectionA.start();
                GameLoop.connectionA.enqueue(command, false);
            }
        } else {
            GameLoop.connectionA.enqueue(command, false);
        }
        try {
            Thread.sleep(100L);
        } catch (InterruptedException ex2) {
        }
        // The 30 s and 50 s timeouts in states 4 and 7 are measured from here, so each login gets
        // the full wait.
        GameState.lastInputTime = GameLoop.frameTime;
        GameState.tickCounter = 0;
        GameState.delayTicks = 0;
    }

    /**
     * Shows the role list with an action column for the role at roleIndex. A role whose name
     * equals labelStrings[0] gets two actions; any other role gets three. focusArea, roleIndex and
     * actionIndex restore the cursor, but only when a second role name exists. The chosen action
     * is later recognised by the end of its text in state 7, screenState 2.
     */
    protected static void handleSelection(final int focusArea, final int roleIndex,
            final int actionIndex) {
        GameLoop.screenState = 2;
        String[] actions;
        if (GameState.roleNames[roleIndex].equals(GameLoop.labelStrings[0])) {
            actions = new String[]{GameLoop.labelStrings[2], GameLoop.labelStrings[3]};
        } else {
            actions = new String[]{GameLoop.labelStrings[1], GameLoop.labelStrings[3],
                    GameLoop.labelStrings[4]};
        }
        GameState.menu.initLayout(10, GameState.roleNames, actions);
        if (GameState.roleNames[1] != null) {
            GameState.menu.setLayout(focusArea, roleIndex, actionIndex);
        }
    }

    /**
     * kind 0 draws the label with left and right arrows that act as the soft keys; kind 1 draws two
     * fixed lines. The box is six glyph widths plus 4: with glyphWidth 16 that is 100, and on a
     * 240-wide screen boxX is 70.
     */
    protected static void drawNetworkStatus(final Canvas canvas, final int kind) {
        final int boxWidth = (GameDisplay.glyphWidth << 2) + GameDisplay.glyphWidth
                + GameDisplay.glyphWidth + 4;
        final int boxX = GameLoop.screenWidth - boxWidth >> 1;
        GameDisplay.drawFrame(boxX, 30, boxWidth, 48);
        DrawUtil.setColor(16777215);
        if (kind == 0) {
            DrawUtil.drawString(GameLoop.labelStrings[5], boxX + 2, 34, 0);
            GameDisplay.drawArrow(0, boxX + 2, 58);
            GameDisplay.drawArrow(1, boxX + boxWidth - 14, 58);
            // The draw pass turns a tap on either 16x16 arrow into its soft key action and
            // consumes the touch, and run's next update reads that action.
            if (GameLoop.touchX > 0) {
                if (GameDisplay.hitTest(GameLoop.touchX, GameLoop.touchY, boxX + 2, 58, 16, 16)) {
                    GameLoop.pendingAction = -6;
                    GameLoop.touchX = -1;
                } else if (GameDisplay.hitTest(GameLoop.touchX, GameLoop.touchY,
                        boxX + boxWidth - 14, 58, 16, 16)) {
                    GameLoop.pendingAction = -7;
                    GameLoop.touchX = -1;
                }
            }
        } else if (kind == 1) {
            DrawUtil.drawString("\u7f51\u7edc\u8fde\u63a5\u4e2d\u65ad", boxX + 2, 34, 0);
            DrawUtil.drawString("0\u952e\u9000\u51fa\u6e38\u620f", boxX + 5, 58, 0);
        }
    }

    /**
     * Stores the surface the loop draws to and starts the loop thread if it is not running. A new
     * Thread is made only when loopThread is null, which run arranges when it ends.
     */
    public static void attachSurface(final SurfaceHolder surfaceHolder) {
        GameLoop.surfaceHolder = surfaceHolder;
        if (GameLoop.loopThread == null) {
            GameLoop.loopThread = new Thread(GameLoop.instance);
        }
        if (!GameLoop.loopThread.isAlive()) {
            GameLoop.loopThread.start();
        }
    }

    static void setMusicPlaying(final boolean playing) {
        if (playing) {
            MusicPlayer.resume();
        } else {
            MusicPlayer.pause();
        }
    }

    // Scroll gestures are not acted on; the coordinates are only converted.
    public static boolean handleScroll(final MotionEvent motionEvent,
            final MotionEvent motionEvent2, final float distanceX, final float distanceY) {
        Math.abs(DisplayUtil.scaleWidth((int) distanceX));
        Math.abs(DisplayUtil.scaleHeight((int) distanceY));
        DisplayUtil.scaleWidth((int) motionEvent.getX());
        DisplayUtil.scaleHeight((int) motionEvent.getY());
        DisplayUtil.scaleWidth((int) motionEvent2.getX());
        DisplayUtil.scaleHeight((int) motionEvent2.getY());
        return false;
    }

    /**
     * Releases menu art, strings and role sprites and prepares GameState for the play screen. The
     * weapon sprites are rebuilt, the clock is read in a time zone chosen by a stored cost flag,
     * and GameState.init runs last. Because resources and loginBox become null, a later
     * loadResources reloads everything, and screens that read resources need that reload first.
     * Any exception is logged with the prefix "clearErr:".
     */
    static void clearCache() {
        try {
            GameLoop.loadingLines = null;
            GameLoop.serverLines = null;
            GameLoop.menuLines = null;
            GameLoop.vipLines = null;
            GameLoop.menuItems = null;
            GameLoop.logoBitmaps = null;
            GameLoop.resources = null;
            GameLoop.menuLabels = null;
            GameLoop.labelStrings = null;
            GameLoop.coverImage = null;
            GameLoop.arrowImage = null;
            GameLoop.loginBox = null;
            GameLoop.loginBoxHighlight = null;
            GameLoop.menuBackground = null;
            GameLoop.menuIcon49 = null;
            GameLoop.menuIcon50 = null;
            GameLoop.menuIcon51 = null;
            GameLoop.menuIcon52 = null;
            GameLoop.menuIcon53 = null;
            RoleSprite.weaponSpriteA = new AnimatedSprite("xing1", 0);
            RoleSprite.weaponSpriteB = new AnimatedSprite("xing2", 0);
            RoleSprite.weaponSpriteC = new AnimatedSprite("xing3", 0);
            if (MenuRenderer.roleSprites != null) {
                // Each role sprite is released before its slot is cleared, last slot first; the
                // array itself is dropped after the sprite cache is cleared.
                for (int i = MenuRenderer.roleSprites.length - 1; i >= 0; --i) {
                    if (MenuRenderer.roleSprites[i] != null) {
                        MenuRenderer.roleSprites[i].release();
                    }
                    MenuRenderer.roleSprites[i] = null;
                }
            }
            AnimatedSprite.clearCache();
            MenuRenderer.roleSprites = null;
            GameLoop.ready = false;
            GameState.itemLabels = null;
            GameState.itemCodes = null;
            GameState.tempNames = null;
            GameState.tempLabels = null;
            GameState.tempData = null;
            System.gc();
            GameLoop.lastTick = GameLoop.frameTime;
            // costs[9] comes from L_SYS: a value of 1 selects GMT, and any other value selects
            // GMT+8.
            if (MenuRenderer.costs[9] == 1) {
                Session.calendar = Calendar.getInstance(TimeZone
                        .getTimeZone("GMT"));
            } else {
                Session.calendar =
                        Calendar.getInstance(TimeZone
                                .getTimeZone("GMT+8:00"));
            }
            // Only the hour and minute are kept, as bytes in 0-23 and 0-59.
            GameState.hour = (byte) Session.calendar
                    .get(Calendar.HOUR_OF_DAY);
            GameState.minute = (byte) Session.calendar
                    .get(Calendar.MINUTE);
            GameState.cutPlan = GameDisplay.readResourceText("cutplan", false);
            GameState.init();
            GameLoop.dataLoaded = false;
        } catch (Exception ex) {
            DialogController.logError("clearErr:", ex);
        }
    }

    /**
     * Fills the screen white and draws the cover with one of five animation frames on top. It then
     * draws the menu backdrop and the two arrow buttons in the bottom corners.
     */
    private static void drawBackground(final Canvas canvas) {
        DrawUtil.clipRect(0, 0, GameLoop.screenWidth, GameLoop.screenHeight);
        DrawUtil.setColor(16777215);
        DrawUtil.fillRect(0, 0, GameLoop.screenWidth, GameLoop.screenHeight);
        DrawUtil.drawBitmapAnchored(GameLoop.coverImage, GameLoop.screenWidth >> 1, 0,
                17);
        // The frame follows tickCounter mod 5, so tick 7 draws menuIcon51. In state 2 the counter
        // wraps after 127, and 127 mod 5 is 2, so the cycle restarts early once per wrap.
        if (GameState.tickCounter % 5 == 0) {
            DrawUtil.drawBitmapAnchored(GameLoop.menuIcon49, GameLoop.screenWidth >> 1, 0,
                    17);
        } else if (GameState.tickCounter % 5 == 1) {
            DrawUtil.drawBitmapAnchored(GameLoop.menuIcon50, GameLoop.screenWidth >> 1, 0,
                    17);
        } else if (GameState.tickCounter % 5 == 2) {
            DrawUtil.drawBitmapAnchored(GameLoop.menuIcon51, GameLoop.screenWidth >> 1, 0,
                    17);
        } else if (GameState.tickCounter % 5 == 3) {
            DrawUtil.drawBitmapAnchored(GameLoop.menuIcon52, GameLoop.screenWidth >> 1, 0,
                    17);
        } else if (GameState.tickCounter % 5 == 4) {
            DrawUtil.drawBitmapAnchored(GameLoop.menuIcon53, GameLoop.screenWidth >> 1, 0,
                    17);
        }
        DrawUtil.drawBitmapAnchored(GameLoop.menuBackground, GameLoop.screenWidth >> 1,
                14, 17);
        MenuRenderer.drawArrowButton(0, GameLoop.screenHeight - 20, true,
                canvas);
        MenuRenderer.drawArrowButton(GameLoop.screenWidth - 30,
                GameLoop.screenHeight - 20, false, canvas);
    }

    /**
     * Loads menu art, settings and text once; loginBox being null is the only trigger, so after
     * clearCache everything reloads. Stored settings come from loadRecord(2), and then strings
     * from the game table are split and wrapped. A failed table load is logged and skips only the
     * strings, and applySettings still runs. Whatever happens, state ends at -1, so the following
     * setState leaves input alone.
     */
    static void loadResources() {
        try {
            GameLoop.guestMode = false;
            if (GameLoop.loginBox == null) {
                GameLoop.loginBox = GameDisplay.loadDrawable("loginbox");
                GameLoop.loginBoxHighlight = GameDisplay.loadDrawable("loginbox1");
                GameLoop.coverImage = GameDisplay.loadDrawable("cover");
                GameLoop.arrowImage = GameDisplay.loadDrawable("arrow");
                GameLoop.menuBackground = GameDisplay.loadDrawable("menu48");
                GameLoop.menuIcon49 = GameDisplay.loadDrawable("menu49");
                GameLoop.menuIcon50 = GameDisplay.loadDrawable("menu50");
                GameLoop.menuIcon51 = GameDisplay.loadDrawable("menu51");
                GameLoop.menuIcon52 = GameDisplay.loadDrawable("menu52");
                GameLoop.menuIcon53 = GameDisplay.loadDrawable("menu53");
                GameLoop.isVisitor = GameDisplay.hasStoredData("L_VISTOR");
                // Without a visitor record, a version with the tested suffix sets cost 13 to 3.
                // loadRecord(2) right after reads costs[13] from L_SYS, so the value lasts only
                // when that call first creates L_SYS.
                if (!GameLoop.isVisitor && GameMidlet.version.endsWith("the9")) {
                    MenuRenderer.costs[13] = 3;
                }
                loadRecord(2);
                // Example: a 240-wide screen gives 232, and serverLines and vipLines both wrap to
                // 230.
                int wrapWidth = GameLoop.screenWidth - 8;
                loadStrings:
                {
                    try {
                        // Cleared first, so a failed load leaves resources null rather than an
                        // older table.
                        GameLoop.resources = null;
                        GameLoop.resources = StringTable.load("game");
                    } catch (Exception ex) {
                        DialogController.logError("loadErr game.res:", ex);
                        break loadStrings;
                    }
                    GameLoop.loadingLines = GameDisplay.splitToWidth(
                            GameLoop.resources.getString(3), GameLoop.screenWidth - 20);
                    GameDisplay.splitToWidth(GameLoop.resources.getString(26),
                            GameLoop.screenWidth - 20);
                    // Strings 4 and 5 are '|'-separated lists: the main menu labels, and the
                    // labels used by the role list and the status boxes.
                    GameLoop.menuLabels = GameDisplay.splitStrings(
                            GameLoop.resources.getString(4), '|');
                    GameLoop.labelStrings = GameDisplay.splitStrings(
                            GameLoop.resources.getString(5), '|');
                    DialogController.setLabels(GameLoop.resources.getString(9));
                    final String[] pageTexts = {GameLoop.resources.getString(1),
                            GameLoop.resources.getString(2)};
                    GameLoop.menuLines = GameDisplay.splitStrings(
                            GameLoop.resources.getString(20), '|');
                    GameLoop.serverLines = GameDisplay.splitToWidth(
                            pageTexts[0], wrapWidth - 2);
                    MessageBubble.bottomPad = 10;
                    String[] vipLines;
                    // Builds version names ending with the tested suffix with an extra label
                    // before versionTag and a fixed first line. All other versions use pageTexts[1]
                    // followed directly by versionTag.
                    if (GameMidlet.version.endsWith("the9")) {
                        vipLines = GameDisplay.splitStrings(pageTexts[1]
                                + "\u8054\u901a" + GameMidlet.versionTag
                                + "|\u5ba2\u6237\u7aef\u7248\u672c\uff1a" + "\u5927\u5c4f\u6309\u952e\u5927\u5934\u7248", '|');
                        vipLines[0] = "\u8fd0\u8425\u5546:\u4e0a\u6d77\u7b2c\u4e5d\u57ce\u5e02";
                    } else {
                        vipLines = GameDisplay.splitStrings(pageTexts[1]
                                + GameMidlet.versionTag + "|\u5ba2\u6237\u7aef\u7248\u672c\uff1a"
                                + "\u5927\u5c4f\u6309\u952e\u5927\u5934\u7248", '|');
                    }
                    wrapWidth -= 2;
                    GameLoop.vipLines = GameDisplay.wrapLines(vipLines, wrapWidth);
                }
                GameState.applySettings();
            }
        } catch (Exception ex2) {
            DialogController.logError("loading err", ex2);
        }
        GameLoop.state = -1;
    }

    /**
     * True when this frame's action equals action. Keys and taps both land in pendingAction, so
     * callers cannot tell them apart.
     */
    protected static final boolean isKeyPressed(final int action) {
        return GameLoop.pendingAction == action;
    }

    // Record kinds: 0 = login account, 1 = visitor and role summary, 2 = system settings.
    protected static void loadRecord(final int kind) {
        // Cached line menus are dropped on every load, whatever the kind.
        GameState.pendingMenus.clear();
        DataInputStream dis = null;
        try {
            if (kind == 1) {
                dis = GameDisplay.openStoredStream("L_VISTOR", true);
            } else if (kind == 2) {
                // A first run writes default settings (account type 6, platform 3), so the read
                // below always finds a record.
                if (!GameDisplay.hasStoredData("L_SYS")) {
                    Runtime.getRuntime().freeMemory();
                    GameLoop.accountType = 6;
                    Session.protocol = 3;
                    GameLoop.defaultProtocol = 3;
                    saveRecord(2);
                }
                dis = GameDisplay.openStoredStream("L_SYS", true);
            } else {
                dis = GameDisplay.openStoredStream("L_USER", true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (dis != null) {
            try {
                if (kind == 0) {
                    GameLoop.account = dis.readUTF();
                    GameLoop.password = dis.readUTF();
                } else if (kind == 1) {
                    GameLoop.userName = dis.readUTF();
                    try {
                        dis.close();
                        dis = null;
                    } catch (IOException ex2) {
                    }
                    // The profile record is named after the user name just read, the same key that
                    // saveRecord(1) writes.
                    dis = GameDisplay.openStoredStream("L_" + GameLoop.userName,
                            false);
                    if (dis != null) {
                        GameLoop.account = dis.readUTF();
                        GameLoop.password = dis.readUTF();
                        GameLoop.serverKey = dis.readUTF();
                        GameLoop.nickname = dis.readUTF();
                        Session.serverName = dis.readUTF();
                        // The stored platform becomes both the current platform and the default
                        // one.
                        GameLoop.defaultProtocol = (Session.protocol = dis.readByte());
                        Session.serverIndex = dis.readByte();
                        final byte careerCode = dis.readByte();
                        // Six career codes fold into three labels, pairing 0 with 3, 1 with 4 and
                        // 2 with 5; any other code gets the fourth label.
                        if (careerCode == 0 || careerCode == 3) {
                            GameLoop.career = "\u6218\u58eb";
                        } else if (careerCode == 1 || careerCode == 4) {
                            GameLoop.career = "\u4fa0\u5ba2";
                        } else if (careerCode == 2 || careerCode == 5) {
                            GameLoop.career = "\u8c0b\u58eb";
                        } else {
                            GameLoop.career = "\u65e0\u804c\u4e1a";
                        }
                        // These fields are read in the order saveRecord(1) writes them, so the two
                        // methods must change together.
                        GameLoop.roleLevel = dis.readShort();
                        GameLoop.coins = dis.readInt();
                        GameLoop.roleGender = dis.readUTF();
                        GameLoop.country = dis.readUTF();
                        GameLoop.rank = dis.readUTF();
                        GameLoop.currentCountry = dis.readUTF();
                        // If Session.validateLogin rejects the stored server index for the current
                        // proxy list, the server is cleared and a fresh server list is requested;
                        // the return still runs the finally block.
                        if (!Session.validateLogin(Session.serverIndex, Session.proxyList)) {
                            Session.serverIndex = 0;
                            Session.serverName = "0";
                            sendServerRequest();
                            return;
                        }
                        // A valid profile logs in with mode 4.
                        GameLoop.loginMode = 4;
                    }
                } else {
                    // Settings are read in exactly saveRecord(2)'s order. The two ints after
                    // channelType, which were written as the screen width and height, are read and
                    // dropped, so the size computed at startup stays.
                    GameLoop.defaultProtocol = (Session.protocol = (byte) dis.readInt());
                    if ((GameState.playerLevel = (byte) dis.readInt()) <= 0) {
                        GameState.playerLevel = 1;
                    }
                    GameState.zoneType = (byte) dis.readInt();
                    GameLoop.accountType = (byte) dis.readInt();
                    Session.loginType = dis.readByte();
                    Session.proxyList = dis.readUTF();
                    Session.userToken = dis.readUTF();
                    Session.ticket = dis.readUTF();
                    GameLoop.regionName = dis.readUTF();
                    GameLoop.channelType = dis.readByte();
                    dis.readInt();
                    dis.readInt();
                    GameState.hintsVisible = dis.readBoolean();
                    GameState.playerLevel = dis.readByte();
                    MenuRenderer.costs[3] = dis.readInt();
                    GameState.stateD = dis.readByte();
                    MenuRenderer.costs[5] = dis.readInt();
                    GameState.stateC = dis.readByte();
                    GameState.stateA = dis.readByte();
                    GameState.stateB = dis.readByte();
                    MenuRenderer.costs[9] = dis.readInt();
                    GameState.autoSave = dis.readBoolean();
                    GameState.musicOn = dis.readBoolean();
                    GameState.vibrate = dis.readBoolean();
                    MenuRenderer.costs[13] = dis.readInt();
                    GameState.fullScreen = dis.readBoolean();
                }
            } catch (Exception ex) {
                // A short or corrupt record stops reading where it failed, and fields read before
                // that keep their new values.
                ex.printStackTrace();
                if (GameLoop.guestMode) {
                    GameLoop.userName = "\u6e38\u5ba2";
                }
            } finally {
                if (dis != null) {
                    try {
                        dis.close();
                    } catch (IOException ex4) {
                    }
                }
            }
        } else if (kind == 0) {
            // With no stored stream, kind 0 just blanks the account.
            GameLoop.account = "";
            GameLoop.password = "";
        } else {
            // For kinds 1 and 2 with no stream, the user falls back to a fixed name, account and
            // password "*", a random gender and loginMode 0, and the server list is requested.
            setState((byte) 2);
            GameLoop.userName = "\u6e38\u5ba2";
            // The first gender string is chosen only when randomBelow(3) returns 0.
            GameLoop.gender = ((GameDisplay.randomBelow(3) == 0) ? "\u7537\u6027" : "\u5973\u6027");
            GameLoop.loginMode = 0;
            GameLoop.account = "*";
            GameLoop.password = "*";
            sendServerRequest();
        }
    }

    /**
     * Saves the account and the settings, then builds a server-list message locally and hands it
     * to CommandBuffer.parse as if it had been received. Each entry from Session.getServerList
     * must have at least three '|' fields. Example: the entry "7|East|80" adds
     * "=I=7=N=East=P=80=M=" followed by the hint text, and the message ends with "=E=1". Always
     * returns false.
     */
    static boolean sendServerRequest() {
        // The server key and nickname go back to unset before both records are saved.
        GameLoop.serverKey = "0";
        GameLoop.nickname = "0";
        saveRecord(0);
        saveRecord(2);
        final String[] servers = Session.getServerList();
        // -1 means no server has been picked until a line is chosen.
        Session.serverIndex = -1;
        MessageHandler.serverMarkers = null;
        final StringBuffer message = new StringBuffer("C=63=T=3");
        final String[] connectionLabels = GameDisplay.splitStrings(
                GameLoop.resources.getString(10), '|');
        String currentAccess;
        String currentLabel;
        // Even platforms get the first access name and connection label, odd ones the second;
        // platform 3 takes the second.
        if (Session.protocol % 2 == 0) {
            currentAccess = "\u79fb\u52a8\u68a6\u7f51";
            currentLabel = connectionLabels[0];
        } else {
            currentAccess = "GPRS\u8fde\u63a5\u79fb\u52a8\u4e92\u8054\u7f51";
            currentLabel = connectionLabels[1];
        }
        final String hint = "@1\u91cd\u70b9\u63d0\u793a\uff1a@0" + "\u4f60\u5f53\u524d\u6e38\u620f\u9ed8\u8ba4\u7684\u662f:@1" + currentLabel + "@0"
                + "\u94fe\u63a5\uff0c\u8bf7\u9009\u62e9@1" + currentAccess + "@0" + "\u63a5\u5165";
        for (int i = 0; i < servers.length; ++i) {
            final String[] fields = GameDisplay.splitStrings(servers[i],
                    '|');
            message.append("=I=").append(fields[0]).append("=N=").append(fields[1])
                    .append("=P=").append(fields[2]).append("=M=").append(hint);
        }
        CommandBuffer.parse(new String[]{message.append("=E=1").toString()});
        return false;
    }

    /**
     * Drops any pending action and touch point; setState calls it on every change out of a
     * non-negative state.
     */
    protected static void resetTouch() {
        GameLoop.pendingAction = -1;
        GameLoop.touchX = -1;
    }

    /**
     * Serialises one record kind into a byte buffer and stores it. Kind 0 saves the account to
     * L_USER and kind 2 the settings to L_SYS. Kind 1 saves the user name to L_VISTOR, the account
     * to L_USER and the profile to "L_" plus the user name. Errors are printed, and whatever was
     * not yet stored is not saved.
     */
    protected static void saveRecord(final int kind) {
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(buffer);
        try {
            if (kind == 0) {
                out.writeUTF(GameLoop.account);
                out.writeUTF(GameLoop.password);
            } else if (kind == 1) {
                out.writeUTF(GameLoop.userName);
            } else {
                // The field order and widths here define L_SYS and must match loadRecord(2);
                // writeByte keeps only the low 8 bits.
                out.writeInt(GameLoop.defaultProtocol);
                out.writeInt(GameState.playerLevel);
                out.writeInt(GameState.zoneType);
                out.writeInt(GameLoop.accountType);
                out.writeByte(Session.loginType);
                out.writeUTF(Session.proxyList);
                out.writeUTF(Session.userToken);
                out.writeUTF(Session.ticket);
                out.writeUTF(GameLoop.regionName);
                out.writeByte(GameLoop.channelType);
                out.writeInt(GameLoop.screenWidth);
                out.writeInt(GameLoop.screenHeight);
                out.writeBoolean(GameState.hintsVisible);
                out.writeByte(GameState.playerLevel);
                out.writeInt(MenuRenderer.costs[3]);
                out.writeByte(GameState.stateD);
                out.writeInt(MenuRenderer.costs[5]);
                out.writeByte(GameState.stateC);
                out.writeByte(GameState.stateA);
                out.writeByte(GameState.stateB);
                out.writeInt(MenuRenderer.costs[9]);
                out.writeBoolean(GameState.autoSave);
                out.writeBoolean(GameState.musicOn);
                out.writeBoolean(GameState.vibrate);
                out.writeInt(MenuRenderer.costs[13]);
                out.writeBoolean(GameState.fullScreen);
            }
            // DataOutputStream passes writes straight to the byte buffer, so reset empties it
            // between the three records.
            if (kind == 1) {
                GameDisplay.saveBytes("L_VISTOR", buffer.toByteArray());
                buffer.reset();
                out.writeUTF(GameLoop.account);
                out.writeUTF(GameLoop.password);
                // hasUserRecord notes whether an account record existed before this write.
                if (GameDisplay.hasStoredData("L_USER")) {
                    GameLoop.hasUserRecord = true;
                }
                GameDisplay.saveBytes("L_USER", buffer.toByteArray());
                buffer.reset();
                out.writeUTF(GameLoop.account);
                out.writeUTF(GameLoop.password);
                out.writeUTF(GameLoop.serverKey);
                out.writeUTF(GameLoop.nickname);
                out.writeUTF(Session.serverName);
                out.writeByte(GameLoop.defaultProtocol);
                out.writeByte(Session.serverIndex);
                out.writeByte(GameState.roleClass);
                out.writeShort(GameState.score);
                out.writeInt(GameState.copper);
                out.writeUTF((GameLoop.gender != null) ? GameLoop.gender
                        : "-");
                String name = "-";
                // The display name is trimmed for storage: it is cut at the first space, then
                // reduced to the text from index 2 up to the next '@'. Example: "@1Hero@0 Lv5"
                // becomes "@1Hero@0" and then "Hero".
                if (GameState.playerInfo != null
                        && GameState.playerInfo.displayName != null) {
                    final int index = GameState.playerInfo.displayName.indexOf(' ');
                    if (index > 0) {
                        name = GameState.playerInfo.displayName.substring(0, index);
                    } else if (GameState.playerInfo.displayName.length() > 0) {
                        name = GameState.playerInfo.displayName;
                    }
                    final int at = name.indexOf('@', 2);
                    if (at > 0) {
                        name = name.substring(2, at);
                    } else {
                        name = name.substring(2);
                    }
                }
                out.writeUTF(name);
                out.writeUTF((GameState.playerInfo != null
                        && GameState.playerInfo.titleName != null
                        && GameState.playerInfo.titleName.length() > 0) ? GameState.playerInfo.titleName
                        : "-");
                // The country is cut at the first '-', so "North-3" gives "North". A name starting
                // with '-' is kept whole, and an empty name stays "-".
                String country = "-";
                if (GameState.countryName != null) {
                    final int dash = GameState.countryName.indexOf('-');
                    if (dash > 0) {
                        country = GameState.countryName.substring(0, dash);
                    } else if (GameState.countryName.length() > 0) {
                        country = GameState.countryName;
                    }
                }
                out.writeUTF(country);
                // The profile key follows userName, so loadRecord(1) must see the same name in
                // L_VISTOR to read it back.
                GameDisplay.saveBytes("L_" + GameLoop.userName, buffer.toByteArray());
            } else if (kind == 2) {
                GameDisplay.saveBytes("L_SYS", buffer.toByteArray());
            } else {
                if (GameDisplay.hasStoredData("L_USER")) {
                    GameLoop.hasUserRecord = true;
                }
                GameDisplay.saveBytes("L_USER", buffer.toByteArray());
            }
        } catch (Exception ex2) {
            ex2.printStackTrace();
        } finally {
            try {
                out.close();
                buffer.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Maps the pending action to a key index. Characters '0' to '9' give 0 to 9, '*' gives 10 and
     * '#' gives 11. The soft keys stay -6 and -7, centre becomes 18, and up, down, left and right
     * become 12 to 15. The first match in this order wins, and -1 means nothing is pending.
     */
    protected static final int getPressedKey() {
        int key = -1;
        if (isKeyPressed(48)) {
            key = 0;
        } else if (isKeyPressed(49)) {
            key = 1;
        } else if (isKeyPressed(50)) {
            key = 2;
        } else if (isKeyPressed(51)) {
            key = 3;
        } else if (isKeyPressed(52)) {
            key = 4;
        } else if (isKeyPressed(53)) {
            key = 5;
        } else if (isKeyPressed(54)) {
            key = 6;
        } else if (isKeyPressed(55)) {
            key = 7;
        } else if (isKeyPressed(56)) {
            key = 8;
        } else if (isKeyPressed(57)) {
            key = 9;
        } else if (isKeyPressed(42)) {
            key = 10;
        } else if (isKeyPressed(35)) {
            key = 11;
        } else if (isKeyPressed(-6)) {
            key = -6;
        } else if (isKeyPressed(-7)) {
            key = -7;
        } else if (isKeyPressed(-8)) {
            key = 18;
        } else if (isKeyPressed(1)) {
            key = 12;
        } else if (isKeyPressed(3)) {
            key = 13;
        } else if (isKeyPressed(4)) {
            key = 14;
        } else if (isKeyPressed(2)) {
            key = 15;
        } else if (isKeyPressed(-8)) {
            key = -8;
        }
        return key;
    }

    /**
     * Acts only in gameMode 1, starting a new repeater thread for every call. releaseTouch clears
     * actionPending.
     */
    private void startTouchAction(final int direction) {
        if (GameState.screenMode == 1) {
            this.actionPending = true;
            this.actionThread = new Thread(new DirectionRepeater(this, direction));
            this.actionThread.start();
        }
    }

    /**
     * Restores the platform from defaultProtocol, rebuilds the line menu from itemLabels and
     * itemCodes, switches to state 7 and closes the connection. Lines cached in pendingMenus for
     * the current answer are shown as its options.
     */
    protected static void enterMenu() {
        Session.protocol = GameLoop.defaultProtocol;
        GameState.menu.initLayout(9, new String[]{"\u9009\u62e9\u7ebf"}, null);
        GameState.menu.setItems(GameState.menuTexts, GameState.menuValues);
        // setState(7) sets screenState 1, so this opens on the line list.
        setState((byte) 7);
        Session.reset();
        if (GameState.pendingMenus.containsKey(GameState.menu.getAnswer())) {
            GameState.menu.setOptions((String[])
                    GameState.pendingMenus.get(GameState.menu.getAnswer()));
        }
    }

    /**
     * Resets the tick counter, shows the main menu labels and enters state 2. setState leaves
     * screenState 1, so the next update runs the main-menu setup again and reloads the account
     * record.
     */
    protected static void openMainMenu() {
        GameState.tickCounter = 0;
        GameState.menu.initLayout(1, GameLoop.menuLabels, null);
        setState((byte) 2);
    }

    /**
     * Fills the menu's description area for the current options sub-screen. The text for the
     * highlighted row is taken from a '|' list in the string table and wrapped to the screen width
     * minus 40, so each list needs an entry for every row. The width and height screens share
     * string 23. The line list (screenState 1) shows cached line text, and any other step clears
     * the area.
     */
    protected static void refreshMenuItems() {
        final int selected = GameState.menu.getSelected(2);
        String[] lines = null;
        if (GameLoop.screenState == 3) {
            final String[] descriptions = GameDisplay.splitStrings(
                    GameLoop.resources.getString(14), '|');
            lines = GameDisplay.splitToWidth(descriptions[selected],
                    GameLoop.screenWidth - 40);
        } else if (GameLoop.screenState == 5) {
            final String[] descriptions = GameDisplay.splitStrings(
                    GameLoop.resources.getString(12), '|');
            lines = GameDisplay.splitToWidth(descriptions[selected],
                    GameLoop.screenWidth - 40);
        } else if (GameLoop.screenState == 6) {
            final String[] descriptions = GameDisplay.splitStrings(
                    GameLoop.resources.getString(13), '|');
            lines = GameDisplay.splitToWidth(descriptions[selected],
                    GameLoop.screenWidth - 40);
        } else if (GameLoop.screenState == 7) {
            final String[] descriptions = GameDisplay.splitStrings(
                    GameLoop.resources.getString(11), '|');
            lines = GameDisplay.splitToWidth(descriptions[selected],
                    GameLoop.screenWidth - 40);
        } else if (GameLoop.screenState == 10) {
            lines = GameDisplay.splitToWidth(
                    GameLoop.resources.getString(23),
                    GameLoop.screenWidth - 40);
        } else if (GameLoop.screenState == 20) {
            lines = GameDisplay.splitToWidth(
                    GameLoop.resources.getString(25),
                    GameLoop.screenWidth - 40);
        } else if (GameLoop.screenState == 9) {
            lines = GameDisplay.splitToWidth(
                    GameLoop.resources.getString(23),
                    GameLoop.screenWidth - 40);
        } else if (GameLoop.screenState == 1) {
            if (GameState.pendingMenus.containsKey(GameState.menu.getAnswer())) {
                lines = (String[]) GameState.pendingMenus.get(GameState.menu
                        .getAnswer());
            }
            GameState.tickCounter = 60;
        }
        GameState.menu.setOptions(lines);
    }

    public static void onSurfaceChanged() {
    }

    public static void onSurfaceDestroyed() {
    }

    /**
     * Parks the current state and switches to 10, where run waits. Calling it again while paused
     * keeps the first saved state.
     */
    public static void pauseGame() {
        if (GameLoop.state != 10) {
            GameLoop.savedState = GameLoop.state;
            GameLoop.state = 10;
        }
    }

    /**
     * Restores the parked state and wakes waiting threads; when not paused, only the wake-up
     * happens.
     */
    public static void resumeGame() {
        if (GameLoop.state == 10) {
            GameLoop.state = GameLoop.savedState;
            GameLoop.savedState = 10;
        }
        GameMidlet.notifyThreads();
    }

    public static boolean clearKeyInput() {
        GameLoop.pendingKey = 0;
        return true;
    }

    protected static void onHidden() {
    }

    /**
     * Opens the options list as screenState 3 of state 2, titled with the third main-menu label.
     * Its rows 0 to 6 are handled by run's screenState 3 branch.
     */
    private static void enterCharacterMenu() {
        GameLoop.screenState = 3;
        final String[] title = {GameDisplay.splitStrings(
                GameLoop.resources.getString(4), '|')[2]};
        GameState.menu.initLayout(9, title, null);
        GameState.menu.setItems(GameDisplay.splitStrings(GameLoop.resources.getString(7), '|'), null);
        refreshMenuItems();
    }

    /**
     * Draws the current state into the given canvas through DrawUtil, then adds the hint overlay,
     * the on-screen d-pad and the version warning when they apply. Some branches also read the
     * touch point and set pendingAction, so taps on drawn rows and arrows become actions for the
     * next update. State 1 advances its own screenState here. Any exception ends the frame's
     * drawing and is printed.
     */
    protected final void renderFrame(final Canvas canvas) {
        try {
            DrawUtil.canvas = canvas;
            switch (GameLoop.state) {
                case 1:
                    DrawUtil.clipRect(0, 0, GameLoop.screenWidth, GameLoop.screenHeight);
                    // screenState 1 draws the logo page once and moves to 2; step 2 then holds it
                    // for two seconds by sleeping on the loop thread while GameMidlet.activity is
                    // held.
                    if (GameLoop.screenState == 1) {
                        DrawUtil.clipRect(0, 0, GameLoop.screenWidth, GameLoop.screenHeight);
                        DrawUtil.setColor(0);
                        DrawUtil.fillRect(0, 0, GameLoop.screenWidth,
                                GameLoop.screenHeight);
                        GameLoop.screenState = 2;
                        DrawUtil.drawBitmapAnchored(GameLoop.logoBitmaps[0],
                                GameLoop.screenWidth - GameLoop.logoBitmaps[0].getWidth() >> 1,
                                GameLoop.screenHeight - GameLoop.logoBitmaps[0].getHeight() >> 1, 0);
                        DrawUtil.drawHint("\u7edf\u4e00online", GameLoop.screenWidth >> 1,
                                91, 17);
                        DrawUtil.drawHint("\u7eff\u8272\u7f51\u6e38\u7edd\u65e0\u6263\u8d39",
                                GameLoop.screenWidth >> 1, GameDisplay.glyphWidth
                                        + 93, 17);
                        DrawUtil.drawHint("\u5373\u65f6\u4e07\u4eba\u56fd\u6218",
                                GameLoop.screenWidth >> 1, (GameDisplay.glyphWidth << 1) + 96, 17);
                        DrawUtil.drawHint("\u4ea4\u53cb\u804a\u5929\u7ed3\u5a5a",
                                GameLoop.screenWidth >> 1, (GameDisplay.glyphWidth << 1)
                                        + 110, 17);
                        DrawUtil.drawHint("\u670d\u52a1\u6700\u597dpk\u6700\u723d",
                                GameLoop.screenWidth >> 1, (GameDisplay.glyphWidth << 2)
                                        + 101, 17);
                        DrawUtil.drawHint("20\u7ea7\u540e\u73a9\u6cd5\u8d85\u591a",
                                GameLoop.screenWidth >> 1, (GameDisplay.glyphWidth << 2)
                                        + 116, 17);
                        DrawUtil.drawHint("\u6c38\u4e45\u514d\u8d39",
                                GameLoop.screenWidth >> 1, (GameDisplay.glyphWidth << 2)
                                        + 130, 17);
                        break;
                    }
                    if (GameLoop.screenState == 2) {
                        GameLoop.screenState = 4;
                        try {
                            // Nothing is drawn on this frame, so the logo page still in the back
                            // buffer stays on screen and is posted again after the sleep.
                            Thread.sleep(2000L);
                        } catch (Exception ex) {
                        }
                        GameState.tickCounter = 0;
                        break;
                    }
                    // Scrolling intro. For ticks 0 to 2 a band opens to 32, 64 and 96 pixels.
                    // After that the second logo and the intro lines scroll up 2 pixels per tick
                    // inside a 96-pixel box, clipped 10 pixels in from each side.
                    if (GameLoop.screenState == 3) {
                        int boxTop = GameLoop.screenHeight - 96 >> 1;
                        GameDisplay.drawFrame(0, 0, GameLoop.screenWidth,
                                GameLoop.screenHeight);
                        DrawUtil.setColor(16777215);
                        DrawUtil.drawString(GameLoop.labelStrings[7],
                                GameLoop.screenWidth - GameDisplay.glyphWidth * 6 >> 1, GameLoop.screenHeight - boxTop, 0);
                        if (GameState.tickCounter < 3) {
                            DrawUtil.setColor(99);
                            final int barHeight = (GameState.tickCounter << 5) + 32;
                            final int barTop = GameLoop.screenHeight - barHeight >> 1;
                            DrawUtil.fillRect(0, barTop, GameLoop.screenWidth, barHeight);
                            DrawUtil.setColor(8388863);
                            DrawUtil.strokeLine(0, barTop, GameLoop.screenWidth, barTop);
                            DrawUtil.strokeLine(0, barTop + barHeight,
                                    GameLoop.screenWidth, barHeight + barTop);
                            break;
                        }
                        if (GameState.tickCounter < 250) {
                            DrawUtil.setColor(99);
                            DrawUtil.fillRect(0, boxTop, GameLoop.screenWidth, 96);
                            DrawUtil.setColor(8388863);
                            DrawUtil.strokeLine(0, boxTop, GameLoop.screenWidth, boxTop);
                            DrawUtil.strokeLine(0, boxTop + 96,
                                    GameLoop.screenWidth, boxTop + 96);
                            DrawUtil.clipRect(10, boxTop, GameLoop.screenWidth - 10
                                    - 10, 96);
                            boxTop += 96;
                            // Example: on a 320-high screen the box spans 112 to 208. Tick 3
                            // starts the logo at 206, and tick 50 at 112.
                            int lineY = boxTop - (GameState.tickCounter - 2 << 1);
                            DrawUtil.drawBitmapAnchored(GameLoop.logoBitmaps[1],
                                    GameLoop.screenWidth - 61 >> 1, lineY, 0);
                            // The text starts 51 pixels below the logo top once that point is
                            // inside the box. When the last line has passed above the box, the
                            // intro ends.
                            if (lineY + 51 < (GameLoop.screenHeight - 96 >> 1) + 96) {
                                final int length = GameLoop.loadingLines.length;
                                DrawUtil.setColor(16448255);
                                lineY += 51;
                                for (int j = 0; j < length; ++j) {
                                    DrawUtil.drawString(GameLoop.loadingLines[j], 10,
                                            lineY, 0);
                                    lineY += GameDisplay.lineHeight;
                                }
                                if (lineY < GameLoop.screenHeight - 96 >> 1) {
                                    GameLoop.screenState = 4;
                                }
                            }
                            // The extra 50 ms per frame slows the scroll.
                            try {
                                Thread.sleep(50L);
                            } catch (InterruptedException ex2) {
                            }
                        }
                        break;
                    }
                    // screenState 4 posts the right soft key on every frame, so the update takes
                    // the sound-off branch unless a -6 replaces it before the update runs.
                    if (GameLoop.screenState == 4) {
                        GameLoop.pendingAction = -7;
                        GameLoop.touchX = -1;
                    }
                    break;
                case 2:
                case 5:
                case 6:
                    drawBackground(canvas);
                    DrawUtil.clipRect(0, 0, GameLoop.screenWidth, GameLoop.screenHeight);
                    // Main menu: six rows, each 19 pixels tall, start at mid-screen. A tap on a
                    // row selects it and posts -6, as if it were confirmed.
                    if (GameLoop.screenState == 2) {
                        DrawUtil.applySquareMatrix();
                        final int selected = GameState.menu.getSelected(0);
                        // Without a visitor record or registration, row 1 is drawn from the
                        // highlight image in its own clip band; otherwise the box is drawn whole.
                        if (!GameLoop.isVisitor && !MenuRenderer.registered) {
                            DrawUtil.clipRect(0, GameLoop.screenHeight >> 1, GameLoop.screenWidth, 19);
                            DrawUtil.drawBitmapAnchored(GameLoop.loginBox, GameLoop.screenWidth >> 1,
                                    GameLoop.screenHeight >> 1, 17);
                            DrawUtil.clipRect(0, (GameLoop.screenHeight >> 1) + 19,
                                    GameLoop.screenWidth, 19);
                            DrawUtil.drawBitmapAnchored(GameLoop.loginBoxHighlight,
                                    GameLoop.screenWidth >> 1,
                                    (GameLoop.screenHeight >> 1) + 19, 17);
                            DrawUtil.clipRect(0, (GameLoop.screenHeight >> 1) + 38,
                                    GameLoop.screenWidth, 76);
                            DrawUtil.drawBitmapAnchored(GameLoop.loginBox, GameLoop.screenWidth >> 1,
                                    GameLoop.screenHeight >> 1, 17);
                            DrawUtil.clipRect(0, 0, GameLoop.screenWidth, 80);
                            DrawUtil.setColor(16777215);
                            DrawUtil.applyFullScaleMatrix();
                            if (GameLoop.touchX >= 0) {
                                if (GameDisplay.hitTestScaled(GameLoop.touchX, GameLoop.touchY, 0,
                                        GameLoop.screenHeight >> 1, GameLoop.screenWidth, 19, true)) {
                                    GameState.menu.selection[0] = 0;
                                    GameLoop.pendingAction = -6;
                                    GameLoop.touchX = -1;
                                } else if (GameDisplay.hitTestScaled(GameLoop.touchX, GameLoop.touchY,
                                        0, (GameLoop.screenHeight >> 1) + 19,
                                        GameLoop.screenWidth, 19, true)) {
                                    GameState.menu.selection[0] = 1;
                                    GameLoop.pendingAction = -6;
                                    GameLoop.touchX = -1;
                                } else if (GameDisplay.hitTestScaled(GameLoop.touchX, GameLoop.touchY,
                                        0, (GameLoop.screenHeight >> 1) + 38,
                                        GameLoop.screenWidth, 19, true)) {
                                    GameState.menu.selection[0] = 2;
                                    GameLoop.pendingAction = -6;
                                    GameLoop.touchX = -1;
                                } else if (GameDisplay.hitTestScaled(GameLoop.touchX, GameLoop.touchY,
                                        0, (GameLoop.screenHeight >> 1) + 57,
                                        GameLoop.screenWidth, 19, true)) {
                                    GameState.menu.selection[0] = 3;
                                    GameLoop.pendingAction = -6;
                                    GameLoop.touchX = -1;
                                } else if (GameDisplay.hitTestScaled(GameLoop.touchX, GameLoop.touchY,
                                        0, (GameLoop.screenHeight >> 1) + 76,
                                        GameLoop.screenWidth, 19, true)) {
                                    GameState.menu.selection[0] = 4;
                                    GameLoop.pendingAction = -6;
                                    GameLoop.touchX = -1;
                                } else if (GameDisplay.hitTestScaled(GameLoop.touchX, GameLoop.touchY,
                                        0, (GameLoop.screenHeight >> 1) + 95,
                                        GameLoop.screenWidth, 19, true)) {
                                    GameState.menu.selection[0] = 5;
                                    GameLoop.pendingAction = -6;
                                    GameLoop.touchX = -1;
                                }
                            }
                        } else {
                            DrawUtil.applySquareMatrix();
                            DrawUtil.drawBitmapAnchored(GameLoop.loginBox, GameLoop.screenWidth >> 1,
                                    GameLoop.screenHeight >> 1, 17);
                            DrawUtil.applyFullScaleMatrix();
                            if (GameLoop.touchX >= 0) {
                                if (GameDisplay.hitTestScaled(GameLoop.touchX, GameLoop.touchY, 0,
                                        GameLoop.screenHeight >> 1, GameLoop.screenWidth, 19, true)) {
                                    GameState.menu.selection[0] = 0;
                                    GameLoop.pendingAction = -6;
                                    GameLoop.touchX = -1;
                                } else if (GameDisplay.hitTestScaled(GameLoop.touchX, GameLoop.touchY,
                                        0, (GameLoop.screenHeight >> 1) + 19,
                                        GameLoop.screenWidth, 19, true)) {
                                    GameState.menu.selection[0] = 1;
                                    GameLoop.pendingAction = -6;
                                    GameLoop.touchX = -1;
                                } else if (GameDisplay.hitTestScaled(GameLoop.touchX, GameLoop.touchY,
                                        0, (GameLoop.screenHeight >> 1) + 38,
                                        GameLoop.screenWidth, 19, true)) {
                                    GameState.menu.selection[0] = 2;
                                    GameLoop.pendingAction = -6;
                                    GameLoop.touchX = -1;
                                } else if (GameDisplay.hitTestScaled(GameLoop.touchX, GameLoop.touchY,
                                        0, (GameLoop.screenHeight >> 1) + 57,
                                        GameLoop.screenWidth, 19, true)) {
                                    GameState.menu.selection[0] = 3;
                                    GameLoop.pendingAction = -6;
                                    GameLoop.touchX = -1;
                                } else if (GameDisplay.hitTestScaled(GameLoop.touchX, GameLoop.touchY,
                                        0, (GameLoop.screenHeight >> 1) + 76,
                                        GameLoop.screenWidth, 19, true)) {
                                    GameState.menu.selection[0] = 4;
                                    GameLoop.pendingAction = -6;
                                    GameLoop.touchX = -1;
                                } else if (GameDisplay.hitTestScaled(GameLoop.touchX, GameLoop.touchY,
                                        0, (GameLoop.screenHeight >> 1) + 95,
                                        GameLoop.screenWidth, 19, true)) {
                                    GameState.menu.selection[0] = 5;
                                    GameLoop.pendingAction = -6;
                                    GameLoop.touchX = -1;
                                }
                            }
                        }
                        DrawUtil.applySquareMatrix();
                        DrawUtil.clipRect(0, 0, GameLoop.screenWidth, GameLoop.screenHeight);
                        // The arrows flank the selected row: on a 320-high screen row 2 sits at
                        // 160 + 38 = 198.
                        DrawUtil.drawBitmapAnchored(GameLoop.arrowImage, (GameLoop.screenWidth >> 1) - 60,
                                (GameLoop.screenHeight >> 1) + selected * 19, 0);
                        GameDisplay.drawBitmapRotated(GameLoop.arrowImage,
                                (GameLoop.screenWidth >> 1) + 34, (GameLoop.screenHeight >> 1) + selected * 19, 4);
                        // Every character of the version tag after the first is drawn as a digit
                        // sprite, 9 pixels apart from x 10. Each of those characters must be a
                        // digit, or parseInt throws and the frame's drawing stops.
                        final int tagLength = GameMidlet.versionTag.length();
                        int digitX = 10;
                        for (int l = 1; l < tagLength; ++l) {
                            GameDisplay.drawNumberSprite(Integer.parseInt(GameMidlet.versionTag.substring(l, l + 1)), digitX, 10, 1);
                            digitX += 9;
                        }
                        DrawUtil.applyFullScaleMatrix();
                        break;
                    }
                    GameState.menu.paint(canvas);
                    break;
                case 3:
                    try {
                        Icons.drawBackdrop(canvas);
                        if (GameState.hintsVisible) {
                            Icons.drawOverlay(canvas);
                        }
                        DrawUtil.clipRect(0, 0, GameLoop.screenWidth,
                                GameLoop.screenHeight);
                        // Compact mode draws the no and yes buttons 58 pixels higher. Otherwise
                        // yes and cancel sit 44 pixels above the bottom, where handleTouch tests
                        // them.
                        if (MenuRenderer.compact) {
                            MenuRenderer.drawNoButton(GameLoop.screenWidth - 47,
                                    GameLoop.screenHeight - 40 - 58, false);
                            MenuRenderer.drawYesButton(-9, GameLoop.screenHeight - 40 - 58,
                                    true);
                            break;
                        }
                        MenuRenderer.drawYesButton(-9, GameLoop.screenHeight - 44,
                                true);
                        MenuRenderer.drawCancelButton(GameLoop.screenWidth - 81,
                                GameLoop.screenHeight - 44, true);
                        break;
                    } catch (Exception ex4) {
                        ex4.printStackTrace();
                        break;
                    }
                case 4:
                    drawBackground(canvas);
                    // Connecting screen: step 9 shows the lost-connection box, 3 the menu, 8 the
                    // connection hint, and other steps draw the menu and update the icons.
                    if (GameLoop.screenState == 9) {
                        drawNetworkStatus(canvas, 1);
                        break;
                    }
                    if (GameLoop.screenState == 3) {
                        GameState.menu.paint(canvas);
                        if (GameState.needsRefresh) {
                            Icons.update();
                        }
                        break;
                    }
                    if (GameLoop.screenState == 8) {
                        final String[] connectionLabels = GameDisplay.splitStrings(
                                GameLoop.resources.getString(10), '|');
                        String currentAccess;
                        String otherAccess;
                        String currentLabel;
                        String otherLabel;
                        // The current and the other access names and labels swap with the parity
                        // of the platform, as in sendServerRequest.
                        if (Session.protocol % 2 == 0) {
                            currentAccess = "\u79fb\u52a8\u68a6\u7f51";
                            otherAccess = "GPRS\u8fde\u63a5\u79fb\u52a8\u4e92\u8054\u7f51";
                            currentLabel = connectionLabels[0];
                            otherLabel = connectionLabels[1];
                        } else {
                            otherAccess = "\u79fb\u52a8\u68a6\u7f51";
                            currentAccess = "GPRS\u8fde\u63a5\u79fb\u52a8\u4e92\u8054\u7f51";
                            currentLabel = connectionLabels[1];
                            otherLabel = connectionLabels[0];
                        }
                        // The hint is wrapped to eight glyph widths. glyphWidth 16 gives 128, with
                        // a left edge of 56 on a 240-wide screen.
                        final String[] hintLines = GameDisplay.splitToWidth("@1\u91cd\u70b9\u63d0\u793a\uff1a@0" + "\u60a8\u5f53\u524d\u6e38\u620f\u9ed8\u8ba4\uff1a@1" + currentLabel + "@0" + "\u94fe\u63a5\uff0c\u8bf7\u9009\u62e9" + currentAccess + "@0" + "\u94fe\u63a5 \uff1b" + "\u5982\u679c\u60a8\u7684\u63a5\u5165\u70b9\u662f" + "@1" + otherAccess + "@0" + "\u63a5\u5165" + "\u624b\u52a8\u4fee\u6539\u7f51\u7edc\u8bbe\u7f6e\u4e3a" + "@1" + otherLabel + "@0" + "\u94fe\u63a5\uff1b\u5982\u679c\u60a8\u4ee5\u524d\u8fdb\u5165\u8fc7\u6e38\u620f\uff0c\u8bf7\u8010\u5fc3\u7b49\u5f85\u670d\u52a1\u5668\u6b63\u5728\u66f4\u65b0", GameDisplay.glyphWidth << 3);
                        final byte lineHeight = GameDisplay.lineHeight;
                        final int lineCount = hintLines.length;
                        final int boxWidth = GameDisplay.glyphWidth << 3;
                        int boxX = GameLoop.screenWidth - boxWidth >> 1;
                        final int boxHeight = lineHeight * lineCount + 6;
                        DrawUtil.clipRect(boxX - 20, 30, boxWidth + 40, boxHeight + 70);
                        MenuRenderer.drawFrame(boxX - 20, 30, boxWidth + 40, boxHeight + 20, canvas);
                        int lineY = 42;
                        // A single line is centred: a box 128 wide and a text 80 wide move it
                        // right by 24.
                        if (lineCount == 1) {
                            boxX += boxWidth - (int) GameLoop.paint.measureText(hintLines[0]) >> 1;
                        }
                        for (int k = 0; k < lineCount; ++k) {
                            GameDisplay.drawColoredText(canvas, 16777215, hintLines[k], boxX, lineY);
                            lineY += lineHeight;
                        }
                        DrawUtil.clipRect(0, 0, GameLoop.screenWidth,
                                GameLoop.screenHeight);
                        MenuRenderer.drawArrowButton(0, GameLoop.screenHeight - 30,
                                true, canvas);
                        MenuRenderer.drawArrowButton(GameLoop.screenWidth - 25,
                                GameLoop.screenHeight - 30, false, canvas);
                        break;
                    }
                    GameState.menu.paint(canvas);
                    Icons.update();
                    break;
                case 7:
                    DrawUtil.clipRect(0, 0, GameLoop.screenWidth, GameLoop.screenHeight);
                    drawBackground(canvas);
                    // The line-list and role-list steps draw the menu, and step 5 adds 60 ms to
                    // each frame.
                    if (GameLoop.screenState == 1 || GameLoop.screenState == 2 || GameLoop.screenState == 5 || GameLoop.screenState == 6) {
                        GameState.menu.paint(canvas);
                        if (GameLoop.screenState == 5) {
                            try {
                                Thread.sleep(60L);
                            } catch (InterruptedException ex3) {
                            }
                        }
                        break;
                    }
                    // Deletion confirmation: the menu plus the box whose arrows post the soft
                    // keys.
                    if (GameLoop.screenState == 4) {
                        GameState.menu.paint(canvas);
                        drawNetworkStatus(canvas, 0);
                        break;
                    }
                    if (GameLoop.screenState == 9) {
                        drawNetworkStatus(canvas, 1);
                        break;
                    }
                    GameState.menu.paint(canvas);
                    Icons.update();
                    break;
                case 8:
                    GameLoop.loginPage.drawIntro(canvas);
                    break;
                case 9:
                    drawBackground(canvas);
                    GameState.menu.paint(canvas);
                    break;
                default:
                    break;
            }
            if (GameState.overlayPending || GameState.overlayActive) {
                Icons.drawHints(canvas);
            }
            // In these menu modes the d-pad is drawn with the square matrix at the same four
            // places handleTouch tests.
            if (MenuRenderer.mode == 17 || MenuRenderer.mode == 6 || MenuRenderer.mode == 8 || MenuRenderer.mode == 22 || MenuRenderer.mode == 23) {
                DrawUtil.clipRect(0, 0, GameLoop.screenWidth, GameLoop.screenHeight);
                DrawUtil.applySquareMatrix();
                DrawUtil.drawBitmapInRect(Icons.dpad, 106, GameLoop.screenHeight - 48, 32, 32);
                DrawUtil.drawBitmapInRect(Icons.dpad, 106, GameLoop.screenHeight + 16, 32, 32);
                DrawUtil.drawBitmapInRect(Icons.dpad, 74, GameLoop.screenHeight - 16, 32, 32);
                DrawUtil.drawBitmapInRect(Icons.dpad, 138, GameLoop.screenHeight - 16, 32, 32);
                DrawUtil.applyFullScaleMatrix();
            }
            // Example: progress 30 of 120 on a 240-wide screen draws 60 pixels of bar. maxProgress
            // must be nonzero here.
            if (GameLoop.versionTooLow) {
                DrawUtil.clipRect(0, 0, GameLoop.screenWidth, GameLoop.screenHeight);
                DrawUtil.setColor(16777215);
                DrawUtil.drawString("\u60a8\u7684\u7248\u672c\u8fc7\u4f4e\uff0c\u7b49\u5f85\u5347\u7ea7", GameLoop.screenWidth / 2,
                        GameLoop.screenHeight - 10, 33);
                DrawUtil.setColor(65280);
                DrawUtil.setStrokeWidth(3);
                DrawUtil.strokeLine(0, GameLoop.screenHeight - 5, (int) (GameLoop.progress * GameLoop.screenWidth / GameLoop.maxProgress),
                        GameLoop.screenHeight - 5);
                DrawUtil.setStrokeWidth(1);
            }
            // The canvas is dropped so that nothing draws to it after the frame.
            DrawUtil.canvas = null;
        } catch (Exception ex5) {
            ex5.printStackTrace();
        }
    }

    /**
     * Records a touch and turns it into actions. In symbol-grid mode the raw event goes to the
     * grid. Otherwise the on-screen d-pad starts a held direction, and in the play state the yes
     * and cancel buttons post soft keys while other taps can start walking. Always returns true.
     */
    public final boolean handleTouch(final MotionEvent motionEvent) {
        if (GameState.screenMode == 31) {
            GameMidlet.symbolGrid.handleTouch(motionEvent);
        } else {
            GameLoop.touchX = (int) motionEvent.getX();
            GameLoop.touchY = (int) motionEvent.getY();
            // Up, down, left and right map to 1, 3, 4 and 2, the same codes the d-pad keys give,
            // and each starts a repeater thread.
            if (MenuRenderer.mode == 17 || MenuRenderer.mode == 6 || MenuRenderer.mode == 8 || MenuRenderer.mode == 22 || MenuRenderer.mode == 23) {
                if (GameDisplay.hitTestScaled(GameLoop.touchX, GameLoop.touchY,
                        106, GameLoop.screenHeight - 48, 32, 32, true)) {
                    GameLoop.touchDown = true;
                    GameLoop.pendingAction = 1;
                    this.startTouchAction(GameLoop.pendingAction);
                } else if (GameDisplay.hitTestScaled(GameLoop.touchX, GameLoop.touchY,
                        106, GameLoop.screenHeight + 16, 32, 32, true)) {
                    GameLoop.touchDown = true;
                    GameLoop.pendingAction = 3;
                    this.startTouchAction(GameLoop.pendingAction);
                } else if (GameDisplay.hitTestScaled(GameLoop.touchX, GameLoop.touchY,
                        74, GameLoop.screenHeight - 16, 32, 32, true)) {
                    GameLoop.touchDown = true;
                    GameLoop.pendingAction = 4;
                    this.startTouchAction(GameLoop.pendingAction);
                } else if (GameDisplay.hitTestScaled(GameLoop.touchX, GameLoop.touchY,
                        138, GameLoop.screenHeight - 16, 32, 32, true)) {
                    GameLoop.touchDown = true;
                    GameLoop.pendingAction = 2;
                    this.startTouchAction(GameLoop.pendingAction);
                }
            }
            // The play-state buttons are tested only while no action is pending, so a d-pad hit
            // from the same touch skips them.
            if (GameLoop.state == 3 && GameLoop.pendingAction == -1) {
                if (GameDisplay.hitTest(GameLoop.touchX, GameLoop.touchY, -9,
                        GameLoop.screenHeight - 44, 53, 25) && !MenuRenderer.compact) {
                    // The yes button posts -6 except in screen mode 1 when canOpenMenu returns
                    // true; canOpenMenu is called only in mode 1.
                    if (GameState.screenMode != 1 || !GameState.canOpenMenu()) {
                        GameLoop.pendingAction = -6;
                    }
                    GameLoop.touchX = -1;
                } else if (GameDisplay.hitTest(GameLoop.touchX, GameLoop.touchY,
                        GameLoop.screenWidth - 80, GameLoop.screenHeight - 44, 53, 25)
                        && !MenuRenderer.compact) {
                    GameLoop.touchX = -1;
                    MessageBubble.initialized = false;
                    if (MenuRenderer.compact) {
                        GameState.inputLocked = false;
                        GameState.pendingIndex = -1;
                        GameState.dragging = false;
                        GameState.screenMode = 1;
                        GameState.dragIndex = -1;
                        MenuRenderer.compact = false;
                        MenuRenderer.mode = -1;
                    } else {
                        GameLoop.pendingAction = -7;
                    }
                } else if (GameLoop.pendingAction == -1 && !GameState.inputLocked && GameState.screenMode != 31 && GameState.player.hp > 0 && GameState.screenMode == 1 && !GameState.inBattle) {
                    GameState.touchPending = true;
                    if (this.touchThread == null) {
                        this.touchThread = new Thread(new TouchDirectionTask(this));
                        this.touchThread.start();
                    }
                }
            }
        }
        return true;
    }

    /**
     * Android key codes: 1 and 2 are the soft keys, mapped to -6 and -7. 19 to 22 are the d-pad,
     * mapped to 1, 3, 4 and 2, and 23 is the centre key, mapped to -8. 7 to 18 become the
     * characters they stand for.
     */
    public final boolean handleKey(final int keyCode) {
        if (keyCode == 2) {
            GameLoop.pendingAction = -7;
        } else if (keyCode == 1) {
            GameLoop.pendingAction = -6;
            // In screen mode 6 the left soft key also closes the menu and returns to mode 1.
            if (GameState.screenMode == 6) {
                GameState.toggleMenu(true);
                GameState.screenMode = 1;
            }
        } else if (keyCode == 19) {
            GameLoop.pendingAction = 1;
        } else if (keyCode == 20) {
            GameLoop.pendingAction = 3;
        } else if (keyCode == 23) {
            GameLoop.pendingAction = -8;
        } else if (keyCode == 21) {
            GameLoop.pendingAction = 4;
        } else if (keyCode == 22) {
            GameLoop.pendingAction = 2;
        } else if ((keyCode >= 7 && keyCode <= 16)
                || keyCode == 18
                || keyCode == 17) {
            // The digits 7-16 become the characters '0'-'9' (48-57), 17 '*' (42) and 18 '#' (35),
            // the codes getPressedKey and the screens compare.
            GameLoop.pendingAction = keyCode == 17 ? 42 : keyCode == 18 ? 35 : keyCode + 41;
        }
        // Every other code is also kept raw in pendingKey. In the play state that raw code, for
        // example 19 for d-pad up, is handled instead of the mapped 1.
        if (keyCode != 56 && keyCode != 50 && keyCode != 52 && keyCode != 54) {
            GameLoop.pendingKey = keyCode;
        }
        return true;
    }

    /**
     * Ends a touch: clears the raw key, the touch point and GameState's touch flags, and clears
     * actionPending, which startTouchAction set for the repeater. Returns false.
     */
    public final boolean releaseTouch() {
        // Only a held direction is dropped on release: a menu row hit by the last frame's draw
        // keeps its action until the next update.
        if (GameLoop.touchDown) GameLoop.pendingAction = -1;
        GameLoop.pendingKey = 0;
        GameLoop.touchX = -1;
        GameLoop.touchDown = false;
        GameState.touchLocked = false;
        GameState.touchPending = false;
        this.actionPending = false;
        GameState.clearTouch();
        return false;
    }

    @Override
    public final void run() {
        try {
            Canvas canvas = null;
            while (GameMidlet.initialized) {
                // wait() waits on this object; instance is this object, so holding its monitor
                // makes the call legal.
                if (10 == GameLoop.state || !GameLoop.drawEnabled) {
                    synchronized (GameLoop.instance) {
                        wait();
                    }
                }
                final long startTime = System.currentTimeMillis();
                // Masking keeps frameTime non-negative, so differences with lastInputTime give
                // elapsed milliseconds.
                GameLoop.frameTime = (int) (0x7FFFFFFFL & startTime);
                // The whole update and draw run while holding GameMidlet.activity. Any code that
                // synchronizes on the same object is excluded until the frame has been posted.
                synchronized (GameMidlet.activity) {
                    frame:
                    {
                        try {
                            if (GameState.overlayActive || GameState.overlayPending) {
                                // While a dialog overlay is up the counter runs from 0 to 127. An
                                // active overlay closes itself after tick 40, about 3.3 s at 80 ms
                                // per frame.
                                GameState.tickCounter = (++GameState.tickCounter & 0x7F);
                                // Closing the overlay skips this frame's input handling.
                                if (isKeyPressed(-7) || isKeyPressed(-6) || GameState.overlayActive && GameState.tickCounter > 40) {
                                    GameState.closeDialog();
                                    break frame;
                                }
                                if (GameState.screenMode == 126) {
                                    GameState.screenMode = 1;
                                }
                            }
                            states:
                            switch (GameLoop.state) {
                                case 1:
                                    // Intro ticks run from 0 to 511, and -6 or the centre key
                                    // skips to the sound question.
                                    if (GameLoop.screenState == 3) {
                                        GameState.tickCounter = (++GameState.tickCounter & 0x1FF);
                                        if (!isKeyPressed(-6) && !isKeyPressed(-8)) {
                                            break;
                                        }
                                        GameLoop.screenState = 4;
                                        break;
                                    }
                                    if (GameLoop.screenState == 4) {
                                        // -6 turns sound on, creates the music player and applies
                                        // the settings; -7 turns sound off. Both open the main
                                        // menu.
                                        if (isKeyPressed(-6)) {
                                            GameState.soundEnabled = true;
                                            GameLoop.music = new MusicPlayer(R.raw.music7);
                                            GameState.applySettings();
                                            openMainMenu();
                                            break;
                                        }
                                        if (isKeyPressed(-7)) {
                                            GameState.soundEnabled = false;
                                            openMainMenu();
                                        }
                                    }
                                    break;
                                case 2:
                                    GameState.tickCounter = (++GameState.tickCounter & 0x7F);
                                    switch (GameLoop.screenState) {
                                        // screenState 0 is a one-frame pause before the main menu
                                        // takes input.
                                        case 0:
                                            GameLoop.screenState = 2;
                                            break states;
                                        case 1:
                                            // screenState 1 sets the main menu up, clears the
                                            // server markers and reloads the account. An account
                                            // of "*" or empty marks a guest.
                                            MessageHandler.serverMarkers = null;
                                            GameState.tickCounter = 0;
                                            GameState.menu.initLayout(1, GameLoop.menuLabels, null);
                                            GameLoop.screenState = 0;
                                            loadRecord(0);
                                            if (!GameLoop.account.equals("*") && !GameLoop.account.equals("")) {
                                                GameLoop.isGuest = false;
                                                break states;
                                            }
                                            GameLoop.isGuest = true;
                                            break states;
                                        case 2:
                                            // Main menu rows: 0 account entry, 1 stored summary, 2
                                            // options, 3 and 4 text pages, 5 exit.
                                            GameState.menu.handleAction();
                                            if (MenuRenderer.confirmed) {
                                                switch (GameState.menu.getSelected(0)) {
                                                    case 0:
                                                        GameLoop.guestMode = false;
                                                        GameLoop.userName = "0";
                                                        GameLoop.loginPage = null;
                                                        GameLoop.loginPage = new TextEntryMenu(0);
                                                        GameLoop.loginMode = 1;
                                                        setState((byte) 8);
                                                        break;
                                                    case 1:
                                                        // The summary is built only for a visitor who is not
                                                        // a guest; loadRecord(1) may instead request the
                                                        // server list.
                                                        loadRecord(1);
                                                        if (GameLoop.isVisitor && !GameLoop.isGuest) {
                                                            final int wrapWidth = GameLoop.screenWidth - 40;
                                                            final String[] infoLabels = GameDisplay.splitStrings(GameLoop.resources.getString(19), '|');
                                                            final String[] infoLines = new String[11];
                                                            final String[] connectionLabels = GameDisplay.splitStrings(GameLoop.resources.getString(10), '|');
                                                            // The stored platform is made current before the
                                                            // summary shows its connection label.
                                                            Session.protocol = GameLoop.defaultProtocol;
                                                            Session.selectPlatform(0);
                                                            if (!GameLoop.account.equals("*") && !GameLoop.userName.equals("\u6e38\u5ba2")) {
                                                                infoLines[0] = infoLabels[0] + "@5" + GameLoop.account + "@0";
                                                                infoLines[1] = infoLabels[1] + "@5" + GameLoop.userName + "@0";
                                                            } else {
                                                                infoLines[0] = infoLabels[1] + "@5\u6e38\u5ba2@0";
                                                                infoLines[1] = infoLabels[2];
                                                            }
                                                            infoLines[2] = "\u804c\u4e1a:@5" + GameLoop.career + "@0";
                                                            infoLines[3] = "\u6027\u522b:@5" + GameLoop.roleGender + "@0";
                                                            // A level of 0 is shown as "-".
                                                            infoLines[4] = "\u89d2\u8272\u7b49\u7ea7:@5" + ((GameLoop.roleLevel == 0) ? "-" : String.valueOf(GameLoop.roleLevel)) + "@0\u7ea7";
                                                            infoLines[5] = "\u6240\u5c5e\u56fd\u5bb6:@5" + GameLoop.country + "@0";
                                                            infoLines[6] = "\u94dc\u5e01:@5" + GameLoop.coins + "@0";
                                                            infoLines[7] = "\u79f0\u53f7:@5" + GameLoop.rank + "@0";
                                                            infoLines[8] = "\u5f53\u524d\u8fdb\u5165\u56fd\u5bb6:@5" + GameLoop.currentCountry + "@0";
                                                            // The connection label is chosen by the parity of
                                                            // the platform, so platform 3 shows the second
                                                            // label.
                                                            infoLines[9] = infoLabels[3] + "@5" + connectionLabels[Session.protocol % 2] + "@0";
                                                            infoLines[10] = infoLabels[4];
                                                            GameLoop.menuItems = GameDisplay.wrapLines(infoLines, wrapWidth);
                                                            GameState.menu.initLayout(19, new String[]{GameLoop.menuLabels[1]}, null);
                                                            GameState.menu.setOptions(GameLoop.menuItems);
                                                            setState((byte) 9);
                                                        }
                                                        break;
                                                    case 2:
                                                        enterCharacterMenu();
                                                        break;
                                                    case 3:
                                                        GameState.menu.initLayout(3, new String[]{GameLoop.menuLabels[3]}, null);
                                                        GameState.menu.setOptions(GameLoop.serverLines);
                                                        setState((byte) 5);
                                                        break;
                                                    case 4:
                                                        GameState.menu.initLayout(3, new String[]{GameLoop.menuLabels[4]}, null);
                                                        GameState.menu.setOptions(GameLoop.vipLines);
                                                        setState((byte) 6);
                                                        break;
                                                    case 5:
                                                        GameLoop.logoBitmaps = null;
                                                        GameMidlet.exitApp();
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            }
                                            break states;
                                        // Options list: row 6 is account type, 5 zone, 2 width, 3
                                        // height, 4 sound, 1 channel and 0 platform. Each row
                                        // opens a sub-screen whose cursor starts on the current
                                        // value.
                                        case 3:
                                            GameState.menu.handleAction();
                                            if (MenuRenderer.confirmed) {
                                                final int selected2 = GameState.menu.getSelected(2);
                                                if (selected2 == 6) {
                                                    GameLoop.screenState = 5;
                                                    final String[] title = {GameDisplay.splitStrings(GameLoop.resources.getString(7), '|')[6]};
                                                    GameState.menu.initLayout(12, title, null);
                                                    GameState.menu.setItems(GameDisplay.splitStrings(GameLoop.resources.getString(8), '|'), null);
                                                    GameState.menu.setLayout(2, 0, 0);
                                                    refreshMenuItems();
                                                    // accountType values 0, 2, 6, 10 and 54 map to rows
                                                    // 0 to 4; the confirm in screenState 5 applies the
                                                    // same table in reverse. Any other value leaves the
                                                    // row unchanged.
                                                    if (GameLoop.accountType == 0) {
                                                        GameState.menu.selection[2] = 0;
                                                    } else if (GameLoop.accountType == 2) {
                                                        GameState.menu.selection[2] = 1;
                                                    } else if (GameLoop.accountType == 6) {
                                                        GameState.menu.selection[2] = 2;
                                                    } else if (GameLoop.accountType == 10) {
                                                        GameState.menu.selection[2] = 3;
                                                    } else if (GameLoop.accountType == 54) {
                                                        GameState.menu.selection[2] = 4;
                                                    }
                                                    GameState.menu.selection[0] = GameState.menu.selection[2];
                                                    refreshMenuItems();
                                                    break states;
                                                }
                                                if (selected2 == 5) {
                                                    GameLoop.screenState = 6;
                                                    final String[] title = {GameDisplay.splitStrings(GameLoop.resources.getString(7), '|')[5]};
                                                    GameState.menu.initLayout(12, title, null);
                                                    GameState.menu.setItems(GameDisplay.splitStrings(GameLoop.resources.getString(6), '|'), null);
                                                    GameState.menu.setLayout(2, 0, 0);
                                                    refreshMenuItems();
                                                    // Zones 10, 20 and 54 map to rows 0 to 2, and the
                                                    // confirm below writes them back the same way.
                                                    if (GameState.zoneType == 10) {
                                                        GameState.menu.selection[2] = 0;
                                                    } else if (GameState.zoneType == 20) {
                                                        GameState.menu.selection[2] = 1;
                                                    } else if (GameState.zoneType == 54) {
                                                        GameState.menu.selection[2] = 2;
                                                    }
                                                    GameState.menu.selection[0] = GameState.menu.selection[2];
                                                    refreshMenuItems();
                                                    break states;
                                                }
                                                if (selected2 == 2) {
                                                    GameLoop.screenState = 10;
                                                    final String[] title = {GameDisplay.splitStrings(GameLoop.resources.getString(7), '|')[2]};
                                                    GameState.menu.initLayout(12, title, null);
                                                    GameState.menu.setItems(GameDisplay.splitStrings(GameLoop.resources.getString(21), '|'), null);
                                                    // Only widths 240 and 320 have rows; any other width
                                                    // leaves the row unchanged.
                                                    if (GameLoop.screenWidth == 240) {
                                                        GameState.menu.selection[2] = 0;
                                                    } else if (GameLoop.screenWidth == 320) {
                                                        GameState.menu.selection[2] = 1;
                                                    }
                                                    GameState.menu.selection[0] = GameState.menu.selection[2];
                                                    refreshMenuItems();
                                                    break states;
                                                }
                                                if (selected2 == 3) {
                                                    GameLoop.screenState = 9;
                                                    final String[] title = {GameDisplay.splitStrings(GameLoop.resources.getString(7), '|')[3]};
                                                    GameState.menu.initLayout(12, title, null);
                                                    GameState.menu.setItems(GameDisplay.splitStrings(GameLoop.resources.getString(22), '|'), null);
                                                    // Heights 240, 280, 300, 320, 380, 400 and 480 map
                                                    // to rows 0 to 6.
                                                    if (GameLoop.screenHeight == 240) {
                                                        GameState.menu.selection[2] = 0;
                                                    } else if (GameLoop.screenHeight == 280) {
                                                        GameState.menu.selection[2] = 1;
                                                    } else if (GameLoop.screenHeight == 300) {
                                                        GameState.menu.selection[2] = 2;
                                                    } else if (GameLoop.screenHeight == 320) {
                                                        GameState.menu.selection[2] = 3;
                                                    } else if (GameLoop.screenHeight == 380) {
                                                        GameState.menu.selection[2] = 4;
                                                    } else if (GameLoop.screenHeight == 400) {
                                                        GameState.menu.selection[2] = 5;
                                                    } else if (GameLoop.screenHeight == 480) {
                                                        GameState.menu.selection[2] = 6;
                                                    }
                                                    GameState.menu.selection[0] = GameState.menu.selection[2];
                                                    refreshMenuItems();
                                                    break states;
                                                }
                                                if (selected2 == 4) {
                                                    GameLoop.screenState = 19;
                                                    final String[] title = {GameDisplay.splitStrings(GameLoop.resources.getString(7), '|')[4]};
                                                    GameState.menu.initLayout(12, title, null);
                                                    GameState.menu.setItems(GameDisplay.splitStrings(GameLoop.resources.getString(15), '|'), null);
                                                    // Row 0 is sound on and row 1 sound off.
                                                    if (GameState.soundEnabled) {
                                                        GameState.menu.selection[2] = 0;
                                                    } else {
                                                        GameState.menu.selection[2] = 1;
                                                    }
                                                    GameState.menu.selection[0] = GameState.menu.selection[2];
                                                    break states;
                                                }
                                                if (selected2 == 1) {
                                                    GameLoop.screenState = 20;
                                                    final String[] title = {GameDisplay.splitStrings(GameLoop.resources.getString(7), '|')[1]};
                                                    GameState.menu.initLayout(12, title, null);
                                                    GameState.menu.setItems(GameDisplay.splitStrings(GameLoop.resources.getString(24), '|'), null);
                                                    refreshMenuItems();
                                                    // Channels 0, 1 and 2 map to their own rows, and any
                                                    // other value to row 3.
                                                    if (GameLoop.channelType == 0) {
                                                        GameState.menu.selection[2] = 0;
                                                    } else if (GameLoop.channelType == 1) {
                                                        GameState.menu.selection[2] = 1;
                                                    } else if (GameLoop.channelType == 2) {
                                                        GameState.menu.selection[2] = 2;
                                                    } else {
                                                        GameState.menu.selection[2] = 3;
                                                    }
                                                    GameState.menu.selection[0] = GameState.menu.selection[2];
                                                    refreshMenuItems();
                                                    break states;
                                                }
                                                if (selected2 == 0) {
                                                    GameLoop.screenState = 7;
                                                    final String[] title = {GameDisplay.splitStrings(GameLoop.resources.getString(7), '|')[0]};
                                                    GameState.menu.initLayout(12, title, null);
                                                    GameState.menu.setItems(GameDisplay.splitStrings(GameLoop.resources.getString(10), '|'), null);
                                                    // The cursor is placed from the current platform,
                                                    // offset by 2, which the confirm below reverses.
                                                    GameState.menu.setLayout(2, Session.protocol - 2, Session.protocol);
                                                    refreshMenuItems();
                                                }
                                                break states;
                                            }
                                            // The back key breaks to the line after this switch,
                                            // which sets screenState 1 and so rebuilds the main
                                            // menu.
                                            if (isKeyPressed(-7)) {
                                                break;
                                            }
                                            break states;
                                        case 5:
                                        case 6:
                                        case 7:
                                        case 9:
                                        case 10:
                                        case 19:
                                        case 20:
                                            GameState.menu.handleAction();
                                            // A confirmed row is written straight into its
                                            // setting. Only the back key saves L_SYS and returns
                                            // to the options list.
                                            if (MenuRenderer.confirmed) {
                                                int row = (byte) GameState.menu.getSelected(2);
                                                GameState.menu.selection[0] = row;
                                                if (GameLoop.screenState == 5) {
                                                    if (row == 0) {
                                                        GameLoop.accountType = 0;
                                                    } else if (row == 1) {
                                                        GameLoop.accountType = 2;
                                                    } else if (row == 2) {
                                                        GameLoop.accountType = 6;
                                                    } else if (row == 3) {
                                                        GameLoop.accountType = 10;
                                                    } else if (row == 4) {
                                                        GameLoop.accountType = 54;
                                                    }
                                                } else if (GameLoop.screenState == 6) {
                                                    if (row == 0) {
                                                        GameState.zoneType = 10;
                                                    } else if (row == 1) {
                                                        GameState.zoneType = 20;
                                                    } else if (row == 2) {
                                                        GameState.zoneType = 54;
                                                    }
                                                } else if (GameLoop.screenState == 10) {
                                                    if (row == 0) {
                                                        GameLoop.screenWidth = 240;
                                                    } else if (row == 1) {
                                                        GameLoop.screenWidth = 320;
                                                    }
                                                } else if (GameLoop.screenState == 9) {
                                                    if (row == 0) {
                                                        GameLoop.screenHeight = 240;
                                                        // contentTop is kept 28 pixels above each height,
                                                        // for example 480 and 452.
                                                        GameLoop.contentTop = 212;
                                                    } else if (row == 1) {
                                                        GameLoop.screenHeight = 280;
                                                        GameLoop.contentTop = 252;
                                                    } else if (row == 2) {
                                                        GameLoop.screenHeight = 300;
                                                        GameLoop.contentTop = 272;
                                                    } else if (row == 3) {
                                                        GameLoop.screenHeight = 320;
                                                        GameLoop.contentTop = 292;
                                                    } else if (row == 4) {
                                                        GameLoop.screenHeight = 380;
                                                        GameLoop.contentTop = 352;
                                                    } else if (row == 5) {
                                                        GameLoop.screenHeight = 400;
                                                        GameLoop.contentTop = 372;
                                                    } else if (row == 6) {
                                                        GameLoop.screenHeight = 480;
                                                        GameLoop.contentTop = 452;
                                                    }
                                                } else if (GameLoop.screenState == 19) {
                                                    if (row == 0) {
                                                        GameState.soundEnabled = true;
                                                    } else {
                                                        GameState.soundEnabled = false;
                                                    }
                                                } else if (GameLoop.screenState == 20) {
                                                    if (row == 0) {
                                                        GameLoop.channelType = 0;
                                                    } else if (row == 1) {
                                                        GameLoop.channelType = 1;
                                                    } else if (row == 2) {
                                                        GameLoop.channelType = 2;
                                                    } else {
                                                        GameLoop.channelType = 3;
                                                    }
                                                } else if (GameLoop.screenState == 7) {
                                                    // Row 0 is platform 2, row 1 platform 3, and so on.
                                                    // defaultProtocol keeps the choice for the next start.
                                                    row += 2;
                                                    GameLoop.defaultProtocol = Session.protocol = (byte) row;
                                                }
                                                break states;
                                            }
                                            // Zone changes are applied before leaving; the options
                                            // list then reopens and the settings record is saved.
                                            if (isKeyPressed(-7)) {
                                                if (GameLoop.screenState == 6) {
                                                    GameState.applySettings();
                                                }
                                                enterCharacterMenu();
                                                saveRecord(2);
                                            }
                                            break states;
                                        case 8:
                                            Session.poll();
                                            break states;
                                        case 90:
                                            // screenState 90 asks for the server again once 30 s
                                            // pass without input.
                                            if (GameLoop.frameTime - GameState.lastInputTime > 30000) {
                                                Session.requestServer();
                                            }
                                            break states;
                                        case 91:
                                            // screenState 91 waits for -7, -6 or the centre key,
                                            // then falls through to the main-menu reset below.
                                            if (!isKeyPressed(-7) && !isKeyPressed(-6) && !isKeyPressed(-8)) {
                                                break states;
                                            }
                                            break;
                                        default:
                                            break states;
                                    }
                                    GameLoop.screenState = 1;
                                    break;
                                case 3:
                                    // Play state: a raw key in pendingKey takes precedence over
                                    // pendingAction, and the game frame updates on every tick
                                    // either way.
                                    if (GameLoop.pendingKey == 0) {
                                        if (GameLoop.pendingAction != -1) {
                                            GameState.handleAction(GameLoop.pendingAction);
                                        }
                                    } else {
                                        GameState.handleAction(GameLoop.pendingKey);
                                    }
                                    GameState.updateFrame();
                                    break;
                                case 4:
                                    switch (GameLoop.screenState) {
                                        case 1:
                                            // After a failed or stalled login, -6 retries through
                                            // screenState 2, and -7 returns to the line menu if
                                            // one is loaded, or to the main menu otherwise. After
                                            // 50 s without input the lost-connection box is shown.
                                            if (isKeyPressed(-6)) {
                                                GameLoop.screenState = 2;
                                            } else if (isKeyPressed(-7)) {
                                                if (GameState.menuTexts == null && GameState.menuValues == null) {
                                                    openMainMenu();
                                                } else {
                                                    enterMenu();
                                                }
                                            }
                                            if (GameLoop.frameTime - GameState.lastInputTime > 50000) {
                                                GameLoop.screenState = 9;
                                            }
                                            break;
                                        case 2:
                                            // screenState is set first, so the login is sent once
                                            // and not on every frame.
                                            GameLoop.screenState = 0;
                                            GameLoop.selectedServer = null;
                                            performLogin(GameLoop.loginMode);
                                            break;
                                        case 8:
                                            // Connection hint: -6 opens the platform choice in the
                                            // options state. -7 drops the buffers and the session
                                            // and returns to the main menu.
                                            if (isKeyPressed(-6)) {
                                                // The state is assigned directly, without setState,
                                                // so the touch reset and the default screenState are
                                                // skipped.
                                                GameLoop.state = 2;
                                                GameLoop.screenState = 7;
                                                final String[] title = {GameDisplay.splitStrings(GameLoop.resources.getString(7), '|')[0]};
                                                GameState.menu.initLayout(12, title, null);
                                                GameState.menu.setItems(GameDisplay.splitStrings(GameLoop.resources.getString(10), '|'), null);
                                                GameState.menu.setLayout(2, Session.protocol - 2, Session.protocol - 2);
                                                refreshMenuItems();
                                                break;
                                            }
                                            if (isKeyPressed(-7)) {
                                                MessageHandler.clearBuffers();
                                                GameState.closeDialog();
                                                Session.reset();
                                                setState((byte) 2);
                                            }
                                            break;
                                        case 9:
                                            // Lost connection: -7, -6 or '0' leaves for the main
                                            // menu.
                                            if (!isKeyPressed(-7) && !isKeyPressed(-6) && !isKeyPressed(48)) {
                                                break;
                                            }
                                            MessageHandler.clearBuffers();
                                            GameState.closeDialog();
                                            Session.reset();
                                            setState((byte) 2);
                                            break;
                                        default:
                                            // Waiting for the reply: after 30 s without input the
                                            // connection is dropped and the lost-connection box is
                                            // shown.
                                            GameState.tickCounter = (++GameState.tickCounter & 0x7FFFFFFF);
                                            if (GameLoop.frameTime - GameState.lastInputTime > 30000) {
                                                GameLoop.screenState = 9;
                                                MessageHandler.clearBuffers();
                                                Session.reset();
                                            }
                                            break;
                                    }
                                    break;
                                case 5:
                                case 6:
                                    GameState.menu.handleAction();
                                    // The text pages close on either confirm or close.
                                    if (!MenuRenderer.closeRequested && !MenuRenderer.confirmed) {
                                        break;
                                    }
                                    setState((byte) 2);
                                    break;
                                case 7:
                                    switch (GameLoop.screenState) {
                                        // Line list: -7 in mode 3 restores the platform and
                                        // returns to the main menu; in other modes it rebuilds the
                                        // list.
                                        case 1: {
                                            GameState.menu.handleAction();
                                            if (!MenuRenderer.confirmed && !isKeyPressed(-6)) {
                                                if (isKeyPressed(-7)) {
                                                    if (GameLoop.serverListMode == 3) {
                                                        Session.protocol = GameLoop.defaultProtocol;
                                                        setState((byte) 2);
                                                        break;
                                                    }
                                                    sendServerRequest();
                                                }
                                                break;
                                            }
                                            // An answer starting with "exit" leaves the list.
                                            if (GameState.menu.getAnswer().startsWith("exit")) {
                                                Session.protocol = GameLoop.defaultProtocol;
                                                setState((byte) 2);
                                                break states;
                                            }
                                            final int selected = GameState.menu.getSelected(2);
                                            // In mode 1 answers are server keys. A reply cached
                                            // under the key plus the account, for example "7" and
                                            // "abc" as "7abc", is replayed split on '&'; otherwise
                                            // screenState 3 logs in.
                                            if (GameLoop.serverListMode == 1) {
                                                GameLoop.serverKey = GameState.menu.getAnswer();
                                                final String cacheKey = GameLoop.serverKey + GameLoop.account;
                                                if (GameDisplay.serverCache.containsKey(cacheKey)) {
                                                    final String cached = (String) GameDisplay.serverCache.get(cacheKey);
                                                    CommandBuffer.parse(GameDisplay.splitStrings(cached, '&'));
                                                } else {
                                                    GameLoop.screenState = 3;
                                                }
                                            } else if (GameLoop.serverListMode == 2) {
                                                // In mode 2 answers are role names: the trimmed name
                                                // becomes the server name, the role list is rebuilt
                                                // and the server is requested.
                                                Session.serverName = (GameLoop.nickname = GameState.menu.getAnswer()).trim();
                                                handleSelection(0, 0, 0);
                                                Session.requestServer();
                                            } else {
                                                // In other modes the line name is looked up first,
                                                // then the name plus the account. With no real
                                                // account and no registration, dialog 2 opens
                                                // instead.
                                                final String serverName = GameState.menu.getAnswer();
                                                Session.serverName = serverName;
                                                if (GameDisplay.serverCache.containsKey(serverName)) {
                                                    final String cached = (String) GameDisplay.serverCache.get(serverName);
                                                    CommandBuffer.parse(GameDisplay.splitStrings(cached, '&'));
                                                } else {
                                                    final String accountKey = serverName + GameLoop.account;
                                                    if (!GameLoop.account.equals("*") && !GameLoop.account.equals("") || MenuRenderer.registered) {
                                                        if (GameDisplay.serverCache.containsKey(accountKey)) {
                                                            final String cached = (String) GameDisplay.serverCache.get(accountKey);
                                                            CommandBuffer.parse(GameDisplay.splitStrings(cached, '&'));
                                                        } else {
                                                            GameLoop.screenState = 3;
                                                        }
                                                    } else {
                                                        GameMidlet.openDialog((byte) 2, null);
                                                    }
                                                }
                                            }
                                            // The list index also picks a server marker to connect
                                            // to, when one exists at that index.
                                            if (MessageHandler.serverMarkers != null && selected < MessageHandler.serverMarkers.length) {
                                                Session.connect(MessageHandler.serverMarkers[selected], Session.proxyList);
                                            }
                                            break;
                                        }
                                        // Role list: -6 moves focus to the action column, and -7
                                        // moves it back or leaves for the line list. A confirmed
                                        // action is recognised by the end of its text.
                                        case 2:
                                            GameState.menu.handleAction();
                                            if (isKeyPressed(-6) && GameState.menu.focusArea != 1) {
                                                handleSelection(1, GameState.menu.getSelected(0), 0);
                                                break;
                                            }
                                            if (isKeyPressed(-7)) {
                                                if (GameState.menu.focusArea == 1) {
                                                    GameState.menu.focusArea = 0;
                                                    break;
                                                }
                                                enterMenu();
                                                break;
                                            }
                                            if (MenuRenderer.confirmed) {
                                                handleSelection(0, GameState.menu.getSelected(0), GameState.menu.getSelected(1));
                                                final String baseName = GameState.menu.getBaseName(1);
                                                if (baseName.endsWith("\u8fdb\u5165")) {
                                                    GameLoop.screenState = 3;
                                                    if (GameLoop.serverListMode == 2) {
                                                        GameLoop.userName = GameState.menu.getBaseName(0);
                                                    }
                                                    // The login mode becomes 4 unless it is 0 or 9,
                                                    // which are kept.
                                                    if (GameLoop.loginMode != 0 && GameLoop.loginMode != 9) {
                                                        GameLoop.loginMode = 4;
                                                    }
                                                    break;
                                                }
                                                // This action asks for confirmation in screenState
                                                // 4.
                                                if (baseName.endsWith("\u5220\u9664")) {
                                                    GameLoop.screenState = 4;
                                                    break;
                                                }
                                                // This action opens the creation layout in
                                                // screenState 6.
                                                if (baseName.endsWith("\u521b\u5efa")) {
                                                    GameState.menu.initLayout(22, null, null);
                                                    GameLoop.screenState = 6;
                                                    break;
                                                }
                                                if (baseName.endsWith("\u9000\u51fa")) {
                                                    setState((byte) 2);
                                                    break states;
                                                }
                                            }
                                            break;
                                        // Sends the login and waits in screenState 0, which has no
                                        // branch of its own, so the 30 s timeout below applies.
                                        case 3:
                                            GameLoop.screenState = 0;
                                            performLogin(GameLoop.loginMode);
                                            break;
                                        case 4:
                                            // Confirming logs in with mode 3 for the selected
                                            // role; -7 returns to the role list with focus on the
                                            // actions.
                                            if (isKeyPressed(-6)) {
                                                GameLoop.loginMode = 3;
                                                GameLoop.screenState = 3;
                                                GameLoop.userName = GameState.menu.getBaseName(0);
                                                break;
                                            }
                                            if (isKeyPressed(-7)) {
                                                GameLoop.screenState = 2;
                                                handleSelection(1, GameState.menu.getSelected(0), 0);
                                            }
                                            break;
                                        case 6:
                                            // Creation: close goes back to the line list, and
                                            // confirm sets mode 2 and opens dialog 1.
                                            GameState.menu.handleAction();
                                            if (MenuRenderer.closeRequested) {
                                                enterMenu();
                                                break;
                                            }
                                            if (MenuRenderer.confirmed) {
                                                GameLoop.loginMode = 2;
                                                GameMidlet.openDialog((byte) 1, null);
                                            }
                                            break;
                                        case 9:
                                            if (!isKeyPressed(-7) && !isKeyPressed(-6) && !isKeyPressed(48)) {
                                                break;
                                            }
                                            GameLoop.screenState = 1;
                                            break;
                                        default:
                                            // Any other step times out after 30 s: the session is
                                            // reset, the server is requested again and the main
                                            // menu is shown.
                                            if (GameLoop.frameTime - GameState.lastInputTime > 30000) {
                                                MessageHandler.clearBuffers();
                                                Session.reset();
                                                Session.requestServer();
                                                setState((byte) 2);
                                            }
                                            break;
                                    }
                                    GameState.tickCounter = (++GameState.tickCounter & 0x7FFFFFFF);
                                    break;
                                case 8:
                                    GameLoop.loginPage.handleInput();
                                    // The confirmed flag is cleared after the request, so the
                                    // request is sent once.
                                    if (GameLoop.loginPage.confirmed) {
                                        GameLoop.guestMode = false;
                                        sendServerRequest();
                                        GameLoop.loginPage.confirmed = false;
                                        break;
                                    }
                                    if (GameLoop.loginPage.cancelled) {
                                        setState((byte) 2);
                                    }
                                    break;
                                case 9:
                                    GameState.tickCounter = (++GameState.tickCounter & 0x7F);
                                    GameState.menu.handleAction();
                                    break;
                                default:
                                    break;
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        // Cleared after every update that completes, so each action counts once;
                        // taps found by the draw below become the next frame's action.
                        GameLoop.pendingAction = -1;
                    }
                    // Drawing goes to the back buffer under the full-scale matrix, and the buffer
                    // is then copied to the locked surface canvas. The canvas is posted in finally
                    // whenever it was locked.
                    if (GameLoop.drawEnabled && GameLoop.surfaceHolder != null) {
                        try {
                            canvas = GameLoop.surfaceHolder.lockCanvas();
                            if (canvas != null) {
                                this.backCanvas.setMatrix(GameLoop.fullScaleMatrix);
                                GameView.drawFrame(this.backCanvas);
                                canvas.drawBitmap(this.backBuffer, 0.0f, 0.0f, null);
                            }
                        } finally {
                            if (canvas != null) {
                                GameLoop.surfaceHolder.unlockCanvasAndPost(canvas);
                            }
                        }
                    }
                }
                // Aim for one frame every 80 ms.
                long timeDiff = startTime + 80L - System.currentTimeMillis();
                // Example: a frame that took 30 ms sleeps 50 ms; one that took 95 ms gets -15 and
                // sleeps 10 ms instead.
                if (timeDiff < 1L) {
                    timeDiff = 10L;
                }
                Thread.sleep(timeDiff);
            }
            // Clearing loopThread lets attachSurface start a new loop later.
            GameLoop.loopThread = null;
            // GameMidlet.requestExit (the quit dialog's 是, once the world is left) ends the game.
            if (GameLoop.exitRequested) {
                GameMidlet.activity.finish();
            }
        } catch (Exception ex6) {
            // A loop ended by an exception (a surface gone while a frame unlocks it) is dead too.
            GameLoop.loopThread = null;
            ex6.printStackTrace();
        }
    }
}
