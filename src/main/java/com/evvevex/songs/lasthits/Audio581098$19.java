package com.evvevex.songs.lasthits;

import android.widget.Toast;

final class Audio581098$19 implements Runnable {
    final Audio581098 activity;

    Audio581098$19(Audio581098 audio581098) {
        this.activity = audio581098;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
