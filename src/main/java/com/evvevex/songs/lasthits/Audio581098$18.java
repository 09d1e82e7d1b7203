package com.evvevex.songs.lasthits;

/**
 * Shows the track info dialog with only the item's title and description. All other fields are
 * cleared so nothing of an earlier track remains.
 */
final class Audio581098$18 implements Runnable {
    final AudioItem item;
    final Audio581098 activity;

    Audio581098$18(Audio581098 audio581098, AudioItem audioItem) {
        this.activity = audio581098;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio581098.accessStopTitleBlink(this.activity);
        Audio581098.accessRefreshTrackInfo(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio581098.accessUpdateTrackInfoViews(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
