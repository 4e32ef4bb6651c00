/*
 * Tests the import screen reached by sharing a text file to the app. Each line holds a designator,
 * a latitude and a longitude separated by semicolons, and the screen shows the source, the last
 * imported record, a count and any error. share writes the lines to a temporary file, opens the
 * activity with the share intent Android would send, and waits through Start.awaitImport until
 * Dismiss is enabled, which marks the end of the import. The OLD airfield inserted before each
 * test, read back through Database.getNoOfAirfields, shows whether the table was replaced and
 * whether a failed import changed it.
 */
package de.calmetro.android.airfieldrevgeocoder.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import de.calmetro.android.airfieldrevgeocoder.Airfields;
import de.calmetro.android.airfieldrevgeocoder.R;
import de.calmetro.android.airfieldrevgeocoder.Start;
import de.calmetro.android.airfieldrevgeocoder.database.Database;

@RunWith(RobolectricTestRunner.class)
public class LoaderActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Airfields.insert("OLD", 10.0, 10.0);
    }

    @Test
    public void importReplacesTheAirfieldsWithTheSharedFile() throws IOException {
        Activity loader = share("airfields.txt", "EDDF;50.0333;8.5706\nEDDK;50.8659;7.1427\nEDDL;51.2895;6.7668\n");

        // The source line shows the DISPLAY_NAME that the sharing provider reports, not the whole
        // URI.
        assertEquals(format(R.string.tmpl_loading_uri, "airfields.txt"), text(loader, R.id.source_uri));
        // After a full import the record line holds the last line read, EDDL.
        assertEquals(format(R.string.tmpl_imported_record, "EDDL"), text(loader, R.id.record));
        assertEquals(format(R.string.tmpl_imported_statistics, 3), text(loader, R.id.imported));
        assertEquals("", text(loader, R.id.error));
        // Three rows, not four, shows that the import replaced OLD instead of adding to it.
        assertEquals(3, new Database(app).getNoOfAirfields());

        loader.findViewById(R.id.dismiss).performClick();
        // Dismiss finishes the screen, and the launcher screen opened afterwards counts the
        // imported rows.
        assertTrue(loader.isFinishing());
        Activity main = Start.open(Start.launcherIntent()).get();
        assertEquals(format(R.string.tmpl_no_of_airfields, 3), text(main, R.id.dbinfo));
    }

    @Test
    public void aBadLineStopsTheImportNamingTheLine() throws IOException {
        // A trailing semicolon counts as a fourth part, and an empty name and a comma decimal are
        // both rejected. Line numbers are passed as strings counting from 1.
        String[][] cases = {
                {"A;50.0;8.0;", format(R.string.err_format_no_parts, "1", "4")},
                {";50.0;8.0", format(R.string.err_format_no_name, "1")},
                {"A;50,0;8.0", format(R.string.err_format_no_double, "1")},
        };
        for (String[] c : cases) {
            // Each bad first line is followed by a good line that must not be reached.
            assertEquals(c[1], text(share("bad.txt", c[0] + "\nB;50.0;8.0\n"), R.id.error));
            assertEquals("a bad first line leaves the old airfields", 1, new Database(app).getNoOfAirfields());
        }

        Activity loader = share("late.txt", "A;50.0;8.0\nB;50.1\nC;50.2;8.2\n");
        assertEquals(format(R.string.err_format_no_parts, "2", "2"), text(loader, R.id.error));
        assertEquals(1, new Database(app).getNoOfAirfields());
    }

    @Test
    public void aReadErrorEndsTheImportWhichReturningToTheScreenDoesNotEnd() throws IOException {
        CountDownLatch returned = new CountDownLatch(1);
        // On its first read it blocks until the test releases the latch, for at most ten seconds,
        // and then throws; after that it reports end of stream.
        InputStream failsOnce = new InputStream() {
            private boolean failed;

            @Override
            public int read() throws IOException {
                if (failed) {
                    return -1;
                }
                failed = true;
                try {
                    returned.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                throw new IOException("disk error");
            }
        };
        Intent intent = Start.shareIntent(folder.newFile("flaky.txt"));
        // For the shared URI the resolver hands out this stream instead of the empty file: a good
        // line, then the failing read, then a line the import must not reach.
        shadowOf(app.getContentResolver()).registerInputStream(intent.getParcelableExtra(Intent.EXTRA_STREAM),
                new SequenceInputStream(Collections.enumeration(List.of(lines("A;50.0;8.0\n"), failsOnce, lines("B;50.1;8.1\n")))));
        ActivityController<? extends Activity> loader = Start.open(intent);

        // Leaving and returning while the read is blocked must neither restart nor end the import,
        // so Dismiss stays disabled. This needs the read to run off the main thread; otherwise the
        // blocked read would stall opening and the import would already have ended.
        loader.pause().stop().restart().start().resume();
        assertFalse(loader.get().findViewById(R.id.dismiss).isEnabled());
        // Releasing the latch makes the read throw, which ends the import with the read error and
        // one row left.
        returned.countDown();
        Start.awaitImport(loader.get());
        assertEquals(format(R.string.err_io_reading, "disk error"), text(loader.get(), R.id.error));
        assertEquals(1, new Database(app).getNoOfAirfields());
    }

    @Test
    public void withoutAStreamTheScreenSaysSoAndCanBeDismissed() {
        // A share intent with no EXTRA_STREAM shows the null-stream error and enables Dismiss at
        // once, with no import to wait for.
        Activity loader = Start.open(new Intent(Intent.ACTION_SEND).setType("text/plain")).get();

        assertEquals(app.getString(R.string.err_stream_null), text(loader, R.id.error));
        assertTrue(loader.findViewById(R.id.dismiss).isEnabled());
    }

    /** Shares a file with the given lines to the app, as Android does, and lets the import end. */
    private Activity share(String name, String lines) throws IOException {
        // The file is created in the rule's temporary folder, which JUnit deletes after each test.
        File file = new File(folder.getRoot(), name);
        Files.writeString(file.toPath(), lines);
        return Start.awaitImport(Start.open(Start.shareIntent(file)).get());
    }

    private static InputStream lines(String lines) {
        return new ByteArrayInputStream(lines.getBytes(StandardCharsets.UTF_8));
    }

    private String format(int template, Object... args) {
        // Builds the expected text with MessageFormat from the app's string template, so the
        // assertions match the screen's formatted output.
        return MessageFormat.format(app.getString(template), args);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
