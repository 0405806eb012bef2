package com.renrelix.TY_awty_4022L;

import android.widget.RelativeLayout;

/** Runnable that adds the dialog view to the layout, filling it. */
final class ViewAddTask implements Runnable {
    @Override
    public final void run() {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        GameMidlet.layout.addView(DialogController.dialogView, params);
    }
}
