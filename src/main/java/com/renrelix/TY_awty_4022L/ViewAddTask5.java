package com.renrelix.TY_awty_4022L;

import android.widget.RelativeLayout;

/**
 * Adds the dialog view to the layout at MATCH_PARENT size (-1, -1).
 */
final class ViewAddTask5 implements Runnable {
    ViewAddTask5(DialogController outer) {
    }

    @Override
    public final void run() {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-1, -1);
        GameMidlet.layout.addView(DialogController.dialogView, params);
    }
}
