/*
 * Finishes an update download. Once the callback gets a path and progress has reached maxProgress,
 * it renames the .temp file to .apk, clears the shared download state in GameLoop, saves the path
 * as the "update" setting and starts the install.
 */
package com.renrelix.TY_awty_4022L;

import java.io.File;

final class DownloadCompleteCallback implements Listener {
    DownloadCompleteCallback(VersionCheckCallback versionCheckCallback) {
    }

    @Override
    public final void accept(Object fileObj) {
        // A failed download (null) before any byte came leaves progress and maxProgress both 0.
        if (fileObj != null && GameLoop.progress == GameLoop.maxProgress) {
            File tempFile = new File((String) fileObj);
            // Only a trailing .temp is replaced, so "update42.temp" becomes "update42.apk".
            File apkFile = new File(tempFile.getAbsolutePath().replaceAll("\\.temp$", ".apk"));
            tempFile.renameTo(apkFile);
            GameLoop.versionTooLow = false;
            GameLoop.progress = 0L;
            GameLoop.maxProgress = 0L;
            DisplayUtil.saveSetting(GameMidlet.activity, "update", apkFile.getAbsolutePath());
            GameMidlet.installApk(GameMidlet.activity, apkFile);
        }
    }
}
