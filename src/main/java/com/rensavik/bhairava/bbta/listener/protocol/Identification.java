/*
 * Holds the outcome of guessing a capture's protocol: the factory `of` builds a match and
 * `unknown` builds a miss. All three fields are final, so a result never changes once built.
 */
package com.rensavik.bhairava.bbta.listener.protocol;

/** What a capture is believed to be, with how sure that belief is. */
public final class Identification {

    public final Protocol protocol;        // null: nothing matched
    public final int confidence;           // percent
    public final String reason;            // why

    private Identification(Protocol protocol, int confidence, String reason) {
        this.protocol = protocol;
        this.confidence = confidence;
        // A null reason is stored as empty text, so `toString` never prints the word null.
        this.reason = reason == null ? "" : reason;
    }

    static Identification of(Protocol protocol, int confidence, String reason) {
        return new Identification(protocol, confidence, reason);
    }

    static Identification unknown(String reason) {
        return new Identification(null, 0, reason);
    }

    public boolean known() {
        return protocol != null;
    }

    @Override
    public String toString() {
        // For example, a 90 percent match renders as the protocol's display name followed by
        // "(90%: reason)".
        return known()
                ? protocol.displayName + " (" + confidence + "%: " + reason + ")"
                : "unknown (" + reason + ")";
    }
}
