package com.rensavik.bhairava.bbta.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DbTest {
    @TempDir Path dir;
    Db db;

    @BeforeEach void open() { db = new Db(new File(dir.toFile(), "bbta.db")); }
    @AfterEach void close() { db.close(); }

    @Test void writeCommitsOrRollsBackAsOne() {
        long id = db.write(t -> {
            db.set(t, "a", "1");
            return t.insert("INSERT INTO sent_days (day, sent) VALUES ('2026-01-01', 3)");
        });
        assertTrue(id > 0);
        assertThrows(IllegalStateException.class, () -> db.write(t -> {
            db.set(t, "a", "2");
            t.exec("INSERT INTO sent_days (day, sent) VALUES ('2026-01-02', 1)");
            // Nested write reads through the same lock inside the transaction.
            assertEquals("2", db.get("a", ""));
            throw new java.sql.SQLException("boom");
        }));
        assertEquals("1", db.get("a", ""));
        assertEquals(1, db.count("SELECT COUNT(*) FROM sent_days"));
    }

    @Test void insertGivesZeroWhenNothingWasInserted() {
        String upsert = "INSERT INTO sent_days (day, sent) VALUES (?, ?) ON CONFLICT(day) DO UPDATE SET sent = sent + excluded.sent";
        long first = db.insert(upsert, "d1", 1);
        assertTrue(first > 0);
        // Another table's new row with the same rowid must still count as inserted.
        assertEquals(first, db.insert("INSERT INTO phone_positions (phone, lat, lng) VALUES ('p', 1.0, 2.0)"));
        assertEquals(0, db.insert(upsert, "d1", 2));
        assertTrue(db.insert("INSERT OR IGNORE INTO field_items (uid) VALUES ('u')") > 0);
        assertEquals(0, db.insert("INSERT OR IGNORE INTO field_items (uid) VALUES ('u')"));
        assertEquals(3, db.count("SELECT sent FROM sent_days WHERE day = ?", new Object[] {"d1"}));
    }

    @Test void keysStartingWithTakesUnderscoreLiterally() {
        db.set("layout.last_sent", "1");
        db.set("layout.lastXsent", "2");
        db.set("layout.next_at", "3");
        assertEquals(List.of("layout.last_sent"), db.keysStartingWith("layout.last_"));
        db.remove("layout.last_sent");
        assertEquals(List.of(), db.keysStartingWith("layout.last_"));
    }
}
