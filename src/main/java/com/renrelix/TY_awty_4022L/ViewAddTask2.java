package com.renrelix.TY_awty_4022L;

import android.widget.RelativeLayout;

/**
 * Adds the dialog view to the layout at MATCH_PARENT size (-1, -1).
 */
final class ViewAddTask2 implements Runnable {
    ViewAddTask2(DialogController outer) {
    }

    @Override
    public final void run() {
        // Width and height -1 are MATCH_PARENT, so the view fills the layout.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-1, -1);
        GameMidlet.layout.addView(DialogController.dialogView, params);
    }
}
