package com.renrelix.TY_awty_4022L;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Server lists in the world (J24, J26, J27), walked in order from one entry: a trade list
 * from the agent shops, the lists of tasks one can take and of achievements, and what the
 * server sends of its own accord (chat, banners, a trade's item update).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldItemsTest extends InWorld {
    @Before
    public void enter() throws Exception {
        startOnce();
    }

    @Test
    public void a_tradeListShowsTheShopAndTheBagAndKeepsTheBagAfterATrade() {
        // Page 2, agent shops, the first shop: the reply C=40 T=1 opens the trade list.
        pick(true, 10);
        host.key(8);
        assertTrue(host.until(() -> World.received("Cagent 0 0"), 3000));
        assertTrue(host.until(() -> MenuRenderer.mode == 7 && GameState.menuId == 1, 3000));
        assertEquals("1001", GameState.menu.getItem(0));
        // The lower grid is the bag (the items one can sell): both of the stand-in's items.
        assertTrue(host.until(() -> World.received("Cdownitemlist 0 16") && GameState.menu.getCount(2) == 2, 3000));
        // An item update while the list is open (a trade) changes the count, not the bag.
        game.pushes.add("C=14=T=16=O=1001=P=1=N=4=ZN=1=M=金创药");
        assertTrue(host.until(() -> GameState.slotMaps[0].get("1001") != null
                && ((Short) GameState.slotMaps[0].get("1001")) >> 7 == 4, 3000));
        host.run(300);
        assertEquals(2, GameState.slotMaps[0].size());
        assertEquals(2, GameState.menu.getCount(2));
        assertEquals(7, MenuRenderer.mode);
    }

    @Test
    public void b_tasksToTakeAndAchievementsShowTheServersLists() {
        pick(false, 14);
        assertEquals(15, MenuRenderer.mode);
        game.pushes.add("C=40=T=50=N=采药=O=t2=E=1");
        assertTrue(host.until(() -> GameState.menuId == 50 && "t2".equals(GameState.menu.getAnswer()), 3000));
        assertEquals(15, MenuRenderer.mode);
        pick(true, 11);
        assertEquals(24, MenuRenderer.mode);
        game.pushes.add("C=40=T=51=N=初入江湖=O=a1=E=1");
        assertTrue(host.until(() -> "a1".equals(GameState.menu.getAnswer()), 3000));
        assertEquals(24, MenuRenderer.mode);
        assertEquals("初入江湖", GameState.menu.getItem(2));
    }

    @Test
    public void c_incomingChatAndBannerReachTheMessageList() {
        game.pushes.add("C=20=N=路人=CT=@7[频0]路人:你好=MD=0=ID=0&C=30=SH=服务器公告");
        assertTrue(host.until(() -> "服务器公告".equals(GameState.toastText), 3000));
        pick(false, 7);
        assertEquals(8, MenuRenderer.mode);
        assertTrue(GameState.menu.getItem(2).contains("你好"));
        // The speaker's row, its action 赠物: the gift page.
        host.key(23);
        for (int i = 0; i < 4; i++) {
            host.key(20);
        }
        assertTrue(GameState.menu.getItem(1).endsWith("赠物"));
        host.key(23);
        assertTrue(host.until(() -> GameState.screenMode == 12 && MenuRenderer.mode == 5, 2000));
    }
}
