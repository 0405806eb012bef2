/*
 * Drives one login into the world through the NPC, dialog, travel, quick bar, death and quit
 * flows. Each test starts from the screen and game state the previous test left. The tests
 * therefore depend on JUnit's name order, in which aa_ runs between a_ and b_. talk() and
 * openWorldMap() open the screens several tests start from. The last tests, from k_ on, need the
 * quit to have reached the title so that the account page and a second login can be reached from
 * there.
 */
package com.renrelix.TY_awty_4022L;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Issue 22 from one entry into the world, the methods going on from each other: the NPC's option
 * sent for it and its lines over it, its scripted move (C=41 MOVE), a C=28 dialog laid out and
 * answered (it takes the player out of the village), world map travel from there and its refusal
 * (the map opened again by the HUD's round button, '#'), the quick bar's task and mount keys, dying
 * and coming back, and quitting back to the title; there the account page shows the role as the
 * quit kept it, and the next login asks for the role list again (issue 27).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldNpcTest extends InWorld {
    @Before
    public void enter() throws Exception {
        startOnce();
    }

    /** The centre key targets the NPC (村长), unless it is the target still, and opens its menu. */
    private static void talk() {
        // A first centre press only selects the NPC; if the NPC is still targeted from an earlier
        // test, that press would open the menu and the second press below would pick an option
        // instead.
        if (GameState.pendingTarget != 1) {
            host.key(23);
            assertTrue(host.until(() -> GameState.pendingTarget == 1, 2000));
            host.run(300);
        }
        // With the target set, the next centre press opens the NPC menu (screen mode 4); the 300
        // ms run after it lets the menu finish opening before the caller's keys.
        host.key(23);
        assertTrue("NPC menu", host.until(() -> GameState.screenMode == 4, 2000));
        host.run(300);
    }

    @Test
    public void a_anNpcOptionIsSentForItAndItsLinesShowOverIt() {
        talk();
        host.key(23);                                  // [1] 打听
        assertTrue(host.until(() -> StandIn.last(game, "Cnpc 0 1 ask") != null, 3000));
        MessageBubble npc = GameState.bubbles[0];
        assertTrue(host.until(() -> npc.lines != null && npc.lines[0].startsWith("村外野狗成群") && npc.timer > 0, 3000));
        assertEquals(1, GameState.screenMode);
    }

    @Test
    public void aa_theScrollDownArrowStopsAtTheLastOption() {
        // Opens the same two-option menu that a_ closed by answering its first option.
        talk();
        // The arrow's corner, twice: the second option ([2] 出村) is the last; the text is no option.
        float x = 215 * host.width / (float) GameLoop.screenWidth;
        // The point (215, 300) is given in the game's screen units and scaled to host pixels; for
        // example, a host twice the game's width taps at x 430.
        float y = 300 * host.height / (float) GameLoop.screenHeight;
        host.tap(x, y);
        host.tap(x, y);
        host.run(300);
        // Selection index 1 is the second option: the two taps stop there instead of moving onto
        // the text line.
        assertEquals(1, GameState.menu.selection[2]);
        // Closes the menu with no option sent, so c_ opens it afresh.
        host.key(2);
        assertTrue(host.until(() -> GameState.screenMode == 1, 2000));
    }

    @Test
    public void b_aMoveWalksTheNpcThereAndItSaysItsText() {
        MessageBubble npc = GameState.bubbles[0];
        // The wait also needs moveList to be empty, so the NPC has finished its steps and is not
        // merely passing x 150.
        game.pushes.add("C=41=ID=1=MOVE=150|80|0|0|到这边来");
        assertTrue(host.until(() -> npc.left == 150 && GameState.moveList.isEmpty(), 4000));
        assertEquals("到这边来", npc.lines[0]);
        assertTrue(npc.timer > 0);
    }

    @Test
    public void c_aServerDialogIsLaidOutAndAnswered() {
        talk();
        // Picks the second option, [2] 出村; the server answers with a C=28 dialog, checked as
        // screen mode 7.
        host.key(9);                                   // [2] 出村
        assertTrue(host.until(() -> StandIn.last(game, "Cnpc 0 1 leave") != null, 3000));
        assertTrue("dialog", host.until(() -> GameState.screenMode == 7 && GameState.subState == 0, 3000));
        assertEquals(2, MenuRenderer.mode);
        // Row 0 holds the question and row 2 the first answer, labelled [1].
        assertEquals("出了村就是桃源径，要出村吗？", GameState.menu.getItem(0));
        assertEquals("[1] 出村", GameState.menu.getItem(2));
        host.key(23);
        assertTrue(host.until(() -> StandIn.last(game, "Cnpc 0 1 go") != null, 3000));
        // loadMode back at 0 means the new map has finished loading; the 8 s limit leaves time for
        // the map change.
        assertTrue("moved", host.until(() -> "桃源径".equals(GameState.mapName) && GameState.canTeleport
                && GameState.loadMode == 0 && GameState.screenMode == 1, 8000));
    }

    /** Main menu page 1, item 5: the world map. */
    private static void openWorldMap() {
        host.key(1);
        assertTrue(host.until(() -> GameState.screenMode == 3 && GameState.subState == 1, 2000));
        host.key(12);
        assertTrue(host.until(() -> MenuRenderer.mode == 20, 2000));
    }

    @Test
    public void d_travelGoesFromAPlaceThatAllowsItAndIsRefusedWhereItIsNot() {
        openWorldMap();
        // shopIds[0] holds the player's own place while the world map is open; "0" is the entry
        // the map opens on.
        assertEquals("the place the player is on", "0", GameState.shopIds[0]);
        host.key(22);                                  // 桃源村
        host.key(23);
        assertTrue(host.until(() -> StandIn.last(game, "Cchangeroom 0 world_lu_tyc") != null, 3000));
        assertTrue("moved", host.until(() -> "桃源村".equals(GameState.mapName) && GameState.loadMode == 0
                && GameState.screenMode == 1, 8000));
        // The server closes travel on this map (C=37 CS).
        game.pushes.add("C=37=CS=1");
        assertTrue(host.until(() -> !GameState.canTeleport, 3000));
        // Clearing the log means the assertNull below sees only what was sent after travel was
        // closed.
        game.received.clear();
        host.key(18);                                  // '#', the HUD's round button
        assertTrue(host.until(() -> MenuRenderer.mode == 20, 2000));
        host.key(22);
        host.key(23);
        assertTrue(host.until(() -> World.shown("本地图不能使用世界传送"), 2000));
        assertNull(StandIn.last(game, "Cchangeroom"));
    }

    @Test
    public void e_theTaskKeyWalksToTheTaskPoint() {
        // Up to four right-soft-key presses close anything earlier tests left open, stopping once
        // the map (mode 1) is back.
        for (int i = 0; i < 4 && GameState.screenMode != 1; i++) {
            host.key(2);
            host.run(300);
        }
        host.key(2);
        assertTrue(host.until(() -> GameState.screenMode == 3 && GameState.subState == 2, 2000));
        host.key(15);                                  // 快捷
        assertTrue(host.until(() -> MenuRenderer.mode == 25, 2000));
        host.key(20);
        host.key(20);
        host.key(20);
        // Binding 万能任务键 to '1' sets pendingX to the task point's x (160) as soon as the menu
        // closes.
        host.key(8);                                   // '1' takes 万能任务键 (42)
        host.key(2);
        assertTrue(host.until(() -> GameState.screenMode == 1, 2000));
        assertEquals("the stand-in's task point (C=43 AP)", 160, GameState.pendingX);
        host.key(8);
        // Allows up to 8 px either way around (160, 140), and waits for pathFollowing to end so
        // the walk is finished, not still under way.
        assertTrue("at " + GameState.player.x + "," + GameState.player.y, host.until(() -> !GameState.pathFollowing
                && Math.abs(GameState.player.x - 160) <= 8 && Math.abs(GameState.player.y - 140) <= 8, 8000));
    }

    @Test
    public void f_page1sKey9MountsAndGetsOff() {
        host.key(17);                                  // '*': page 1
        host.key(16);
        assertTrue(host.until(() -> StandIn.last(game, "Cride 0 1") != null && GameState.player.enabled, 3000));
        host.key(16);
        assertTrue(host.until(() -> StandIn.last(game, "Cride 0 0") != null && !GameState.player.enabled, 3000));
        host.key(17);
        // Two more '*' presses turn the bar on from page 1 before the next test.
        host.key(17);
    }

    @Test
    public void g_waitingForRescueStaysOnTheMapAndTheLeftSoftKeyBringsTheMenuBack() {
        game.pushes.add("C=18=HP=0");
        assertTrue("death menu", host.until(() -> GameState.screenMode == 6, 3000));
        // The left soft key does not leave the dead player on the map.
        host.key(1);
        host.run(300);
        assertEquals(6, GameState.screenMode);
        host.key(20);
        host.key(23);                                  // 等待救援
        // The second entry (one press down) sends choice 1 and returns to the map still at 0 HP.
        assertTrue(host.until(() -> StandIn.last(game, "Crevive 0 1") != null, 3000));
        assertTrue(host.until(() -> GameState.screenMode == 1, 2000));
        assertEquals(0, GameState.player.hp);
        // A dead player on the map gets the death menu back from the left soft key; h_ starts from
        // this menu.
        host.key(1);
        assertTrue(host.until(() -> GameState.screenMode == 6, 2000));
    }

    @Test
    public void h_aChoiceOfTheDeathMenuBringsThePlayerBack() {
        host.key(20);
        host.key(20);
        host.key(20);
        // Three presses down reach the fourth entry, choice 3, which must bring HP back to 100.
        host.key(23);                                  // 满血复活
        assertTrue(host.until(() -> StandIn.last(game, "Crevive 0 3") != null, 3000));
        assertTrue("back", host.until(() -> GameState.screenMode == 1 && GameState.player.hp == 100, 3000));
        // Sequence 18 is never left showing once the player is back.
        assertTrue(GameState.player.sprite.getSequence() != 18);
    }

    @Test
    public void i_aDialogsOptionsWithoutLabelsAreTheirValues() {
        // The m entries have no labels, so their own text is what is sent; the second one (乙项) is
        // sent after one press down.
        game.pushes.add("C=28=n=选哪个？=m=甲项=m=乙项=e=1");
        assertTrue("dialog", host.until(() -> GameState.screenMode == 7 && GameState.subState == 0, 3000));
        assertEquals("选哪个？", GameState.menu.getItem(0));
        assertEquals("[1] 甲项", GameState.menu.getItem(2));
        host.key(20);
        host.key(23);
        assertTrue(host.until(() -> StandIn.last(game, "Cnpc 0 1 乙项") != null, 3000));
        assertEquals(1, GameState.screenMode);
    }

    @Test
    public void j_anNpcWithLinesOnlyHasNothingToSend() {
        game.pushes.add("C=41=ID=1=s=0");
        // s=0 clears the NPC's tips, leaving it with lines only.
        assertTrue(host.until(() -> GameState.bubbles[0].tips == null, 3000));
        game.received.clear();
        talk();
        host.key(23);
        assertTrue(host.until(() -> GameState.screenMode == 1, 2000));
        // The extra second gives a late message time to arrive before the log is checked.
        host.run(1000);
        assertNull(StandIn.last(game, "Cnpc"));
    }

    @Test
    public void k_theMainMenusQuitGoesBackToTheTitle() {
        host.key(2);
        assertTrue(host.until(() -> GameState.screenMode == 3 && GameState.subState == 2, 2000));
        host.key(17);                                  // '*': item 9, 退出
        assertTrue(host.until(() -> StandIn.last(game, "Cquit") != null, 3000));
        assertTrue("countdown", host.until(() -> GameState.toastText != null && GameState.toastText.endsWith("秒后退出"), 4000));
        // Waits up to 15 s for the countdown to end on the title (state 2, screen 2); the midlet
        // stays initialized afterwards.
        assertTrue("title", host.until(() -> GameLoop.state == 2 && GameLoop.screenState == 2, 15000));
        assertTrue(GameMidlet.initialized);
    }

    @Test
    public void l_theAccountPageShowsTheRoleTheQuitKept() throws Exception {
        host.run(500);
        // Taps in host pixels, on the title left by k_.
        host.tap(160, 251);                            // 帐号信息
        assertTrue("info page", host.until(() -> GameLoop.state == 9, 3000));
        java.lang.reflect.Field items = MenuRenderer.class.getDeclaredField("items");
        items.setAccessible(true);
        // The page is read through reflection on the private items field before the key goes back
        // to the title.
        String page = String.join("|", (String[]) items.get(GameState.menu));
        // Going back before the assertion leaves m_ on the title even if the assertion fails.
        host.key(2);                                   // back to the title
        assertTrue(page, page.contains("职业:@5无职业@0|性别:@5男性@0|角色等级:@51@0级") && page.contains("铜币:@51000@0"));
    }

    @Test
    public void m_loggingInAgainAsksForTheRoleListTheNewRoleIsIn() {
        game.received.clear();
        World.login(host, "alice1", "secret1");
        World.pickServer(host);
        assertTrue(StandIn.last(game, "Clogin alice1 secret1 ") != null);
        World.pickLine(host);
        assertEquals("hero1", GameState.roleNames[0]);
    }
}
