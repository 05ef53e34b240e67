package app.flags;

/**
 * Licence gate for building the recognisers and the punctuation model. It stays false: its setter
 * is not part of this source.
 */
public abstract class asdddssds {

    /**
     * volatile, so a change made on one thread is seen on all others.
     */
    public static volatile boolean jygjgh = false;
}
