/*
 * Gives carl two roles through StandIn, logs in through the stub server and walks to the role
 * list, which must show red, blue and an empty third slot. It then deletes blue: the first
 * confirmation is refused with key 2 and no delete login is sent, the second is accepted with key
 * 1 and the slot is emptied. Last, red is selected and entered, which must send a login with mode
 * 4.
 */
package com.renrelix.TY_awty_4022L;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import stub.GameServer;

/**
 * J14, the role list: the slots the server sends; delete one (its confirmation first refused,
 * then given), then select another and enter the world.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RoleListTest {
    GameHost host;

    /**
     * The 200 ms pause after each key lets the menu take each step before the next one.
     */
    void keys(int... codes) {
        for (int k : codes) {
            host.key(k);
            host.run(200);
        }
    }

    @Test
    public void deleteThenEnter() throws Exception {
        GameServer game = new GameServer(7001);
        try {
            StandIn.login(7001, "carl", "carl123", "red", 2, "shen");
            StandIn.login(7001, "carl", "carl123", "blue", 2, "wu");
            host = new GameHost(null);
            World.login(host, "carl", "carl123");
            World.pickServer(host);
            World.pickLine(host);
            host.run(300);
            // "空角色" is the label of a slot without a role, as the emptied slot later shows.
            assertEquals(Arrays.asList("red", "blue", "空角色"), Arrays.asList(GameState.roleNames));
            host.key(22);                       // slot 2: blue
            host.key(1);                        // its actions
            keys(20, 20);
            // substring(1) drops the first character of the item name before comparing.
            assertEquals("删除", GameState.menu.getBaseName(1).substring(1));
            host.key(23);
            assertTrue("confirmation", host.until(() -> GameLoop.screenState == 4, 2000));
            host.key(2);                        // refused: nothing sent
            assertTrue(host.until(() -> GameLoop.screenState == 2, 2000));
            // The delete login is found by its prefix with mode 3 in field 5; null shows the
            // refusal sent nothing.
            assertEquals(null, StandIn.last(game, "Clogin carl carl123 blue 男性_3 3 "));
            // Back in the action list, the same two downs and a confirm reach delete again.
            keys(20, 20, 23);
            assertTrue("confirmation", host.until(() -> GameLoop.screenState == 4, 2000));
            host.key(1);                        // confirmed: login mode 3
            assertTrue("slot emptied", host.until(() -> "空角色".equals(GameState.roleNames[1])
                    && GameLoop.screenState == 2, 5000));
            assertNotNull(StandIn.last(game, "Clogin carl carl123 blue 男性_3 3 "));
            host.run(300);
            // Key 21 moves from slot 2 back to slot 1.
            host.key(21);                       // slot 1: red, action 进入
            assertEquals("red", GameState.menu.getBaseName(0));
            host.key(23);
            assertTrue("world", host.until(() -> GameLoop.state == 3, 8000));
            // Field 5 of red's login is the mode, 4 for entering the world.
            assertEquals("4", StandIn.last(game, "Clogin carl carl123 red ").split(" ")[5]);
        } finally {
            game.stop();
        }
    }
}
