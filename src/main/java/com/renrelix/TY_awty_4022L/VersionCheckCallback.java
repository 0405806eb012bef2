/*
 * Handles a version-check response. It parses the latest version from the first line, stores it as
 * the "v2" setting, and, if it exceeds the app's own version code, starts a background
 * FileDownloader for the URL on the second line. TimeTracker and DownloadCompleteCallback receive
 * the download's progress and completion. Any exception from a missing line, a bad number or I/O
 * is printed and dropped.
 */
package com.renrelix.TY_awty_4022L;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;

final class VersionCheckCallback implements Listener {
    private GameMidlet midlet;

    VersionCheckCallback(GameMidlet midlet) {
        this.midlet = midlet;
    }

    @Override
    public final void accept(Object response) {
        if (response != null) {
            try {
                ByteArrayInputStream stream = new ByteArrayInputStream(((String) response).getBytes());
                BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
                // First line holds "key=latest version", second line "key=download URL"
                String firstLine = reader.readLine();
                int currentVersion = this.midlet.getVersionCode();
                String[] parts = firstLine.split("=");
                // For example, "ver=42" splits to ["ver","42"] and gives 42, while a line with no
                // "=" gives 0.
                int latestVersion = parts.length < 2 ? 0 : Integer.parseInt(parts[1]);
                DisplayUtil.saveSetting(GameMidlet.activity, "v2", String.valueOf(latestVersion));
                String secondLine = reader.readLine();
                if (currentVersion < latestVersion) {
                    String downloadUrl = secondLine.split("=")[1];
                    // With latestVersion 42 the target is update42.temp in the cache directory,
                    // which the completion callback later renames to update42.apk.
                    String targetPath = GameMidlet.activity.getCacheDir().getAbsolutePath() + "/update" + latestVersion + ".temp";
                    DownloadCompleteCallback onComplete = new DownloadCompleteCallback(this);
                    TimeTracker onProgress = new TimeTracker(this);
                    new Thread(new FileDownloader(downloadUrl, targetPath, onProgress, onComplete)).start();
                }
                stream.close();
                reader.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
