/*
 * Closes the owner's alert dialog on any button, re-enables drawing and menu input, clears
 * GameMidlet.dialog and wakes every thread waiting on GameLoop.instance.
 */
package com.renrelix.TY_awty_4022L;

import android.content.DialogInterface;

final class DismissDialogClickListener implements DialogInterface.OnClickListener {

    private DialogController owner;

    DismissDialogClickListener(DialogController owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.owner.alertDialog.dismiss();
        GameLoop.drawEnabled = true;
        MenuRenderer.inputEnabled = true;
        GameMidlet.dialog = null;
        // notifyAll needs this monitor held.
        synchronized (GameLoop.instance) {
            GameLoop.instance.notifyAll();
        }
    }
}
