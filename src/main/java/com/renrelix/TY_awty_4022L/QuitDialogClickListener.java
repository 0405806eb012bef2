/*
 * Handles the quit confirmation. In GameLoop state 3 it marks the session as quitting, wakes
 * threads, saves and sends a "quit" command; in any other state it exits the app. Either way it
 * then closes the dialog and restores drawing and input.
 */
package com.renrelix.TY_awty_4022L;

import android.content.DialogInterface;

final class QuitDialogClickListener implements DialogInterface.OnClickListener {

    private DialogController owner;

    QuitDialogClickListener(DialogController owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (GameLoop.state == 3) {
            Session.quitting = true;
            GameMidlet.notifyThreads();
            GameState.save();
            GameState.sendCommand("quit", null, null, null, null, true);
        } else {
            GameMidlet.exitApp();
        }
        this.owner.alertDialog.dismiss();
        GameLoop.drawEnabled = true;
        MenuRenderer.inputEnabled = true;
        GameMidlet.dialog = null;
        // notifyAll must run while holding GameLoop.instance's monitor, and it wakes threads
        // waiting for the dialog to close.
        synchronized (GameLoop.instance) {
            GameLoop.instance.notifyAll();
        }
    }
}
