package com.rensavik.bhairava.bbta.app;

import com.rensavik.agent.InstructionHandler;
import com.rensavik.bhairava.bbta.app.command.KeySink;
import com.rensavik.bhairava.bbta.app.command.RegistrySink;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Hands protocol keys and the protocol registry to the listener.
 *
 * <p>The keys the listener was last given are held here as well, so the
 * listener can be given them again whenever it starts. The registry is saved
 * to a file and handed to the listener from there.
 */
public final class ProtocolInput implements KeySink, RegistrySink {

    private static final ObjectMapper JSON = new ObjectMapper();

    private final File registryFile;
    private final ListenerClient client;
    /**
     * Replaced whole under this object's lock and never changed in place; pushKeys reads it under
     * the same lock.
     */
    private List<ProtocolKey> keys = new ArrayList<ProtocolKey>();

    public ProtocolInput(File registryFile, ListenerClient client) {
        this.registryFile = registryFile;
        this.client = client;
    }

    /** Where the registry is saved. */
    public File registryFile() {
        return registryFile;
    }

    @Override
    public synchronized void replaceKeys(List<ProtocolKey> fresh)
            throws InstructionHandler.RetryLater {
        List<ProtocolKey> old = keys;
        // Copied, so later changes to the caller's list do not reach the held keys.
        keys = new ArrayList<ProtocolKey>(fresh);
        try {
            pushKeys();
        } catch (IOException e) {
            // the instruction is tried again until the listener takes the keys
            throw new InstructionHandler.RetryLater(
                "the listener did not take the keys: " + e.getMessage());
        } finally {
            // The old keys are wiped whether or not the listener took the new ones; the new ones
            // stay held for listenerStarted to send.
            old.forEach(ProtocolKey::wipe);
        }
    }

    /**
     * Hands the listener the keys it was last given, if there are any.
     */
    public synchronized void listenerStarted() {
        try {
            pushKeys();
        } catch (IOException ignored) {
            // the keys stay held for the next start
        }
    }

    /**
     * Hands the current keys to the listener, if there are any and the
     * listener is up.
     */
    private void pushKeys() throws IOException {
        // An empty key list is never sent, so replacing the keys with none leaves the listener
        // with the keys it last took.
        if (keys.isEmpty() || !client.alive()) {
            return;
        }
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        for (ProtocolKey k : keys) {
            Map<String, Object> m = new LinkedHashMap<String, Object>();
            m.put("protocol", k.protocol);
            m.put("encrypted", k.encrypted);
            m.put("scope", k.scope);
            // the listener takes the key as text
            m.put("key", new String(k.key()));
            list.add(m);
        }
        Map<String, Object> body = new LinkedHashMap<String, Object>();
        body.put("keys", list);
        client.post("/protocol/keys", body, 10);
    }

    @Override
    public void replaceRegistry(String registryVersion, JsonNode registry)
            throws InstructionHandler.RetryLater {
        // the instruction may carry the whole registry or only the protocol
        // list, so take the list either way
        JsonNode list = registry.isArray() ? registry : registry.path("protocols");
        Map<String, Object> wrapped = new LinkedHashMap<String, Object>();
        // Wrapped in the same shape the fetched registry has, so protocolsIn checks it the same
        // way and the saved file reads alike whichever way it came.
        wrapped.put("status", "success");
        wrapped.put("protocols", list);
        byte[] body;
        try {
            body = JSON.writeValueAsBytes(wrapped);
        } catch (IOException e) {
            // Unlike a failed save below, this is not reported as RetryLater.
            throw new IllegalArgumentException("registry could not be read");
        }
        // a registry that does not read is not written over the one in use
        if (ProtocolRegistrySync.protocolsIn(body) <= 0) {
            throw new IllegalArgumentException("the registry does not read as a protocol list");
        }
        try {
            // The temp file sits beside the target so the move can be atomic; where the file
            // system cannot do that, the move throws and the saved registry is left as it was.
            File tmp = new File(registryFile.getPath() + ".tmp");
            Files.write(tmp.toPath(), body);
            Files.move(tmp.toPath(), registryFile.toPath(),
                StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new InstructionHandler.RetryLater("the registry could not be saved: "
                + e.getMessage());
        }
        // The instruction counts as done once the file is saved; a failed push is not reported.
        pushRegistryFile();
    }

    /** Reads the registry file and hands it to the listener, if the listener is up. */
    public void pushRegistryFile() {
        if (!registryFile.isFile() || !client.alive()) {
            return;
        }
        try {
            Map<String, Object> body = new LinkedHashMap<String, Object>();
            // The file is parsed and sent as an object under "registry", not as raw text.
            body.put("registry", JSON.readValue(
                new String(Files.readAllBytes(registryFile.toPath()), StandardCharsets.UTF_8),
                Map.class));
            client.post("/protocol/registry", body, 10);
        } catch (IOException | RuntimeException ignored) {
            // the file is kept for the next push
        }
    }
}
