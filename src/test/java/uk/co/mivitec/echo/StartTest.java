/*
 * Checks the first launch of the main screen under Robolectric: the launcher intent targets
 * MainActivity, the record button is visible, both first-run toasts appear and the run count is
 * stored. A second test makes the audio-focus request fail and expects the screen to show an error
 * dialog.
 */
package uk.co.mivitec.echo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.View;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherShowsRecordButtonAndFirstRunHint() throws Exception {
        // The hint shows once per process; an earlier test in this JVM may have shown it.
        Field hintShown = MainActivity.class.getDeclaredField("hintShown");
        // The field is static, so set(null, false) resets it for the whole class; without this the
        // hint assertion would depend on test order.
        hintShown.setAccessible(true);
        hintShown.set(null, false);
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        Activity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.recordButton).getVisibility());
        assertTrue(ShadowToast.showedToast("Hold to record"));
        // One setup must leave numRuns at 2, so any change to how runs are counted or where they
        // start shows up here.
        assertEquals(2, activity.getSharedPreferences("EchoPreferences", Context.MODE_PRIVATE).getInt("numRuns", 0));
        // showedToast searches every toast shown so far, not only the latest, so both toasts need
        // only have appeared during setup.
        assertTrue(ShadowToast.showedToast("Your volume is low, you might want to increase the volume"));
    }

    @Test
    public void aRefusedAudioFocusShowsTheErrorDialog() {
        Context context = RuntimeEnvironment.getApplication();
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Only the next request is refused, and that is the one the main screen makes during
        // setup.
        shadowOf(audio).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);

        Robolectric.buildActivity(MainActivity.class).setup();

        // Only the title of the most recently created alert dialog is checked.
        assertEquals("Error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }
}
