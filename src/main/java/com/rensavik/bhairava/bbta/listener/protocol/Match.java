package com.rensavik.bhairava.bbta.listener.protocol;

/** The result of testing a capture against a protocol. */
public final class Match {

    /** Near-certain identification. */
    public static final int CERTAIN = 95;
    /** Strong evidence. */
    public static final int STRONG = 80;
    /** The floor for accepting. */
    public static final int ACCEPT = 60;
    /** Below the floor for accepting. */
    public static final int WEAK = 40;
    /** No evidence at all. */
    public static final Match NONE = new Match(0, "");

    public final int confidence;
    public final String reason;

    private Match(int confidence, String reason) {
        // Confidence is clamped to 0..100, so 130 becomes 100.
        this.confidence = Math.max(0, Math.min(100, confidence));
        this.reason = reason == null ? "" : reason;
    }

    public static Match of(int confidence, String reason) {
        // Zero or negative confidence returns the shared NONE and drops the reason.
        return confidence <= 0 ? NONE : new Match(confidence, reason);
    }

    public boolean matched() { return confidence > 0; }

    /**
     * Accepted from 60 upward, while anything above 0 still counts as matched.
     */
    public boolean accepted() { return confidence >= ACCEPT; }
}
