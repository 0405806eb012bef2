/*
 * Loads a table of strings keyed by integers from a raw Android resource. The resource starts with
 * a fixed magic number and a header size, followed by key and offset pairs and a final end offset.
 * The string bytes are read in one block and each entry is decoded with readUTF. Any read or
 * decode failure is printed and leaves the table empty or unloaded.
 */
package com.renrelix.TY_awty_4022L;

import android.content.res.Resources;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public final class StringTable {
    private Hashtable strings;

    private StringTable(final String filename) throws IOException {
        this.loadResource(filename);
    }

    /**
     * Failures inside loading are caught, so a table is still returned; its getString then yields
     * null.
     */
    public static final StringTable load(final String filename) throws IOException {
        return new StringTable(filename);
    }

    /**
     * The two added bytes are the big-endian length that readUTF expects, so each entry is decoded
     * as modified UTF-8.
     */
    private static String readEntry(byte[] buffer, int offset, int length) {
        String result = null;
        // Prefix the raw bytes with a length header so readUTF can decode them.
        byte[] utfBuffer = new byte[length + 2];
        utfBuffer[0] = (byte)(length >> 8);
        utfBuffer[1] = (byte)length;
        System.arraycopy(buffer, offset, utfBuffer, 2, length);
        try {
            ByteArrayInputStream byteStream = new ByteArrayInputStream(utfBuffer);
            DataInputStream dataStream = new DataInputStream(byteStream);
            result = dataStream.readUTF();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    private void loadResource(String fileName) throws IOException {
        Resources res;
        InputStream raw = null;
        DataInputStream ds = null;
        try {
            res = GameMidlet.activity.getResources();
            raw = res.openRawResource(res.getIdentifier(fileName, "raw", GameMidlet.activity.getPackageName()));
            ds = new DataInputStream(raw);

            // Unknown header: leave the table empty.
            int magic = ds.readInt();
            // Any other value returns before strings is created.
            if (magic != -296924912) {
                return;
            }

            int headerSize = ds.readInt();
            // Each entry takes 8 bytes and one more 8-byte slot holds the end offset: a headerSize
            // of 32 gives 3 strings.
            int numStrings = (headerSize >> 3) - 1;
            int[] keys = new int[numStrings];
            int[] offsets = new int[numStrings + 1];

            for (int i = 0; i < numStrings; i++) {
                keys[i] = ds.readInt();
                // Only the low 24 bits of each offset are kept.
                offsets[i] = ds.readInt() & 16777215;
            }

            // Skips the key of the final slot and reads only its offset, which marks the end of
            // the last string.
            ds.skip(4L);
            offsets[numStrings] = ds.readInt() & 16777215;

            // String data begins after the 8-byte magic and size plus headerSize bytes, so the
            // buffer runs from there to the end offset.
            byte[] buffer = new byte[offsets[numStrings] - 8 - headerSize];
            ds.readFully(buffer);
            this.strings = new Hashtable(numStrings);

            for(int i = 0; i < numStrings; i++) {
                // Offsets are made relative to the first string: with offsets 40, 45 and 52, entry
                // 1 starts at 5 and is 7 bytes long.
                this.strings.put(String.valueOf(keys[i]), readEntry(buffer, offsets[i] - offsets[0], offsets[i + 1] - offsets[i]));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (raw != null) {
                raw.close();
            }

            if (ds != null) {
                ds.close();
            }

        }
    }

    /**
     * Keys are stored as decimal strings, so the id is converted the same way before lookup.
     */
    public final String getString(int id) {
        return this.strings == null ? null : (String)this.strings.get(String.valueOf(id));
    }
}
