package com.sellarex.KicauBurungKolibri;

import android.os.AsyncTask;

/**
 * A track-info lookup run in the background while the screen shows its loading dialog. The screen
 * keeps the running task and cancels it with the dialog; a cancelled task calls back nothing.
 */
abstract class LoadTask<P, R> extends AsyncTask<P, Void, R> {
}
