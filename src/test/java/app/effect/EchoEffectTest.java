/*
 * Drives EchoEffect one sample at a time through write, hasSamples and read. The tests check the
 * delayed, decayed feedback, clamping to the 16-bit range, and the tail that keeps playing after
 * input ends. They also check the byte count that addTailBytes adds for that tail.
 */
package app.effect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EchoEffectTest {

    /**
     * Writes one sample and reads one back, asserting that hasSamples(true) is true before the
     * read and false after, so input and output stay one for one.
     */
    private static short through(EchoEffect effect, int sample) {
        effect.write((short) sample);
        assertTrue(effect.hasSamples(true));
        short out = effect.read();
        assertFalse(effect.hasSamples(true));
        return out;
    }

    @Test
    public void eachSampleReturnsOneDelayLaterTimesTheDecay() {
        // 10 Hz and 0.2 s: a delay of two samples.
        EchoEffect effect = new EchoEffect(10, 0.2f, 0.5f);
        assertEquals(1000, through(effect, 1000));
        assertEquals(100, through(effect, 100));
        // Two samples after the 1000, it returns at half strength on top of the new input: 7 + 0.5
        // × 1000 = 507.
        assertEquals(500 + 7, through(effect, 7));
        // A silent input leaves only the echo of the 100: 0.5 × 100 = 50.
        assertEquals(50, through(effect, 0));
        // Half of 507, cut to a short, comes back with the new input.
        assertEquals(253 + 3, through(effect, 3));
    }

    @Test
    public void sumsSaturateAtTheSixteenBitBounds() {
        // At 1 Hz with a 1 s delay the echo lags by one sample, so the second 30000 meets 0.9 ×
        // 30000; the sum 57000 is beyond 32767 and must clamp to Short.MAX_VALUE.
        EchoEffect up = new EchoEffect(1, 1f, 0.9f);
        through(up, 30000);
        assertEquals(Short.MAX_VALUE, through(up, 30000));

        EchoEffect down = new EchoEffect(1, 1f, 0.9f);
        // The same on the negative side: −57000 must clamp to Short.MIN_VALUE.
        through(down, -30000);
        assertEquals(Short.MIN_VALUE, through(down, -30000));
    }

    @Test
    public void theTailEndsOnceEverySampleIsAtTheCutoff() {
        EchoEffect effect = new EchoEffect(1, 1f, 0.4f);
        // After one sample of input, reads go on without writes, and each output is the previous
        // one times 0.4: 1000 gives 400, 160 and 64.
        through(effect, 1000);
        assertTrue(effect.hasSamples(false));
        assertEquals(400, effect.read());
        assertEquals(160, effect.read());
        assertTrue(effect.hasSamples(false));
        // 64 is under the cutoff of 100.
        assertEquals(64, effect.read());
        assertFalse(effect.hasSamples(false));
    }

    @Test
    public void addTailBytesCountsTheDelaysAFullScaleSampleNeedsToFade() {
        // With decay 0.4 a full-scale sample falls to the cutoff in 7 delays of 10 samples each.
        assertEquals(100 + 7 * 10 * 2, new EchoEffect(10, 1f, 0.4f).addTailBytes(100));
        // A SingleSampleDelay leaves the byte count unchanged.
        assertEquals(100, new SingleSampleDelay().addTailBytes(100));
    }
}
