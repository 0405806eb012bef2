/*
 * Sets account, profile and option fields, writes records 0, 1 and 2 through saveRecord and an AD
 * record through a C=77 WAP reply, then builds a second activity and reads each value back. The
 * fields are cleared before each load, so every assert must be met from storage. L_VISTOR holds
 * the user name, which names the L_<name> profile that is read string by string. A last part
 * writes slices of a buffer through SaveStore at an offset.
 */
package com.renrelix.TY_awty_4022L;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import stub.GameServer;
import stub.UpdateServer;

/**
 * J41: the records the game writes (L_SYS, L_USER, L_VISTOR with the L_<name> profile, and AD
 * from C=77 WAP) are read back after the activity is made again.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordsTest {

    @Test
    public void recordsSurviveARestartOfTheActivity() throws Exception {
        GameServer game = new GameServer(7001);
        UpdateServer update = new UpdateServer(7002, new File("stubs/update"));
        try {
            GameHost host = new GameHost(null);
            // Waiting for the title makes sure the first start has finished writing L_SYS.
            assertTrue(host.until(() -> GameLoop.state == 2, 10000));
            // The first start wrote the L_SYS defaults (platform 3).
            assertTrue(GameDisplay.hasStoredData("L_SYS"));

            GameLoop.account = "acc1";
            GameLoop.password = "pw1";
            GameLoop.userName = "guest7";
            GameLoop.nickname = "小明";
            GameState.fullScreen = true;
            MenuRenderer.costs[13] = 3;
            GameState.musicOn = true;
            // Record 0 carries account and password, record 2 the options (fullScreen, costs[13],
            // musicOn), and record 1 the visitor and profile records, as the loads below show.
            GameLoop.saveRecord(0);
            GameLoop.saveRecord(1);
            GameLoop.saveRecord(2);
            CommandBuffer.parse(GameDisplay.splitStrings("C=77=WAP=http://wap.example/ad", '&'));

            GameMidlet first = GameMidlet.activity;
            // setup makes a new GameMidlet, and the static activity field must now point to it, so
            // the reads below go through the new instance.
            Robolectric.buildActivity(GameMidlet.class).setup();
            assertTrue(GameMidlet.activity != first);

            // Blanking the fields first means the asserts pass only if loadRecord refills them.
            GameLoop.account = "";
            GameLoop.password = "";
            GameState.fullScreen = false;
            MenuRenderer.costs[13] = 0;
            GameState.musicOn = false;
            GameLoop.loadRecord(0);
            assertEquals("acc1", GameLoop.account);
            assertEquals("pw1", GameLoop.password);
            GameLoop.loadRecord(2);
            assertTrue(GameState.fullScreen);
            assertEquals(3, MenuRenderer.costs[13]);
            assertTrue(GameState.musicOn);

            DataInputStream visitor = GameDisplay.openStoredStream("L_VISTOR", true);
            assertEquals("guest7", visitor.readUTF());
            DataInputStream profile = GameDisplay.openStoredStream("L_guest7", true);
            assertEquals("acc1", profile.readUTF());
            assertEquals("pw1", profile.readUTF());
            // The third string of the profile is skipped; the fourth is the nickname.
            profile.readUTF();
            assertEquals("小明", profile.readUTF());
            DataInputStream ad = GameDisplay.openStoredStream("AD", true);
            // AD holds the URL as raw bytes with no length prefix, so everything available is
            // read.
            byte[] url = new byte[ad.available()];
            ad.readFully(url);
            assertEquals("http://wap.example/ad", new String(url));

            // A part of a buffer is saved from its offset, to slot 1 and to a new slot.
            SaveStore.withPrefix("PART");
            // Offset 2 and length 3 of "xyabc" keep only "abc", which is what loadSlotOne(0) must
            // return.
            SaveStore.saveToSlotOne(0, "xyabc".getBytes(), 2, 3);
            assertEquals("abc", new String(SaveStore.loadSlotOne(0)));
            SaveStore.saveToNewSlot("xyde".getBytes(), 2, 2);
            byte[] slot2 = new byte[2];
            // The new slot is read straight from the app's file "PART_2", the prefix plus the slot
            // number, to show only "de" was written.
            new DataInputStream(GameMidlet.activity.openFileInput("PART_2")).readFully(slot2);
            assertEquals("de", new String(slot2));
        } finally {
            game.stop();
            update.stop();
        }
    }
}
