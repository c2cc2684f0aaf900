/**
 * Set by a newer search to stop the one that owns this flag.
 */
public final class CancelFlag {
    public volatile boolean cancelled = false;
}
