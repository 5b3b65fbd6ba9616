package com.rensavik.bhairava.bbta.app;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Decodes what the phone sends over the relay link and files it.
 *
 * Frames in: result (verification, location or photo), location,
 * photo_data chunks, layout_request and error; anything else is ignored.
 *
 * Frames out, through {@link Out}: acks for filed phone frames, and the
 * layout when asked.
 *
 * Malformed frames are ignored, never crash; result kinds this version does
 * not know are acknowledged so the queue behind them drains. Building the
 * layout runs on the given worker, in arrival order.
 */
public final class RelayHandler {

    private static final Logger LOG = LoggerFactory.getLogger(RelayHandler.class);
    /**
     * One shared mapper; Jackson mappers may be used from several threads once configured.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    /**
     * A layout whose JSON is larger than this many bytes is refused with a
     * failure reply.
     */
    static final int MAX_LAYOUT_BYTES = 4_192_256;

    /** Where outgoing frames go. */
    public interface Out {
        void send(String frame);
    }

    /** Where received frames are filed. */
    private final RelayStore store;
    private final java.util.function.Supplier<LayoutXml.Built> layout;
    private final Executor layoutWork;
    private final Out out;

    /** A photo being reassembled from its chunks. */
    private static final class PendingPhoto {
        final String from;
        final JsonNode frame;
        final List<byte[]> chunks = new ArrayList<>();
        long size;
        /**
         * Age runs from the result frame, not from the last chunk.
         */
        final long at = System.currentTimeMillis();
        PendingPhoto(final String from, final JsonNode frame) {
            this.from = from;
            this.frame = frame;
        }
    }

    /** Most photos reassembled at once, keyed by sender and uid; beyond this
     *  the oldest is dropped. */
    static final int MAX_PENDING_PHOTOS = 64;

    /** How long a pending photo may wait for its chunks before it is
     *  dropped. */
    static final long PENDING_PHOTO_MS = 600_000L;

    /**
     * Insertion order makes the first key the oldest; guarded by this object's monitor. Putting an
     * existing key again keeps its old place.
     */
    private final Map<String, PendingPhoto> photos = new java.util.LinkedHashMap<>();

    public RelayHandler(final RelayStore store,
                        final java.util.function.Supplier<LayoutXml.Built> layout,
                        final Executor layoutWork,
                        final Out out) {
        this.store = store;
        this.layout = layout;
        this.layoutWork = layoutWork;
        this.out = out;
    }

    /** A reconnect starts photos over from the beginning. */
    public synchronized void reset() {
        // Chunks for a cleared photo find no entry and are ignored until the phone sends the
        // result again.
        photos.clear();
    }

    /**
     * Dispatch one received frame.
     *
     * @param text the frame as received
     */
    public synchronized void handle(final String text) {
        // Synchronized, so frames, and with them the photo map, are handled one at a time.
        final JsonNode frame;
        try {
            // malformed frame: ignored, never crashes
            frame = JSON.readTree(text);
        } catch (final Exception e) {
            return;
        }
        // Missing fields read as "", so frames without a sender are dropped; only "error" frames
        // need none.
        final String type = frame.path("type").asText("");
        final String from = frame.path("from").asText("");
        try {
            switch (type) {
                case "layout_request" -> {
                    if (!from.isEmpty()) {
                        // The reply is built on the worker, not under this lock.
                        answerLayout(from, frame.path("req").asText(""));
                    }
                }
                case "location" -> {
                    if (from.isEmpty()) {
                        return;
                    }
                    // Stored before the ack: if storing throws, no ack goes out and the phone
                    // keeps the frame.
                    store.position(from, frame);
                    ack(from, frame.path("id").asLong(), false);
                }
                case "result" -> {
                    if (from.isEmpty()) {
                        return;
                    }
                    result(from, frame);
                }
                case "photo_data" -> {
                    if (from.isEmpty()) {
                        return;
                    }
                    photoData(from, frame);
                }
                case "error" -> LOG.warn("relay said: {} {}",
                        frame.path("code").asText(""), frame.path("detail").asText(""));
                default -> {
                    // any other frame type is ignored
                }
            }
        } catch (final RuntimeException e) {
            // fail closed: never crash on a bad frame
            LOG.warn("could not store a {} frame: {}", type, e.toString());
        }
    }

    /**
     * Acknowledge one processed phone frame.
     *
     * @param to     the phone, which is the route here
     * @param id     the frame id being cleared
     * @param result whether the frame was a stored result (false: other)
     */
    private void ack(final String to, final long id, final boolean result) {
        ObjectNode f = JSON.createObjectNode();
        f.put("type", "ack");
        // Only result acks carry "for":"result"; location acks have no "for" field.
        if (result) {
            f.put("for", "result");
        }
        f.put("id", id);
        f.put("to", to);
        out.send(f.toString());
    }

    private void result(final String from, final JsonNode frame) {
        final String kind = frame.path("kind").asText("");
        // A missing id acks as 0.
        final long id = frame.path("id").asLong();
        final JsonNode item = frame.path("item");
        final String uid = item.path("uid").asText("");
        switch (kind) {
            case "verification" -> {
                store.verification(from, item);
                ack(from, id, true);
            }
            case "location" -> {
                store.mark(from, item);
                ack(from, id, true);
            }
            case "photo" -> {
                final long bytes = item.path("file").path("bytes").asLong(0L);
                // A package already filed acks without re-receiving chunks; for
                // a new one the ack is deferred until it is filed, so an
                // interrupted transfer is replayed by the phone rather than
                // lost.
                if (uid.isEmpty() || store.known(uid)) {
                    ack(from, id, true);
                } else if (bytes <= 0L) {
                    // no file attached: file the metadata only
                    store.photo(from, item, null);
                    ack(from, id, true);
                } else if (bytes > 12_582_912L) {
                    store.photo(from, item, null); // too large to carry: metadata only
                    ack(from, id, true);
                } else {
                    // Stale entries are dropped first so they do not count toward the cap.
                    expire();
                    // A repeated result for the same sender and uid replaces the pending package
                    // and restarts its chunks at seq 0.
                    photos.put(from + ":" + uid, new PendingPhoto(from, frame));
                    // bound the index itself: a burst cannot grow it without
                    // limit; drop oldest first
                    while (photos.size() > MAX_PENDING_PHOTOS) {
                        final var it = photos.keySet().iterator();
                        it.next();
                        it.remove();
                    }
                }
            }
            default -> ack(from, id, true);
        }
    }

    /** Drop pending photos the sender never finished. */
    private void expire() {
        final long now = System.currentTimeMillis();
        // 600_000 ms is ten minutes; this only runs when a new photo starts.
        photos.values().removeIf(p -> now - p.at > PENDING_PHOTO_MS);
    }

    private void photoData(final String from, final JsonNode frame) {
        // Same key as in result(): sender, colon, uid.
        final String key = from + ":" + frame.path("uid").asText("");
        final PendingPhoto p = photos.get(key);
        if (p == null) {
            return;
        }
        // Strictly in order: any gap, restart or replay drops the package and
        // defers the ack, so the phone sends it again; nothing damaged ever
        // reaches the store.
        final int seq = frame.path("seq").asInt(-1);
        // seq must equal the chunks received so far: the first chunk is 0, the third is 2; a
        // missing seq reads as -1 and fails. The "of" of the latest chunk decides completion.
        final int of = frame.path("of").asInt(0);
        if (seq != p.chunks.size() || of <= 0) {
            photos.remove(key);
            LOG.warn("photo chunks out of order, dropped; the phone will send again");
            return;
        }
        final byte[] part;
        try {
            // A missing "data" decodes to an empty chunk that counts toward "of" but adds no
            // bytes.
            part = Base64.getDecoder().decode(frame.path("data").asText(""));
        } catch (final IllegalArgumentException e) {
            photos.remove(key);
            return;
        }
        p.chunks.add(part);
        p.size += part.length;
        // Checked after every chunk, so a pending photo holds at most the limit plus one chunk.
        if (p.size > 12_582_912L) {
            photos.remove(key);
            return;
        }
        if (p.chunks.size() < of) {
            return;
        }
        photos.remove(key);
        // The cast cannot overflow: size is at most 12_582_912 here.
        final byte[] all = new byte[(int) p.size];
        int at = 0;
        for (final byte[] c : p.chunks) {
            System.arraycopy(c, 0, all, at, c.length);
            at += c.length;
        }
        final JsonNode item = p.frame.path("item");
        final JsonNode file = item.path("file");
        final String sha = file.path("sha256").asText("");
        final long bytes = file.path("bytes").asLong(0L);
        // A zero byte count or an empty sha256 skips that check; the hash is compared ignoring
        // case.
        if ((bytes > 0 && bytes != all.length)
                || (!sha.isEmpty() && !sha.equalsIgnoreCase(hex(all)))) {
            LOG.warn("photo arrived damaged, dropped; the phone will send again");
            // The entry is already removed and no ack goes out, so the phone sends it again.
            return;
        }
        store.photo(from, item, all);
        ack(from, p.frame.path("id").asLong(), true);
    }

    /**
     * SHA-256 of the assembled bytes.
     *
     * @param data the bytes to hash
     * @return the digest as lowercase hex
     */
    private static String hex(final byte[] data) {
        try {
            // Every Java platform must support SHA-256, so the catch below is not expected to run.
            final byte[] d = MessageDigest.getInstance("SHA-256").digest(data);
            final StringBuilder sb = new StringBuilder();
            for (final byte x : d) {
                // Formatter treats a byte as unsigned for %x, so (byte) -1 gives "ff"; each byte
                // yields two digits.
                sb.append(String.format("%02x", x));
            }
            return sb.toString();
        } catch (final java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Queue a build-and-transmit of this device's layout for the requesting
     * phone, in arrival order.
     *
     * @param to  the phone asking
     * @param req the request id, echoed in the reply
     */
    private void answerLayout(final String to, final String req) {
        // One worker keeps replies in request order and keeps slow builds out of handle()'s lock.
        layoutWork.execute(() -> {
            String frame;
            try {
                final LayoutXml.Built built = layout.get();
                final String json = built == null ? "" : built.json;
                if (json.isEmpty()) {
                    frame = failure(to, req, "the layout is empty");
                } else if (json.getBytes(java.nio.charset.StandardCharsets.UTF_8).length > MAX_LAYOUT_BYTES) {
                    frame = failure(to, req, "the layout is too large for the relay");
                } else {
                    // Splice the layout's own JSON into the envelope as `result`,
                    // so it goes out as built without being parsed again; only
                    // the envelope goes through Jackson.
                    final ObjectNode head = JSON.createObjectNode();
                    head.put("type", "layout");
                    head.put("v", 1);
                    head.put("req", req);
                    head.put("to", to);
                    head.put("ok", true);
                    final String h = head.toString(); // {"type":..,"to":..,"ok":true}
                    // With h = {"type":"layout",...,"ok":true}, the final } is cut and
                    // ,"result":<json>} appended; json must be one complete JSON value, as nothing
                    // here checks it.
                    frame = h.substring(0, h.length() - 1) + ",\"result\":" + json + "}";
                }
            } catch (final RuntimeException e) {
                // never crash a thread on an unbuildable layout; refuse instead
                LOG.warn("layout could not be built: {}", e.toString());
                // Every path assigns frame, so the phone always gets a reply.
                frame = failure(to, req, "the layout could not be built");
            }
            out.send(frame);
        });
    }

    /**
     * Same envelope as a success, with ok false and an error text in place of result.
     */
    private static String failure(final String to, final String req, final String why) {
        final ObjectNode f = JSON.createObjectNode();
        f.put("type", "layout");
        f.put("v", 1);
        f.put("req", req);
        f.put("to", to);
        f.put("ok", false);
        f.put("error", why);
        return f.toString();
    }
}
