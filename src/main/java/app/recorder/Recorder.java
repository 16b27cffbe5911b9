package app.recorder;

import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class Recorder {

    public static final String TAG = "i.a";

    public enum RecordingState {
        NOT_STARTED,
        RECORDING,
        READY_FOR_PLAYBACK,
        ERROR
    }

    private int sampleRate;
    private int channelConfig;
    private int audioFormat;

    private Thread thread;

    private File file;

    /**
     * Set by start() and stop() on the caller's thread and read by the record loop.
     */
    private volatile boolean running = false;

    /**
     * Volatile so other threads polling getState see each change.
     */
    private volatile RecordingState state = RecordingState.NOT_STARTED;

    public Recorder(File file, int sampleRate, int channelConfig, int audioFormat) {
        this.file = file;
        this.sampleRate = sampleRate;
        this.channelConfig = channelConfig;
        this.audioFormat = audioFormat;
    }

    public RecordingState getState() {
        return state;
    }

    private class RecordTask implements Runnable {

        @Override
        public void run() {
            DataOutputStream dos = null;
            AudioRecord audioRecord = null;
            try {
                // Moves to RECORDING, then READY_FOR_PLAYBACK. Any exception moves it to ERROR
                // instead.
                state = RecordingState.RECORDING;

                // create a new file
                // create a new DataOutputStream
                dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));

                // get a minimum buffer size for the configured format
                int minimumBufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);

                // create a new audio record session
                audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
                        sampleRate, channelConfig, audioFormat, minimumBufferSize);

                // create an array of shorts sized to the buffer
                short[] shorts = new short[minimumBufferSize];

                // begin reading in the audio stream to our shorts array
                audioRecord.startRecording();
                while (running) {
                    // read returns the number of shorts read. A negative error code makes the loop
                    // below write nothing.
                    int read = audioRecord.read(shorts, 0, minimumBufferSize);

                    // write in our short array to the file
                    for (int s = 0; s < read; s++) {
                        // writeShort is big-endian, matching readShort in the player.
                        dos.writeShort(shorts[s]);
                    }
                }

                // once we're done recording, release the AudioRecord and close the DataOutputStream
                audioRecord.stop();
                audioRecord.release();
                // close flushes the buffered bytes. State changes only afterwards, so
                // READY_FOR_PLAYBACK means the file is complete.
                dos.close();

                state = RecordingState.READY_FOR_PLAYBACK;
            }
            // log any exceptions
            catch (Exception e) {
                Log.e(TAG, "Recording Failed", e);
                // Gives up the microphone and the file handle before reporting the error.
                if (audioRecord != null) {
                    audioRecord.release();
                }
                try {
                    if (dos != null) {
                        dos.close();
                    }
                } catch (Exception closeFailed) {
                    Log.e(TAG, "Closing the recording failed", closeFailed);
                }
                state = RecordingState.ERROR;
            }
        }
    }

    /**
     * One recording thread at a time. A repeated start while running, or while a stopped thread
     * is still finishing, is ignored.
     */
    public void start() {
        if (!running && (thread == null || !thread.isAlive())) {
            running = true;
            // Set before the thread runs, so a stop that comes at once still sees RECORDING.
            state = RecordingState.RECORDING;
            thread = new Thread(new RecordTask());
            thread.start();
        }
    }

    /**
     * Only signals the thread. Recording ends asynchronously, so poll getState to know when the
     * file is ready.
     */
    public void stop() {
        running = false;
    }

}
