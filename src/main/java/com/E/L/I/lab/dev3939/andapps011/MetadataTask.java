package com.E.L.I.lab.dev3939.andapps011;

import android.os.AsyncTask;

/**
 * Base of the tasks that fetch a track's metadata for the track info dialog. The activity keeps
 * the running task so it can cancel it; a cancelled task never reaches onPostExecute, so its
 * listener is not called.
 */
public abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
