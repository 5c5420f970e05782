package com.mivorio.dev654108.app650243;

/**
 * A stream server's status as its /7.html reports it. online is the stream status (0 offline);
 * uniqueListeners counts distinct listeners, currentListeners the connections now open.
 */
class TrackMetadata2 {
    private static final TrackMetadata2 EMPTY = new TrackMetadata2(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    final int online;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String songTitle;

    TrackMetadata2(int currentListeners, int online, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The marker for "no status"; callers compare it by identity. */
    static TrackMetadata2 empty() {
        return EMPTY;
    }

    /** The song now playing; never null, empty when the server names none. */
    String getSongTitle() {
        return songTitle != null ? songTitle : "";
    }
}
