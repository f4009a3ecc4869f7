/*
 * Runs downloads one after another on a single worker thread, while start commands and
 * cancellations arrive on the main thread. Each request streams the HTTP body into a ".part" file
 * beside TO_PATH and renames it when complete, so this code never leaves a half-written file at
 * TO_PATH; PROGRESS is broadcast at most once per 500 ms. Cancellations are recorded per uri with
 * a timestamp in a concurrent map that the worker checks before, during and after the transfer. A
 * counter changed only on the main thread stops the service once the last queued download has
 * finished.
 */
package com.velrorio.ahmed_diraniii;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request at a time, and reports DOWNLOADING,
 * PROGRESS, then DOWNLOADED, CANCELLED or ERROR; every reply echoes AUDIO_CACHE_FILENAME, and
 * DOWNLOADED echoes AUTOPLAY and AUTOPLAY_INTENT. The CANCEL action is taken at once, so it stops
 * a running download: a download is cancelled by a CANCEL of its uri no older than its request.
 */
public class FileDownloader extends Service
{
    private static final String P = "com.velrorio.ahmed_diraniii.";

    /**
     * A single thread keeps downloads in arrival order and never overlapping.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Maps a uri to the TIMESTAMP of the last CANCEL received for it; concurrent because the main
     * thread writes it while the worker reads it.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Downloads accepted but not yet finished.
     */
    private int queued;
    /**
     * stopSelf with the latest start id stops only if no newer start arrived, so a request that
     * comes in meanwhile keeps the service alive.
     */
    private int lastStartId;

    @Override
    public IBinder onBind(Intent intent)
    {
        // The service is only started, never bound.
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId)
    {
        lastStartId = startId;
        if ((P + "FileDownloader.action.CANCEL").equals(intent.getAction()))
        {
            // A missing TIMESTAMP is stored as 0.
            cancelTimes.put(intent.getStringExtra(P + "extra.FROM_URI"), intent.getLongExtra(P + "extra.TIMESTAMP", 0));
            // With nothing queued the service stops at once; otherwise the last download's
            // completion stops it.
            if (queued == 0)
                stopSelf(startId);
            return START_NOT_STICKY;
        }
        queued++;
        worker.execute(new Runnable()
        {
            @Override
            public void run()
            {
                // download reports its own IOExceptions and RuntimeExceptions as ERROR broadcasts
                // before the counter is decremented on the main thread.
                download(intent);
                mainHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (--queued == 0)
                            stopSelf(lastStartId);
                    }
                });
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        // The task already queued still runs, but no new ones are accepted.
        worker.shutdown();
        super.onDestroy();
    }

    private boolean isCancelled(String uri, long timestamp)
    {
        Long cancelled = cancelTimes.get(uri);
        // For example, a CANCEL stamped 5000 cancels requests stamped 4000 or 5000 but not one
        // stamped 6000.
        return cancelled != null && cancelled >= timestamp;
    }

    private Intent reply(Intent request, String what)
    {
        // Every reply echoes FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME so receivers can match it
        // to its request.
        Intent broadcast_intent = new Intent(P + "FileDownloader.broadcast." + what);
        broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast_intent.putExtra(P + "extra.FROM_URI", request.getStringExtra(P + "extra.FROM_URI"));
        broadcast_intent.putExtra(P + "extra.TO_PATH", request.getStringExtra(P + "extra.TO_PATH"));
        broadcast_intent.putExtra(P + "extra.AUDIO_CACHE_FILENAME", request.getStringExtra(P + "extra.AUDIO_CACHE_FILENAME"));
        return broadcast_intent;
    }

    private void send(Intent broadcast_intent)
    {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast_intent);
    }

    private void download(Intent request)
    {
        String uri = request.getStringExtra(P + "extra.FROM_URI");
        long timestamp = request.getLongExtra(P + "extra.TIMESTAMP", 0);
        File target = new File(request.getStringExtra(P + "extra.TO_PATH"));
        File part = new File(target.getPath() + ".part");
        // Checked before any network work, so a request cancelled while queued only reports
        // CANCELLED.
        if (isCancelled(uri, timestamp))
        {
            send(reply(request, "CANCELLED"));
            return;
        }
        send(reply(request, "DOWNLOADING"));
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = request.getStringExtra(P + "extra.ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            // Any status other than 200 becomes an ERROR reply.
            if (code != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + code + " " + uri);
            String type = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra(P + "extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type before any ";" parameters is compared, lower-cased; for example
            // "Text/HTML; charset=utf-8" is checked as "text/html".
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase(java.util.Locale.ROOT)))
                throw new IOException("Unacceptable content type " + type + " " + uri);
            // This is -1 when the server sends no length, and it is passed on unchanged as
            // TOTAL_BYTES.
            long total = connection.getContentLengthLong();
            long done = 0;
            long lastReport = 0;
            byte[] buffer = new byte[16384];
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try
            {
                for (int n; (n = in.read(buffer)) > 0; )
                {
                    // Checked for each chunk of up to 16384 bytes, so a CANCEL stops the transfer
                    // without waiting for the end.
                    if (isCancelled(uri, timestamp))
                        break;
                    out.write(buffer, 0, n);
                    done += n;
                    long now = System.currentTimeMillis();
                    // lastReport starts at 0, so the first chunk is always reported; after that,
                    // at most one PROGRESS goes out per 500 ms.
                    if (now - lastReport >= 500)
                    {
                        lastReport = now;
                        Intent progress = reply(request, "PROGRESS");
                        progress.putExtra(P + "extra.PROGRESS_BYTES", done);
                        progress.putExtra(P + "extra.TOTAL_BYTES", total);
                        send(progress);
                    }
                }
            }
            finally
            {
                out.close();
                in.close();
            }
            // Leaving the loop through a cancel leaves a partial file, which is deleted, and
            // CANCELLED is sent instead of DOWNLOADED.
            if (isCancelled(uri, timestamp))
            {
                part.delete();
                send(reply(request, "CANCELLED"));
                return;
            }
            if (!part.renameTo(target))
                throw new IOException("cannot write " + target);
            Intent downloaded = reply(request, "DOWNLOADED");
            // The autoplay flag and intent are passed through only on success.
            downloaded.putExtra(P + "extra.AUTOPLAY", request.getBooleanExtra(P + "extra.AUTOPLAY", false));
            downloaded.putExtra(P + "extra.AUTOPLAY_INTENT", (android.os.Parcelable) request.getParcelableExtra(P + "extra.AUTOPLAY_INTENT"));
            send(downloaded);
        }
        catch (IOException | RuntimeException e)
        {
            // Any failure, including the status and content-type checks, removes the part file and
            // sends ERROR with the exception text.
            part.delete();
            Intent error = reply(request, "ERROR");
            error.putExtra(P + "extra.ERROR_MESSAGE", e.toString());
            send(error);
        }
        finally
        {
            if (connection != null)
                connection.disconnect();
        }
    }
}
