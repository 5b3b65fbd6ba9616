package com.rensavik.bhairava.bbta.app;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.jupiter.api.Assertions.*;

class PhotosTest {

    @TempDir
    File dir;

    private static byte[] png(int w, int h) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB), "png", out);
        return out.toByteArray();
    }

    @Test
    void photoRowIsUploadedAndGetsItsAddress() throws Exception {
        AtomicReference<JsonNode> posted = new AtomicReference<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/up", x -> {
            posted.set(new ObjectMapper().readTree(x.getRequestBody()));
            byte[] answer = "{\"status\":\"success\",\"url\":\"http://127.0.0.1/p/1.jpg\",\"thumb_url\":\"http://127.0.0.1/p/1t.jpg\"}"
                    .getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(200, answer.length);
            x.getResponseBody().write(answer);
            x.close();
        });
        server.start();
        Db db = new Db(new File(dir, "bbta.db"));
        try {
            Photos photos = new Photos(db);
            byte[] jpg = Photos.shrink(png(50, 50), 40, 0.8F);
            assertEquals(40, ImageIO.read(new ByteArrayInputStream(jpg)).getWidth());
            db.insert("INSERT INTO node_photos (owner_kind, owner_id, position, caption, mime, bytes, created_at, data, thumb,"
                    + " url, thumb_url, uploaded_at, attempts, next_attempt_at, last_error)"
                    + " VALUES ('s', 5, 1, 'Valve', 'image/jpeg', ?, 0, ?, ?, '', '', 0, 0, 0, '')", jpg.length, jpg, jpg);

            // Unreachable: the photo waits 30 s before it is tried again.
            assertTrue(photos.uploadOne("http://127.0.0.1:1/up", "key"));
            Map<String, Object> failed = db.one("SELECT attempts, next_attempt_at, last_error FROM node_photos");
            assertEquals(1, ((Number) failed.get("attempts")).intValue());
            assertTrue(((Number) failed.get("next_attempt_at")).longValue() > System.currentTimeMillis() + 20_000);
            assertFalse(photos.uploadOne("http://127.0.0.1:1/up", "key"));

            db.update("UPDATE node_photos SET next_attempt_at = 0");
            photos.startUploading("http://127.0.0.1:" + server.getAddress().getPort() + "/up", () -> "key");
            long until = System.currentTimeMillis() + 10_000;
            while (photos.of("s", 5).get(0).get("url").toString().isEmpty() && System.currentTimeMillis() < until) Thread.sleep(50);

            List<Map<String, Object>> of = photos.all().get("s:5");
            assertEquals("http://127.0.0.1/p/1.jpg", of.get(0).get("url"));
            assertEquals("http://127.0.0.1/p/1t.jpg", of.get(0).get("thumb_url"));
            assertEquals("key", posted.get().path("l").asText());
            assertEquals("s:5", posted.get().path("owner").asText());
            photos.forget("s", 5);
            assertTrue(photos.of("s", 5).isEmpty());
        } finally {
            server.stop(0);
            db.close();
        }
    }
}
