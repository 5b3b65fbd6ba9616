package com.rensavik.bhairava.bbta.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SessionTest {
    @TempDir Path dir;

    @Test void refusedKeyStaysOffTheDisk() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", x -> {
            byte[] body = "{\"error\":\"unknown licence\"}".getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        server.start();
        try (Db db = new Db(new File(dir.toFile(), "bbta.db"))) {
            KeyFile keys = new KeyFile(dir);
            Session s = new Session(db, keys,
                new LicenceLogin("http://127.0.0.1:" + server.getAddress().getPort() + "/login"));
            LicenceLogin.Failed f = assertThrows(LicenceLogin.Failed.class, () -> s.signIn("WRONG-KEY-1234"));
            assertFalse(f.unreachable);
            assertFalse(s.signedIn());
            assertNull(keys.load());
            assertEquals("", db.get("session.org_id", ""));
            try (var files = Files.list(dir)) {
                assertFalse(files.anyMatch(p -> {
                    try { return Files.isRegularFile(p) && Files.readString(p, StandardCharsets.ISO_8859_1).contains("WRONG-KEY-1234"); }
                    catch (java.io.IOException e) { return false; }
                }));
            }
        } finally {
            server.stop(0);
        }
    }
}
