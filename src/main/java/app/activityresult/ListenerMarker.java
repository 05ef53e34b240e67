package app.activityresult;

/**
 * Marks the listener that ASRView reports its results to.
 */
public interface ListenerMarker {
}
