/*
 * Drives MainActivity under Robolectric, with the TestAudio shadow supplying microphone samples
 * and capturing what is played. Tests feed samples, press the record, replay, stop and star
 * buttons, and read back both the take file and the playback. Preferences are written to the
 * default shared preferences, and the main looper is idled so their effects land before the next
 * step. Each test starts with RECORD_AUDIO granted. Most tests wait on the controller's
 * waitForStop before checking files or playback, since recording and playing run on other threads.
 */
package uk.co.mivitec.echo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

import app.events.MessageBus;
import app.recording.Recorder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestAudio.class)
public class MainScreenTest {

    /**
     * Four samples including a negative one, so sign and byte order both show when they are read
     * back.
     */
    private static final short[] TAKE = {1000, 2000, -3000, 500};

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestAudio.gate = null;
        // Called only for its side effect, so the next call in a test returns that test's playback
        // alone.
        TestAudio.played();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    private static void setPreference(String key, Object value) {
        SharedPreferences.Editor editor =
                PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else {
            editor.putString(key, (String) value);
        }
        editor.commit();
        // Idling the main looper lets anything posted in response to the change run before the
        // test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void touch(View view, int action) {
        // Down time, event time, coordinates and meta state are all zero; only the action varies
        // between calls.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    /** Holds the record button while the microphone gives the samples; returns the take. */
    private static File hold(MainActivity main, short... samples) throws Exception {
        // The latch from feed is counted down once the microphone has handed over the samples, so
        // the release comes after they are in the take.
        CountDownLatch read = TestAudio.feed(samples);
        View record = main.findViewById(R.id.recordButton);
        touch(record, MotionEvent.ACTION_DOWN);
        // The chronometer is shown while recording and hidden once recording stops.
        assertEquals(View.VISIBLE, main.findViewById(R.id.chronometer).getVisibility());
        TestAudio.await(read);
        touch(record, MotionEvent.ACTION_UP);
        Recorder controller = TestAudio.controller(main);
        // Stopping is asynchronous; waiting here means the file is complete before it is returned.
        controller.waitForStop();
        assertEquals(View.INVISIBLE, main.findViewById(R.id.chronometer).getVisibility());
        return controller.getCurrentFile();
    }

    private static short[] read(File pcm) throws IOException {
        // Two bytes per sample; readShort is big-endian, like the recorder's writeShort.
        short[] samples = new short[(int) pcm.length() / 2];
        try (DataInputStream in = new DataInputStream(new FileInputStream(pcm))) {
            for (int i = 0; i < samples.length; i++) {
                samples[i] = in.readShort();
            }
        }
        return samples;
    }

    private static void replay(MainActivity main) throws Exception {
        main.findViewById(R.id.replayButton).performClick();
        TestAudio.controller(main).waitForStop();
    }

    private static short[] takeOf(int length) {
        short[] samples = new short[length];
        for (int i = 0; i < length; i++) {
            // Values run from −1000 up to 999 and repeat every 2000 samples, e.g. i = 0 gives
            // −1000 and i = 1999 gives 999.
            samples[i] = (short) (i % 2000 - 1000);
        }
        return samples;
    }

    private MainActivity start() {
        // setup takes the activity through create, start and resume and makes it visible.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** As after a return from Settings, Recordings or About. */
    private MainActivity startPausedAndResumed() {
        return Robolectric.buildActivity(MainActivity.class).setup().pause().resume().get();
    }

    @Test
    public void holdToRecordKeepsTheSamplesAndPlaysThemBackWithEcho() throws Exception {
        // Instant playback is left at its default, which plays the take as soon as it ends; 22050
        // and 0.4 are the lag and decay that isEcho expects.
        setPreference("echo_effect_enabled", true);
        MainActivity main = start();

        File take = hold(main, TAKE);

        assertEquals(app.getFilesDir(), take.getParentFile());
        assertTrue(take.getName().matches("echo-.*\\.pcm"));
        // The file holds the raw samples without echo; only playback adds it.
        assertArrayEquals(TAKE, read(take));
        assertTrue(TestAudio.isEcho(TAKE, TestAudio.played(), 22050, 0.4f));
        // The star is shown once a take exists.
        assertEquals(View.VISIBLE, main.findViewById(R.id.star).getVisibility());
    }

    @Test
    public void pressWithoutPermissionAsksForItAndRecordsNothing() throws Exception {
        // Denied here, after setUp granted it.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        MainActivity main = start();
        View record = main.findViewById(R.id.recordButton);

        touch(record, MotionEvent.ACTION_DOWN);
        touch(record, MotionEvent.ACTION_UP);

        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO},
                shadowOf(main).getLastRequestedPermission().requestedPermissions);
        // No recording starts and no take file is made while the permission is missing.
        assertFalse(TestAudio.controller(main).isRecording());
        assertEquals(0, app.getFilesDir().list((dir, name) -> name.endsWith(".pcm")).length);

        // Feeding a denial back through onRequestPermissionsResult is what raises the alert
        // checked below.
        main.onRequestPermissionsResult(shadowOf(main).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Missing required permission",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void tapToRecordStartsAndStopsOnTapsOnceTheScreenResumes() throws Exception {
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        // The preference is written after setup, so it reaches the screen only through the pause
        // and resume below; with "2" the button toggles recording on clicks instead of on a hold.
        setPreference("record_behaviour", "2");
        screen.pause().resume();
        MainActivity main = screen.get();
        View record = main.findViewById(R.id.recordButton);
        CountDownLatch read = TestAudio.feed(TAKE);

        record.performClick();
        // The button's activated state marks a recording in progress.
        assertTrue(record.isActivated());
        TestAudio.await(read);
        record.performClick();
        assertFalse(record.isActivated());
        TestAudio.controller(main).waitForStop();

        // The take is the file left current after the second click stopped recording.
        assertArrayEquals(TAKE, read(TestAudio.controller(main).getCurrentFile()));
        // Echo is off by default: the take plays back unchanged.
        assertArrayEquals(TAKE, TestAudio.played());
    }

    @Test
    public void replayPlaysTheTakeAgainAndStopEndsPlaybackAndRecording() throws Exception {
        // With instant playback off, a finished take is not played, which the zero length below
        // confirms.
        setPreference("instant_playback_switch", false);
        MainActivity main = start();
        short[] take = takeOf(20000);
        // 20000 samples, so the stop below can cut playback short of the whole take.
        hold(main, take);
        assertEquals(0, TestAudio.played().length);

        // Replay plays the whole unchanged take.
        replay(main);
        assertArrayEquals(take, TestAudio.played());

        // A player held in its first write is stopped, so it plays no more than that write.
        TestAudio.held = new CountDownLatch(1);
        // held is counted when the player enters a write, and gate keeps that write from
        // finishing.
        TestAudio.gate = new CountDownLatch(1);
        main.findViewById(R.id.replayButton).performClick();
        TestAudio.await(TestAudio.held);
        final CountDownLatch gate = TestAudio.gate;
        // The gate is opened from another thread after 300 ms because the stop click below runs on
        // this one; the held write can then finish while the player is being stopped.
        new Thread(() -> {
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            gate.countDown();
        }).start();
        main.findViewById(R.id.stopButton).performClick();
        int played = TestAudio.played().length;
        // Some samples were played, but fewer than the whole take.
        assertTrue(played > 0 && played < take.length);

        // Stop while recording: the recording ends and its take is current, with the star shown.
        File first = TestAudio.controller(main).getCurrentFile();
        // first is the take replayed above, which was never starred.
        CountDownLatch read = TestAudio.feed(TAKE);
        touch(main.findViewById(R.id.recordButton), MotionEvent.ACTION_DOWN);
        TestAudio.await(read);
        main.findViewById(R.id.stopButton).performClick();
        Recorder controller = TestAudio.controller(main);
        assertFalse(controller.isRecording());
        assertArrayEquals(TAKE, read(controller.getCurrentFile()));
        // The new take replaced the unsaved earlier one, which was deleted.
        assertFalse(first.exists());
        assertEquals(View.VISIBLE, main.findViewById(R.id.star).getVisibility());
        assertEquals(0, TestAudio.played().length);
    }

    @Test
    public void starMovesTheTakeIntoSaveOnce() throws Exception {
        MainActivity main = start();
        File take = hold(main, TAKE);
        ImageButton star = main.findViewById(R.id.star);

        // The click moves the file out of the files folder into save, under a name built from the
        // date and time.
        star.performClick();

        File saved = TestAudio.controller(main).getCurrentFile();
        assertFalse(take.exists());
        assertEquals(new File(app.getFilesDir(), "save"), saved.getParentFile());
        assertTrue(saved.getName().matches("echo-\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d\\.pcm"));
        assertArrayEquals(TAKE, read(saved));
        assertEquals("Saved to recordings", ShadowToast.getTextOfLatestToast());
        int accent = app.getResources().getColor(R.color.echo_accent);
        // The star is tinted with the accent colour once its take is saved.
        assertEquals(new PorterDuffColorFilter(accent, PorterDuff.Mode.SRC_ATOP), star.getColorFilter());

        int toasts = ShadowToast.shownToastCount();
        // A second click on a saved take shows no toast and keeps the same file.
        star.performClick();
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertEquals(saved, TestAudio.controller(main).getCurrentFile());
    }

    @Test
    public void echoSettingsReachTheRecorderAtOnce() throws Exception {
        // Instant playback is off so that only replay adds to what was played.
        setPreference("instant_playback_switch", false);
        MainActivity main = start();
        hold(main, TAKE);

        // Each change is made after the take exists and without restarting the screen, so the new
        // values must reach the recorder while the screen stays open.
        setPreference("echo_effect_enabled", true);
        replay(main);
        assertTrue(TestAudio.isEcho(TAKE, TestAudio.played(), 22050, 0.4f));
        setPreference("echo_delay", "0.25");
        replay(main);
        // The expected lag halves from 22050 to 11025 with the delay set to "0.25"; the decay
        // stays 0.4 until the next change.
        assertTrue(TestAudio.isEcho(TAKE, TestAudio.played(), 11025, 0.4f));
        setPreference("echo_decay", "0.6");
        replay(main);
        assertTrue(TestAudio.isEcho(TAKE, TestAudio.played(), 11025, 0.6f));
    }

    @Test
    public void aRestartReloadsTheTakeAndDeletesOtherUnsavedFiles() throws Exception {
        setPreference("instant_playback_switch", false);
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        File take = hold(screen.get(), TAKE);
        File stray = new File(app.getFilesDir(), "echo-stray.pcm");
        assertTrue(stray.createNewFile());

        // Destroying the screen stores the current take's absolute path under curFile in
        // EchoPreferences.
        screen.pause().stop().destroy();
        assertEquals(take.getAbsolutePath(),
                app.getSharedPreferences("EchoPreferences", Context.MODE_PRIVATE).getString("curFile", null));
        // The new screen reads curFile back, makes that take current again and deletes the stray
        // file, which is unsaved and not current.
        MainActivity main = start();

        assertFalse(stray.exists());
        assertEquals(take, TestAudio.controller(main).getCurrentFile());
        replay(main);
        assertArrayEquals(TAKE, TestAudio.played());
    }

    @Test
    public void busMessagesShowAsToastsAndAFailedTakeLeavesTheScreenAsItWas() throws Exception {
        MainActivity main = startPausedAndResumed();
        // The bus keeps the activities of earlier tests too: this one must be among its listeners.
        Field listeners = MessageBus.class.getDeclaredField("listeners");
        listeners.setAccessible(true);
        assertTrue(((List<?>) listeners.get(MessageBus.getInstance())).contains(main));
        MessageBus.getInstance().broadcast("hello");
        // Idling the main looper runs whatever the listener posted, after which the broadcast text
        // is the latest toast.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("hello", ShadowToast.getTextOfLatestToast());

        // No take can be created once the files folder is gone.
        File[] files = app.getFilesDir().listFiles();
        // save is emptied first, because a folder can be deleted only once it is empty; the next
        // loop then removes save itself along with the rest.
        for (File f : new File(app.getFilesDir(), "save").listFiles()) {
            f.delete();
        }
        for (File f : files) {
            f.delete();
        }
        assertTrue(app.getFilesDir().delete());
        // With no files folder, pressing record cannot create a take.
        touch(main.findViewById(R.id.recordButton), MotionEvent.ACTION_DOWN);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error recording!"));
        assertFalse(TestAudio.controller(main).isRecording());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.chronometer).getVisibility());
        // The failure leaves the chronometer and star hidden, as they were before the press.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.star).getVisibility());
    }

    @Test
    public void losingAudioFocusStopsRecordingWithoutPlayback() throws Exception {
        MainActivity main = startPausedAndResumed();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Focus given up in onPause is asked for again on resume, with a listener still held.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
        assertNotSame(shadowOf(audio).getLastAbandonedAudioFocusListener(), focus);
        CountDownLatch read = TestAudio.feed(TAKE);
        touch(main.findViewById(R.id.recordButton), MotionEvent.ACTION_DOWN);
        TestAudio.await(read);

        // A permanent focus loss stops the recording; instant playback is at its default here, yet
        // nothing is played.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        Recorder controller = TestAudio.controller(main);
        controller.waitForStop();

        assertFalse(controller.isRecording());
        // The take is kept intact.
        assertArrayEquals(TAKE, read(controller.getCurrentFile()));
        assertEquals(0, TestAudio.played().length);
    }
}
