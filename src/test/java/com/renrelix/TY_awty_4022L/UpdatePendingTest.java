/*
 * Checks that an update saved by an earlier start is installed first. The test writes a small
 * package into the cache, stores "v2" = 5 and that file's path under "update" in the "set"
 * preferences, starts both stub servers and the game, and waits for an installer intent naming
 * that file. Afterwards "v2" still reads 5, which shows no version check ran, since the check's
 * answer would have overwritten it.
 */
package com.renrelix.TY_awty_4022L;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stub.GameServer;
import stub.UpdateServer;

/**
 * J42: a newer code saved by an earlier start ("v2" = 5, with its package at "update") installs
 * that package at start, before any version check.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdatePendingTest {
    @Test
    public void savedNewerPackageInstallsBeforeTheGame() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File apk = new File(app.getCacheDir(), "update5.apk");
        Files.write(apk.toPath(), new byte[] {'P', 'K'});
        // commit() writes synchronously, so both values are in place before GameHost starts and
        // reads them.
        app.getSharedPreferences("set", 0).edit().putString("v2", "5").putString("update", apk.getAbsolutePath()).commit();
        GameServer game = new GameServer(7001);
        UpdateServer update = new UpdateServer(7002, new File("stubs/update"));
        try {
            GameHost host = new GameHost(null);
            // peek leaves the intent queued, so getNextStartedActivity on the next line takes this
            // same one.
            assertTrue("installer started", host.until(() -> shadowOf(GameMidlet.activity).peekNextStartedActivity() != null, 10000));
            Intent intent = shadowOf(GameMidlet.activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals("application/vnd.android.package-archive", intent.getType());
            assertEquals(apk.getAbsolutePath(), intent.getData().getPath());
            // No version check was made: the stand-in's ver=1 would have replaced the saved 5.
            host.run(2000);
            assertEquals("5", DisplayUtil.getSetting(GameMidlet.activity, "v2"));
            // The install intent was taken off the queue above, so an empty queue means nothing
            // else was started during the two seconds that followed.
            assertNull(shadowOf(GameMidlet.activity).getNextStartedActivity());
        } finally {
            game.stop();
            update.stop();
        }
    }
}
