package com.renrelix.TY_awty_4022L;

import android.graphics.Bitmap;

public final class MenuRenderer {
    static boolean active = false;
    static boolean active2 = false;
    static int[] costs;
    public static short[] prices = {499, 999, 1599, 99};
    private static Bitmap bitmap;
    private static int itemIndex;
    private String[] codes;
    public static int count = 0;
    private int[][] grid2;
    private String[][] grid;
    protected int focusArea;
    private short[] itemFlags;
    private String[] items;
    private int itemCount;
    private String[] descriptions;
    private String[] labels;
    private String[] answers;
    private String[] extras;
    private String[] labels2;
    protected int[] selection = new int[4];
    private int[] scrollOffsets = new int[4];
    protected static boolean compact = false;
    private String[][] itemVariants;
    private int offset;
    protected static int mode;

    // Prefixes the first entries with their keypad keys (1-9, *, 0, #).
    protected final void setLines(String[] strArr) {
        if (strArr != null && mode != 16 && mode != 17) {
            int length = strArr.length;
            // Only an entry already starting with '1' is taken as prefixed, so repeated calls on
            // the same array don't stack keys. An empty array or empty first string throws here.
            if (strArr[0].charAt(0) != '1') {
                // The caller's array is rewritten in place. Entries past the twelfth get no key.
                for (int i = 0; i < length && i < 9; i++) {
                    strArr[i] = new StringBuilder(String.valueOf(i + 1)).append(strArr[i]).toString();
                }
                if (length >= 10) {
                    strArr[9] = new StringBuilder(String.valueOf('*')).append(strArr[9]).toString();
                }
                if (length >= 11) {
                    strArr[10] = new StringBuilder(String.valueOf(0)).append(strArr[10]).toString();
                }
                if (length >= 12) {
                    strArr[11] = new StringBuilder(String.valueOf('#')).append(strArr[11]).toString();
                }
            }
        }
        this.scrollOffsets[1] = 0;
        this.selection[1] = 0;
        this.labels2 = strArr;
    }

    protected final void setItems(String[] strArr, String[] strArr2) {
        if (mode != 8) {
            focusArea = 2;
        }
        if (mode == 2 && strArr != null) {
            int length = strArr.length;
            if (compact) {
                // Compact lists leave entry 0 unnumbered and number entries 1 to 8 with their own
                // index, e.g. "[1] ", not the keypad layout.
                if (strArr[1].charAt(0) != '[') {
                    for (int i = 1; i < length && i < 9; i++) {
                        strArr[i] = new StringBuilder("[").append(i).append("] ").append(strArr[i]).toString();
                    }
                }
            } else if (strArr[0].charAt(0) != '[') {
                // Full layout: entries 0 to 8 become "[1] " to "[9] ", then "[*] ", "[0] ", "[#]
                // ". A leading '[' on entry 0 marks the array as already prefixed.
                for (int i2 = 0; i2 < length && i2 < 9; i2++) {
                    strArr[i2] = new StringBuilder("[").append(i2 + 1).append("] ").append(strArr[i2]).toString();
                }
                if (length >= 10) {
                    strArr[9] = new StringBuilder("[*] ").append(strArr[9]).toString();
                }
                if (length >= 11) {
                    strArr[10] = new StringBuilder("[0] ").append(strArr[10]).toString();
                }
                if (length >= 12) {
                    strArr[11] = new StringBuilder("[#] ").append(strArr[11]).toString();
                }
            }
        }
        this.descriptions = strArr;
        this.answers = strArr2;
        if (mode != 20) {
            this.selection[2] = 0;
        }
    }

    protected final void setSizes(short[] sArr) {
        this.itemFlags = sArr;
    }

    protected final void setPairs(int[][] iArr) {
        this.grid2 = iArr;
    }

    protected final void setTables(String[][] strArr) {
        this.itemVariants = strArr;
    }

    protected final int getIndex(int i) {
        return this.scrollOffsets[2];
    }

    protected final void reset() {
        if (!GameState.bg) {
            active2 = true;
        }
        this.scrollOffsets[2] = 0;
        this.selection[2] = 0;
        this.itemFlags = null;
        this.labels2 = null;
        this.items = null;
        this.descriptions = null;
        this.answers = null;
        this.extras = null;
        this.codes = null;
        this.scrollOffsets[1] = 0;
        this.selection[0] = 0;
        this.selection[1] = 0;
        this.labels = null;
        this.grid2 = null;
        this.itemVariants = null;
    }

    protected final void setHints(String[] strArr) {
        this.codes = strArr;
    }

    public final void setGrid(String[][] strArr) {
        this.grid = strArr;
        if (this.grid != null) {
            this.scrollOffsets[2] = 0;
            this.offset = 0;
            itemIndex = 0;
            if (this.grid[0] != null) {
                this.itemCount = this.grid[0].length;
            }
            // Needs at least two rows. The item count is the longer of the first two rows, and
            // keeps its previous value when both are null.
            if (this.grid[1] != null && this.itemCount < this.grid[1].length) {
                this.itemCount = this.grid[1].length;
            }
        }
    }

    protected final int getCount(int i) {
        // Answers take precedence over item flags when both are set. Returns 0 when neither is
        // set.
        if (this.answers != null) {
            return this.answers.length;
        }
        return this.itemFlags != null ? this.itemFlags.length : 0;
    }

    protected final String getAnswer() {
        // Returns "-1" when there are no answers, the selection is out of range, or the selected
        // answer is null.
        return (this.answers == null || this.selection[2] >= this.answers.length || this.selection[2] < 0 || this.answers[this.selection[2]] == null) ? "-1" : this.answers[this.selection[2]];
    }

    protected final void setTexts(String[] strArr) {
        this.extras = strArr;
        // In modes 20, 16 and 17 the selection is kept when the texts change.
        if (mode != 20 && mode != 16 && mode != 17) {
            this.selection[2] = 0;
        }
    }

    protected final String getText() {
        return (this.extras == null || this.selection[2] >= this.extras.length || this.selection[2] < 0 || this.extras[this.selection[2]] == null) ? "-1" : this.extras[this.selection[2]];
    }

    protected final String getItem(int i) {
        // Any negative selection, unknown list index or out-of-range position yields "", never
        // null.
        if (this.selection[i] >= 0) {
            if (i == 0 && this.labels != null && this.selection[i] < this.labels.length) {
                return this.labels[this.selection[i]];
            }
            if (i == 1 && this.labels2 != null) {
                if (this.selection[i] >= 0 && this.selection[i] < this.labels2.length) {
                    return this.labels2[this.selection[i]];
                }
            } else if (i == 2 && this.descriptions != null && this.selection[i] < this.descriptions.length) {
                return this.descriptions[this.selection[i]];
            }
        }
        return "";
    }

    protected final void setOptions(String[] strArr) {
        this.items = strArr;
        // These modes keep the current scroll position when the options change. Other modes go
        // back to the top.
        if (!(mode == 24 || mode == 15 || mode == 9 || mode == 12)) {
            this.scrollOffsets[2] = 0;
        }
        this.offset = 0;
        itemIndex = 0;
        if (this.items != null) {
            this.itemCount = this.items.length;
        }
    }

    protected final String getNextAnswer() {
        return (this.answers == null || this.selection[2] >= this.answers.length || this.selection[2] < 0 || this.answers[this.selection[2]] == null) ? "-1" : this.answers[this.selection[2] + 1];
    }

    // Returns the selected entry up to its first '('.
    protected final String getBaseName(int i) {
        String item = getItem(i);
        int indexOf = item.indexOf(40);
        // For example, "Sword(3)" gives "Sword". A name without '(' is returned whole.
        return indexOf != -1 ? item.substring(0, indexOf) : item;
    }
}
