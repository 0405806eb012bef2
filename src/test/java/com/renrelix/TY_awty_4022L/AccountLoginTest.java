package com.renrelix.TY_awty_4022L;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import java.io.DataInputStream;
import java.util.Arrays;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import stub.GameServer;

/**
 * The user's way in with an account (J9, J11, J15): title row "login" → the account page and its
 * dialog (kind 14) → server list → login → line list → role menu → appearance editor → name
 * dialog (kind 1) → the world. The methods go on from where the previous one left.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AccountLoginTest {
    static GameServer game;
    static GameHost host;

    @BeforeClass
    public static void start() throws Exception {
        game = new GameServer(7001);
    }

    @AfterClass
    public static void stop() {
        game.stop();
    }

    static void type(String view, String text) {
        ((EditText) GameHost.dialogView(view)).setText(text);
    }

    /** J9: the typed account (lower-cased) and password are kept in L_USER and sent with the login. */
    @Test
    public void a_loginPage() throws Exception {
        host = new GameHost(null);
        World.login(host, "Alice1", "secret1");   // title, login page, account dialog, server list
        DataInputStream in = GameDisplay.openStoredStream("L_USER", true);
        assertEquals("alice1", in.readUTF());
        assertEquals("secret1", in.readUTF());
    }

    /** J11: the server list is built on the phone; picking it logs in, and the line list the server sends is shown. */
    @Test
    public void b_serverAndLines() {
        assertEquals("选择服务器", GameState.menu.getItem(0));
        assertTrue(Arrays.asList(GameState.menuTexts).contains("统一1区"));
        assertTrue(game.received.isEmpty());
        World.pickServer(host);
        String login = StandIn.last(game, "Clogin");
        assertTrue(login, login.startsWith("Clogin alice1 secret1 0 "));
        assertEquals("1", login.split(" ")[5]);
        assertEquals("1", GameState.menu.getAnswer());
        World.pickLine(host);
        assertEquals(Arrays.asList("空角色", "空角色", "空角色"), Arrays.asList(GameState.roleNames));
    }

    /** J15: a name the server refuses is shown and leads back to the role menu; nothing enters the world. */
    @Test
    public void c_refusedName() throws Exception {
        StandIn.login(7001, "bob", "bobpw", "taken", 2, "wu");
        World.openNameDialog(host);
        type("nameEditText", "taken");
        GameHost.dialogView("test_btn").performClick();
        assertTrue("back to the role menu", host.until(() -> GameLoop.state == 7 && GameLoop.screenState == 2
                && StandIn.last(game, "Clogin alice1 secret1 taken ") != null, 5000));
        host.run(500);
        android.app.AlertDialog alert = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("refusal shown", alert);
        assertEquals("角色已经存在:taken", org.robolectric.Shadows.shadowOf(alert).getMessage().toString());
        alert.dismiss();
    }

    /** J15: in the editor part 1 stepped back from 999 comes to its cycle's end, 931; Back goes to the lines. */
    @Test
    public void ca_editorStepsAPartWithinItsCycle() {
        host.run(800);
        host.key(23);
        assertTrue(host.until(() -> GameLoop.screenState == 6 && MenuRenderer.mode == 22, 3000));
        for (int i = 0; i < 3; i++) {
            host.key(20);
        }
        host.key(21);
        assertEquals(931, MenuRenderer.prices[1]);
        host.key(22);
        assertEquals(999, MenuRenderer.prices[1]);
        host.key(2);
        World.pickLine(host);
    }

    /** J15: editor, then name and race: the role is made and the world entered. */
    @Test
    public void d_createAndEnter() throws Exception {
        World.openNameDialog(host);
        type("nameEditText", "hero1");
        GameHost.dialogView("wu_race").performClick();
        GameHost.dialogView("test_btn").performClick();
        assertTrue("world", host.until(() -> GameLoop.state == 3, 8000));
        String[] login = StandIn.last(game, "Clogin alice1 secret1 hero1 ").split(" ");
        assertEquals("2", login[5]);
        assertEquals("男性_3", login[4]); // the platform chosen in the options is kept through the lists
        assertEquals("wu", login[12]);
        host.run(2000);
        assertEquals("map1", GameState.mapPath);
    }
}
