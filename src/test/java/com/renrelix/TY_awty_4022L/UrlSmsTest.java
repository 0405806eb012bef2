package com.renrelix.TY_awty_4022L;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.telephony.SmsManager;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSmsManager;
import stub.GameServer;
import stub.UpdateServer;

/**
 * J44 and J45, through the reply dispatch as Session hands a reply on: C=77 HELP opens the URL
 * ('(' read as '='); C=69 sends the text message through SmsManager and reports it sent; a send
 * that fails (no number) shows the failure line.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GameHost.Sms.class)
public class UrlSmsTest {

    @Test
    public void helpOpensUrlAndSmsIsSent() throws Exception {
        GameServer game = new GameServer(7001);
        UpdateServer update = new UpdateServer(7002, new File("stubs/update"));
        try {
            GameHost host = new GameHost(null);
            assertTrue(host.until(() -> GameLoop.state == 2, 10000));
            shadowOf(GameMidlet.activity).clearNextStartedActivities();

            CommandBuffer.parse(GameDisplay.splitStrings("C=77=HELP=http://127.0.0.1:7002/help?a(1", '&'));
            Intent view = shadowOf(GameMidlet.activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals("http://127.0.0.1:7002/help?a=1", view.getDataString());
            // A value of 10 characters or fewer is not a URL.
            CommandBuffer.parse(GameDisplay.splitStrings("C=77=HELP=http://a.b", '&'));
            assertEquals(null, shadowOf(GameMidlet.activity).getNextStartedActivity());

            CommandBuffer.parse(GameDisplay.splitStrings("C=69=T=购买确认=S=10086=N=1", '&'));
            ShadowSmsManager.TextMultipartParams sent = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
            assertEquals("10086", sent.getDestinationAddress());
            assertEquals("购买确认", String.join("", sent.getParts()));
            assertTrue(World.shown("短信已经发送"));

            CommandBuffer.parse(GameDisplay.splitStrings("C=69=T=购买确认=S==N=1", '&'));
            assertTrue(World.shown("短信发送失败"));
        } finally {
            game.stop();
            update.stop();
        }
    }
}
