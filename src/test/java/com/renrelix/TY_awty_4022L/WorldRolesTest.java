package com.renrelix.TY_awty_4022L;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.widget.EditText;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Issue 20: another account's role (路人甲) beside hero1, and what its role menu and the lists
 * (team, friends, messages) do with it: talk, team, friends, profile, money, gift, its stall, and
 * the corpse actions once it has fallen. The methods go on from each other.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldRolesTest extends InWorld {
    @Before
    public void enter() throws Exception {
        if (host == null) {
            startOnce();
            game.enterWorld("bob1", "路人甲", 140, 140);
        }
    }

    /** Back to the map, then a tap on 路人甲 where it stands: its role menu. */
    private static void roleMenu() {
        close();
        assertTrue("C=62 role", host.until(() -> slot() >= 0 && GameState.roles[slot()].x == 140, 5000));
        RoleSprite bob = GameState.roles[slot()];
        int x = (bob.x - GameState.cameraX) * DisplayUtil.getScreenWidth() / ScreenSize.panelWidth;
        int y = (bob.y - GameState.cameraY - 30) * DisplayUtil.getScreenHeight() / ScreenSize.panelHeight;
        host.touch(MotionEvent.ACTION_DOWN, x, y);
        assertTrue("role menu", host.until(() -> GameState.screenMode == 5, 2000));
        host.touch(MotionEvent.ACTION_UP, x, y);
        host.run(300);
    }

    /** Moves down and right in a menu, then confirms. */
    private static void pick(int down, int right) {
        for (int i = 0; i < down; i++) {
            host.key(20);
        }
        for (int i = 0; i < right; i++) {
            host.key(22);
        }
        host.key(23);
        host.run(300);
    }

    private static void close() {
        for (int i = 0; i < 5 && GameState.screenMode != 1; i++) {
            host.key(2);
            host.run(300);
        }
    }

    /** Whether the screen shows black at (x, y) of the game's screen (as fullScaleMatrix draws it). */
    private static boolean black(int x, int y) {
        int px = x * DisplayUtil.getScreenWidth() / ScreenSize.screenWidth;
        int py = y * DisplayUtil.getScreenHeight() / ScreenSize.screenHeight;
        return (host.pixels()[py * host.width + px] & 0xFFFFFF) == 0;
    }

    private static int slot() {
        for (int i = 0; i < GameState.roles.length; i++) {
            if (GameState.roles[i] != null && "路人甲".equals(GameState.roles[i].text)) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void a_talkOnTheRoleMenuTargetsTheRole() {
        roleMenu();
        pick(0, 0);
        assertTrue(host.until(() -> DialogController.dialogView != null && GameHost.dialogView("userEditText") != null
                && DialogController.dialogView.getParent() == GameMidlet.layout, 3000));
        assertEquals("路人甲", ((EditText) GameHost.dialogView("userEditText")).getText().toString());
        // Its symbol grid, and back without a symbol.
        GameHost.dialogView("cE_btn").performClick();
        assertTrue(host.until(() -> GameState.screenMode == 31, 3000));
        host.key(2);
        assertTrue(host.until(() -> DialogController.dialogView.isShown(), 3000));
        ((EditText) GameHost.dialogView("messageEditText")).setText("hi");
        GameHost.dialogView("cL_btn").performClick();
        assertTrue(host.until(() -> World.received("Cchat 0 路人甲 2 hi"), 3000));
    }

    /** Main menu page 1, an item by its digit (Android key code). */
    private static void mainMenu(int digitKey) {
        close();
        host.key(1);
        assertTrue(host.until(() -> MenuRenderer.mode == 4 && GameState.subState == 1, 2000));
        host.key(digitKey);
        host.run(800);
    }

    @Test
    public void b_teamFromTheRoleMenuAndTheTeamListsActions() {
        close();
        roleMenu();
        pick(2, 0);
        assertTrue(host.until(() -> World.received("Cteam 0 invite 路人甲"), 3000));
        assertTrue(host.until(() -> GameState.itemLabels != null && GameState.itemLabels.length == 2, 3000));
        assertTrue(GameState.inTeam);
        // The team panel: hero1 leads; on 路人甲's row, 踢出 (the seventh action).
        mainMenu(16);
        assertTrue(host.until(() -> MenuRenderer.mode == 18, 2000));
        assertEquals("hero1/1/男无职业/队长", GameState.menu.getItem(2));
        host.key(20);
        assertTrue(GameState.menu.getItem(2).startsWith("路人甲/1/"));
        host.key(23);
        pick(6, 0);
        assertTrue(host.until(() -> World.received("Cteam 0 kick 路人甲"), 3000));
        assertTrue(host.until(() -> GameState.itemLabels.length == 1, 3000));
        // 离队 (the fifth) on its own row: C=18 SC, out of the team.
        mainMenu(16);
        host.key(23);
        pick(4, 0);
        assertTrue(host.until(() -> World.received("Cteam 0 leave"), 3000));
        assertTrue(host.until(() -> !GameState.inTeam, 3000));
    }

    @Test
    public void ba_aRoleLeftInTheTeamHasTheRoleMenuOnceTheTeamEnds() {
        roleMenu();
        pick(2, 0);
        assertTrue(host.until(() -> GameState.inTeam, 3000));
        // 离队 on the member's menu (the sixth): C=18 SC, and 路人甲's menu is no member's.
        roleMenu();
        pick(1, 2);
        assertTrue(host.until(() -> !GameState.inTeam, 3000));
        roleMenu();
        host.key(22);
        host.key(22);
        assertEquals("3档案", GameState.menu.getItem(1));
    }

    @Test
    public void c_friendsFromTheRoleMenuAndDelete() {
        roleMenu();
        pick(0, 1);
        assertTrue(host.until(() -> World.received("Cfriend 0 add 路人甲"), 3000));
        // C=40 T=6 opens the friends list.
        assertTrue(host.until(() -> MenuRenderer.mode == 18 && GameState.menuId == 6, 3000));
        assertEquals("路人甲 1级", GameState.menu.getItem(2));
        // 删除 (the third): the list comes back without it.
        host.key(23);
        pick(2, 0);
        assertTrue(host.until(() -> World.received("Cfriend 0 del 路人甲"), 3000));
        assertTrue(host.until(() -> !GameState.menu.getItem(2).contains("路人甲"), 3000));
        assertEquals(6, GameState.menuId);
    }

    @Test
    public void d_giveMoneyAsksTheAmount() {
        roleMenu();
        pick(1, 1);
        assertNotNull(GameState.countEntry);
        // Its frame over the world (the scene's clip hid all but its field): black under the field.
        assertTrue(host.until(() -> black(GameLoop.screenWidth >> 1, 52 + 3 * GameDisplay.lineHeight), 2000));
        // Its 1 taken away, an empty amount is not confirmed.
        host.key(21);
        host.run(200);
        assertEquals(0, GameState.countEntry.firstInput.buffer.length());
        host.key(23);
        host.run(300);
        assertNotNull(GameState.countEntry);
        assertFalse(World.received("Cmoney"));
        host.key(12);
        host.key(7);
        host.key(23);
        assertTrue(host.until(() -> World.received("Cmoney 0 give 路人甲 50"), 3000));
        assertTrue(host.until(() -> GameState.countEntry == null, 1000));
        assertTrue(host.until(() -> GameState.copper == 950, 3000));
    }

    @Test
    public void e_giftSendsTheChosenItem() {
        // The bag came with the entry (never opened here): 赠物 and the page's confirm on its first cell.
        assertTrue(host.until(() -> GameState.slotMaps[0].size() == 2, 3000));
        roleMenu();
        pick(1, 2);
        assertTrue(host.until(() -> GameState.screenMode == 12 && MenuRenderer.mode == 5, 2000));
        String key = GameState.menu.getAnswer();
        // The first confirm opens its (empty) action row, the second gives.
        host.key(23);
        host.key(23);
        assertTrue(host.until(() -> World.received("Cgift 0 item 路人甲 " + key), 3000));
        assertTrue(host.until(() -> ((Short) GameState.slotMaps[0].get(key)) >> 7 == 4, 3000));
    }

    @Test
    public void f_talkFromAMessageRowTakesItsChannel() {
        close();
        game.pushes.add("C=20=N=路人甲=CT=@7[好友]路人甲:hello=MD=0=ID=0");
        assertTrue(host.until(() -> java.util.Arrays.asList(MessageHandler.messageTexts[0]).contains("@7[好友]路人甲:hello"), 3000));
        mainMenu(7);
        assertTrue("mode " + MenuRenderer.mode + " screen " + GameState.screenMode, host.until(() -> MenuRenderer.mode == 8, 2000));
        assertEquals("@7[好友]路人甲:hello", GameState.menu.getItem(2));
        DialogController.selectedChannel = 0;
        host.key(23);
        pick(0, 0);
        assertTrue(host.until(() -> GameHost.dialogView("userEditText") != null
                && DialogController.dialogView.getParent() == GameMidlet.layout, 3000));
        assertEquals("路人甲", ((EditText) GameHost.dialogView("userEditText")).getText().toString());
        assertEquals(1, DialogController.selectedChannel);
        // An empty message is refused and the dialog stays.
        GameHost.dialogView("cL_btn").performClick();
        host.run(300);
        assertEquals("内容不能为空", ChatDialogTest.alertText());
        GameHost.dialogView("cW_btn").performClick();
        host.run(500);
        // 档案 (the second): the speaker's profile C=29 over the list, until the right soft key.
        mainMenu(7);
        host.key(23);
        pick(1, 0);
        assertTrue(host.until(() -> World.received("Clook 0 info 路人甲"), 3000));
        assertTrue(host.until(() -> GameState.menu.focusArea == 3, 3000));
        assertEquals("路人甲", GameState.hintLines[0]);
        host.key(2);
        host.run(300);
        assertEquals(2, GameState.menu.focusArea);
    }

    @Test
    public void fa_theRoleMenusProfileShowsOverItUntilTheRightSoftKey() {
        // 佩戴 (the fourth): C=29's lines in their black frame over the role menu.
        roleMenu();
        pick(1, 0);
        assertTrue(host.until(() -> World.received("Clook 0 equip 路人甲") && GameState.menu.focusArea == 3, 3000));
        assertTrue(host.until(() -> black(42 + GameDisplay.glyphWidth * 10, 50 + GameDisplay.lineHeight * 3 / 2), 2000));
        // The right soft key closes them, the role menu stays.
        host.key(2);
        host.run(300);
        assertEquals(5, GameState.screenMode);
        assertFalse(GameState.menu.focusArea == 3);
    }

    @Test
    public void g_aShowcaseLineShowsItsItem() {
        // hero1's own showcase of its first bag item (kind 15 as the bag's chosen cell opens it),
        // then the line the stand-in echoes, with the item's key, 看展示 (the eighth).
        close();
        GameState.targetName = null;
        DialogController.selectedChannel = 0;
        GameState.itemCursor.set(0, "1001");
        GameMidlet.openDialog((byte) 15, null);
        assertTrue(host.until(() -> GameHost.dialogView("cL_btn") != null
                && DialogController.dialogView.getParent() == GameMidlet.layout, 3000));
        ((EditText) GameHost.dialogView("messageEditText")).setText("look");
        GameHost.dialogView("cL_btn").performClick();
        assertTrue(host.until(() -> World.received("Cchat1 0 -1 2 look@0[展示:"), 3000));
        assertTrue(host.until(() -> java.util.Arrays.asList(MessageHandler.messageExtras[0]).contains("1001")
                && GameState.screenMode == 1, 3000));
        host.run(500);
        GameState.itemCursor.set(0, "1002");
        mainMenu(7);
        assertTrue(host.until(() -> MenuRenderer.mode == 8, 2000));
        assertEquals("1001", GameState.menu.getText());
        host.key(23);
        pick(7, 0);
        assertTrue(host.until(() -> GameHost.dialogView("messageTextView") != null
                && DialogController.dialogView.getParent() == GameMidlet.layout, 3000));
        assertEquals("1001", GameState.itemCursor.itemKey());
        assertTrue(((android.widget.TextView) GameHost.dialogView("messageTextView")).getText().toString().startsWith("消息展示:"));
        GameHost.dialogView("cW_btn").performClick();
        host.run(500);
    }

    @Test
    public void h_anAmountAboveTheMoneyIsRefused() {
        roleMenu();
        pick(1, 1);
        for (int key : new int[]{16, 16, 16, 16, 23}) {
            host.key(key);
        }
        assertTrue(host.until(() -> World.received("Cmoney 0 give 路人甲 19999"), 3000));
        assertTrue(host.until(() -> "金币不足".equals(GameState.toastText), 3000));
        assertEquals(950, GameState.copper);
    }

    @Test
    public void i_buyAsksForItsStall() {
        roleMenu();
        pick(2, 1);
        assertTrue(host.until(() -> World.received("Cstall 0 list 路人甲"), 3000));
        // The stall list (C=40 T=5) opens the stall panel.
        assertTrue(host.until(() -> GameState.menuId == 5 && MenuRenderer.mode == 11, 3000));
    }

    @Test
    public void j_aFallenRolesMenuHasTheCorpseActionsAndDoneClosesIt() {
        close();
        game.pushes.add("C=34=O=" + GameState.roles[slot()].label + "=AN=18");
        assertTrue(host.until(() -> GameState.roles[slot()].hp <= 0, 3000));
        roleMenu();
        assertTrue(GameState.menu.getItem(1).endsWith("援救"));
        pick(0, 0);
        assertTrue(host.until(() -> World.received("Ccorpse 0 rescue 路人甲"), 3000));
        assertTrue(host.until(() -> GameState.screenMode == 1, 3000));
    }
}
