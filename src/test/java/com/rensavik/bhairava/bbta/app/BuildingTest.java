package com.rensavik.bhairava.bbta.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.nio.file.Path;

import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BuildingTest {
    @TempDir Path dir;

    @Test void savedBuildingLoadsBack() throws Exception {
        try (Db db = new Db(new File(dir.toFile(), "bbta.db"))) {
            Building fresh = Building.load(db);
            assertEquals("", fresh.name);
            assertNull(fresh.lat);

            Building b = Building.fromJson(new ObjectMapper().readTree(
                "{\"key\":\"B1\",\"name\":\"Main office\",\"kind\":\"Office\",\"address\":\"1 High St\",\"lat\":59.9,\"lng\":10.7}"));
            b.save(db);
            Building back = Building.load(db);
            assertEquals("Main office", back.name);
            assertEquals("Office", back.kind);
            assertEquals(59.9, back.lat);
            assertEquals("Fixed", back.type);
        }
    }
}
