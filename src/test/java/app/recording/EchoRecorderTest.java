/*
 * Tests how EchoRecorder handles take files in a temporary folder and its save subfolder, and how
 * app.recorder.Recorder's record thread behaves under shadowed AudioRecord sources. The file tests
 * cover when an unsaved take is deleted, when a saved take moves into save, and what
 * cleanupOldFiles removes. TestAudio.gate is reset to null before each test and set to a latch
 * only where playback must be held open. The Recorder tests check that a failed write releases the
 * microphone and closes the file, and that a start issued while a stopped thread is still reading
 * is ignored.
 */
package app.recording;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.AudioRecord;

import app.effect.EchoConfig;
import app.recorder.Recorder.RecordingState;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import uk.co.mivitec.echo.TestAudio;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestAudio.class)
public class EchoRecorderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File base;
    private File save;

    @Before
    public void setUp() {
        base = folder.getRoot();
        save = new File(base, "save");
        TestAudio.gate = null;
    }

    /**
     * Creates a four-byte file under the given name in the base folder; the tests check only its
     * existence and location.
     */
    private File take(String name) throws IOException {
        File file = new File(base, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{1, 2, 3, 4});
        }
        return file;
    }

    /**
     * Each recorder works in the base folder and starts with the given take as current.
     */
    private EchoRecorder recorder(File current) {
        return new EchoRecorder(base, new EchoConfig(false, 0.4f, 0.5f), current);
    }

    @Test
    public void anUnsavedTakeIsDeletedOnceReleasedAndNotPlaying() throws Exception {
        File first = take("echo-1.pcm");
        File second = take("echo-2.pcm");
        EchoRecorder recorder = recorder(first);

        // Replacing the current take deletes the unsaved previous one at once, since nothing is
        // playing it.
        recorder.setCurrentFile(second);
        assertFalse(first.exists());

        // While it is being played, the unsaved take is kept; releaseCurrentFile deletes it only
        // after waitForStop has let playback end.
        recorder.startPlaying();
        recorder.waitForStop();
        assertTrue(second.exists());
        recorder.releaseCurrentFile();
        assertFalse(second.exists());
    }

    @Test
    public void aSavedTakeMovesToSaveAtOnceOrWhenItsLastPlayerStops() throws Exception {
        EchoRecorder recorder = recorder(take("echo-1.pcm"));
        // The first save moves the take into save and makes the moved file current; saving it
        // again returns false.
        assertTrue(recorder.saveCurrentFile());
        assertEquals(save, recorder.getCurrentFile().getParentFile());
        assertFalse(recorder.saveCurrentFile());

        File playing = take("echo-2.pcm");
        // Saved names come from the modification time, to the second.
        playing.setLastModified(0);
        recorder.setCurrentFile(playing);
        // With the gate closed the player stays open, so the save below can only be recorded: the
        // file stays in place but counts as saved.
        TestAudio.gate = new CountDownLatch(1);
        recorder.startPlaying();
        assertTrue(recorder.saveCurrentFile());
        assertEquals(playing, recorder.getCurrentFile());
        assertTrue(recorder.isCurrentFileSaved());

        // Opening the gate lets playback end; the pending save then moves the file into save and
        // makes the moved file current.
        TestAudio.gate.countDown();
        recorder.waitForStop();
        assertFalse(playing.exists());
        assertEquals(save, recorder.getCurrentFile().getParentFile());
        // Two files: the first take and this one, whose zero modification time gave it a different
        // saved name.
        assertEquals(2, save.list().length);
    }

    @Test
    public void cleanupOldFilesKeepsTheCurrentTakeAndTheSavedOnes() throws Exception {
        EchoRecorder recorder = recorder(take("echo-3.pcm"));
        recorder.saveCurrentFile();
        File current = take("echo-2.pcm");
        recorder.setCurrentFile(current);
        take("echo-1.pcm");
        take("notes.txt");

        // Only echo-1 must go: the current echo-2, the unrelated notes.txt and the save folder
        // holding echo-3 all stay.
        recorder.cleanupOldFiles();

        assertArrayEquals(new String[]{"echo-2.pcm", "notes.txt", "save"}, sortedNames(base));
        assertEquals(1, save.list().length);
    }

    @Test
    public void aFailedWriteGivesUpTheMicrophoneAndTheFile() throws Exception {
        // The provider captures the AudioRecord that the recorder creates, so its state can be
        // checked after the thread gives up.
        AtomicReference<AudioRecord> microphone = new AtomicReference<>();
        ShadowAudioRecord.setSourceProvider(record -> {
            microphone.set(record);
            return new ShadowAudioRecord.AudioRecordSource() { };
        });
        // Writes to /dev/full fail, so the recording ends in its error path.
        File full = new File("/dev/full");
        app.recorder.Recorder recorder = new app.recorder.Recorder(full, 44100, 16, 2);
        recorder.start();

        assertEquals(RecordingState.ERROR, settle(recorder));
        // A released AudioRecord reports STATE_UNINITIALIZED.
        assertEquals(AudioRecord.STATE_UNINITIALIZED, microphone.get().getState());
        // No open descriptor of this process may still resolve to /dev/full, which shows the
        // output stream was closed; this reads the Linux /proc file system.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertFalse(full.getPath().equals(fd.getCanonicalPath()));
        }
        // Later tests must get the default source again.
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void aStartWhileTheStoppedThreadEndsItsLastReadIsIgnored() throws Exception {
        CountDownLatch reading = new CountDownLatch(1);
        CountDownLatch released = new CountDownLatch(1);
        // This source signals reading on its first call, then blocks until released is counted
        // down, and returns zero shorts.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] out, int offset, int size, boolean blocking) {
                reading.countDown();
                try {
                    released.await(10, TimeUnit.SECONDS);
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return 0;
            }
        });
        app.recorder.Recorder recorder = new app.recorder.Recorder(take("echo-1.pcm"), 44100, 16, 2);
        recorder.start();
        TestAudio.await(reading);
        // stop then start while the thread is still inside read: thread.isAlive() is true, so
        // start must do nothing.
        recorder.stop();
        recorder.start();
        // The released read returns 0 and the loop sees running false, so the thread closes the
        // file and reports READY_FOR_PLAYBACK; had start been accepted, running would be true
        // again and the state would stay RECORDING.
        released.countDown();

        RecordingState state = settle(recorder);
        // Called before the assertion, so a thread that kept recording is told to end either way.
        recorder.stop();
        assertEquals(RecordingState.READY_FOR_PLAYBACK, state);
        ShadowAudioRecord.clearSource();
    }

    private static RecordingState settle(app.recorder.Recorder recorder) throws InterruptedException {
        // Polls every 10 ms for up to 300 rounds, about three seconds, while the state is
        // NOT_STARTED or RECORDING; this relies on those two being declared before
        // READY_FOR_PLAYBACK and ERROR.
        for (int i = 0; i < 300 && recorder.getState().compareTo(RecordingState.RECORDING) <= 0; i++) {
            Thread.sleep(10);
        }
        return recorder.getState();
    }

    private static String[] sortedNames(File dir) {
        // File.list gives no set order, so the names are sorted before they are compared.
        String[] names = dir.list();
        Arrays.sort(names);
        return names;
    }
}
