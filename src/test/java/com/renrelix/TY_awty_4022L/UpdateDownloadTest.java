package com.renrelix.TY_awty_4022L;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import stub.GameServer;
import stub.UpdateServer;

/**
 * J42: the update stand-in offers version 2 (the app is 1): at start the package is downloaded
 * with the green progress bar shown, saved as cache/update2.apk, and the installer is started.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UpdateDownloadTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void newerVersionDownloadsAndInstalls() throws Exception {
        File folder = tmp.getRoot();
        byte[] apk = new byte[64 * 1024];
        for (int i = 0; i < apk.length; i++) {
            apk[i] = (byte) (i * 31);
        }
        Files.write(new File(folder, "game.apk").toPath(), apk);
        Files.write(new File(folder, "ver.txt").toPath(), "ver=2\nurl=http://127.0.0.1:7002/game.apk\n".getBytes("UTF-8"));
        GameServer game = new GameServer(7001);
        UpdateServer update = new UpdateServer(7002, folder);
        // The package comes slowly until the bar is seen, however slow the machine, then at once.
        update.chunkDelayMs = 1000;
        try {
            GameHost host = new GameHost(null);
            // While the package comes in, the bottom row shows the green progress bar.
            assertTrue("download started", host.until(() -> GameLoop.versionTooLow && GameLoop.progress > 8192, 60000));
            assertTrue("progress bar drawn", host.until(() -> greenAtBottom(host), 10000));
            update.chunkDelayMs = 0;
            assertTrue("installer started", host.until(() -> shadowOf(GameMidlet.activity).peekNextStartedActivity() != null, 30000));
            Intent intent = shadowOf(GameMidlet.activity).getNextStartedActivity();
            File saved = new File(GameMidlet.activity.getCacheDir(), "update2.apk");
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals("application/vnd.android.package-archive", intent.getType());
            assertEquals(saved.getAbsolutePath(), intent.getData().getPath());
            assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));
            assertEquals("2", DisplayUtil.getSetting(GameMidlet.activity, "v2"));
            assertEquals(saved.getAbsolutePath(), DisplayUtil.getSetting(GameMidlet.activity, "update"));
            assertTrue("bar gone after the download", !GameLoop.versionTooLow);
        } finally {
            game.stop();
            update.stop();
        }
    }

    @Test
    public void aDownloadThatStopsComingReportsNull() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            // The package is announced and begun, then nothing more comes on the open connection.
            Thread stall = StandIn.stall(server, "HTTP/1.1 200 OK\r\nContent-Length: 4096\r\n\r\nPK");
            File target = new File(tmp.getRoot(), "update2.temp");
            AtomicReference<Object> got = new AtomicReference<>("none");
            Thread download = new Thread(new FileDownloader("http://127.0.0.1:" + server.getLocalPort() + "/game.apk",
                    target.getAbsolutePath(), new TimeTracker(null) {
                        @Override public void addProgress(long bytes, long total) { }
                    }, got::set));
            download.start();
            download.join(12000);
            assertNull(got.get());
            stall.interrupt();
        }
    }

    /** Pure green in the bottom 12 rows (the bar is drawn 5 rows above the bottom, scaled to the view). */
    private static boolean greenAtBottom(GameHost host) {
        int[] px = host.pixels();
        int green = 0;
        for (int i = (host.height - 12) * host.width; i < px.length; i++) {
            if ((px[i] & 0xFFFFFF) == 0x00FF00) {
                green++;
            }
        }
        return green > 100;
    }
}
