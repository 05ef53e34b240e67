package app.flags;

/**
 * Licence gate for handing on offline recording results. It stays false: its setter is not part
 * of this source.
 */
public abstract class StatusFlags {

    /**
     * volatile, so a change made on one thread is seen on all others.
     */
    public static volatile boolean initDone = false;
}
