/*
 * Runs dialog UI work on the handler's thread: message what 1 adds DialogController.dialogView to
 * GameMidlet.layout, filling it, and what 2 redraws it. Other codes are ignored.
 */
package com.renrelix.TY_awty_4022L;

import android.os.Handler;
import android.os.Message;
import android.widget.RelativeLayout;

public final class GameHandler extends Handler {
    
    @Override
    public final void handleMessage(Message message) {
        if (message.what == 1) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            GameMidlet.layout.addView(DialogController.dialogView, params);
        } else if (message.what == 2)
            DialogController.dialogView.invalidate();
    }
    
}
