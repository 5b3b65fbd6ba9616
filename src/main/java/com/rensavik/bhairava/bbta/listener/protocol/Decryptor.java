package com.rensavik.bhairava.bbta.listener.protocol;

import java.util.List;

/**
 * A cryptographic scheme's hook.
 *
 * <p>Keys are tried in turn; a key that does not open the capture is simply
 * passed over and the next key is tried.  When none opens it, the hook throws
 * {@link Failed} with an explanation.</p>
 */
public interface Decryptor {

    /** Why a capture did not open under any supplied key. */
    final class Failed extends Exception {
        private static final long serialVersionUID = 1L;

        /** {@code true} when the data is encrypted but the supplied keys could not open it. */
        public final boolean keyNotAccepted;

        /**
         * When false, the failure is not about keys, for example the scheme is unsupported or the
         * data is not the expected form.
         */
        public Failed(boolean keyNotAccepted, String message) {
            super(message);
            this.keyNotAccepted = keyNotAccepted;
        }
    }

    /**
     * Decrypt a capture.
     *
     * @param capture the message as it crossed the wire
     * @param device  the device the capture belongs to
     * @param keys    the tenant keys offered to try
     * @return the decrypted capture, or the capture unchanged when it is not encrypted
     * @throws Failed the explanation why it did not open
     */
    Capture decrypt(Capture capture, String device, List<TenantKeys.Key> keys) throws Failed;
}
