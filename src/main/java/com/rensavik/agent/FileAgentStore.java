package com.rensavik.agent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

/**
 * A plain properties-file store for the agent's saved values, such as
 * the command log.
 */
public final class FileAgentStore implements InstructionReceiver.Store {

    private final File file;
    private final Properties props = new Properties();

    public FileAgentStore(File file) {
        this.file = file;
        // A missing file starts the store empty.
        if (file.isFile()) {
            try (var in = new FileInputStream(file)) {
                props.load(in);
            } catch (IOException ignored) {
                // A file that cannot be read leaves the store empty.
            }
        }
    }

    @Override
    public synchronized String get(String key, String fallback) {
        return props.getProperty(key, fallback);
    }

    @Override
    public synchronized void set(String key, String value) {
        // Properties cannot hold null values, so null is stored as "".
        props.setProperty(key, value == null ? "" : value);
        // getAbsoluteFile gives a bare file name a parent directory to create.
        var dir = file.getAbsoluteFile().getParentFile();
        if (dir != null) {
            dir.mkdirs();
        }
        // Write aside and move over, so a crash mid-write does not
        // truncate the file.
        File tmp = new File(file.getPath() + ".new");
        try (var out = new FileOutputStream(tmp)) {
            props.store(out, null);
        } catch (IOException e) {
            return; // the value stays in memory for this run
        }
        try {
            // Some file systems cannot move atomically; in that case a plain replacing move is
            // tried next.
            Files.move(tmp.toPath(), file.toPath(),
                    StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            try {
                Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException ignored) {
                // the .new file stays beside the old one
            }
        }
    }
}
