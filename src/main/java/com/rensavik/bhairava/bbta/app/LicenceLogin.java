package com.rensavik.bhairava.bbta.app;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Collections;

/**
 * Logs in with an organisation licence key and returns the business the key
 * belongs to.
 */
public class LicenceLogin {

    public static final String DEFAULT_URL = "https://api.licensing.example/extn/org/bizl.php";

    /** Said when the server answered but the key did not resolve to an
     *  account. */
    public static final String INVALID = "The provided license is not valid. Please check and try again.";

    /** Said for no answer at all: refused, timed out, or a 5xx. */
    public static final String UNREACHABLE = "Could not reach the license server. Please try again.";

    /** A failed login. {@link #unreachable} tells the two cases apart. */
    public static final class Failed extends Exception {
        private static final long serialVersionUID = 1L;
        public final boolean unreachable;

        public Failed(boolean unreachable) {
            // The flag picks which of the two fixed messages is used.
            super(unreachable ? UNREACHABLE : INVALID);
            this.unreachable = unreachable;
        }

        /** A failure with a message of the caller's own. */
        public Failed(String message) {
            super(message);
            this.unreachable = false;
        }
    }

    /** The account the key belongs to, as the server returned it. */
    public static final class Business {
        public String id = "";
        public String name = "";
    }

    private static final ObjectMapper JSON = new ObjectMapper();

    private final String url;
    /**
     * Connecting may take 10 seconds; the whole request may take 20.
     */
    private final HttpClient http = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .build();

    public LicenceLogin(String url) {
        // A null or empty url falls back to DEFAULT_URL.
        this.url = url == null || url.isEmpty() ? DEFAULT_URL : url;
    }

    /**
     * @param key the organisation licence key
     * @throws Failed when the server cannot be reached or the answer is not a
     *                usable account
     */
    public Business login(String key) throws Failed {
        HttpResponse<String> response;
        String body;
        try {
            // The body is {"l": key}; a null key is sent as a JSON null.
            body = JSON.writeValueAsString(Collections.singletonMap("l", key));
            HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                    .timeout(Duration.ofSeconds(20))
                    // The JSON body is sent with a form content type.
                    .header("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
                    .POST(HttpRequest.BodyPublishers.ofString(body))
                    .build();
            response = http.send(request, HttpResponse.BodyHandlers.ofString());
            // Only a server error counts as unreachable; any other answer is parsed below.
            if (response.statusCode() >= 500) throw new Failed(true);
            body = response.body();
        } catch (IOException | IllegalArgumentException e) {
            throw new Failed(true);
        } catch (InterruptedException e) {
            // The interrupt flag is restored so that callers still see the interruption.
            Thread.currentThread().interrupt();
            throw new Failed(true);
        }

        JsonNode org;
        try {
            org = JSON.readTree(body).path("org");
        } catch (IOException | RuntimeException e) {
            throw new Failed(false);
        }
        // A non-null id is required; a missing name becomes "".
        if (!org.isObject() || !org.hasNonNull("id")) throw new Failed(false);
        Business b = new Business();
        // A numeric id is returned as its text.
        b.id = org.path("id").asText("");
        b.name = org.path("name").asText("");
        return b;
    }
}
