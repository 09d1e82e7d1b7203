package com.evvevex.songs.lasthits;

import android.os.AsyncTask;

/**
 * A background fetch of a track's details for the track info dialog.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
