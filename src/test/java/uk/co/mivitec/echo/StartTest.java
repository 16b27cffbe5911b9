package uk.co.mivitec.echo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherShowsRecordButtonAndFirstRunHint() throws Exception {
        // The hint shows once per process; an earlier test in this JVM may have shown it.
        Field hintShown = MainActivity.class.getDeclaredField("hintShown");
        hintShown.setAccessible(true);
        hintShown.set(null, false);
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        Activity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.recordButton).getVisibility());
        assertTrue(ShadowToast.showedToast("Hold to record"));
    }
}
