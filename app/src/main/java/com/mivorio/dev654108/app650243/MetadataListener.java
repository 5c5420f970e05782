package com.mivorio.dev654108.app650243;

/** Receives a file's tags on the main thread; null when none were found or they could not be read. */
interface MetadataListener {
    void onMetadata(TrackMetadata metadata);
}
