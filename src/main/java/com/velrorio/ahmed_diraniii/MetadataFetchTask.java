package com.velrorio.ahmed_diraniii;

import android.text.Html;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * Fetches the ShoutCast status page (/7.html) of a live stream's server and parses its seven values. Executed with
 * the stream's URI.
 */
final class MetadataFetchTask extends TrackInfoTask<String, TrackMetadata> {

    /**
     * Hears the result of a MetadataFetchTask on the main thread.
     */
    interface Callback {
        /**
         * The values, or TrackMetadata.empty() after a failure.
         */
        void onMetadata(TrackMetadata metadata);

        /**
         * Called before onMetadata when the fetch failed.
         * @param uri   The stream URI the task was executed with.
         * @param code  -1: the page is not a status page; -2: it could not be read; -3: the server refused it.
         */
        void onError(String uri, int code);
    }

    private final Callback callback;
    private String uri;
    private int errorCode;

    MetadataFetchTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(String... uris) {
        uri = uris[0];
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(uri), "/7.html").openConnection();
            // A ShoutCast server sends the page, rather than the audio, to a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    errorCode = -3;
                    return null;
                }
                String page = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next();
                // One line in HTML tags: current listeners, status, peak, max, unique listeners, bitrate, song title.
                // The title may hold commas.
                String[] values = Html.fromHtml(page).toString().trim().split(",", 7);
                return new TrackMetadata(Integer.parseInt(values[0]), Integer.parseInt(values[1]),
                        Integer.parseInt(values[2]), Integer.parseInt(values[3]), Integer.parseInt(values[4]),
                        Integer.parseInt(values[5]), values[6]);
            }
            finally {
                connection.disconnect();
            }
        }
        catch (IOException e) {
            errorCode = -2;
            return null;
        }
        catch (RuntimeException e) {
            // An empty page, fewer than seven values or a value that is not a number.
            errorCode = -1;
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        if (metadata == null) {
            callback.onError(uri, errorCode);
            metadata = TrackMetadata.empty();
        }
        callback.onMetadata(metadata);
    }
}
