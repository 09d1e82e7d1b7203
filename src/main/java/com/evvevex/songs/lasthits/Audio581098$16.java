package com.evvevex.songs.lasthits;

/**
 * Hands stream metadata for the item to the activity.
 */
final class Audio581098$16 implements UrlMetadataTask.Listener {
    final AudioItem item;
    final Audio581098 activity;

    Audio581098$16(Audio581098 audio581098, AudioItem audioItem) {
        this.activity = audio581098;
        this.item = audioItem;
    }

    @Override
    public final void onMetadata(StreamMetadata streamMetadata) {
        Audio581098.accessShowTrackInfo(this.activity, this.item, streamMetadata);
    }

    @Override
    public final void onError(String str, int i) {
        // Only codes -3 and -1 record the URL as the last failed one; other codes are ignored.
        switch (i) {
            case -3:
            case -1:
                this.activity.lastFailedUrl = str;
                return;
            default:
        }
    }
}
