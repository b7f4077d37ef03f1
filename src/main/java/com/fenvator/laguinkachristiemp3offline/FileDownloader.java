package com.fenvator.laguinkachristiemp3offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches FROM_URI into TO_PATH, one download at a time, and reports DOWNLOADING, PROGRESS,
 * DOWNLOADED or ERROR. Every broadcast carries the start intent's extras.
 */
public class FileDownloader extends IntentService {
    private static final String EXTRA = "com.fenvator.laguinkachristiemp3offline.extra.";
    private static final String BROADCAST = "com.fenvator.laguinkachristiemp3offline.FileDownloader.broadcast.";

    public FileDownloader() {
        super("FileDownloader");
    }

    private Intent reply(Intent start, String name) {
        return new Intent(BROADCAST + name).addCategory(Intent.CATEGORY_DEFAULT).putExtras(start);
    }

    private void send(Intent reply) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String url = intent.getStringExtra(EXTRA + "FROM_URI");
        File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        if (!intent.getBooleanExtra(EXTRA + "OVERWRITE", false) && file.exists()) {
            send(reply(intent, "DOWNLOADED"));
            return;
        }
        send(reply(intent, "DOWNLOADING"));
        // Written beside the target and renamed at the end, so a broken download leaves no file
        // that looks complete.
        File part = new File(file.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + code + " for " + url);
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null) {
                for (String mimeType : unacceptable) {
                    if (type.startsWith(mimeType)) throw new IOException("Unacceptable type " + type + " for " + url);
                }
            }
            long total = Math.max(0, connection.getContentLength());
            byte[] buffer = new byte[65536];
            long done = 0;
            long reported = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                int count;
                while ((count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                    done += count;
                    if (done - reported >= buffer.length || done == total) {
                        reported = done;
                        send(reply(intent, "PROGRESS").putExtra(EXTRA + "PROGRESS_BYTES", done).putExtra(EXTRA + "TOTAL_BYTES", total));
                    }
                }
            }
            finally {
                out.close();
                in.close();
            }
            if (!part.renameTo(file)) throw new IOException("Unable to write " + file);
            send(reply(intent, "DOWNLOADED"));
        }
        catch (IOException ex) {
            part.delete();
            send(reply(intent, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", ex.getMessage()));
        }
        finally {
            if (connection != null) connection.disconnect();
        }
    }
}
