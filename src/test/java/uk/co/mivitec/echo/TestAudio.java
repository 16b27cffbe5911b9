package uk.co.mivitec.echo;

import android.app.Activity;
import android.media.AudioTrack;

import app.recording.Recorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The tests' microphone and speaker: feeds ShadowAudioRecord known samples, and keeps what the
 * app writes to AudioTrack (Robolectric's own shadow drops short[] writes).
 */
@Implements(AudioTrack.class)
public class TestAudio extends ShadowAudioTrack {

    private static final List<Short> played = new ArrayList<>();
    /** While set, each write waits for it, so a player stays active. */
    public static volatile CountDownLatch gate;
    /** Opens once a write waits at the gate. */
    static volatile CountDownLatch held = new CountDownLatch(1);

    @Implementation
    protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking)
            throws InterruptedException {
        CountDownLatch g = gate;
        if (g != null) {
            held.countDown();
            g.await(10, TimeUnit.SECONDS);
        }
        synchronized (played) {
            for (int i = 0; i < size; i++) {
                played.add(data[offset + i]);
            }
        }
        return size;
    }

    public static short[] played() {
        synchronized (played) {
            short[] out = new short[played.size()];
            for (int i = 0; i < out.length; i++) {
                out[i] = played.get(i);
            }
            played.clear();
            return out;
        }
    }

    /** Makes the microphone give these samples once, then nothing; the latch opens once read. */
    public static CountDownLatch feed(final short... samples) {
        final CountDownLatch read = new CountDownLatch(1);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            int next = 0;

            @Override
            public int readInShortArray(short[] out, int offset, int size, boolean blocking) {
                int n = Math.min(size, samples.length - next);
                System.arraycopy(samples, next, out, offset, n);
                next += n;
                if (next == samples.length) {
                    read.countDown();
                }
                if (n == 0) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
                return n;
            }
        });
        return read;
    }

    public static void await(CountDownLatch latch) throws InterruptedException {
        if (!latch.await(10, TimeUnit.SECONDS)) {
            throw new AssertionError("timed out");
        }
    }

    /** The main screen's recorder, as its TaskFragment holds it. */
    static Recorder controller(Activity main) throws Exception {
        Object fragment = main.getFragmentManager().findFragmentByTag("task_fragment");
        Field field = MainActivity.TaskFragment.class.getDeclaredField("controller");
        field.setAccessible(true);
        return (Recorder) field.get(fragment);
    }

    /** out[t] is in[t] plus decay times out[t - delay], each echo cut to a short as EchoEffect does. */
    static boolean isEcho(short[] in, short[] out, int delay, float decay) {
        for (int t = 0; t < out.length; t++) {
            int expected = (t < in.length ? in[t] : 0) + (t >= delay ? (short) (decay * out[t - delay]) : 0);
            if (out[t] != expected) {
                return false;
            }
        }
        return out.length > delay;
    }
}
