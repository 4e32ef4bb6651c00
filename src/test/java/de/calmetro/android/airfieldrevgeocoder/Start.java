package de.calmetro.android.airfieldrevgeocoder;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import sharing.SharedFileProvider;

/**
 * Starts the app under Robolectric, doing the Android launcher's part: given a file, it first
 * shares it to the app as Android does, lets the import end and prints that screen; then it opens
 * the launcher activity and prints what its screen shows. Run by the README's start command, not
 * as a test.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        System.setProperty("start.share", args.length > 0 ? args[0] : "");
        Result result = new JUnitCore().run(Start.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() {
        String share = System.getProperty("start.share", "");
        if (!share.isEmpty()) {
            print(awaitImport(open(shareIntent(new File(share))).get()));
        }
        print(open(launcherIntent()).get());
    }

    /** The intent with which Android hands a text file that another app shares. */
    public static Intent shareIntent(File file) {
        return new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_STREAM, SharedFileProvider.share(file));
    }

    /** The intent of the manifest's MAIN/LAUNCHER activity, as the launcher finds it. */
    public static Intent launcherIntent() {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        return RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg);
    }

    /** Starts the activity that the package manager resolves for the intent, as Android does. */
    public static ActivityController<? extends Activity> open(Intent intent) {
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        try {
            return Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), intent)
                    .setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper until the import screen enables Dismiss, which it does when the import ends. */
    public static Activity awaitImport(Activity loader) {
        long end = System.currentTimeMillis() + 10_000;
        while (!loader.findViewById(R.id.dismiss).isEnabled()) {
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("the import did not end");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        return loader;
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getTitle() + " (" + activity.getClass().getSimpleName() + ")");
        print(activity.findViewById(android.R.id.content));
        System.out.println();
    }

    private static void print(View view) {
        if (view instanceof Button) {
            System.out.println("[" + ((Button) view).getText() + "]");
        } else if (view instanceof TextView && ((TextView) view).length() > 0) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
