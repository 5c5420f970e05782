package com.mivorio.dev654108.app650243;

/** How a remote track is played by default: streamed, or downloaded into the cache first. */
public enum PlayMode {
    STREAM,
    DOWNLOAD
}
