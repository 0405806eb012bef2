package com.renrelix.TY_awty_4022L;

import android.widget.RelativeLayout;

/** Runnable that adds the dialog view to the layout, filling it. */
final class ViewAddTask implements Runnable {
    ViewAddTask(DialogController outer) {
    }

    @Override
    public final void run() {
        // -1, -1 is MATCH_PARENT for width and height, so the dialog view fills the layout.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-1, -1);
        GameMidlet.layout.addView(DialogController.dialogView, params);
    }
}
