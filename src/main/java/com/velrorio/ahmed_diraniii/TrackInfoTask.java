package com.velrorio.ahmed_diraniii;

import android.os.AsyncTask;

/**
 * Base of the tasks that fetch what the track info dialog shows. A screen keeps its pending task in a field of this
 * type, to cancel it. Results are delivered in onPostExecute, on the main thread; a cancelled task delivers nothing.
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
