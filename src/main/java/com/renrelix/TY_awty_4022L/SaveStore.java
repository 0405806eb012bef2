package com.renrelix.TY_awty_4022L;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;

// Utility for save file operations
public final class SaveStore {

    private static SaveStore instance;  // Singleton
    /**
     * Shared by every caller, and withPrefix must run before the other methods use it.
     */
    private static String prefix;  // File prefix
    
    private SaveStore() {
    }
    
    // Counts saves with current namespace
    public static int countSaves() {
        int count = 0;
        String files[] = GameMidlet.activity.fileList();
        
        // Counts any file name starting with prefix, not only numbered slots.
        for (int i = 0; i < files.length; i++)
            if (files[i].startsWith(prefix))
                count++;
        return count;
    }
    
    // Set namespace using prefix
    public static SaveStore withPrefix(String s) {
        if (instance == null)
            instance = new SaveStore();
        prefix = s;
        return instance;
    }
    
    // Save data to "NAME_1" slot
    public static void saveToSlotOne(int saveSlot, byte[] data, int offset, int length) {
        FileOutputStream os = null;

        try {
            // Always writes prefix_1, length bytes from index offset of data. MODE_PRIVATE replaces
            // any existing file.
            os = GameMidlet.activity.openFileOutput(prefix + "_1", Context.MODE_PRIVATE);
            os.write(data, offset, length);
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            if (os != null) {
                try { os.close(); } catch(Exception ignored) { }
            }
        }
    }
    
    // Save data to "NAME_(COUNT+1)" slot
    public static void saveToNewSlot(byte[] data, int offset, int length) {
        // The new slot number is one past the count of matching files. Example: with prefix_1 and
        // prefix_2 present, it writes prefix_3.
        int saveNum = 1;
        FileOutputStream os = null;
        String files[] = GameMidlet.activity.fileList();
        
        for (int i = 0; i < files.length; i++)
            if (files[i].startsWith(prefix))
                saveNum++;
        
        try {
            os = GameMidlet.activity.openFileOutput(prefix + "_" + saveNum, Context.MODE_PRIVATE);
            os.write(data, offset, length);
            os.flush();
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            if (os != null) {
                try { os.close(); } catch(Exception ignored) { }
            }
        }
    }
    
    // Load data from "NAME_1" slot
    public static byte[] loadSlotOne(int saveSlot) {
        byte[] data = null;
        FileInputStream is = null;
        
        try {
            is = GameMidlet.activity.openFileInput(prefix + "_1");
            // The buffer is sized by available(), and null is returned if the file cannot be
            // opened.
            data = new byte[is.available()];
            is.read(data);
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try { is.close(); } catch(Exception ignored) { }
            }
        }    
        
        return data;
    }
    
    // Delete save files by namespace
    public static void deleteSaves(String prefix) {
        // Uses the parameter rather than the stored prefix, and deletes every file whose name
        // starts with it.
        String files[] = GameMidlet.activity.fileList();
        
        for (int i = 0; i < files.length; i++)
            if (files[i].startsWith(prefix))
                GameMidlet.activity.deleteFile(files[i]);
    }
    
    public static String[] listFiles() {
        return GameMidlet.activity.fileList();
    }
    
    // Whether the "NAME_1" slot exists (the exact name, unlike countSaves)
    public static boolean hasSlotOne() {
        return GameMidlet.activity.getFileStreamPath(prefix + "_1").exists();
    }
    
    // Delete the "NAME_1" slot only (the exact name, unlike deleteSaves)
    public static void deleteSlotOne() {
        GameMidlet.activity.deleteFile(prefix + "_1");
    }
    
}
