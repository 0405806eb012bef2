package com.renrelix.TY_awty_4022L;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The in-world main menu and its panels (J22-J28), walked in order from one entry into the
 * world: soft keys open the two pages, digit keys pick an item as on the phone's keypad.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldMenuTest extends InWorld {
    @Before
    public void enter() throws Exception {
        startOnce();
    }

    @Test
    public void a_softKeysOpenBothPagesOfTheMainMenu() {
        // The left soft key still held after the frame that took it: that frame's end cleared its
        // meaning (pendingAction), and the raw code 1 acts no more: neither the menu again nor a step up.
        int y = GameState.player.y;
        GameLoop.pendingKey = 1;
        assertTrue(host.until(() -> GameLoop.pendingKey == 0, 2000));
        host.run(500);
        assertEquals(1, GameState.screenMode);
        assertEquals(y, GameState.player.y);
        host.key(1);
        assertTrue(host.until(() -> GameState.screenMode == 3 && MenuRenderer.mode == 4 && GameState.subState == 1, 2000));
        host.key(2);
        assertTrue(host.until(() -> GameState.screenMode == 1, 2000));
        host.key(2);
        assertTrue(host.until(() -> GameState.screenMode == 3 && MenuRenderer.mode == 4 && GameState.subState == 2, 2000));
    }

    @Test
    public void b_playerInfoShowsTheRoleAndConfirmAsksTheServer() {
        pick(false, 8);
        assertEquals(14, MenuRenderer.mode);
        assertEquals("我的名字：hero1", GameState.infoLines[0]);
        assertEquals("我的职业：无职业", GameState.infoLines[2]);
        assertEquals("升级还需:100", GameState.infoLines[4]);
        // Key 6 goes on to the neighbouring panel, the equipment page.
        host.key(13);
        assertTrue(host.until(() -> MenuRenderer.mode == 6 && GameState.menuId == 12, 2000));
        pick(false, 8);
        host.key(23);
        assertTrue(host.until(() -> World.received("Clookme 0"), 3000));
    }

    @Test
    public void c_equipmentAndBagShowTheServersItems() {
        pick(false, 9);
        assertEquals(6, MenuRenderer.mode);
        assertEquals("2001", GameState.menu.getAnswer());
        // 确定 (down the grid into the attribute column, its fourth row) with the stats as they
        // are asks for no points.
        for (int i = 0; i < 7; i++) {
            host.key(20);
        }
        host.key(23);
        assertTrue(host.until(() -> World.received("Cuse 499|999|1599|99"), 2000));
        assertFalse(World.received("Csetpoint"));
        // Part 1 (row 6 of that column) stepped back from 999 comes to its cycle's end, 931.
        for (int i = 0; i < 8 && GameState.menu.selection[0] < 6; i++) {
            host.key(20);
        }
        host.key(21);
        assertEquals(6, GameState.menu.selection[0]);
        assertEquals(931, MenuRenderer.prices[1]);
        pick(false, 10);
        assertTrue(host.until(() -> World.received("Cdownitemlist 0 16"), 2000));
        assertTrue(host.until(() -> GameState.slotMaps[0].size() == 2, 3000));
        assertEquals(5, ((Short) GameState.slotMaps[0].get("1001")) >> 7);
        assertEquals(5 << 7 | 1, ((Short) GameState.itemFlagMaps[0].get("1002")).intValue());
        assertEquals("金创药", GameState.itemNameMaps[0].get("1001"));
        assertEquals(5, MenuRenderer.mode);
        assertTrue(GameState.menu.getAnswer().startsWith("100"));
    }

    @Test
    public void d_skillsWorldMapAndTasksOpen() {
        pick(false, 11);
        assertEquals(13, MenuRenderer.mode);
        // The skill points left (C=18 SK) are the ones the skill page shows.
        game.pushes.add("C=18=SK=3");
        assertTrue(host.until(() -> GameState.skillPoints == 3, 3000));
        pick(false, 12);
        assertEquals(20, MenuRenderer.mode);
        // Off the world map's places (99, as it opens), travel to another place is refused.
        host.key(22);
        host.key(23);
        assertTrue(host.until(() -> World.shown("本地图不能使用世界传送"), 2000));
        assertFalse(World.received("Cchangeroom"));
        pick(false, 14);
        assertEquals(15, MenuRenderer.mode);
        // The task the stand-in gave (C=43 O=t1) is the list's first entry.
        assertEquals("t1", GameState.menu.getAnswer());
    }

    @Test
    public void e_messagesTeamAndRanking() {
        pick(false, 7);
        assertEquals(8, MenuRenderer.mode);
        pick(false, 16);
        assertEquals(18, MenuRenderer.mode);
        pick(true, 16);
        assertTrue(host.until(() -> World.received("Crangelist 0"), 2000));
    }

    @Test
    public void f_eventStateAndAchievementsShowTheServersReplies() {
        // 活动: the tasks one can take (C=40 T=50) on the task page.
        pick(false, 15);
        assertTrue(host.until(() -> MenuRenderer.mode == 15 && "t1".equals(GameState.menu.getAnswer()), 3000));
        assertEquals("击败野狗", GameState.menu.getItem(2));
        // 状态 (*): the role's state, a text dialog (C=28).
        pick(false, 17);
        assertTrue(host.until(() -> GameState.screenMode == 7 && "hero1 1级".equals(GameState.menu.getItem(0)), 3000));
        // 成就: the lists the entry brought (C=40 T=51-54).
        pick(true, 11);
        assertEquals(24, MenuRenderer.mode);
        assertEquals("达到1级", GameState.menu.getItem(2));
    }
}
