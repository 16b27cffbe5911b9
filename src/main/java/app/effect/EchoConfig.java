/*
 * Holds the echo settings. The on/off flag can be changed after construction. Decay and delay are
 * fixed once the object is built. toString reports all three values under the names used by the
 * constructor's parameters.
 */
package app.effect;

public class EchoConfig {

    private boolean enabled;
    private float decay;
    private float delay;

    public EchoConfig(boolean echoEnabled, float echoDecay, float echoDelay) {
        this.enabled = echoEnabled;
        this.decay = echoDecay;
        this.delay = echoDelay;
    }

    public float getDecay() {
        return decay;
    }

    public float getDelay() {
        return delay;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public String toString() {
        return "EchoConfig{" +
                "echoEnabled=" + enabled +
                ", echoDecay=" + decay +
                ", echoDelay=" + delay +
                '}';
    }
}
