package com.rensavik.bhairava.bbta.listener.protocol;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * The site's protocol encryption settings: which protocols are declared encrypted, and the keys
 * to open them with, each for every device or for one device. Built from the
 * {@code {protocol, encrypted, scope, key}} entries that {@code /protocol/keys} receives; the key
 * material never leaves this class except through {@link Key#secret()}.
 */
public final class TenantKeys {

    /** Scopes that mean every device of the protocol. */
    private static final Set<String> EVERY_DEVICE =
            Collections.unmodifiableSet(new TreeSet<>(Arrays.asList("", "*", "all", "site", "any")));

    /** One key, for every device of its protocol or for the one its scope names. */
    public static final class Key {
        private final Protocol protocol;
        private final String scope;
        private final byte[] secret;

        private Key(Protocol protocol, String scope, byte[] secret) {
            this.protocol = protocol;
            this.scope = scope;
            this.secret = secret;
        }

        /** The key bytes, a fresh copy on each call: the caller wipes it after use. */
        public byte[] secret() {
            return secret.clone();
        }

        boolean forEveryDevice() {
            return EVERY_DEVICE.contains(scope.toLowerCase());
        }

        /** The scope names this device, written with or without separators and in either case. */
        boolean forDevice(String device) {
            String d = device == null ? "" : device;
            return scope.equalsIgnoreCase(d) || (!scope.isEmpty()
                    && plain(scope).equalsIgnoreCase(plain(d)));
        }

        private static String plain(String address) {
            return address.replaceAll("[:\\-.\\s]", "");
        }

        @Override
        public String toString() {
            // Never the key itself: this may reach a log.
            return protocol.code + " key for " + (forEveryDevice() ? "every device" : scope);
        }
    }

    private final Set<Protocol> encrypted;
    private final List<Key> keys;
    /** Protocol codes of the entries this build does not know, kept aside. */
    private final List<String> unknownCodes;

    private TenantKeys(Set<Protocol> encrypted, List<Key> keys, List<String> unknownCodes) {
        this.encrypted = encrypted;
        this.keys = keys;
        this.unknownCodes = unknownCodes;
    }

    /** No protocol declared encrypted and no keys. */
    public static TenantKeys none() {
        return new TenantKeys(EnumSet.noneOf(Protocol.class), new ArrayList<Key>(), new ArrayList<String>());
    }

    /**
     * Build the keys from {@code /protocol/keys} entries. A protocol code this build does not know
     * is kept aside rather than refusing the other entries.
     *
     * @throws IllegalArgumentException for an entry that is not an object, has no protocol, or is
     *         declared encrypted without a key
     */
    public static TenantKeys of(List<?> entries) {
        Set<Protocol> encrypted = EnumSet.noneOf(Protocol.class);
        List<Key> keys = new ArrayList<>();
        List<String> unknown = new ArrayList<>();
        for (Object entry : entries) {
            if (!(entry instanceof Map)) throw new IllegalArgumentException("a key entry is not an object");
            Map<?, ?> e = (Map<?, ?>) entry;
            String code = text(e.get("protocol"));
            if (code.isEmpty()) throw new IllegalArgumentException("a key entry without a protocol");
            Object flag = e.get("encrypted");
            if (flag != null && !(flag instanceof Boolean)) {
                throw new IllegalArgumentException(code + ": \"encrypted\" is not true or false");
            }
            boolean isEncrypted = Boolean.TRUE.equals(flag);
            String key = text(e.get("key"));
            if (isEncrypted && key.isEmpty()) {
                throw new IllegalArgumentException(code + " is marked encrypted but has no key");
            }
            Protocol protocol = byName(code);
            if (protocol == null) {
                unknown.add(code);
                continue;
            }
            if (!isEncrypted) continue;
            encrypted.add(protocol);
            keys.add(new Key(protocol, text(e.get("scope")), secret(key)));
        }
        return new TenantKeys(encrypted, keys, unknown);
    }

    /** A protocol by its code or, as a person may write it, its display name. */
    private static Protocol byName(String name) {
        Protocol p = Protocol.byCode(name);
        if (p != null) return p;
        for (Protocol q : Protocol.values()) {
            if (q.displayName.equalsIgnoreCase(name)) return q;
        }
        return null;
    }

    private static String text(Object o) {
        return o == null ? "" : String.valueOf(o).trim();
    }

    /** Key text is hex when it reads as hex (AES keys are given so), otherwise its UTF-8 bytes. */
    private static byte[] secret(String key) {
        String hex = key.replaceAll("[\\s:]", "");
        if (hex.length() % 2 == 0 && hex.matches("[0-9A-Fa-f]+")) return Bytes.unhex(hex);
        return key.getBytes(StandardCharsets.UTF_8);
    }

    /** Whether the site declares this protocol's traffic encrypted. */
    public boolean declaredEncrypted(Protocol protocol) {
        return encrypted.contains(protocol);
    }

    /** The keys to try for this protocol and device: the device's own first, then the general ones. */
    public List<Key> keysFor(Protocol protocol, String device) {
        List<Key> own = new ArrayList<>();
        List<Key> general = new ArrayList<>();
        for (Key k : keys) {
            if (k.protocol != protocol) continue;
            if (k.forEveryDevice()) general.add(k);
            else if (k.forDevice(device)) own.add(k);
        }
        own.addAll(general);
        return own;
    }

    /** What was taken, without any key material. */
    public Map<String, Object> summary() {
        Map<String, Object> out = new LinkedHashMap<>();
        List<String> codes = new ArrayList<>();
        for (Protocol p : encrypted) codes.add(p.code);
        out.put("encrypted", codes);
        out.put("keys", keys.size());
        out.put("unknown_protocols", new ArrayList<>(unknownCodes));
        return out;
    }

    /** Overwrite the key bytes once these keys are no longer in use. */
    public void wipe() {
        for (Key k : keys) Arrays.fill(k.secret, (byte) 0);
    }
}
