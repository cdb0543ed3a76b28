/*
 * Runs the app on the Robolectric host the way a launcher would: it finds every activity in this
 * package that answers MAIN with the LAUNCHER category, opens each one through ScreenTestSupport
 * and prints its title and visible text. main runs the single test through JUnit and turns the
 * outcome into the exit code.
 */
package com.sellarex.KicauBurungKolibri;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.util.List;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start on the Robolectric host: opens each launcher activity of the manifest, as a
 * launcher does, and prints what each screen shows. Run it with {@code mvn -q test-compile exec:exec}.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        // Prints each failure's stack trace, because the JUnit result is not printed on its own
        // when it is run from main.
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // Exit code 0 only when the test passed, so a build step can fail on it.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void openLauncherActivities() throws Exception {
        // The host's part: media information for the audio files, the app's services behind bindService and
        // startService.
        ScreenTestSupport host = new ScreenTestSupport();
        // setPackage keeps launchers of other installed packages out of the query.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> screens = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0);
        for (ResolveInfo screen : screens) {
            // The manifest gives only a class name, so it is loaded by reflection and checked to
            // be an Activity before the host opens it.
            Activity activity = host.open(Class.forName(screen.activityInfo.name).asSubclass(Activity.class)).get();
            System.out.println("== " + screen.activityInfo.name + ": " + activity.getTitle());
            print(activity.getWindow().getDecorView(), "  ");
        }
    }

    /**
     * Prints a flat list of the non-empty texts in a view tree in depth-first order. A view that
     * is INVISIBLE or GONE is skipped together with its whole subtree, and children keep the same
     * indent.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
