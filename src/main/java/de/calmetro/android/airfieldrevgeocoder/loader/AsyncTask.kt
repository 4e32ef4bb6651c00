package de.calmetro.android.airfieldrevgeocoder.loader

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * AsyncTask replacement.
 *
 * @param <I> Input parameter type
 * @param <O> Output parameter type
 * @param <P> Progress parameter type
 */
internal abstract class AsyncTask<I, O, P> constructor(private val scope: CoroutineScope) {

    private var result: O? = null

    fun execute(vararg input: I) {
        // Runs on the calling thread before the background work is started.
        onPreExecute()
        // The work is tied to scope; cancelling the scope stops the task, and onPostExecute may
        // then never run.
        scope.launch(Dispatchers.IO) { callAsync(*input) }
    }

    private suspend fun callAsync(vararg input: I) {
        result = doInBackground(*input)
        /* switch to UI thread and call onPostExecute */
        withContext(Dispatchers.Main) {
            onPostExecute(result)
        }
        Log.d(TAG, "callAsync exit")
    }

    fun publishProgress(vararg progress: P) {
        // Returns at once; the update runs later on the main thread.
        scope.launch(Dispatchers.Main) { onProgressUpdate(*progress) }
    }

    open fun onPreExecute() {}

    /**
     * Do not update UI elements in this method.
     */
    abstract fun doInBackground(vararg params: I): O?

    open fun onPostExecute(result: O?) {}

    open fun onProgressUpdate(vararg progress: P) {}

    companion object {
        private const val DEBUG = false
        private const val TAG = "AsyncTask"
    }
}
