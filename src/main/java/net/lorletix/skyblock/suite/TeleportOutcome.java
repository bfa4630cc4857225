package net.lorletix.skyblock.suite;

/**
 * What became of one teleport request sent to the hub's teleport service.
 *
 * <p>Only {@link #UNAVAILABLE} means "nothing ran — do it the plain way"; a
 * {@link #REFUSED} request must not be retried directly.</p>
 */
public enum TeleportOutcome {

    /** The service had nothing to answer with — fall back to a direct call. */
    UNAVAILABLE,

    /** The request was rejected; the caller must take its own refusal path. */
    REFUSED,

    /** The teleport was accepted. */
    ACCEPTED;

    /** {@code true} only when the call site should try the plain path. */
    public boolean fallBackToDirect() {
        return this == UNAVAILABLE;
    }

    /** Maps the boolean the hub facade returns, preserving "it answered at all". */
    static TeleportOutcome of(Object answer) {
        // Only a Boolean proves the service answered. Null or any other value means nothing ran,
        // so the caller may teleport directly.
        if (answer instanceof Boolean accepted) {
            return accepted ? ACCEPTED : REFUSED;
        }
        return UNAVAILABLE;
    }

}
