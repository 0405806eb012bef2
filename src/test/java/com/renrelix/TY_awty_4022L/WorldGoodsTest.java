/*
 * Drives item, shop, skill and warehouse flows in the entered world against stub.GameServer. For
 * each action the tests check both the command line the server received (StandIn.last) and the
 * state its reply leaves: slotMaps counts, gold, skill levels and menu mode. The tests build on
 * each other's results, which is why they run in name order. Item 1001 is 4 after the use in a, 6
 * after c buys two, 5 after c sells one, and 4 again after f drinks one.
 */
package com.renrelix.TY_awty_4022L;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import stub.GameServer;

/**
 * Items, shops and skills (issue 21), walked in order from one entry: a bag item used, a piece
 * unequipped and worn again, a trade list's buy (count typed, an empty count refused) and sell,
 * a shop's cursor and page turn, a skill raised and deleted, a potion from the quick bar.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldGoodsTest extends InWorld {
    @Before
    public void enter() throws Exception {
        startOnce();
    }

    /** A page of the main menu's first page (its digit key, its mode), the cursor on a cell, its action row opened. */
    private static void openCell(int digitKey, int mode, int cell) {
        pick(false, digitKey);
        assertTrue(host.until(() -> MenuRenderer.mode == mode, 3000));
        // The cursor is placed by writing focusArea and selection directly rather than by arrow
        // keys, so the confirm that follows acts on exactly that cell.
        GameState.menu.focusArea = 2;
        GameState.menu.selection[2] = cell;
        host.key(23);
    }

    /** The grid's cursor on the cell of key (area 2). */
    private static void cell(String key) {
        GameState.menu.focusArea = 2;
        // Tries each cell of area 2 in turn until one answers key, so a missing item fails here
        // with a clear message rather than as a later wait timeout.
        for (int i = 0; i < GameState.menu.getCount(2); i++) {
            GameState.menu.selection[2] = i;
            if (key.equals(GameState.menu.getAnswer())) {
                return;
            }
        }
        throw new AssertionError("no cell " + key);
    }

    /**
     * A slot value is a Short whose bits 7 to 13 hold the count: 4 << 7 = 512 reads back as 4, and
     * an item absent from the page counts as 0.
     */
    private static int count(int page, String key) {
        Object cell = GameState.slotMaps[page].get(key);
        return cell == null ? 0 : ((Short) cell) >> 7 & 127;
    }

    @Test
    public void a_bagItemConfirmedTwiceIsUsed() {
        pick(false, 10);
        assertTrue(host.until(() -> MenuRenderer.mode == 5 && GameState.menu.getCount(2) == 2, 3000));
        cell("1001");
        // The first confirm opens the item's action row and the second takes its first row; the
        // reply to Cuseitem then sets 1001 to 4 while the bag stays open on the same cell.
        host.key(23);
        host.key(23);
        assertTrue(host.until(() -> StandIn.last(game, "Cuseitem 0 16 1001") != null, 3000));
        assertTrue(host.until(() -> count(0, "1001") == 4, 3000));
        assertEquals(5, MenuRenderer.mode);
        assertEquals("1001", GameState.menu.getAnswer());

        // The tabs: 任务, 行囊, then 摊位 (page 4), which shows the stall's goods (C=14 T=20).
        GameState.menu.focusArea = 0;
        for (int i = 0; i < 3; i++) {
            host.key(22);
        }
        assertTrue(host.until(() -> GameState.menuId == 20 && GameState.menu.getCount(2) == 0, 2000));
        game.pushes.add("C=14=T=20=O=1002=P=1=N=1=ZN=1=M=回气丹");
        assertTrue(host.until(() -> "1002".equals(GameState.menu.getAnswer()), 3000));
    }

    @Test
    public void b_equipmentUnequippedAndWornAgainFromTheBag() {
        openCell(9, 6, 0);
        host.key(20);                                      // 卸载
        host.key(23);
        assertTrue(host.until(() -> StandIn.last(game, "Cunequip 0 0") != null, 3000));
        // The unequip reply puts 2001 in the bag with count 1 and clears equipment slot "0", which
        // is kept in slotMaps[3].
        assertTrue(host.until(() -> count(0, "2001") == 1 && GameState.slotMaps[3].get("0") == null, 3000));
        assertEquals(6, MenuRenderer.mode);

        GameState.menu.selection[2] = 0;
        host.key(23);                                      // an empty slot's confirm is 更换: the bag
        assertTrue(host.until(() -> MenuRenderer.mode == 5 && GameState.menuId == 16, 3000));
        cell("2001");
        host.key(23);
        host.key(23);
        assertTrue(host.until(() -> StandIn.last(game, "Cuseitem 0 16 2001") != null, 3000));
        // Wearing it again reverses this: slot "0" holds 2001, the bag count is 0, and the bag is
        // back to two kinds of item.
        assertTrue(host.until(() -> "2001".equals(GameState.slotMaps[3].get("0")) && count(0, "2001") == 0, 3000));
        assertEquals(2, GameState.menu.getCount(2));
    }

    @Test
    public void c_tradeListBuysTheCountTypedAndSells() {
        pick(true, 10);
        host.key(8);
        assertTrue(host.until(() -> MenuRenderer.mode == 7 && GameState.menuId == 1, 3000));
        host.run(500);
        GameState.menu.focusArea = 0;
        host.key(23);
        host.key(23);                                      // 购买: its count, the price beside it
        assertTrue(host.until(() -> GameState.countEntry != null, 2000));
        // primaryCount is the price shown beside the count. After two are bought gold reads 80,
        // and selling one later raises it by 10 to 90.
        assertEquals(10, GameState.primaryCount);
        host.key(21);                                      // deletes the "1" it starts with
        host.key(23);
        host.run(300);
        assertNotNull("an empty count is refused", GameState.countEntry);
        host.key(9);                                       // '2'
        host.key(23);
        assertTrue(host.until(() -> StandIn.last(game, "Cbuy 0 1 1001 2") != null, 3000));
        assertNull(GameState.countEntry);
        assertTrue(host.until(() -> count(0, "1001") == 6 && GameState.gold == 80, 3000));

        host.key(2);                                       // back to the list's row
        host.key(20);                                      // down to the bag: its row is 出售
        cell("1001");
        host.key(23);
        host.key(23);                                      // 出售, the count held beside it
        assertTrue(host.until(() -> GameState.countEntry != null, 2000));
        // secondaryCount shows the 6 held; the entry keeps its starting 1, so the plain confirm
        // sells one and 1001 drops to 5.
        assertEquals(6, GameState.secondaryCount);
        host.key(23);
        assertTrue(host.until(() -> StandIn.last(game, "Csell 0 1 1001 1") != null, 3000));
        assertTrue(host.until(() -> count(0, "1001") == 5 && GameState.gold == 90, 3000));
        assertEquals(7, MenuRenderer.mode);
    }

    @Test
    public void d_shopCursorKeepsItsCellAndTheNextPageComes() {
        pick(true, 9);                                     // mall: refused under level 16
        assertTrue(host.until(() -> GameState.toastText != null && GameState.toastText.contains("16级前"), 2000));
        // The refusal leaves subState at 2; the pushed C=18 LV=16 raises the level so the second
        // pick gets through.
        assertEquals(2, GameState.subState);
        game.pushes.add("C=18=LV=16");
        assertTrue(host.until(() -> GameState.level == 16, 4000));
        pick(true, 9);
        host.key(23);                                      // 元宝商城
        host.key(23);                                      // 特价店
        assertTrue(host.until(() -> MenuRenderer.mode == 5 && GameState.menuId == 80 && GameState.menu.getCount(2) == 2, 3000));
        host.key(22);
        host.run(300);
        assertEquals("1002", GameState.menu.getAnswer());
        // itemCursor follows the grid's cursor, so one right key onto the second cell makes both
        // read 1002.
        assertEquals("1002", GameState.itemCursor.itemKey());

        // GameServer.pageSize is static; set to 1, the page that Clistpage requests comes back
        // with the single item 1002.
        GameServer.pageSize = 1;
        host.key(23);
        for (int i = 0; i < 5; i++) {
            host.key(20);
        }
        assertEquals("6下页", GameState.menu.getItem(1));
        host.key(23);
        assertTrue(host.until(() -> StandIn.last(game, "Clistpage 0 80 1") != null, 3000));
        assertTrue(host.until(() -> GameState.menu.getCount(2) == 1 && "1002".equals(GameState.menu.getAnswer()), 3000));
        assertEquals(5, MenuRenderer.mode);
    }

    @Test
    public void e_skillRaisedThenDeletedLeavesTheOtherPlayer() {
        // A second player entering fills roles[0], which the last assertion checks is still there
        // after the skill is deleted.
        game.enterWorld("bob", "bob1", 110, 110);
        assertTrue(host.until(() -> GameState.roles[0] != null, 4000));
        openCell(11, 13, 1);
        host.key(23);                                      // 升级
        assertTrue(host.until(() -> StandIn.last(game, "Cskillup 0 1") != null, 3000));
        // Raising skill 1 takes it to level 1 with 2 points left; deleting it returns the point,
        // giving level 0 and 3 points.
        assertTrue(host.until(() -> GameState.skillLevels[1] == 1 && GameState.skillPoints == 2, 3000));

        host.key(20);
        host.key(20);                                      // 删除, on the row still open
        host.key(23);
        assertTrue(host.until(() -> StandIn.last(game, "Cskilldel 0 1") != null, 3000));
        assertTrue(host.until(() -> GameState.skillLevels[1] == 0 && GameState.skillPoints == 3, 3000));
        assertNotNull("the level 0 slot is no role's", GameState.roles[0]);
    }

    @Test
    public void f_redPotionKeyUsesOneFromTheBag() {
        pick(true, 15);                                    // 快捷
        assertTrue(host.until(() -> MenuRenderer.mode == 25, 2000));
        host.key(8);                                       // '1' takes 使用红药
        // Back keys are pressed until the world screen (screenMode 1) returns, at most four times
        // with a pause after each, and then '1' is pressed there to use the potion.
        for (int i = 0; i < 4 && GameState.screenMode != 1; i++) {
            host.key(2);
            host.run(300);
        }
        host.key(8);
        assertTrue(host.until(() -> StandIn.last(game, "Cpotion 0 1") != null, 3000));
        assertTrue(host.until(() -> count(0, "1001") == 4, 3000));
    }

    @Test
    public void g_warehouseStoresTheCountTypedAndGivesOneBack() {
        game.pushes.add("C=40=T=2=E=1");                   // the warehouse, empty
        // The warehouse opens from the push alone, with no key pressed: C=40 T=2 gives mode 7 and
        // menuId 2.
        assertTrue(host.until(() -> MenuRenderer.mode == 7 && GameState.menuId == 2, 3000));
        host.run(500);
        host.key(20);                                      // down to the bag: its row is 存储
        cell("1002");
        host.key(23);
        host.key(23);                                      // 存储, the count held beside it
        assertTrue(host.until(() -> GameState.countEntry != null, 2000));
        int held = count(0, "1002");
        // The count beside the entry is the number held, read from the bag before typing; key 21
        // clears the starting digit and '3' replaces it.
        assertEquals(held, GameState.secondaryCount);
        host.key(21);
        host.key(10);                                      // '3'
        host.key(23);
        assertTrue(host.until(() -> StandIn.last(game, "Cstore 0 2 1002 3") != null, 3000));
        // The store reply lowers the bag by 3 and rebuilds the list with 1002 as its first row and
        // focus back in area 0.
        assertTrue(host.until(() -> count(0, "1002") == held - 3 && "1002".equals(GameState.menu.getItem(0)), 3000));

        assertEquals("the rebuilt list has the cursor", 0, GameState.menu.focusArea);
        host.run(500);
        host.key(23);
        host.key(20);                                      // 取一个
        host.key(23);
        assertTrue(host.until(() -> StandIn.last(game, "Ctake 0 2 1002 1") != null, 3000));
        // Taking one back leaves held − 3 + 1 = held − 2 in the bag.
        assertTrue(host.until(() -> count(0, "1002") == held - 2, 3000));
        assertEquals(7, MenuRenderer.mode);
    }
}
