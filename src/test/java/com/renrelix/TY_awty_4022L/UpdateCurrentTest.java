package com.renrelix.TY_awty_4022L;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stub.GameServer;
import stub.UpdateServer;

/**
 * J42: the app is current. A package left from an earlier update is removed at start, the version
 * check still runs (the stand-in's ver=1 is saved) and, the code being equal, nothing is
 * downloaded or installed.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateCurrentTest {
    @Test
    public void equalVersionRemovesLeftoverAndDoesNothing() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File leftover = new File(app.getCacheDir(), "update1.apk");
        Files.write(leftover.toPath(), new byte[] {'P', 'K'});
        app.getSharedPreferences("set", 0).edit().putString("v2", "0").putString("update", leftover.getAbsolutePath()).commit();
        GameServer game = new GameServer(7001);
        UpdateServer update = new UpdateServer(7002, new File("stubs/update"));
        try {
            GameHost host = new GameHost(null);
            assertFalse("leftover removed", leftover.exists());
            assertTrue("version checked", host.until(() -> "1".equals(DisplayUtil.getSetting(GameMidlet.activity, "v2")), 10000));
            host.run(1500);
            assertNull(shadowOf(GameMidlet.activity).getNextStartedActivity());
            assertFalse(GameLoop.versionTooLow);
            assertEquals(0, app.getCacheDir().list((d, n) -> n.endsWith(".temp")).length);
        } finally {
            game.stop();
            update.stop();
        }
    }
}
