package com.rensavik.bhairava.bbta.listener.protocol;

import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The registered decryption hooks.
 *
 * <p>A known scheme whose hook this build has not implemented fails with
 * {@code keyNotAccepted} false rather than pretending no key opened the
 * data — {@link #notAvailable}.</p>
 */
final class Decryptors {

    private Decryptors() {
    }

    /** A hook for a known scheme whose support is not in this build. */
    private static Decryptor notAvailable(String hook) {
        // This hook always fails without touching the keys, so callers can tell it apart from a
        // wrong key.
        return (capture, device, keys) -> {
            throw new Decryptor.Failed(false,
                    "decryption hook " + hook + " is not implemented in this build");
        };
    }

    /** KNX IP Secure. */
    static final Decryptor KNX_IP_SECURE = notAvailable("KNX_IP_SECURE");

    /** SNMPv3 user-based security model. */
    static final Decryptor SNMP_V3_USM = notAvailable("SNMP_V3_USM");

    /** OPC UA secure channel. */
    static final Decryptor OPCUA_SECURE_CHANNEL = notAvailable("OPCUA_SECURE_CHANNEL");

    /** TLS session. */
    static final Decryptor TLS_SESSION = notAvailable("TLS_SESSION");

    /** DTLS session. */
    static final Decryptor DTLS_SESSION = notAvailable("DTLS_SESSION");

    /** Wireless M-Bus. */
    static final Decryptor MBUS_WIRELESS = notAvailable("MBUS_WIRELESS");

    /**
     * BTHome AES-128-CCM over encrypted service data.  Recognition is the
     * signature's job; here we only try keys — wrong key means the MIC check
     * fails and the next key is tried.  Nonce is MAC·UUID·BTHome-info·counter.
     */
    static final Decryptor BTHOME = (capture, device, keys) -> {
        // The service data layout is: info byte, ciphertext, 4-byte counter, 4-byte MIC, all up to
        // the end of its AD structure.
        byte[] d = capture.data;
        int off = Signatures.bthomeOffset(d);
        if (off < 0 || off >= d.length) {
            throw new Decryptor.Failed(false, "no BTHome service data");
        }
        int structStart = adStart(d, off);
        // The AD length byte counts what follows it, so the structure ends one past length. For
        // example, a length of 18 at 0 gives an end of 19.
        int structEnd = structStart + 1 + (d[structStart] & 0xff);
        int info = d[off] & 0xff;
        // Bit 0 of the info byte marks encryption. Plain data is passed through unchanged, not
        // treated as a failure.
        if ((info & 0x01) == 0) {
            return capture;                // not encrypted
        }
        int cipherStart = off + 1;
        // With structEnd 19 and off 4, the ciphertext is bytes 5..10, the counter 11..14 and the
        // MIC 15..18.
        int cipherLength = (structEnd - 8) - cipherStart;
        byte[] mac = address(capture.sourceHost);
        if (cipherLength < 0 || mac == null) {
            throw new Decryptor.Failed(true,
                    "encrypted BTHome data too short or device address not usable for the nonce");
        }
        // The nonce is 6 + 2 + 1 + 4 = 13 bytes, which makes the CCM length field 2 bytes (l = 15
        // − 13).
        byte[] nonce = new byte[13];
        System.arraycopy(mac, 0, nonce, 0, 6);
        nonce[6] = (byte) 0xD2;            // BTHome service data UUID
        nonce[7] = (byte) 0xFC;
        nonce[8] = (byte) info;
        System.arraycopy(d, structEnd - 8, nonce, 9, 4);
        byte[] cipher = Arrays.copyOfRange(d, cipherStart, cipherStart + cipherLength);
        byte[] tag = Arrays.copyOfRange(d, structEnd - 4, structEnd);
        // An empty key list falls straight through to the failure below.
        for (TenantKeys.Key key : keys) {
            byte[] secret = key.secret();
            try {
                // AES-128 needs exactly 16 bytes; other lengths are skipped, not attempted.
                if (secret.length != 16) {
                    continue;
                }
                byte[] plain = AesCcm.decrypt(secret, nonce, cipher, tag);
                if (plain == null) {
                    continue;
                }
                // The counter and MIC, 8 bytes, are dropped. Plaintext is the same length as the
                // ciphertext, so everything else keeps its size.
                byte[] out = new byte[d.length - 8];
                System.arraycopy(d, 0, out, 0, off);
                // AD length shrinks by the 8 removed, info byte loses the flag
                out[structStart] = (byte) ((d[structStart] & 0xff) - 8);
                out[off] = (byte) (info & ~0x01);
                System.arraycopy(plain, 0, out, off + 1, plain.length);
                // Bytes after this AD structure are copied unchanged, shifted back by 8.
                System.arraycopy(d, structEnd, out, off + 1 + plain.length, d.length - structEnd);
                return capture.withData(out);
            } finally {
                // The array secret() returned is wiped on every exit, including continue and
                // return.
                Arrays.fill(secret, (byte) 0);
            }
        }
        throw new Decryptor.Failed(true,
                "no supplied key passes the BTHome check value");
    };

    /** Start of the AD structure containing {@code serviceDataOffset}, or -1. */
    private static int adStart(byte[] d, int serviceDataOffset) {
        // A zero length byte still advances by one, so the walk always ends.
        int pos = 0;
        while (pos < d.length) {
            int end = pos + 1 + (d[pos] & 0xff);
            // Strictly greater than pos, because the offset must lie inside the structure, not on
            // its length byte.
            if (serviceDataOffset > pos && serviceDataOffset < end) {
                return pos;
            }
            pos = end;
        }
        return -1;
    }

    /** {@code AA:BB:CC:DD:EE:FF} → 6 bytes in the order written; null when not 12 hex digits. */
    static byte[] address(String text) {
        // Any separators are ignored. Only exactly 12 hex digits are accepted.
        String hex = text == null ? "" : text.replaceAll("[^0-9A-Fa-f]", "");
        return hex.length() == 12 ? Bytes.unhex(hex) : null;
    }

    /**
     * AES-CCM (RFC 3610) built from AES/ECB and counter arithmetic, where a
     * wrong key is an ordinary result (null) rather than an exception.
     */
    static final class AesCcm {
        private AesCcm() {
        }

        /** Plain text, or null when the tag does not vouch for it. */
        static byte[] decrypt(byte[] key, byte[] nonce, byte[] cipher, byte[] tag) {
            try {
                Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
                aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
                // The counter handling below assumes l == 2, which holds only for 13-byte nonces.
                int l = 15 - nonce.length;
                byte[] plain = ctr(aes, nonce, l, cipher);
                // CBC-MAC over B0 ‖ padded plaintext, then encrypt T with S0
                byte[] expected = mac(aes, nonce, l, plain, tag.length);
                // Counter 0 is reserved for masking the tag; the payload uses counters from 1
                // upward.
                byte[] s0 = aes.doFinal(counterBlock(nonce, l, 0));
                // Every byte is OR-ed before deciding, so the comparison does not stop at the
                // first mismatch.
                int diff = 0;
                for (int i = 0; i < tag.length; i++) {
                    diff |= expected[i] ^ s0[i] ^ tag[i];
                }
                // Any crypto or runtime error, including a bad key length, also ends in null, so a
                // wrong key never throws.
                return diff == 0 ? plain : null;
            } catch (GeneralSecurityException | RuntimeException e) {
                return null;
            }
        }

        /** Cipher text followed by the tag; the inverse of {@link #decrypt}. */
        static byte[] encrypt(byte[] key, byte[] nonce, byte[] plain, int tagLength)
                throws GeneralSecurityException {
            Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
            aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            int l = 15 - nonce.length;
            byte[] tag = mac(aes, nonce, l, plain, tagLength);
            byte[] s0 = aes.doFinal(counterBlock(nonce, l, 0));
            // The output is ciphertext followed by the masked tag: plain.length + tagLength bytes.
            byte[] out = java.util.Arrays.copyOf(ctr(aes, nonce, l, plain), plain.length + tagLength);
            for (int i = 0; i < tagLength; i++) {
                out[plain.length + i] = (byte) (tag[i] ^ s0[i]);
            }
            return out;
        }

        private static byte[] counterBlock(byte[] nonce, int l, int counter) {
            byte[] a = new byte[16];
            a[0] = (byte) (l - 1);
            System.arraycopy(nonce, 0, a, 1, nonce.length);
            // Only two counter bytes are written, which matches l == 2.
            a[15] = (byte) counter;                       // l == 2 throughout
            a[14] = (byte) (counter >> 8);
            return a;
        }

        private static byte[] ctr(Cipher aes, byte[] nonce, int l, byte[] in) throws GeneralSecurityException {
            byte[] out = new byte[in.length];
            for (int i = 0; i < in.length; i += 16) {
                byte[] s = aes.doFinal(counterBlock(nonce, l, i / 16 + 1));
                for (int k = 0; k < 16 && i + k < in.length; k++) {
                    out[i + k] = (byte) (in[i + k] ^ s[k]);
                }
            }
            return out;
        }

        private static byte[] mac(Cipher aes, byte[] nonce, int l, byte[] plain, int tagLength)
                throws GeneralSecurityException {
            byte[] b0 = new byte[16];
            // These are the flags for M' = (t−2)/2 and L' = l−1, with no associated-data bit,
            // since no associated data is authenticated.
            b0[0] = (byte) (((tagLength - 2) / 2 << 3) | (l - 1));
            System.arraycopy(nonce, 0, b0, 1, nonce.length);
            // The message length occupies the final two bytes, so plaintext is limited to 65535
            // bytes.
            b0[14] = (byte) (plain.length >> 8);
            b0[15] = (byte) plain.length;
            byte[] x = aes.doFinal(b0);
            // The last block is zero-padded. An empty plaintext leaves x as E(B0).
            for (int i = 0; i < plain.length; i += 16) {
                byte[] block = new byte[16];
                System.arraycopy(plain, i, block, 0, Math.min(16, plain.length - i));
                for (int k = 0; k < 16; k++) {
                    block[k] ^= x[k];
                }
                x = aes.doFinal(block);
            }
            // The tag is the leading tagLength bytes of the final CBC-MAC block, still unmasked;
            // callers XOR it with S0.
            return java.util.Arrays.copyOf(x, tagLength);
        }
    }
}
