package app.effect;

public interface EffectStage {

    short read();

    /**
     * The flag lets a stage answer differently for input still queued and for a tail after the
     * input ends.
     */
    boolean hasSamples(boolean pending);

    void write(short i);

    // returns the given byte count extended by the tail the effect produces after the input ends
    long addTailBytes(long bytes);
}
