package com.rensavik.bhairava.bbta.listener;

import com.rensavik.bhairava.bbta.listener.protocol.Capture;
import com.rensavik.bhairava.bbta.listener.protocol.CommonRecord;
import com.rensavik.bhairava.bbta.listener.protocol.Match;
import com.rensavik.bhairava.bbta.listener.protocol.Protocol;
import com.rensavik.bhairava.bbta.listener.protocol.ProtocolHandler;
import com.rensavik.bhairava.bbta.listener.protocol.ProtocolIdentifier;
import com.rensavik.bhairava.bbta.listener.protocol.ProtocolParserFactory;
import com.rensavik.bhairava.bbta.listener.protocol.RegistryCopy;
import com.rensavik.bhairava.bbta.listener.protocol.TenantKeys;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The listener's field protocols: every capture goes through one {@link ProtocolHandler}, whose
 * registry copy and keys the HTTP API can replace while it runs.
 */
public final class ProtocolPipeline {

    /** The registry copy's file name inside a folder. */
    static final String REGISTRY_FILE = "protocol-registry.json";

    private final ProtocolHandler handler;
    /** The keys in use, for the summary; the handler holds the same ones. */
    private TenantKeys keys = TenantKeys.none();
    private RegistryCopy registry;

    /**
     * @param registryOrNull the saved registry copy, or a folder holding
     *        {@code protocol-registry.json}; null means the built-in registry
     */
    public ProtocolPipeline(File registryOrNull) {
        File file = registryOrNull != null && registryOrNull.isDirectory()
                ? new File(registryOrNull, REGISTRY_FILE) : registryOrNull;
        registry = RegistryCopy.load(file);
        if (!registry.problem().isEmpty()) Log.info("protocol registry: " + registry.problem());
        handler = new ProtocolHandler(ProtocolParserFactory.using(registry), keys);
    }

    /**
     * Run one capture through the protocols.
     *
     * @param identified {@code identified[0]} is set true when a protocol was identified, even if
     *        it gave no records, and false when the capture is unknown
     * @return the records, never null
     */
    public synchronized List<CommonRecord> offer(Capture capture, boolean[] identified) {
        List<CommonRecord> records = handler.offer(capture);
        boolean known = false;
        for (CommonRecord r : records) {
            if (r.kind != CommonRecord.Kind.UNKNOWN) {
                known = true;
                break;
            }
        }
        if (records.isEmpty()) {
            // Nothing came out: a protocol set aside, a refusal already reported, or a TCP segment
            // still waiting for the rest of its message. Only the first two were identified,
            // which a signature that accepts the bytes tells.
            for (Map.Entry<Protocol, Match> m : ProtocolIdentifier.candidates(capture)) {
                if (m.getValue().accepted()) {
                    known = true;
                    break;
                }
            }
        }
        if (identified != null && identified.length > 0) identified[0] = known;
        return records;
    }

    /**
     * Replace the protocol keys with the {@code {protocol, encrypted, scope, key}} entries given.
     *
     * @return what was taken, without any key material
     * @throws IllegalArgumentException when an entry is not valid; the keys in use then stay
     */
    public synchronized Map<String, ?> replaceKeys(List<?> entries) {
        if (entries == null) throw new IllegalArgumentException("no key list");
        TenantKeys fresh = TenantKeys.of(entries);
        TenantKeys old = handler.replaceKeys(fresh);
        keys = fresh;
        // No capture is being read while this holds the lock, so the old keys are out of use.
        old.wipe();
        return fresh.summary();
    }

    /**
     * Replace the registry copy, e.g. one pushed by the app.
     *
     * @throws IllegalArgumentException when the text is not a registry
     */
    public synchronized void replaceRegistry(String json, String origin) {
        RegistryCopy fresh = RegistryCopy.parse(json, origin);
        handler.replaceRegistry(fresh);
        registry = fresh;
    }

    /** The protocol monitor: counts per protocol, unknown traffic, the registry and the keys taken. */
    public synchronized Map<String, Object> stats() {
        Map<String, Object> out = new LinkedHashMap<>(handler.stats());
        out.put("registry_problem", registry.problem());
        out.put("registry_unknown_codes", new ArrayList<>(registry.unknownCodes()));
        out.put("keys", keys.summary());
        return out;
    }
}
