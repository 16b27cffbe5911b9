package app.effect;

import android.util.Log;

import java.util.Arrays;

public class EchoEffect implements EffectStage {

    public static final String TAG = "h.b";

    private final int sampleRate;
    private final float delaySeconds;
    private final float decay;

    private short[] buffer;
    /**
     * Samples at or below this magnitude count as silent when deciding whether the tail has ended.
     */
    private short cutoff = 100;

    private int readIndex = 0;
    private int writeIndex = 0;

    private int pending;

    private int lastLoudIndex = -1;

    public EchoEffect(int sampleRate, float echoDelay, float echoDecay) {
        this.sampleRate = sampleRate;
        this.delaySeconds = echoDelay;
        this.decay = echoDecay;

        // create an array that holds enough samples for the finite delay
        buffer = new short[(int) (echoDelay * sampleRate)];
        Arrays.fill(buffer, (short) 0);

    }

    /**
     * Clamps to the 16-bit range instead of wrapping, e.g. 30000 + 10000 gives 32767, not a
     * negative value.
     */
    private short saturatedAdd(short a, short b) {
        int res = a + b;
        if (res > Short.MAX_VALUE) {
            return Short.MAX_VALUE;
        }
        else if (res < Short.MIN_VALUE) {
            return Short.MIN_VALUE;
        }
        return (short) res;
    }

    public short read() {
        pending--;

        short s_t = buffer[readIndex];
        // The slot keeps a decayed copy, so the sample returns one delay later, quieter. With
        // decay 0.4, 1000 comes back as 400.
        buffer[readIndex] = (short) (decay * s_t);

        // remember the last position still above the cutoff, the tail ends once it comes round quiet
        if (Math.abs(s_t) > cutoff) {
            lastLoudIndex = readIndex;
        }
        else if (lastLoudIndex == readIndex) {
            lastLoudIndex = -1;

            Log.i(TAG, "cut off reached");
        }

        readIndex++;
        if (readIndex == buffer.length) {
            readIndex = 0;
        }
        return s_t;
    }

    public boolean hasSamples(boolean pending) {
        // True counts writes not yet read. False asks whether any buffered sample is still above
        // the cutoff.
        if (pending) {
            return this.pending > 0;
        }

        return lastLoudIndex > -1;
    }

    /**
     * Read and write advance in step. A write followed by a read hits the same slot, so output is
     * input plus the fed-back echo.
     */
    public void write(short i_t) {
        short y_t  = buffer[writeIndex];
        y_t = saturatedAdd(i_t, y_t);

        buffer[writeIndex++] = y_t;
        if (writeIndex == buffer.length) {
            writeIndex = 0;
        }

        pending ++;
    }

    public long addTailBytes(long cur) {
        // After file end the echo continues - need to keep reading for a best guess of how long the echo lasts for
        int maxTail = 0;
        int s_tdelay = Short.MAX_VALUE;
        // Counts the delays a full-scale sample needs to fall to the cutoff. With decay 0.4:
        // 32767, 13106, 5242, 2096, 838, 335, 134, 53, which is 7 delays.
        while (s_tdelay > cutoff) {
            maxTail += sampleRate * delaySeconds;
            s_tdelay *= decay;
        }
        // Two bytes per 16-bit sample.
        return cur + maxTail * 2;
    }
}
