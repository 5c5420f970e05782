package com.mivorio.dev654108.app650243;

import android.os.AsyncTask;

/**
 * Base of the track-info lookups (stream status, file tags). A page keeps the running one so that
 * cancelling its progress dialog, or leaving the page, can cancel it.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
