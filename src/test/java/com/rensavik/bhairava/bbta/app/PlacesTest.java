package com.rensavik.bhairava.bbta.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PlacesTest {
    @TempDir Path dir;

    @Test void newDatabaseHoldsTheDefaultTreeAndPlacesThings() {
        try (Db db = new Db(new File(dir.toFile(), "bbta.db"))) {
            List<String> floors = new ArrayList<>();
            Places places = new Places(db, (kind, id, floor) -> floors.add(kind + id + "=" + floor));
            int tree = places.firstTree();
            assertEquals("Where it is", places.treeName(tree));
            assertEquals(List.of("Floor", "Section", "Room"), places.levels(tree));

            Places.Result floor = places.addNode(tree, 0, "Ground floor");
            Places.Result room = places.addNode(tree, floor.id, "Plant room");
            assertNull(room.error);
            assertNull(places.place(Places.SENSOR, 7, tree, room.id));
            assertEquals(room.id, places.placement(Places.SENSOR, 7, tree));
            // Placing again moves it: one place per thing and tree.
            assertNull(places.place(Places.SENSOR, 7, tree, floor.id));
            assertEquals(1, db.count("SELECT COUNT(*) FROM place_links"));
            assertEquals(List.of("s7=Ground floor", "s7=Ground floor"), floors);

            Places.Result other = places.addTree("Systems");
            assertTrue(other.id > tree);
            assertEquals(List.of("Group", "Subgroup"), places.levels(other.id));
        }
    }
}
