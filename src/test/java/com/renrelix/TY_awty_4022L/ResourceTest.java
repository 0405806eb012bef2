/*
 * Builds server replies as raw bytes in the wire layout (a decimal length, the encoded text, then
 * resource blocks). It puts them into Session's private input stream by reflection and runs
 * Session's private readResponse and dispatchResponse on them. The checks: every block lands in
 * GameDisplay.serverCache, only kind 2 blocks also become stored records, C=4 with a name deletes
 * that record, and C=4 ALL deletes the stored resources while L_SYS remains. block assembles one
 * resource block and reply one whole reply.
 */
package com.renrelix.TY_awty_4022L;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stub.GameServer;
import stub.UpdateServer;
import stub.Wire;

/**
 * J43: replies carrying resource blocks (PROTOCOL §1.5), read by Session's own reader and
 * dispatched as Session dispatches them: each block goes to the bitmap cache, kind 2 is also
 * stored; C=4 removes named records, C=4 ALL every record but the client's own L_ ones.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourceTest {

    @Test
    public void resourceBlocksAreCachedAndStoredAndC4RemovesThem() throws Exception {
        GameServer game = new GameServer(7001);
        UpdateServer update = new UpdateServer(7002, new File("stubs/update"));
        try {
            GameHost host = new GameHost(null);
            assertTrue(host.until(() -> GameLoop.state == 2, 10000));
            // The kept data contains two 0xA4 bytes, the same as a block's start marker, so it
            // must be read by its declared length rather than cut at a marker.
            byte[] kept = {1, 2, 3, (byte) 0xA4, (byte) 0xA4, 9};
            byte[] passing = {7, 7, 7};
            // With blocks present, reply expects readResponse to return null and does not
            // dispatch, so this C=4 text is not acted on by the test.
            reply("C=4=K=none", block(2, "pic900", kept), block(1, "pic901", passing));
            assertArrayEquals(kept, (byte[]) GameDisplay.serverCache.get("pic900"));
            assertArrayEquals(passing, (byte[]) GameDisplay.serverCache.get("pic901"));
            assertTrue("kind 2 stored", GameDisplay.hasStoredData("pic900"));
            assertFalse("kind 1 not stored", GameDisplay.hasStoredData("pic901"));
            DataInputStream in = GameDisplay.openStoredStream("pic900", true);
            byte[] back = new byte[kept.length];
            in.readFully(back);
            assertArrayEquals(kept, back);

            // Without blocks, readResponse returns the text and reply dispatches it, so the
            // removal runs.
            reply("C=4=K=pic900");
            assertFalse("C=4 removed it", GameDisplay.hasStoredData("pic900"));

            reply("C=4=K=none", block(2, "pic902", kept), block(2, "pic903", kept));
            assertTrue(GameDisplay.hasStoredData("pic903"));
            // L_SYS is checked before ALL so that finding it afterwards shows ALL spared it.
            assertTrue("L_SYS is there", GameDisplay.hasStoredData("L_SYS"));
            reply("C=4=K=ALL");
            assertFalse(GameDisplay.hasStoredData("pic902"));
            assertFalse(GameDisplay.hasStoredData("pic903"));
            assertTrue("the client's own records stay", GameDisplay.hasStoredData("L_SYS"));
        } finally {
            game.stop();
            update.stop();
        }
    }

    private static byte[] block(int kind, String name, byte[] data) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A block is two 0xA4 bytes, an ASCII header "kind=name=length#", then the data; block(1,
        // "pic901", {7,7,7}) gives A4 A4 "1=pic901=3#" 07 07 07.
        out.write(0xA4);
        out.write(0xA4);
        out.write((kind + "=" + name + "=" + data.length + "#").getBytes("US-ASCII"));
        out.write(data);
        return out.toByteArray();
    }

    /** One reply on the wire (length, encoded text, blocks), read and dispatched by Session. */
    private static void reply(String text, byte[]... blocks) throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(Wire.encode(text));
        for (byte[] b : blocks) {
            body.write(b);
        }
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        // The prefix is the body's byte count as decimal digits with no separator; a 40-byte body
        // is preceded by "40".
        wire.write(String.valueOf(body.size()).getBytes("US-ASCII"));
        body.writeTo(wire);
        // inputStream is a private static field, so it is replaced by reflection with a null
        // target.
        Field input = Session.class.getDeclaredField("inputStream");
        input.setAccessible(true);
        input.set(null, new DataInputStream(new ByteArrayInputStream(wire.toByteArray())));
        Method read = Session.class.getDeclaredMethod("readResponse");
        read.setAccessible(true);
        Method dispatch = Session.class.getDeclaredMethod("dispatchResponse", String.class);
        dispatch.setAccessible(true);
        // readResponse itself caches and stores the blocks, since the checks after a reply with
        // blocks pass without any dispatch.
        String rest = (String) read.invoke(null);
        if (blocks.length == 0) {
            dispatch.invoke(null, rest);
        } else {
            assertNull("text went before the blocks", rest);
        }
    }
}
