/*
 * Plays a recorded file of big-endian 16-bit samples through an EffectStage on a background
 * thread. start spawns a PlaybackTask only when not already playing. The task writes each sample
 * from the file into the effect and drains whatever the effect reports pending into fixed-size
 * chunks for an AudioTrack. After the file ends it drains the effect's remaining output. stop only
 * clears the flag that every loop checks, and the controller hears onPlayerStopped once the task
 * ends by either path.
 */
package app.effect;

import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import app.recording.EchoFile;
import app.recording.Recorder;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;

public class EchoPlayer {

    public static final String TAG = "h.e";

    private Recorder controller;

    private EchoFile recording;
    private int sampleRate;
    private int channelConfig;
    private int audioFormat;
    private EffectStage effect;

    /**
     * Volatile so the playback thread sees a stop() made from another thread and leaves its loops
     * at the next check.
     */
    private volatile boolean playing = false;

    Thread thread = null;

    public EchoPlayer(Recorder controller, EchoFile echoFile, int sampleRate, int channelConfig, int audioFormat, EffectStage effect) {
        this.controller = controller;
        this.recording = echoFile;
        this.sampleRate = sampleRate;
        this.channelConfig = channelConfig;
        this.audioFormat = audioFormat;
        this.effect = effect;
    }

    private class PlaybackTask implements Runnable {

        @Override
        public void run() {
            int min = AudioTrack.getMinBufferSize(sampleRate, channelConfig, audioFormat);
            // Chunk length in shorts is half the minimum size in bytes. For example, a 4096-byte
            // minimum gives chunks of 2048 shorts, which is 4096 bytes of 16-bit audio.
            int split = min / 2;

            // initialise
            int i = 0;
            short[] shorts = new short[split];

            // read shorts in from the file
            Log.i(TAG, "Playing file: " + recording);
            DataInputStream dis = null;
            AudioTrack audioTrack = null;
            try {

                dis = new DataInputStream(new BufferedInputStream(new FileInputStream(recording.getFile())));
                audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig, audioFormat, min, AudioTrack.MODE_STREAM);
                audioTrack.setPlaybackRate(sampleRate);
                audioTrack.play();

                // Each file sample is written and then everything the effect reports pending is
                // read straight away, so only the effect decides how much output one input sample
                // yields.
                while (playing && (dis.available() > 0)) {
                    short s = dis.readShort();

                    effect.write(s);
                    while (playing && effect.hasSamples(true)) {
                        shorts[i++] = effect.read();

                        if (i == split) {
                            // always write the same number of shorts
                            audioTrack.write(shorts, 0, i);
                            i = 0;
                        }
                    }
                }

                dis.close();

                // With the input closed, hasSamples(false) asks whether the effect still produces
                // output of its own, such as a decaying tail; the loop keeps filling and flushing
                // chunks until it says no.
                while (playing && effect.hasSamples(false)) {
                    shorts[i++] = effect.read();

                    if (i == split) {
                        // always write the same number of shorts
                        audioTrack.write(shorts, 0, i);
                        i = 0;
                    }
                }

                // Flushes the leftover partial chunk; i may be zero here, giving an empty write.
                audioTrack.write(shorts, 0, i);
                Log.i(TAG, "Reached end and stopped: " + recording);

                audioTrack.stop();
                audioTrack.release();
            }
            // place a message in the log if anything goes wrong
            catch (Throwable t) {
                Log.e(TAG, "Playback Failed", t);
                // Frees the file and the track that the failure skipped.
                try {
                    if (dis != null) {
                        dis.close();
                    }
                } catch (Throwable closeFailed) {
                    Log.e(TAG, "Closing the recording failed", closeFailed);
                }
                if (audioTrack != null) {
                    audioTrack.release();
                }
            }

            // Reached after both the normal path and the catch block, so the controller is told
            // this player finished even when playback failed.
            notifyFinished();
        }
    }

    private void notifyFinished() {
        controller.onPlayerStopped(this);
    }

    /**
     * Players are equal when they play the same recording, which matches hashCode, so hashed
     * collections treat two players of one recording as duplicates.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        EchoPlayer that = (EchoPlayer) o;

        return recording.equals(that.recording);
    }

    public EchoFile getRecording() {
        return recording;
    }

    @Override
    public int hashCode() {
        return recording.hashCode();
    }


    /**
     * The playing flag makes a second start while the task is running do nothing.
     */
    public void start() {
        if (!playing) {
            playing = true;
            thread = new Thread(new PlaybackTask());
            thread.start();
        }
    }

    public void stop() {
        playing = false;
    }

}
