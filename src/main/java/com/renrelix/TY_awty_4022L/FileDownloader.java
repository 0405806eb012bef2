package com.renrelix.TY_awty_4022L;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Runnable that downloads a file from the network and writes it to the local
 * file system, reporting progress as it goes. The caller supplies the source
 * URL, target path, progress listener, and a completion callback.
 *
 * <p>The completion callback is invoked with the saved file's absolute path on
 * success, or {@code null} on failure.</p>
 */
final class FileDownloader implements Runnable {

    private final String url;
    private final String filePath;
    private final TimeTracker progressListener;
    private final Listener callback;

    /**
     * Creates a downloader configured with everything it needs to run on a worker thread.
     *
     * @param url      source URL to download from
     * @param filePath destination file path
     * @param progress tracker updated with each bytes-read increment
     * @param callback invoked when the download finishes (success or failure)
     */
    FileDownloader(String url, String filePath, TimeTracker progress, Listener callback) {
        this.url = url;
        this.filePath = filePath;
        this.progressListener = progress;
        this.callback = callback;
    }

    @Override
    public final void run() {
        InputStream connInput = null;
        DataOutputStream fileOutput = null;
        try {
            // The connect and each read have a 5 s limit, so a server that stops sending fails.
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);

            connInput = conn.getInputStream();
            DataInputStream dataInput = new DataInputStream(connInput);

            // Any existing file is removed first so the download never mixes with old content.
            File file = new File(filePath);
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();

            // getContentLength gives -1 when the server sends no length; that value reaches the
            // progress listener unchanged.
            long totalSize = conn.getContentLength();

            fileOutput = new DataOutputStream(new FileOutputStream(file));
            byte[] buffer = new byte[1024];
            while (true) {
                int bytesRead = dataInput.read(buffer);
                // read returns -1 at end of stream; a 0-byte read also ends the loop.
                if (bytesRead <= 0) {
                    break;
                }
                fileOutput.write(buffer, 0, bytesRead);
                progressListener.addProgress(bytesRead, totalSize);
            }

            fileOutput.flush();
            try {
                connInput.close();
                fileOutput.close();
            } catch (Exception ignored) {}

            // The callback gets the absolute path only after both streams are closed.
            if (callback != null) {
                callback.accept(file.getAbsolutePath());
            }
        } catch (Exception e) {
            // Any failure, including a connect or read timeout or an error status thrown by
            // getInputStream, closes what was opened and reports null.
            try {
                if (connInput != null) connInput.close();
                if (fileOutput != null) fileOutput.close();
            } catch (Exception ignored) {}
            if (callback != null) {
                callback.accept(null);
            }
            e.printStackTrace();
        }
    }
}
