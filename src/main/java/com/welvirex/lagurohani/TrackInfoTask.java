package com.welvirex.lagurohani;

import android.os.AsyncTask;

/**
 * Base of the tasks behind the track-info dialog (MetadataFetchTask, AssetInfoTask, FileInfoTask).
 * A screen keeps the running one in a TrackInfoTask field so it can cancel it; a cancelled task
 * calls no callback.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
