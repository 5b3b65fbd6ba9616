package com.rensavik.bhairava.bbta.app.command;

import com.rensavik.agent.InstructionHandler;

import java.util.List;

/**
 * The input of the protocol decryption keys; the key handler works against
 * this contract.
 */
public interface KeySink {

        /** Replaces the held keys with the given complete list. */
        void replaceKeys(List<ProtocolKey> keys) throws InstructionHandler.RetryLater;

        /** One protocol's decryption entry. With {@code encrypted=false} the
         *  {@code key} is empty. */
        final class ProtocolKey {
            public final String protocol;
            public final boolean encrypted;
            public final String scope;
            private final char[] key;

            public ProtocolKey(String protocol, boolean encrypted, String scope, char[] key) {
                this.protocol = protocol;
                this.encrypted = encrypted;
                this.scope = scope == null ? "" : scope;
                // The array is kept as given, not copied.
                this.key = key;
            }

            /**
             * This is the held array itself, so a wipe() also clears what a caller obtained here.
             */
            public char[] key() { return key; }

            /** Overwrites the key characters. */
            public void wipe() { java.util.Arrays.fill(key, '\0'); }

            /** Deliberately without {@code key}: does not get into logs. */
            @Override public String toString() {
                return protocol + (encrypted ? " (encrypted, key held)" : " (not encrypted)");
            }
        }
}
