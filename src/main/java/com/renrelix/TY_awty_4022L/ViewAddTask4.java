package com.renrelix.TY_awty_4022L;

import android.widget.RelativeLayout;

/**
 * Adds the dialog view to the layout at MATCH_PARENT size.
 */
final class ViewAddTask4 implements Runnable {
    ViewAddTask4(DialogController outer) {
    }

    @Override
    public final void run() {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        GameMidlet.layout.addView(DialogController.dialogView, params);
    }
}
