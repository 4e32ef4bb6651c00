/*
 * Imports a semicolon-separated list of names with latitude and longitude from a content Uri,
 * passed as EXTRA_STREAM, into the airfield database, and shows progress while it runs. onCreate
 * resolves the Uri and binds the views, and onStart starts a single Loader, which reads the lines
 * on an IO coroutine. The Loader posts record, count and error strings through publishProgress to
 * onProgressUpdate on the main thread. When reading ends, onPostExecute calls loadFinished, which
 * enables dismiss and stops the spinner; the existing airfield rows are dropped only once the
 * first line has parsed.
 */
package de.calmetro.android.airfieldrevgeocoder.loader

import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.util.Log
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import de.calmetro.android.airfieldrevgeocoder.MyActivity
import de.calmetro.android.airfieldrevgeocoder.R
import de.calmetro.android.airfieldrevgeocoder.database.Database
import java.io.BufferedReader
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import kotlinx.coroutines.CoroutineScope

/**
 * LoaderActivity is called with Uri intent containing Uri of to be imported
 * document. Displays progress and miscellaneous info while loading.
 */
class LoaderActivity : MyActivity() {

    /**
     * Set by getSource from the launching intent; it stays null when the intent carries no stream
     * extra, and onStart then skips the import.
     */
    private var sourceUri: Uri? = null

    private var loaderStarted = false

    private var record: TextView? = null
    private var imported: TextView? = null
    private var error: TextView? = null
    private var dismiss: Button? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.loader)

        val source = findViewById<TextView>(R.id.source_uri)
        record = findViewById(R.id.record)
        imported = findViewById(R.id.imported)
        error = findViewById(R.id.error)
        dismiss = findViewById(R.id.dismiss)
        // finishAffinity finishes this activity along with the activities below it in the current
        // task that share its affinity.
        dismiss!!.setOnClickListener { finishAffinity() }
        loaderStarted = false
        if (!getSource(intent)) {
            error!!.text = getText(R.string.err_stream_null)
        } else {
            // getNameFromUri yields an empty string when the provider returns no row, so the
            // template then shows no name.
            source.text =
                getFormattedTemplate(R.string.tmpl_loading_uri, getNameFromUri(sourceUri!!))
        }
    }

    private fun getSource(intent: Intent): Boolean {
        val extras = intent.extras ?: return false
        // Returns true only when the extra is present and is a Uri.
        sourceUri = extras[Intent.EXTRA_STREAM] as Uri?
        return sourceUri != null
    }

    override fun onStart() {
        super.onStart()
        // The flag stops a later onStart, such as on returning to the activity, from importing
        // again; the running import enables dismiss when it ends. Without a source Uri, dismiss is
        // enabled straight away.
        if (!loaderStarted && sourceUri != null) {
            loaderStarted = true
            // lifecycleScope is cancelled when the activity is destroyed, which also cancels the
            // running import coroutine.
            val loader = Loader(lifecycleScope)
            loader.execute(sourceUri!!)
        } else if (sourceUri == null) {
            loadFinished()
        }
    }

    /**
     * Handles UI updates on finished import.
     */
    private fun loadFinished() {
        dismiss!!.isEnabled = true
        val indeterminate = findViewById<ProgressBar>(R.id.progress)
        // Removing the indeterminate drawable leaves the progress bar blank, which marks the end
        // of loading.
        indeterminate.indeterminateDrawable = null
    }

    /**
     * Returns filename from content Uri.
     *
     * @param uri to get name from.
     * @return name of file at uri.
     */
    private fun getNameFromUri(uri: Uri): String {
        // A null projection asks for all columns; use closes the cursor even on the early return
        // below.
        contentResolver.query(uri, null, null, null, null, null).use { cursor ->
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME))
            }
        }
        return ""
    }

    /**
     * Background data import.
     */
    private inner class Loader(scope: CoroutineScope) :
        AsyncTask<Uri, Boolean, String>(scope) {

        /**
         * Shared by doInBackground, doImport and the close handling; any part that sets it ends
         * the read loop and makes doInBackground return false.
         */
        private var error = false

        override fun onPreExecute() {
            super.onPreExecute()
            error = false
        }

        override fun doInBackground(vararg params: Uri): Boolean {
            val uri = params[0]
            var bfInStream: BufferedReader? = null
            var inStReader: InputStreamReader? = null
            var ins: InputStream? = null
            try {
                // A missing document throws FileNotFoundException, which is handled below the same
                // way as a null stream.
                ins = contentResolver.openInputStream(uri)
                if (ins == null) {
                    error = true
                    error(R.string.err_stream_null)
                } else {
                    inStReader = InputStreamReader(ins)
                    bfInStream = BufferedReader(inStReader)
                    doRead(bfInStream)
                }
            } catch (e: FileNotFoundException) {
                error = true
                error(R.string.err_stream_null)
            } finally {
                // The closes run outermost first; an IOException from one of them skips the closes
                // after it.
                try {
                    bfInStream?.close()
                    inStReader?.close()
                    ins?.close()
                } catch (e: IOException) {
                    error = true
                    Log.e(TAG, "error closing stream")
                }
            }
            // onPostExecute ignores this value and always calls loadFinished, so dismiss is
            // enabled after success and after failure.
            return !error
        }

        private fun doRead(breader: BufferedReader) {
            val db = Database(applicationContext)
            var dbCon: SQLiteDatabase? = null
            try {
                // The finally block closes the connection even when doImport throws an unchecked
                // exception.
                dbCon = db.writableDatabase
                doImport(breader, db, dbCon)
            } finally {
                dbCon?.close()
            }
        }

        private fun doImport(breader: BufferedReader, db: Database, dbCon: SQLiteDatabase) {
            var line: String? = null
            var linesRead = 0
            var imported = 0
            // Reading stops at the end of input, at the first rejected line or at a read error.
            do {
                try {
                    line = breader.readLine()
                    if (line != null) {
                        linesRead += 1
                        val linesplit = line.split(";").toTypedArray()
                        if (linesplit.size == 3) {
                            if (linesplit[0].isEmpty()) {
                                error(R.string.err_format_no_name, linesRead.toString())
                                error = true
                            } else {
                                try {
                                    val lat = linesplit[1].toDouble()
                                    val lon = linesplit[2].toDouble()
                                    // The table is cleared only after the first line parses, so a
                                    // bad first line leaves the old rows untouched, while a bad
                                    // later line stops the import with the earlier rows already
                                    // written.
                                    if (linesRead == 1) {
                                        clearDatabase(db, dbCon)
                                    }
                                    writeRecord(db, dbCon, linesplit[0], lat, lon)
                                    imported += 1
                                    val recStr = getFormattedTemplate(
                                        R.string.tmpl_imported_record, linesplit[0]
                                    )
                                    val impStatsStr = getFormattedTemplate(
                                        R.string.tmpl_imported_statistics, imported
                                    )
                                    // Only two strings are sent, so onProgressUpdate leaves the
                                    // error view unchanged.
                                    publishProgress(recStr, impStatsStr)
                                } catch (e: NumberFormatException) {
                                    error(R.string.err_format_no_double, linesRead.toString())
                                    error = true
                                }
                            }
                        } else {
                            error(
                                R.string.err_format_no_parts,
                                linesRead.toString(),
                                linesplit.size.toString()
                            )
                            error = true
                        }
                    }
                } catch (e: IOException) {
                    // The message may be null; the nullable vararg of error lets it reach the
                    // template as it is.
                    error(R.string.err_io_reading, e.message)
                    error = true
                }
            } while (line != null && !error)
        }

        private fun writeRecord(
            db: Database, dbCon: SQLiteDatabase, name: String,
            lat: Double, lon: Double
        ) {
            db.writeAirfield(dbCon, name, lat, lon)
        }

        private fun clearDatabase(db: Database, dbCon: SQLiteDatabase) {
            db.dropAllAirfield(dbCon)
        }

        override fun onPostExecute(result: Boolean?) {
            super.onPostExecute(result)
            loadFinished()
        }

        override fun onProgressUpdate(vararg progress: String) {
            super.onProgressUpdate(*progress)
            val length = progress.size
            // Empty strings are skipped, so an error posted as two empty strings plus a message
            // changes only the error view.
            if (length >= 1) {
                if (progress[0].isNotEmpty()) {
                    record!!.text = progress[0]
                }
            }
            if (length >= 2) {
                if (progress[1].isNotEmpty()) {
                    this@LoaderActivity.imported!!.text = progress[1]
                }
            }
            if (length == 3) {
                if (progress[2].isNotEmpty()) {
                    // The qualifier is needed because Loader's own Boolean error field shadows the
                    // activity's error view here.
                    this@LoaderActivity.error!!.text = progress[2]
                }
            }
        }

        /**
         * Sends the resource text as the third progress string.
         */
        private fun error(id: Int) {
            publishProgress("", "", resources.getString(id))
        }

        /**
         * Fills the template with the given values, such as the line number, and posts the result
         * as the third progress string.
         */
        private fun error(id: Int, vararg msg: String?) {
            val errorStr = getFormattedTemplate(id, *msg)
            publishProgress("", "", errorStr)
        }
    }

    companion object {
        private const val DEBUG = false
        private const val TAG = "LoaderActivity"
    }
}
