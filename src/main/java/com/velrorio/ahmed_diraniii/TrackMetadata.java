package com.velrorio.ahmed_diraniii;

/**
 * The seven values of a ShoutCast server's status page, read by MetadataFetchTask.
 */
final class TrackMetadata {
    private static final TrackMetadata EMPTY = new TrackMetadata(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /** Non-zero while the stream's source is connected. */
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String songTitle;

    TrackMetadata(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners,
            int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /**
     * The one "no details" value; the screens compare with it by identity.
     */
    static TrackMetadata empty() {
        return EMPTY;
    }

    /**
     * @return The stream's current song title, never null.
     */
    String getSongTitle() {
        return songTitle;
    }
}
