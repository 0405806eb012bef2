package com.renrelix.TY_awty_4022L;

import android.os.Handler;
import android.os.Message;
import android.widget.RelativeLayout;

/**
 * Runs on its Looper's thread, so other threads post messages here to change the dialog view.
 */
public final class GameHandler extends Handler {
    
    @Override
    public final void handleMessage(Message message) {
        if (message.what == 1) {
            // -1 for both sizes makes the view fill the parent layout.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-1, -1);
            GameMidlet.layout.addView(DialogController.dialogView, params);
        } else if (message.what == 2)
            DialogController.dialogView.invalidate();
    }
    
}
