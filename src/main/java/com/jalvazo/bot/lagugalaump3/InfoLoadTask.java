package com.jalvazo.bot.lagugalaump3;

import android.os.AsyncTask;

/**
 * Base of the tasks that look up a track's info while the "getting track info" dialog shows.
 * Each hands its result to its listener in onPostExecute, on the UI thread. AsyncTask skips
 * onPostExecute after cancel(true), so a task cancelled with the dialog or the activity calls no
 * callback.
 */
abstract class InfoLoadTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
