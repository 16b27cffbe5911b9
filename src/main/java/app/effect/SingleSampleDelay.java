/*
 * Returns each written sample straight back. The single slot is emptied by read, so a read needs a
 * prior write. hasSamples ignores its flag, and no tail bytes are ever added.
 */
package app.effect;

public class SingleSampleDelay implements EffectStage {

    /* holds just one sample */

    private Short stored_i;

    @Override
    public short read() {
        short preStored = stored_i;
        stored_i = null;
        return preStored;
    }

    @Override
    public boolean hasSamples(boolean pending) {
        return stored_i != null;
    }

    @Override
    public void write(short i) {
        stored_i = i;
    }

    @Override
    public long addTailBytes(long bytes) {
        return bytes;
    }
}
