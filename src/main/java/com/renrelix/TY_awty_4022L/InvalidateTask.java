package com.renrelix.TY_awty_4022L;

/** Runnable that invalidates the layout to refresh the UI. */
final class InvalidateTask implements Runnable {
    @Override
    public final void run() {
        // Marks the whole layout for redraw; drawing happens on a later pass.
        GameMidlet.layout.invalidate();
    }
}
