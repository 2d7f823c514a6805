package com.selmelix.CarSounds;

import android.os.AsyncTask;

/**
 * Base of the background fetches behind the track info dialog. A null result reports failure. A
 * cancelled task reports nothing.
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {

    @Override
    protected final void onPostExecute(R result) {
        if (result != null) {
            completed(result);
        } else {
            failed();
        }
    }

    abstract void completed(R result);

    abstract void failed();
}
