package com.renrelix.TY_awty_4022L;

/**
 * The item being shown (GameState.itemCursor): which bag of GameState.bagItems holds it and its key
 * in that bag's Hashtable.
 */
final class ItemCursor {
    private int bag;
    private String key;

    void set(int bag, String key) {
        this.bag = bag;
        this.key = key;
    }

    /** The bag that holds the shown item; offset is added to it (callers pass 0). */
    int bagIndex(int offset) {
        return this.bag + offset;
    }

    String itemKey() {
        return this.key;
    }
}
