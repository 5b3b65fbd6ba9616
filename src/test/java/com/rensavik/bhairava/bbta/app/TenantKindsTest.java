package com.rensavik.bhairava.bbta.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TenantKindsTest {
    @TempDir Path dir;

    @Test void savingAKindSetsTheFirstTreesLevels() {
        try (Db db = new Db(new File(dir.toFile(), "bbta.db"))) {
            Places places = new Places(db, (kind, id, floor) -> { });
            // The packaged templates are read: both types list variants.
            assertTrue(TenantKinds.variants().get(TenantKinds.FLEET).contains("Bus"));
            assertNull(TenantKinds.save(db, places, "Fixed", "Office", 0));
            assertEquals(List.of("Building", "Floor", "Room"), places.levels(places.firstTree()));
            assertEquals(TenantKinds.FIXED, TenantKinds.typeOf(db));
            // A variant not in the list falls back to Other of its type.
            assertNull(TenantKinds.save(db, places, "Fleet", "city buses", 0));
            assertEquals("Bus", TenantKinds.resolve("Fleet", "city buses"));
            // Once sensors are fused, the kind cannot change.
            assertNotNull(TenantKinds.save(db, places, "Fixed", "School", 3));
        }
    }
}
