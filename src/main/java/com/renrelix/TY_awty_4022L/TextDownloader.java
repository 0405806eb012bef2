/*
 * Downloads a URL with an HTTP GET and passes the whole body, decoded as UTF-8, to a callback. The
 * work runs in whichever thread calls run. The callback receives the text once on success or null
 * once on any failure, and the stream is closed in both cases.
 */
package com.renrelix.TY_awty_4022L;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;

final class TextDownloader implements Runnable {
    private final String url;
    private final Listener callback;

    TextDownloader(String url, Listener callback) {
        this.url = url;
        this.callback = callback;
    }

    @Override
    public final void run() {
        InputStream input = null;

        try {
            HttpURLConnection connection = (HttpURLConnection)(new URL(this.url)).openConnection();
            connection.setRequestMethod("GET");
            connection.setDoInput(true);
            // Both the connect and the read time out after 5000 milliseconds, and a timeout ends
            // in the failure branch.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            input = connection.getInputStream();
            InputStreamReader reader = new InputStreamReader(input, "UTF-8");
            StringWriter writer = new StringWriter();
            char[] buffer = new char[1024];

            int read;
            while(true) {
                read = reader.read(buffer);
                // End of stream gives -1; the text read so far is delivered and the loop ends.
                if (read <= 0) {
                    String text = writer.getBuffer().toString();
                    if (this.callback != null) {
                        this.callback.accept(text);
                    }
                    break;
                }

                writer.write(buffer, 0, read);
            }
        } catch (Exception e) {
            // Any failure, including the 5-second connect or read timeout, closes the stream and
            // delivers null instead of text.
            try {
                if (input != null) input.close();
            } catch (Exception ignored) {
            }

            if (this.callback != null) {
                this.callback.accept(null);
            }

            e.printStackTrace();
            return;
        }

        // Reached only after a successful read, when input has been opened.
        try {
            input.close();
        } catch (Exception ignored) {
        }

    }
}
