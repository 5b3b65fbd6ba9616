package com.rensavik.bhairava.bbta.app;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Collections;

/**
 * Keeps a local copy of the protocol registry file.
 *
 * <p>The registry names protocols and says what state each one's decoder is
 * in. This class fetches it and saves it to disk.
 *
 * <p>A failed download is never fatal. A registry already on disk is kept,
 * and with none the built in statuses apply on their own.
 */
public final class ProtocolRegistrySync {

    /** Where the registry is fetched from by default. */
    public static final String DEFAULT_URL = "https://api.registry-host.example/extn/org/bbta_protocols.php";

    /** The name the file gets on disk. */
    public static final String FILE_NAME = "protocol-registry.json";

    /** The largest answer kept from the registry endpoint. */
    static final int MAX_BYTES = 1 << 20;

    private static final ObjectMapper JSON = new ObjectMapper();

    /** What one refresh came to. */
    public static final class Result {
        /** True when a new registry was fetched and saved. */
        public final boolean fetched;
        /** How many protocols the saved registry names, zero when it was not fetched. */
        public final int protocols;
        /** The outcome in one line, for the log. */
        public final String note;

        Result(boolean fetched, int protocols, String note) {
            this.fetched = fetched;
            this.protocols = protocols;
            this.note = note;
        }
    }

    private ProtocolRegistrySync() { }

    /**
     * One attempt to fetch the registry, keeping what is on disk on failure.
     *
     * @param url the endpoint, blank for the default.
     * @param licenceKey the sign-in the endpoint checks.
     * @param file where the registry is saved when it was fetched.
     * @param timeoutSeconds how long to wait for the answer.
     */
    public static Result refresh(String url, String licenceKey, File file, int timeoutSeconds) {
        // Blank or null means the default; surrounding spaces are trimmed off.
        String address = (url == null || url.trim().isEmpty()) ? DEFAULT_URL : url.trim();
        // With no key no request is made, and the saved copy stays.
        if (licenceKey == null || licenceKey.isEmpty()) {
            return kept(file, "not signed in");
        }
        byte[] body;
        try {
            // A timeout of zero or less makes these builders throw IllegalArgumentException, as a
            // malformed address does in URI.create; both are reported as not reachable. A new
            // client is built on every call.
            HttpClient http = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(timeoutSeconds)).build();
            // the key goes in the request body rather than the query
            HttpRequest request = HttpRequest.newBuilder(URI.create(address))
                .timeout(Duration.ofSeconds(timeoutSeconds))
                .header("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
                .POST(HttpRequest.BodyPublishers.ofString(
                    JSON.writeValueAsString(Collections.singletonMap("l", licenceKey)))).build();
            HttpResponse<byte[]> response = http.send(request,
                HttpResponse.BodyHandlers.ofByteArray());
            // Only 200 counts; any other status, 204 included, keeps the saved copy.
            if (response.statusCode() != 200) {
                return kept(file, "the registry answered " + response.statusCode());
            }
            body = response.body();
        } catch (IOException | IllegalArgumentException e) {
            return kept(file, "the registry could not be reached");
        } catch (InterruptedException e) {
            // The interrupt flag is set again so the caller still sees it.
            Thread.currentThread().interrupt();
            return kept(file, "interrupted");
        }
        // The whole answer is read into memory before this check, so MAX_BYTES (1,048,576 bytes)
        // limits what is saved, not what is read.
        if (body == null || body.length == 0 || body.length > MAX_BYTES) {
            return kept(file, "the registry sent nothing usable");
        }
        // Checked before writing, so an answer that is not a registry never replaces the saved
        // copy.
        int count = protocolsIn(body);
        if (count <= 0) {
            return kept(file, "the registry answer does not read as a protocol list");
        }
        try {
            // write then move, so a reader never sees half a file
            File tmp = new File(file.getPath() + ".tmp");
            // The temp file sits beside the target so the move stays in one directory; where
            // ATOMIC_MOVE is not supported the move throws and the old file stays.
            Files.write(tmp.toPath(), body);
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            return kept(file, "the registry could not be saved");
        }
        return new Result(true, count, "registry fetched: " + count + " protocols");
    }

    /**
     * Fetches the registry once on a background daemon thread.
     */
    public static void refreshLater(String url, String licenceKey, File file) {
        refreshLater(url, licenceKey, file, null);
    }

    /**
     * As {@link #refreshLater(String, String, File)}, and runs {@code afterFetch}
     * on the background thread once a new registry is saved. A failed fetch
     * does not run it.
     */
    public static void refreshLater(String url, String licenceKey, File file, Runnable afterFetch) {
        Thread t = new Thread(() -> {
            // The wait is fixed at 10 seconds and the Result is dropped; only afterFetch tells the
            // caller that a fetch worked.
            Result r = refresh(url, licenceKey, file, 10);
            if (r.fetched && afterFetch != null) {
                afterFetch.run();
            }
        }, "bbta-protocol-registry");
        // A daemon thread does not keep the JVM running at shutdown.
        t.setDaemon(true);
        t.start();
    }

    /** The number of protocols an answer names, or -1 when it does not read as the registry. */
    static int protocolsIn(byte[] body) {
        try {
            JsonNode root = JSON.readTree(new String(body, StandardCharsets.UTF_8));
            JsonNode list = root.path("protocols");
            // status must be exactly "success"; a missing or null field reads as "", and an empty
            // list is refused, so a count of zero is never saved.
            if (!"success".equals(root.path("status").asText("")) || !list.isArray()
                    || list.size() == 0) {
                return -1;
            }
            // one protocol without a code or a status makes the whole answer unreadable
            for (JsonNode row : list) {
                // A numeric code such as 5 reads as "5" and passes.
                if (row.path("code").asText("").isEmpty()
                        || row.path("status").asText("").isEmpty()) {
                    return -1;
                }
            }
            return list.size();
        } catch (IOException | RuntimeException e) {
            return -1;
        }
    }

    private static Result kept(File file, String why) {
        // Only reports; the file on disk is never touched here.
        boolean saved = file != null && file.isFile();
        return new Result(false, 0, why
            + (saved ? "; using the saved copy" : "; no saved copy, built-in statuses apply"));
    }
}
