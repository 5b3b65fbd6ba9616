package com.rensavik.bhairava.bbta.listener.protocol;

/**
 * A protocol guesser: tests a capture and reports whether it looks like its
 * protocol.
 */
public interface Signature {

    /** Inspect the capture and report (or decline) ownership of its protocol. */
    Match test(Capture capture);

    /** A signature that never matches. */
    Signature NONE = new Signature() {
        // This returns Match.NONE for any capture, null included, so it can fill a required
        // signature slot.
        @Override
        public Match test(Capture capture) {
            return Match.NONE;
        }
    };
}
