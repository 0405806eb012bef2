package com.renrelix.TY_awty_4022L;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import org.junit.AfterClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import stub.GameServer;

/**
 * Other players (issue 12 J16, issue 13 J28/J31): another account's role stands in the world
 * when hero1 is created; the server's C=62 makes it a role on the map, a tap on it opens its role
 * menu and the menu's 赠物 opens the gift page. The role editor's on-screen pad (mode 22) is not
 * carried into the world. The methods go on from each other.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldPlayersTest {
    private static GameServer game;
    private static GameHost host;

    @AfterClass
    public static void stop() {
        if (game != null) {
            game.stop();
        }
    }

    @Test
    public void a_afterCreatingARoleThePadIsNotOnTheMap() throws Exception {
        game = new GameServer(7001);
        game.enterWorld("bob1", "路人甲", 140, 140);
        World.keepOutput();
        host = new GameHost(System.getProperty("screens") == null ? null : new java.io.File(System.getProperty("screens")));
        assertTrue("world", World.enter(host));
        host.run(1500);
        // The pad is drawn, and its squares repeat a direction, only in these menu modes.
        int mode = MenuRenderer.mode;
        assertFalse("mode " + mode, mode == 17 || mode == 6 || mode == 8 || mode == 22 || mode == 23);
    }

    @Test
    public void b_theOtherPlayerIsOnTheMapAndATapOpensItsMenu() {
        assertTrue("C=62 role", host.until(() -> slotOf("路人甲") >= 0, 5000));
        RoleSprite bob = GameState.roles[slotOf("路人甲")];
        assertTrue("placed", host.until(() -> bob.x == 140 && bob.y == 140, 3000));
        host.run(500);
        tap(bob);
        assertEquals("路人甲", GameState.currentTitle[0]);
    }

    @Test
    public void c_theGiftActionOpensTheGiftPage() {
        host.run(300);
        // 对话 结交 档案 / 佩戴 赠钱 赠物 / ...: down once, right twice, confirm.
        host.key(20);
        host.run(200);
        host.key(22);
        host.run(200);
        host.key(22);
        host.run(200);
        host.key(23);
        assertTrue("gift page", host.until(() -> GameState.screenMode == 12 && MenuRenderer.mode == 5, 2000));
        host.run(500);
        // Not the main menu's sixth action on its second page (解散, "team dismiss").
        assertFalse(World.received("Cteam"));
    }

    @Test
    public void d_rolesListedAgainAreNotMadeTwice() {
        game.enterWorld("cat1", "路人乙", 60, 220);
        assertTrue(host.until(() -> slotOf("路人乙") >= 0, 3000));
        // A move: the stand-in lists both roles, each already on the map, again (C=62).
        game.enterWorld("cat1", "路人乙", 80, 220);
        assertTrue(host.until(() -> GameState.roles[slotOf("路人乙")].x == 80, 4000));
        int named = 0;
        for (RoleSprite r : GameState.roles) {
            named += r != null && ("路人甲".equals(r.text) || "路人乙".equals(r.text)) ? 1 : 0;
        }
        assertEquals(2, named);
    }

    @Test
    public void e_aMoveWithoutOTakesItsRoleFromId() {
        // C=35 with the role in ID and its HP (IB) before the place: the role moves there.
        RoleSprite cat = GameState.roles[slotOf("路人乙")];
        game.pushes.add("C=35=ID=" + cat.label + "=IB=50=X=100=Y=100");
        assertTrue(host.until(() -> cat.x == 100 && cat.y == 100, 4000));
    }

    @Test
    public void f_aTapOnEitherRoleOpensItsOwnMenu() {
        for (int i = 0; i < 4 && GameState.screenMode != 1; i++) {
            host.key(2);
            host.run(300);
        }
        for (String name : new String[]{"路人乙", "路人甲"}) {
            tap(GameState.roles[slotOf(name)]);
            assertEquals(name, GameState.currentTitle[0]);
            host.key(2);
            host.run(300);
        }
    }

    /** A finger on the role's tap area (28 px wide, 65 px tall above its feet, RoleSprite.render) opens its menu. */
    private static void tap(RoleSprite role) {
        int x = (role.x - GameState.cameraX) * DisplayUtil.getScreenWidth() / ScreenSize.panelWidth;
        int y = (role.y - GameState.cameraY - 30) * DisplayUtil.getScreenHeight() / ScreenSize.panelHeight;
        host.touch(MotionEvent.ACTION_DOWN, x, y);
        assertTrue("role menu", host.until(() -> GameState.screenMode == 5, 2000));
        host.touch(MotionEvent.ACTION_UP, x, y);
    }

    private static int slotOf(String name) {
        for (int i = 0; i < GameState.roles.length; i++) {
            if (GameState.roles[i] != null && name.equals(GameState.roles[i].text)) {
                return i;
            }
        }
        return -1;
    }
}
