package com.evvevex.songs.lasthits;

final class Audio581098$17 implements TrackInfoListener {
    final AudioItem item;
    final Audio581098 activity;

    Audio581098$17(Audio581098 audio581098, AudioItem audioItem) {
        this.activity = audio581098;
        this.item = audioItem;
    }

    /**
     * A null result clears artist, album and year to empty strings, so no values remain from an
     * earlier track.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is dismissed first. All fields must be set and the views updated before dialog
        // 2 is shown.
        this.activity.removeDialog(3);
        Audio581098.accessStopTitleBlink(this.activity);

        this.activity.trackInfoTitle = this.item.title;

        if (trackInfo != null) {
        	this.activity.trackInfoArtist = trackInfo.artist;
        	this.activity.trackInfoAlbum = trackInfo.album;
        	this.activity.trackInfoYear = trackInfo.year;
        } else {
        	this.activity.trackInfoArtist = "";
        	this.activity.trackInfoAlbum = "";
        	this.activity.trackInfoYear = "";
        }

        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio581098.accessUpdateTrackInfoViews(this.activity);
        this.activity.showingTrackInfo = true;
        Audio581098.accessRefreshTrackInfo(this.activity);
        this.activity.showDialog(2);
    }
}
