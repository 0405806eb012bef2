package com.renrelix.TY_awty_4022L;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import stub.GameServer;

/**
 * J33 and J32 in the world: main menu page 2 (right soft key) item 0, recharge, under level 16
 * gives the green-game tip and sends nothing; item 2, agent shops, sends "agent 0 n" for the
 * shop chosen and the stand-in's list arrives; HP 0 opens the death menu (mode 2, titled 死亡).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShopsDeathTest {

    @Test
    public void rechargeRefusedUnderLevel16AgentShopListAndDeathMenu() throws Exception {
        GameServer game = new GameServer(7001);
        try {
            GameHost host = new GameHost(null);
            assertTrue("world", World.enter(host));
            host.run(2000);

            host.key(2);
            assertTrue("page 2", host.until(() -> GameState.screenMode == 3 && GameState.subState == 2, 2000));
            host.key(23);                                  // recharge at level 1
            assertTrue("tip", host.until(() -> GameState.toastText != null && GameState.toastText.contains("16级前严禁任何消费"), 2000));
            assertEquals("no recharge list", 2, GameState.subState);
            host.run(1000);
            assertNull("nothing paid", StandIn.last(game, "paymoney"));

            host.key(22);
            host.key(22);
            host.key(23);                                  // agent shops
            assertTrue("shop names", host.until(() -> GameState.subState == 22, 2000));
            host.key(20);
            host.key(20);
            host.key(20);
            host.key(23);                                  // 药品店
            assertTrue("agent 0 3 sent", host.until(() -> StandIn.last(game, "agent 0 3") != null, 3000));
            assertTrue("list arrived", host.until(() -> GameState.menuId == 1 && GameState.menuValues != null
                    && "1001".equals(GameState.menuValues[0]), 3000));
            assertTrue("list panel", host.until(() -> MenuRenderer.mode == 7, 2000));

            host.key(2);
            host.until(() -> GameState.screenMode == 1, 2000);
            CommandBuffer.parse(GameDisplay.splitStrings("C=18=HP=0", '&'));
            assertEquals("death menu", 6, GameState.screenMode);
            assertEquals("死亡", GameState.menu.getItem(0));
            assertEquals(2, MenuRenderer.mode);
        } finally {
            game.stop();
        }
    }
}
