/*
 * Enters the world once per class and checks panels the server opens or unlocks by its pushes. The
 * pushes covered are the alliance text, level 16 for the mall and recharge, and HP 0 for the death
 * menu. Shortcut keys are also bound, drawn, used and cleared. page2 and close open the main
 * menu's second page and return to the map; tests check drawn pixels through pixel. In JUnit's
 * name order, c_shortcutBound… runs before c_shortcutOpens…, so slot 1 starts empty again for the
 * second one.
 */
package com.renrelix.TY_awty_4022L;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import stub.GameServer;

/**
 * J30 alliance text (C=30 LG), J33 mall and recharge at level 16, J40 shortcut keys (mode 25)
 * and their use (J17), and J32 death menu, from one entry into the world; the stand-in pushes
 * LG, LV and HP.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldPanelsTest {
    private static GameServer game;
    private static GameHost host;

    @Before
    public void enter() throws Exception {
        if (host == null) {
            // The server listens on port 7001 until stop() in @AfterClass.
            game = new GameServer(7001);
            host = new GameHost(null);
            assertTrue(World.enter(host));
            World.settle(host, game);
        }
    }

    @AfterClass
    public static void stop() {
        game.stop();
    }

    /**
     * pixels() is a row-major array host.width wide; for example, (160, 250) on a 320-wide host is
     * index 80160.
     */
    private static int pixel(int x, int y) {
        return host.pixels()[y * host.width + x];
    }

    /**
     * Opens main menu page 2, moves right rights times and confirms; for example, page2(7) reaches
     * 快捷.
     */
    private static void page2(int rights) {
        host.key(2);
        assertTrue(host.until(() -> GameState.screenMode == 3 && GameState.subState == 2, 2000));
        for (int i = 0; i < rights; i++) {
            host.key(22);
        }
        host.key(23);
    }

    private static void close() {
        // Up to four right-soft-key presses, 300 ms apart, stop once the map (mode 1) is back;
        // nested panels need more than one press.
        for (int i = 0; i < 4 && GameState.screenMode != 1; i++) {
            host.key(2);
            host.run(300);
        }
    }

    @Test
    public void a_allianceTextPage() {
        game.pushes.add("C=30=LG=第一条：互不攻击*第二条：共同进退");
        assertTrue("alliance", host.until(() -> GameState.screenMode == 17, 4000));
        assertEquals("text page", 3, MenuRenderer.mode);
        host.run(500);
        // The fully opaque black pixel shows the panel is drawn over the map's grass.
        assertEquals("panel drawn over the map", 0xFF000000, pixel(160, 250));
        host.key(2);
        assertTrue("closed", host.until(() -> GameState.screenMode == 1, 2000));
    }

    @Test
    public void b_mallListAndRechargeRefused() {
        // Level 16 has to be reached before the mall leads to the shop list.
        game.pushes.add("C=18=LV=16");
        assertTrue(host.until(() -> GameState.level == 16, 4000));
        page2(1);                                          // mall
        assertTrue("malls", host.until(() -> GameState.subState == 21, 2000));
        host.key(23);                                      // 元宝商城
        assertTrue("shops", host.until(() -> GameState.subState == 121, 2000));
        host.key(23);                                      // 特价店
        assertTrue("shop 0 0 sent", host.until(() -> StandIn.last(game, "shop 0 0") != null, 3000));
        assertTrue("list", host.until(() -> GameState.menuId == 80 && MenuRenderer.mode == 5, 3000));
        host.run(800);
        // The two points differ once the list's second cell is drawn.
        assertNotEquals("second cell drawn", pixel(110, 83), pixel(77, 83));
        close();

        page2(0);                                          // recharge
        assertTrue("recharge list", host.until(() -> GameState.subState == 123, 2000));
        host.key(23);
        assertTrue("paymoney 0 sent", host.until(() -> StandIn.last(game, "paymoney 0") != null, 3000));
        assertTrue("refusal shown", host.until(() -> GameState.toastText != null
                && GameState.toastText.contains("充值未开通，未付款"), 3000));
        close();
    }

    @Test
    public void c_shortcutBoundShownAndCleared() {
        // Read before binding, so the check below compares against the empty slot's own look.
        int empty = pixel(13, 450);
        page2(7);                                          // 快捷
        assertTrue("shortcut keys", host.until(() -> MenuRenderer.mode == 25, 2000));
        host.key(8);                                       // '1' takes 使用红药 (36)
        assertEquals(36, GameState.quickbarSlots[0][0]);
        close();
        host.run(500);
        assertNotEquals("slot 1 on the bar", empty, pixel(13, 450));

        page2(7);
        assertEquals("kept", 36, GameState.quickbarSlots[0][0]);
        host.key(20);
        // Two presses down reach 删除设置的快捷键, and '1' then clears slot 1 back to 0.
        host.key(20);                                      // 删除设置的快捷键
        host.key(8);
        assertEquals("cleared", 0, GameState.quickbarSlots[0][0]);
        close();
    }

    @Test
    public void c_shortcutOpensItsPanelAndStarTurnsThePage() {
        page2(7);
        assertTrue(host.until(() -> MenuRenderer.mode == 25, 2000));
        for (int i = 0; i < 6; i++) {
            host.key(20);
        }
        host.key(8);                                       // '1' takes 打开背包 (52)
        close();
        host.key(8);
        assertTrue("bag", host.until(() -> GameState.menuId == 16 && MenuRenderer.mode == 5, 2000));
        close();
        host.key(17);                                      // '*'
        assertEquals(1, GameState.quickbarPage);
        // On page 1 the '1' key maps to the empty slot 4, so no panel opens and the map stays.
        host.key(8);                                       // '1' is slot 4 on page 1, free
        host.run(300);
        assertEquals(1, GameState.screenMode);
    }

    @Test
    public void d_deathMenuConfirmRunsNoOtherMenu() {
        // The death menu must replace the open main menu instead of running under it.
        host.key(1);                                       // main menu page 1 open when HP 0 comes
        assertTrue(host.until(() -> GameState.screenMode == 3 && GameState.subState == 1, 2000));
        game.pushes.add("C=18=HP=0");
        assertTrue("death menu", host.until(() -> GameState.screenMode == 6, 4000));
        host.key(23);                                      // 正常死亡
        assertTrue("the death menu's choice", host.until(() -> StandIn.last(game, "Crevive 0 0") != null, 3000));
        assertTrue("back on the map", host.until(() -> GameState.screenMode == 1 && GameState.player.hp > 0, 3000));
        // Mode -1 means no menu view is left open after the death menu's choice.
        assertEquals("no other menu", -1, MenuRenderer.mode);
    }
}
