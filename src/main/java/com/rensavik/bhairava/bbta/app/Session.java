package com.rensavik.bhairava.bbta.app;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The operator's sign-in.
 *
 * <p>The licence key is kept in a {@link KeyFile}. {@link #signIn} verifies the
 * key <em>before</em> it persists it, so a wrong key is never written to disk.
 */
public final class Session {

    private static final Logger LOG = LoggerFactory.getLogger(Session.class);

    private final Db db;
    private final KeyFile keyFile;
    private final LicenceLogin login;

    /** The plaintext key, memory only. Never logged. */
    private volatile String key;

    /** True only after the licence login accepted the key in this process. */
    private volatile boolean verified;

    /** Told of a sign-in or sign-out. */
    private volatile Runnable onSignedIn = () -> {};
    private volatile Runnable onSignedOut = () -> {};

    /** Runs after a successful sign-in. */
    private volatile Runnable afterSignIn = () -> {};

    /**
     * Approves a verified key, or names what is wrong with it; null means
     * approved.
     */
    private volatile java.util.function.Function<String, String> gate = k -> null;

    /** Runs after the operator signs out. */
    private volatile Runnable afterSignOut = () -> {};

    /** A key on disk is used until something says otherwise. */
    public Session(Db db, KeyFile keyFile, LicenceLogin login) {
        this.db = db;
        this.keyFile = keyFile;
        this.login = login;
        // A key on disk counts as signed in before any check; verified stays false until
        // verifyInBackground succeeds.
        this.key = keyFile.load();
        // A key file without an organisation is not a session.
        if (this.key != null && db.get("session.org_id", "").isEmpty()) {
            this.key = null;
            keyFile.clear();
        }
    }

    public void onChange(Runnable signedIn, Runnable signedOut) {
        onSignedIn = signedIn;
        onSignedOut = signedOut;
    }

    public void afterSignOut(Runnable work) {
        afterSignOut = work != null ? work : () -> {};
    }

    /**
     * What must hold before a verified key is kept. The check returns null to
     * approve, or the reason to refuse.
     */
    public void gate(java.util.function.Function<String, String> check) {
        gate = check != null ? check : k -> null;
    }

    /** Runs after each successful sign-in. */
    public void afterSignIn(Runnable work) {
        afterSignIn = work;
    }

    public boolean signedIn() {
        return key != null;
    }

    /** The raw key text, or null when signed out. Must not be logged. */
    public String key() {
        return key;
    }

    /**
     * Verify the key, then persist. Nothing touches disk on failure.
     *
     * @throws LicenceLogin.Failed when the login or the gate refuses the key
     * @throws IOException          if the key file cannot be written
     */
    public void signIn(String newKey) throws LicenceLogin.Failed, IOException {
        // login throws when it refuses, before the gate runs or anything is written.
        LicenceLogin.Business b = login.login(newKey);
        String problem = gate.apply(newKey);
        if (problem != null) {
            // Verified, and refused: the key reaches no disk.
            throw new LicenceLogin.Failed(problem);
        }
        // The key file is written first; if it throws, the database and memory keep their old
        // values.
        keyFile.save(newKey);
        db.set("session.org_id", b.id);
        db.set("session.org_name", b.name);
        key = newKey;
        verified = true;
        LOG.info("Signed in for business {}", b.id);
        // Listeners run only after the key, the organisation and the verified flag are all set.
        onSignedIn.run();
        afterSignIn.run();
    }

    public void signOut() {
        // Memory is cleared first, so signedIn() is false even if clearing the file throws.
        key = null;
        verified = false;
        keyFile.clear();
        db.set("session.org_id", "");
        db.set("session.org_name", "");
        LOG.info("Signed out");
        onSignedOut.run();
        afterSignOut.run();
    }

    /**
     * Re-check a key that was restored from disk, on a background thread, so
     * the network does not hold up the caller.
     *
     * <p>Only a definitive rejection signs out; an unreachable licence server
     * leaves the session as it is. The verified flag stays false until this
     * answers.
     */
    public void verifyInBackground(Runnable onSignedOut) {
        // The key is captured so that a sign-in with another key meanwhile is not undone by this
        // check.
        String stored = key;
        if (stored == null) return;
        Thread t = new Thread(() -> {
            try {
                LicenceLogin.Business b = login.login(stored);
                db.set("session.org_name", b.name);
                verified = true;
            } catch (LicenceLogin.Failed e) {
                // This signs out only when the key was rejected outright and is still the one in
                // use.
                if (!e.unreachable && stored.equals(key)) {
                    signOut();
                    // The caller's callback runs after the session's own sign-out listeners.
                    onSignedOut.run();
                }
                // unreachable: keep the session, do not verify.
            }
        }, "bbta-licence-check");
        t.setDaemon(true);
        t.start();
    }

    /** What the page may see. Only the last four characters of the key appear. */
    public Map<String, Object> toMap() {
        Map<String, Object> m = new LinkedHashMap<>();
        String k = key;
        m.put("signed_in", k != null);
        m.put("org_name", k == null ? "" : db.get("session.org_name", ""));
        // "ABCDEFGH" shows as "•••• EFGH". A key of four characters or fewer is shown in full.
        m.put("key_hint", k == null ? "" : "•••• " + k.substring(Math.max(0, k.length() - 4)));
        m.put("verified", verified);
        m.put("tenant_name", k == null ? "" : TenantClaim.tenantName(k));
        m.put("tenant_id", k == null ? 0L : TenantClaim.tenantId(k));
        return m;
    }
}
