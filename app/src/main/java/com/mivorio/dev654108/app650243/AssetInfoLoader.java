/*
 * Reads the tags of an asset audio file in the background and hands the result to a
 * MetadataListener: doInBackground builds the metadata from the descriptor's span, and
 * onPostExecute passes it on, null included.
 */
package com.mivorio.dev654108.app650243;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of an audio file in the app's assets (stored uncompressed, so openFd works). */
class AssetInfoLoader extends TrackInfoTask<AssetFileDescriptor, TrackMetadata> {
    private final MetadataListener listener;

    AssetInfoLoader(MetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The start offset and length select this file's span inside the packed asset, and
            // only the first descriptor passed to execute is read.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return TrackMetadata.read(retriever);
        } catch (RuntimeException e) {
            // Any runtime failure, such as an unreadable format, yields null, which the listener
            // then receives as the result.
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // nothing more to release
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        listener.onMetadata(metadata);
    }
}
