package com.rensavik.bhairava.bbta.listener;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Finds the private networks that endpoint programs on this PC offer. Each endpoint writes one
 * offer file per network into a shared folder: a properties file named {@code <id>.offer} with
 * {@code id}, {@code name}, {@code subnet}, {@code broadcast}, {@code mirror} and
 * {@code endpoint} (the loopback "host:port" where the endpoint takes joins).
 */
public final class PrivateNetworks {

    /** The ending of an offer file. */
    static final String OFFER = ".offer";
    /** The folder's name under the shared data folder when none is given. */
    private static final String FOLDER_NAME = "private-networks";

    private final File folder;

    public PrivateNetworks(File folder) {
        this.folder = folder;
    }

    /**
     * The folder given on the command line, else a folder every user of this PC can reach:
     * ProgramData on Windows, the temporary folder elsewhere, since the endpoint and the listener
     * may run as different users.
     */
    public static File folder(String dirOrNull) {
        if (dirOrNull != null && !dirOrNull.isEmpty()) return new File(dirOrNull);
        String shared = System.getenv("ProgramData");
        File base = shared != null && !shared.isEmpty()
                ? new File(shared, "bbta") : new File(System.getProperty("java.io.tmpdir"), "bbta");
        return new File(base, FOLDER_NAME);
    }

    /** The offers now in the folder, in file-name order; none when the folder does not exist. */
    public List<Map<String, Object>> discover() {
        List<Map<String, Object>> out = new ArrayList<>();
        File[] files = folder.listFiles((dir, name) -> name.endsWith(OFFER));
        if (files == null) return out;
        Arrays.sort(files);
        for (File f : files) {
            Properties p = new Properties();
            try (InputStream in = Files.newInputStream(f.toPath())) {
                p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            } catch (IOException e) {
                // An endpoint may be rewriting its file right now; the next look reads it again.
                continue;
            }
            String id = p.getProperty("id", "").trim();
            String endpoint = p.getProperty("endpoint", "").trim();
            // Without an id or a place to join, an offer cannot be used.
            if (id.isEmpty() || endpoint.isEmpty()) continue;
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", id);
            m.put("name", p.getProperty("name", "").trim());
            m.put("subnet", p.getProperty("subnet", "").trim());
            m.put("broadcast", p.getProperty("broadcast", "").trim());
            m.put("mirror", Boolean.parseBoolean(p.getProperty("mirror", "false").trim()));
            m.put("endpoint", endpoint);
            out.add(m);
        }
        return out;
    }
}
