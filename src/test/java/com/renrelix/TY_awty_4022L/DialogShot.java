package com.renrelix.TY_awty_4022L;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * A screenshot as the user sees it while an Android dialog of the game is open: the game's frame
 * (GameHost's surface) with the views of GameMidlet's layout over it, as Android composes them.
 */
final class DialogShot {
    private DialogShot() {
    }

    /** Draws the frame and the layout's visible views over it; saved as PNG when file is given. */
    static Bitmap take(GameHost host, File file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(host.pixels(), host.width, host.height, Bitmap.Config.ARGB_8888)
                .copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(bitmap);
        for (int i = 0; i < GameMidlet.layout.getChildCount(); i++) {
            View view = GameMidlet.layout.getChildAt(i);
            if (view != GameLoop.gameView && view.getVisibility() == View.VISIBLE) {
                canvas.save();
                canvas.translate(view.getLeft(), view.getTop());
                view.draw(canvas);
                canvas.restore();
            }
        }
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        if (alert != null && alert.isShowing()) {
            View decor = alert.getWindow().getDecorView();
            canvas.save();
            canvas.translate((host.width - decor.getWidth()) / 2f, (host.height - decor.getHeight()) / 2f);
            decor.draw(canvas);
            canvas.restore();
        }
        if (file != null) {
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        return bitmap;
    }
}
