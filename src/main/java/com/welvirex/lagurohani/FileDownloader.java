/*
 * Downloads one URL at a time on the IntentService worker thread into a file and reports each
 * stage as a broadcast built by result. Cancellation goes through the shared cancelled set:
 * onStartCommand adds the URL as each intent arrives, the copy loop checks the set before every
 * read, and the queued CANCEL intent removes the mark once the worker reaches it. A refused
 * status, a refused type and an exception all end the same way: the file is deleted and ERROR is
 * broadcast.
 */
package com.welvirex.lagurohani;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, sending ACCEPT_HEADER and refusing the
 * content types in UNACCEPTABLE_MIME_TYPES. Answers with FileDownloader.broadcast.DOWNLOADING
 * (FROM_URI, TO_PATH), then DOWNLOADED (FROM_URI, TO_PATH, AUTOPLAY), CANCELLED (FROM_URI) or
 * ERROR (FROM_URI, ERROR_MESSAGE). A CANCEL (FROM_URI) is marked as soon as it arrives, so it
 * stops the running download instead of waiting behind it.
 */
public class FileDownloader extends IntentService {
    /**
     * URLs whose cancel has arrived but whose CANCEL intent the worker has not yet handled;
     * written on the main thread and read on the worker, hence synchronized.
     */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Marking here matters because onHandleIntent runs intents in order, so a cancel handled
        // only there would run after the download it targets had already finished.
        if (intent != null && "com.welvirex.lagurohani.FileDownloader.action.CANCEL".equals(intent.getAction()))
            cancelled.add(intent.getStringExtra("com.welvirex.lagurohani.extra.FROM_URI"));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra("com.welvirex.lagurohani.extra.FROM_URI");
        if ("com.welvirex.lagurohani.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // the downloads queued before this cancel have run: the mark is no longer needed
            cancelled.remove(fromUri);
            return;
        }
        String toPath = intent.getStringExtra("com.welvirex.lagurohani.extra.TO_PATH");
        String accept = intent.getStringExtra("com.welvirex.lagurohani.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptable = intent.getStringArrayListExtra(
                "com.welvirex.lagurohani.extra.UNACCEPTABLE_MIME_TYPES");
        File file = new File(toPath);
        String errorMessage;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            String type = connection.getContentType();
            // Only the media type is compared, lowercased: a Content-Type of "Audio/MPEG;
            // charset=x" becomes "audio/mpeg"; a missing header becomes "", refused only if the
            // list holds "".
            type = type != null ? type.split(";")[0].trim().toLowerCase(Locale.US) : "";
            if (code != HttpURLConnection.HTTP_OK) {
                // For example a 404 with message Not Found yields "HTTP 404 Not Found".
                errorMessage = "HTTP " + code + " " + connection.getResponseMessage();
            } else if (unacceptable != null && unacceptable.contains(type)) {
                errorMessage = "Unacceptable content type " + type;
            } else {
                Intent downloading = result("DOWNLOADING", fromUri);
                downloading.putExtra("com.welvirex.lagurohani.extra.TO_PATH", toPath);
                sendBroadcast(downloading);
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    int n;
                    // The cancel check comes before each read, so a cancelled download stops after
                    // at most one more 8192-byte chunk.
                    while (!cancelled.contains(fromUri) && (n = in.read(buffer)) != -1)
                        out.write(buffer, 0, n);
                }
                // Rechecked after the streams close, so a cancel that arrives after the last chunk
                // still counts and the finished file is deleted.
                if (cancelled.contains(fromUri)) {
                    file.delete();
                    sendBroadcast(result("CANCELLED", fromUri));
                } else {
                    Intent downloaded = result("DOWNLOADED", fromUri);
                    downloaded.putExtra("com.welvirex.lagurohani.extra.TO_PATH", toPath);
                    downloaded.putExtra("com.welvirex.lagurohani.extra.AUTOPLAY",
                            intent.getBooleanExtra("com.welvirex.lagurohani.extra.AUTOPLAY", false));
                    sendBroadcast(downloaded);
                }
                // Returning here skips the error path below; the finally block still disconnects.
                return;
            }
        } catch (IOException | RuntimeException e) {
            errorMessage = e.toString();
        } finally {
            if (connection != null)
                connection.disconnect();
        }
        // Reached on a non-200 status, a refused type or an exception; File.delete on a path never
        // created just returns false.
        file.delete();
        Intent error = result("ERROR", fromUri);
        error.putExtra("com.welvirex.lagurohani.extra.ERROR_MESSAGE", errorMessage);
        sendBroadcast(error);
    }

    private static Intent result(String broadcast, String fromUri) {
        Intent intent = new Intent("com.welvirex.lagurohani.FileDownloader.broadcast." + broadcast);
        // The category becomes part of what receivers' intent filters must match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.welvirex.lagurohani.extra.FROM_URI", fromUri);
        return intent;
    }
}
