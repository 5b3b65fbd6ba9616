package com.rensavik.bhairava.bbta.listener;

/** Thrown when packet capture is not available on this host. */
public final class CaptureUnavailableException extends Exception {
    /**
     * Exception is Serializable; a fixed id keeps the serialized form stable.
     */
    private static final long serialVersionUID = 1L;

    public CaptureUnavailableException(String message) {
        super(message);
    }
}
