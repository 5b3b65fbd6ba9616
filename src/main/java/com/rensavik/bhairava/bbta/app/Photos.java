package com.rensavik.bhairava.bbta.app;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Photographs of places ("p"), controllers ("c") and sensors ("s"), kept in {@code node_photos},
 * and the background uploader that gives each one its address on the platform.
 */
public final class Photos {

    private static final Logger LOG = LoggerFactory.getLogger(Photos.class);
    private static final ObjectMapper JSON = new ObjectMapper();

    /** How long the uploader rests when nothing is waiting. */
    static final long IDLE_MS = 2_000L;
    /** The first wait after a failed upload; it doubles with each failure up to the most. */
    static final long BACKOFF_MIN_MS = 30_000L;
    static final long BACKOFF_MAX_MS = 3_600_000L;

    /** Where files and named attachments are uploaded; "off" when not at all. */
    static volatile String fileUploadUrl = "off";
    static volatile String namedUploadUrl = "off";

    /** One client for every uploader: each client keeps a thread of its own. */
    private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    private final Db db;

    public Photos(Db db) {
        this.db = db;
    }

    /** Sets where files are uploaded. */
    public static void fileUploadUrl(String url) { fileUploadUrl = url == null ? "off" : url; }

    /** Sets where named attachments are uploaded. */
    public static void namedUploadUrl(String url) { namedUploadUrl = url == null ? "off" : url; }

    /** Every photo, keyed by its owner: "p:", "c:" or "s:" and the owner's id, in their order. */
    public Map<String, List<Map<String, Object>>> all() {
        Map<String, List<Map<String, Object>>> out = new LinkedHashMap<>();
        for (Map<String, Object> r : db.query("SELECT id, owner_kind, owner_id, url, thumb_url, caption"
                + " FROM node_photos ORDER BY owner_kind, owner_id, position, id")) {
            out.computeIfAbsent(r.get("owner_kind") + ":" + r.get("owner_id"), k -> new ArrayList<>()).add(entry(r));
        }
        return out;
    }

    /** The photos of one owner, in their order. */
    public List<Map<String, Object>> of(String kind, long id) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> r : db.query("SELECT id, url, thumb_url, caption FROM node_photos"
                + " WHERE owner_kind = ? AND owner_id = ? ORDER BY position, id", kind, id)) {
            out.add(entry(r));
        }
        return out;
    }

    private static Map<String, Object> entry(Map<String, Object> r) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", r.get("id"));
        // A photo not yet uploaded has no address: "" for both.
        m.put("url", r.get("url") == null ? "" : r.get("url"));
        m.put("thumb_url", r.get("thumb_url") == null ? "" : r.get("thumb_url"));
        m.put("caption", r.get("caption") == null ? "" : r.get("caption"));
        return m;
    }

    /** Drops the photos of an owner that is gone. */
    public void forget(String kind, long id) {
        db.update("DELETE FROM node_photos WHERE owner_kind = ? AND owner_id = ?", kind, id);
    }

    /**
     * The picture as a JPEG whose longer side is at most maxSide (never enlarged), at the given
     * quality from 0 to 1. Null when the bytes are not a picture.
     */
    public static byte[] shrink(byte[] jpg, int maxSide, float quality) {
        if (jpg == null) return null;
        BufferedImage in;
        try {
            in = ImageIO.read(new ByteArrayInputStream(jpg));
        } catch (IOException | RuntimeException e) {
            return null;
        }
        if (in == null || in.getWidth() <= 0 || in.getHeight() <= 0) return null;
        double scale = Math.min(1.0, (double) maxSide / Math.max(in.getWidth(), in.getHeight()));
        int w = Math.max(1, (int) Math.round(in.getWidth() * scale));
        int h = Math.max(1, (int) Math.round(in.getHeight() * scale));
        // Drawn on white in plain RGB: JPEG has no transparency.
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(in, 0, 0, w, h, Color.WHITE, null);
        g.dispose();
        Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("jpeg");
        if (!writers.hasNext()) return null;
        ImageWriter writer = writers.next();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ImageOutputStream stream = ImageIO.createImageOutputStream(bytes)) {
            ImageWriteParam param = writer.getDefaultWriteParam();
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            param.setCompressionQuality(Math.max(0f, Math.min(1f, quality)));
            writer.setOutput(stream);
            writer.write(null, new IIOImage(out, null, null), param);
        } catch (IOException e) {
            return null;
        } finally {
            writer.dispose();
        }
        return bytes.toByteArray();
    }

    /**
     * Starts the background uploader: each photo without an address is posted to the url with the
     * licence key, and stores the address the platform gives back. A failure waits longer each
     * time before the photo is tried again. "off" starts nothing.
     */
    public void startUploading(String url, Supplier<String> key) {
        if (url == null || url.isBlank() || "off".equals(url)) return;
        Thread t = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                boolean busy = false;
                try {
                    busy = uploadOne(url, key.get());
                } catch (RuntimeException e) {
                    // The database may be closing; the next round tries again.
                    LOG.warn("Photo upload: {}", e.getMessage());
                }
                if (!busy) {
                    try {
                        Thread.sleep(IDLE_MS);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }, "bbta-photo-upload");
        t.setDaemon(true);
        t.start();
    }

    /** Uploads the next photo that is due. False when none is due or nobody is signed in. */
    boolean uploadOne(String url, String licence) {
        // Nothing can be uploaded while signed out; the photos wait without counting a failure.
        if (licence == null) return false;
        long now = System.currentTimeMillis();
        Map<String, Object> row = db.one("SELECT id, owner_kind, owner_id, caption, mime, data, thumb, attempts"
                + " FROM node_photos WHERE url = '' AND data IS NOT NULL AND next_attempt_at <= ?"
                + " ORDER BY next_attempt_at, id LIMIT 1", now);
        if (row == null) return false;
        long id = ((Number) row.get("id")).longValue();
        String problem;
        try {
            ObjectNode body = JSON.createObjectNode();
            body.put("l", licence);
            body.put("owner", row.get("owner_kind") + ":" + row.get("owner_id"));
            body.put("caption", row.get("caption") == null ? "" : String.valueOf(row.get("caption")));
            body.put("mime", row.get("mime") == null ? "image/jpeg" : String.valueOf(row.get("mime")));
            body.put("image", Base64.getEncoder().encodeToString((byte[]) row.get("data")));
            if (row.get("thumb") instanceof byte[])
                body.put("thumb", Base64.getEncoder().encodeToString((byte[]) row.get("thumb")));
            HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                    .timeout(Duration.ofSeconds(60))
                    .header("Content-Type", "application/json; charset=UTF-8")
                    .POST(HttpRequest.BodyPublishers.ofString(JSON.writeValueAsString(body), StandardCharsets.UTF_8))
                    .build();
            HttpResponse<String> response = HTTP.send(request, HttpResponse.BodyHandlers.ofString());
            JsonNode j = null;
            try { j = JSON.readTree(response.body()); } catch (IOException | RuntimeException ignored) { }
            String address = j == null ? "" : j.path("url").asText("");
            if (response.statusCode() == 200 && j != null && "success".equals(j.path("status").asText()) && !address.isEmpty()) {
                db.update("UPDATE node_photos SET url = ?, thumb_url = ?, uploaded_at = ?, last_error = '' WHERE id = ?",
                        address, j.path("thumb_url").asText(""), System.currentTimeMillis(), id);
                return true;
            }
            problem = "the platform answered " + response.statusCode()
                    + (j == null || j.path("message").asText("").isEmpty() ? "" : ": " + j.path("message").asText());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        } catch (IOException | IllegalArgumentException e) {
            problem = "the platform could not be reached";
        }
        int attempts = (row.get("attempts") == null ? 0 : ((Number) row.get("attempts")).intValue()) + 1;
        // 30 s after the first failure, then 1, 2, 4 ... minutes, at most an hour.
        long wait = Math.min(BACKOFF_MAX_MS, BACKOFF_MIN_MS << Math.min(attempts - 1, 20));
        db.update("UPDATE node_photos SET attempts = ?, next_attempt_at = ?, last_error = ? WHERE id = ?",
                attempts, now + wait, problem, id);
        return true;
    }
}
