/*
 * Drives the main screen's options menu under Robolectric and checks the screens it opens. open
 * clicks a menu item, asserts that the next started intent names the expected activity, and builds
 * that activity from that same intent, so both tests depend on MainActivity's menu routing. The
 * settings test inspects the preference fragment in android.R.id.content and the up button; the
 * about test reads the first text on the about page.
 */
package uk.co.mivitec.echo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsAndAboutTest {

    /** Picks the menu item on the main screen and builds the screen it starts. */
    private static <T extends Activity> T open(int item, Class<T> screen) {
        // setup() takes the main screen through create, start and resume, as a user would see it,
        // before its menu is used.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // clickMenuItem passes on the result of the activity's item handler, so false means the
        // main screen ignored this id.
        assertTrue(shadowOf(main).clickMenuItem(item));
        Intent started = shadowOf(main).getNextStartedActivity();
        // Comparing class names catches a menu item wired to the wrong screen before that class is
        // built.
        assertEquals(screen.getName(), started.getComponent().getClassName());
        // Building from the started intent hands the new screen any extras the main screen put
        // there.
        return Robolectric.buildActivity(screen, started).setup().get();
    }

    @Test
    public void settingsShowEveryPreferenceAndTheChosenRecordBehaviour() {
        SettingsActivity settings = open(R.id.action_settings, SettingsActivity.class);
        // The preferences are read from the fragment that fills the content view, so a failing
        // cast means another kind of fragment sits there.
        PreferenceScreen screen = ((PreferenceFragment) settings.getFragmentManager()
                .findFragmentById(android.R.id.content)).getPreferenceScreen();

        String[] keys = {"record_behaviour", "instant_playback_switch", "echo_effect_enabled", "echo_decay",
                "echo_delay"};
        // Both count and order are fixed, so adding, removing or reordering a preference fails
        // this test.
        assertEquals(keys.length, screen.getPreferenceCount());
        for (int i = 0; i < keys.length; i++) {
            assertEquals(keys[i], screen.getPreference(i).getKey());
        }
        ListPreference behaviour = (ListPreference) screen.findPreference("record_behaviour");
        assertEquals("Hold to record", behaviour.getSummary());
        // Calling the listener directly, as a user's choice would, checks that it accepts value 2
        // and rewrites the summary to that entry's label.
        assertTrue(behaviour.getOnPreferenceChangeListener().onPreferenceChange(behaviour, "2"));
        assertEquals("Tap to record", behaviour.getSummary());

        // The home button must show as up, and clicking it must finish this screen.
        assertNotEquals(0, settings.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        shadowOf(settings).clickMenuItem(android.R.id.home);
        assertTrue(settings.isFinishing());
    }

    @Test
    public void aboutOpensFromTheMenu() {
        AboutActivity about = open(R.id.action_about, AboutActivity.class);

        // The page is the root of the about layout, and its first child must be a TextView with
        // the app name.
        ViewGroup page = (ViewGroup) ((ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Echo", ((TextView) page.getChildAt(0)).getText().toString());
    }
}
