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
 * Panels the server fills, walked in order from one entry into the world: the team the server
 * sends (J28) in the team panel, and the enhance panel (J25) it opens over the bag.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldTeamTest extends InWorld {
    @Before
    public void enter() throws Exception {
        startOnce();
    }

    /** Back to the map: the right soft key until the menus are closed. */
    private static void close() {
        for (int i = 0; i < 4 && GameState.screenMode != 1; i++) {
            host.key(2);
            host.run(300);
        }
    }

    @Test
    public void a_theTeamTheServerSendsIsInTheTeamPanelAndRouteFindingIsRefused() {
        game.pushes.add("C=40=T=10=N=hero1/1/1/0=O=5=N=bob/3/0/4=O=77=E=1");
        host.run(3000);
        pick(false, 16);
        assertEquals(18, MenuRenderer.mode);
        assertEquals("hero1/1/男战士/队长", GameState.menu.getItem(2));
        assertEquals("5", GameState.menu.getAnswer());
        assertEquals(2, GameState.menu.getCount(2));
        // A member's action (对话) is the list's, not the main menu's first item (player info):
        // the talk dialog, closed again.
        host.key(23);
        host.key(23);
        assertTrue(host.until(() -> DialogController.dialogView != null && GameHost.dialogView("cW_btn") != null
                && DialogController.dialogView.getParent() == GameMidlet.layout, 2000));
        assertEquals(18, MenuRenderer.mode);
        GameHost.dialogView("cW_btn").performClick();
        host.run(500);
        // In a team, route finding (page 2, '#') is refused with its line, and no route menu opens.
        close();
        host.key(2);
        assertTrue(host.until(() -> MenuRenderer.mode == 4 && GameState.subState == 2, 2000));
        host.key(18);
        assertTrue(host.until(() -> World.shown("组队时不能使用寻路"), 2000));
        assertEquals(2, GameState.subState);
    }

    @Test
    public void b_theEnhancePanelOverTheBagSendsTheEnhanceAndGoesBack() {
        pick(false, 10);
        assertTrue(host.until(() -> MenuRenderer.mode == 5 && GameState.slotMaps[0].size() == 2, 3000));
        game.pushes.add("C=76=N=金创药=ID=1001=LV=3=ST=80=SX=10");
        assertTrue(host.until(() -> MenuRenderer.mode == 17, 4000));
        assertEquals(11, GameState.screenMode);
        // The panel's first line names the item; confirm sends the item and the target level.
        assertEquals("强化-金创药", GameState.menu.getText());
        host.key(23);
        assertTrue(host.until(() -> StandIn.last(game, "Cintensify 1001 3 ") != null, 3000));
        assertTrue(host.until(() -> MenuRenderer.mode == 5, 2000));
    }
}
