package com.velrorio.ahmed_diraniii;

/**
 * Receives the tags read by AssetInfoTask or StreamInfoTask, once, on the main thread.
 */
interface TrackInfoCallback {
    /**
     * @param info  The tags, or null when they could not be read.
     */
    void onTrackInfo(TrackInfo info);
}
