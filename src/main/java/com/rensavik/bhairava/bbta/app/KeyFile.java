package com.rensavik.bhairava.bbta.app;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Keeps the operator's licence key in a file of the data folder, so a restart stays signed in. */
public final class KeyFile {
    static final String NAME = "licence.key";
    private static final Logger LOG = LoggerFactory.getLogger(KeyFile.class);

    private final Path file;

    public KeyFile(Path dataDir) {
        this.file = dataDir.resolve(NAME);
    }

    /** The stored key, or null when there is none. */
    public String load() {
        try {
            String k = Files.readString(file, StandardCharsets.UTF_8).trim();
            return k.isEmpty() ? null : k;
        } catch (IOException e) {
            return null;
        }
    }

    public void save(String key) throws IOException {
        Files.createDirectories(file.toAbsolutePath().getParent());
        // Written beside the file and moved over it, so a crash never leaves half a key.
        Path tmp = file.resolveSibling(NAME + ".tmp");
        Files.writeString(tmp, key, StandardCharsets.UTF_8);
        Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    public void clear() {
        try {
            Files.deleteIfExists(file);
        } catch (IOException e) {
            LOG.warn("Could not remove the key file {}: {}", file, e.getMessage());
        }
    }
}
