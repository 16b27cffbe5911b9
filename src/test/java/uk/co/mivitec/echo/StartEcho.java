/*
 * Launches whichever activity the manifest marks as launcher and prints a text dump of its screen,
 * to be read rather than asserted. start resolves the launch intent, builds that activity, drains
 * the main looper, then prints the action bar's custom view, each visible view with an id, and the
 * latest toast. print walks the view tree depth first, and describe turns a single view into one
 * line.
 */
package uk.co.mivitec.echo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts Echo under Robolectric, its host here, and prints what the main screen shows.
 * Run with: mvn test -Dtest=StartEcho
 */
@RunWith(RobolectricTestRunner.class)
public class StartEcho {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Taking the launcher from the package manager makes the dump follow the manifest, not a
        // fixed class.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Idling runs messages posted during setup, so that toasts and later layout changes appear
        // in the dump.
        ShadowLooper.idleMainLooper();

        System.out.println("Screen of " + launcher.getSimpleName() + ":");
        // Only a custom view counts as the title here; a missing bar or a bar without one prints
        // none.
        View custom = activity.getActionBar() == null ? null : activity.getActionBar().getCustomView();
        System.out.println("action bar title: " + (custom == null ? "none" : describe(custom)));
        print(activity.findViewById(android.R.id.content));
        System.out.println("latest toast: " + ShadowToast.getTextOfLatestToast());
    }

    private static void print(View view) {
        // A hidden view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Views without an id are not printed but are still descended into, so labelled children
        // inside anonymous layouts still appear.
        if (view.getId() != View.NO_ID) {
            System.out.println("  " + describe(view));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }

    private static String describe(View view) {
        // Ids are shown by resource entry name, such as recordButton, not by number.
        String name = view.getId() == View.NO_ID ? "(no id)" : view.getResources().getResourceEntryName(view.getId());
        String text = view instanceof TextView ? ((TextView) view).getText().toString() : null;
        // Content description is used only for views that are not TextViews; a TextView with empty
        // text keeps its empty string.
        if (text == null && view.getContentDescription() != null) {
            text = view.getContentDescription().toString();
        }
        return view.getClass().getSimpleName() + " " + name + (text == null ? "" : ": " + text);
    }
}
