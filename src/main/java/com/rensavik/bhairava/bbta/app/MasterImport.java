package com.rensavik.bhairava.bbta.app;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * Reads a master point sheet: how its columns map to our fields, and what the
 * file says about each point once it is mapped. A point is identified by
 * controller + type of sensor + sensor number.
 */
public final class MasterImport {

    /** Which column of the sheet each field lives in; -1 means the field is absent. */
    public static final class Mapping {

        public int controller = -1;
        public int pointType = -1;
        public int pointNumber = -1;
        public int name = -1;
        public int system = -1;
        public int floor = -1;
        public int path = -1;
        public int address = -1;
        public String separator = "/";

        /** Which path level carries the floor, the system, and the name (1 = first; -1 = the last; 0 = none). */
        public int floorLevel = 0;
        public int systemLevel = 0;
        public int entityLevel = 0;

        public static Mapping fromJson(JsonNode n) {
            Mapping m = new Mapping();
            m.controller = n.path("controller").asInt(-1);
            m.pointType = n.path("point_type").asInt(-1);
            m.pointNumber = n.path("point_number").asInt(-1);
            m.name = n.path("name").asInt(-1);
            m.system = n.path("system").asInt(-1);
            m.floor = n.path("floor").asInt(-1);
            m.path = n.path("path").asInt(-1);
            m.address = n.path("address").asInt(-1);
            // A blank or missing separator falls back to "/"; missing columns read -1 and missing
            // levels 0.
            String sep = n.path("separator").asText("/").trim();
            m.separator = sep.isEmpty() ? "/" : sep;
            m.floorLevel = n.path("floor_level").asInt(0);
            m.systemLevel = n.path("system_level").asInt(0);
            m.entityLevel = n.path("entity_level").asInt(0);
            return m;
        }

        public Map<String, Object> toMap() {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("controller", controller);
            m.put("point_type", pointType);
            m.put("point_number", pointNumber);
            m.put("name", name);
            m.put("system", system);
            m.put("floor", floor);
            m.put("path", path);
            m.put("address", address);
            m.put("separator", separator);
            m.put("floor_level", floorLevel);
            m.put("system_level", systemLevel);
            m.put("entity_level", entityLevel);
            return m;
        }

        /**
         * True only when all three identifying columns are mapped.
         */
        public boolean hasPointIds() {
            return controller >= 0 && pointType >= 0 && pointNumber >= 0;
        }
    }

    /** One data row: the entry it produced, or why it failed. */
    public static final class Line {

        public int row;
        public MasterEntry entry;
        public String error;
    }

    public static final class Result {

        public final List<Line> lines = new ArrayList<>();
        public int valid;
        public int invalid;
    }

    /** What applying the sheet to the database will do — a preview unless written. */
    public static final class Outcome {

        /** Data rows in the sheet. */
        public int rows;
        /** The first lines that could not be used. */
        public final List<Line> problems = new ArrayList<>();
        /** Rows whose point has already been heard on the bus. */
        public int matched;
        /** Heard points that will get a name. */
        public int willName;
        /** Points keeping a name given by hand. */
        public int kept;
        /** Rows identical to what we already hold. */
        public int unchanged;
        /** Points in the file we have not yet heard on this bus. */
        public int notHeardYet;
        /** Points heard on the bus so far. */
        public long heard;
        /** Lines that could not be used. */
        public int skipped;
        /** The first names that will be written, so a wrong mapping shows at once. */
        public final List<Map<String, Object>> changes = new ArrayList<>();

        public Map<String, Object> toMap() {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("rows", rows);
            m.put("heard", heard);
            m.put("matched", matched);
            m.put("will_name", willName);
            m.put("kept", kept);
            m.put("unchanged", unchanged);
            // Heard points that no row of the file matched.
            m.put("not_in_file", Math.max(0L, heard - matched));
            m.put("not_heard_yet", notHeardYet);
            m.put("skipped", skipped);
            m.put("changes", changes);
            return m;
        }
    }

    private static final Pattern NUMBER = Pattern.compile("(\\d+)");
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final int BATCH = 2000;

    private MasterImport() {
    }

    /** Fields whose column titles are remembered between imports. */
    private static final String[][] FIELDS = {
        {"controller"}, {"point_type"}, {"point_number"}, {"name"},
        {"system"}, {"floor"}, {"path"}, {"address"}
    };

    /** Guesses each field's column from the column titles. */
    public static Mapping guess(DumpReader.Table table) {
        Mapping m = new Mapping();
        for (int i = 0; i < table.columns.size(); i++) {
            // Lower-cased, with every run of other characters turned into one space: "Point_No."
            // becomes "point no".
            String c = table.columns.get(i).toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", " ").trim();
            // Tests run in this order and each column goes to the first field it fits, so
            // "Controller address" becomes the address, not the controller. Only the first fitting
            // column per field is taken.
            if (m.address < 0 && (c.contains("address") || c.equals("ip"))) {
                m.address = i;
            } else if (m.controller < 0 && (c.contains("controller") || c.contains("device"))) {
                m.controller = i;
            } else if (m.pointType < 0 && c.contains("type")) {
                m.pointType = i;
            } else if (m.pointNumber < 0 && (c.contains("instance") || c.contains("point number")
                    || c.contains("point no") || c.contains("sensor number") || c.contains("sensor no")
                    || c.equals("number") || c.equals("point") || c.equals("sensor"))) {
                m.pointNumber = i;
            } else if (m.path < 0 && (c.contains("path") || c.contains("tree") || c.contains("location"))) {
                m.path = i;
            } else if (m.floor < 0 && (c.contains("floor") || c.contains("zone"))) {
                m.floor = i;
            } else if (m.system < 0 && (c.contains("system") || c.contains("group"))) {
                m.system = i;
            } else if (m.name < 0 && (c.contains("name") || c.contains("description") || c.contains("entity"))) {
                m.name = i;
            }
        }
        // Without a name column, the last level of the path is the name.
        if (m.path >= 0) {
            m.separator = guessSeparator(table, m.path);
            if (m.name < 0) {
                m.entityLevel = -1;
            }
        }
        return m;
    }

    /**
     * Like {@link #guess(DumpReader.Table)}, but the mapping remembered from the last
     * import is applied when it fits.
     *
     * <p>If a remembered column title cannot be found in this sheet any more, the whole
     * remembered mapping is refused and the plain guess is used.</p>
     */
    public static Mapping guess(DumpReader.Table table, Db db) {
        Mapping m = guess(table);
        try {
            // With nothing stored the default "{}" has no titles, so the plain guess is returned.
            JsonNode saved = JSON.readTree(db.get("import.mapping", "{}"));
            JsonNode titles = saved.path("titles");
            if (!titles.isObject() || titles.size() == 0) {
                return m;
            }
            Map<String, Object> map = m.toMap();
            boolean all = true;
            for (String[] f : FIELDS) {
                String title = titles.path(f[0]).asText("");
                int index = title.isEmpty() ? -1 : table.columns.indexOf(title);
                // A title we remembered but cannot now find means the sheet has changed shape.
                if (!title.isEmpty() && index < 0) {
                    all = false;
                }
                // A field remembered with an empty title is set to -1 here, even if the plain
                // guess had found a column for it.
                map.put(f[0], index);
            }
            if (!all) {
                return m;
            }
            // The remembered separator wins; levels fall back to 0, not to the guessed -1 for the
            // name level.
            map.put("separator", saved.path("separator").asText(m.separator));
            map.put("floor_level", saved.path("floor_level").asInt(0));
            map.put("system_level", saved.path("system_level").asInt(0));
            map.put("entity_level", saved.path("entity_level").asInt(0));
            return Mapping.fromJson(JSON.valueToTree(map));
        } catch (java.io.IOException | RuntimeException e) {
            // A corrupt memory must cost nothing but the memory.
            return m;
        }
    }

    /** Remembers which of the sheet's columns each field came from. */
    public static void remember(Db db, java.util.List<String> columns, Mapping m) {
        Map<String, Object> map = m.toMap();
        Map<String, Object> titles = new java.util.LinkedHashMap<>();
        for (String[] f : FIELDS) {
            // toMap holds Integers for these fields, so the cast holds. An unmapped or
            // out-of-range column is remembered as "".
            int index = ((Number) map.get(f[0])).intValue();
            titles.put(f[0], index >= 0 && index < columns.size() ? columns.get(index) : "");
        }
        Map<String, Object> saved = new java.util.LinkedHashMap<>();
        saved.put("titles", titles);
        saved.put("separator", m.separator);
        saved.put("floor_level", m.floorLevel);
        saved.put("system_level", m.systemLevel);
        saved.put("entity_level", m.entityLevel);
        try {
            db.set("import.mapping", JSON.writeValueAsString(saved));
        } catch (java.io.IOException ignored) {
            // A memory we could not write costs nothing; the next import guesses again.
        }
    }

    /** The separator that splits the path cells — the one that appears most in them. */
    public static String guessSeparator(DumpReader.Table table, int column) {
        String[] candidates = {"/", "\\", ">", "|", "."};
        String best = "/";
        int bestCount = 0;
        for (String candidate : candidates) {
            int count = 0;
            // Occurrences are counted over at most the first 20 rows. On a tie the earlier
            // candidate stays, and with none at all the answer is "/". "B1/F2/AHU" counts 2 for
            // "/".
            for (int r = 0; r < Math.min(20, table.rows.size()); r++) {
                String v = cell(table.rows.get(r), column);
                count += v.length() - v.replace(candidate, "").length();
            }
            if (count > bestCount) {
                best = candidate;
                bestCount = count;
            }
        }
        return best;
    }

    /** Splits a path into its levels, dropping the empty ones a leading separator produces. */
    public static List<String> splitPath(String path, String separator) {
        List<String> parts = new ArrayList<>();
        if (path == null) {
            return parts;
        }
        // Quoted, so ".", "|" and "\" split literally. "/A//B/" with "/" gives [A, B].
        for (String part : path.split(java.util.regex.Pattern.quote(separator))) {
            if (!part.trim().isEmpty()) {
                parts.add(part.trim());
            }
        }
        return parts;
    }

    /** Which piece of a path holds the name, the system, or the floor. */
    private static String level(List<String> parts, int level) {
        // Levels are 1-based; -1 is the last. 0, below -1 or past the end give "".
        if (level == -1) {
            return parts.isEmpty() ? "" : parts.get(parts.size() - 1);
        }
        return level >= 1 && level <= parts.size() ? parts.get(level - 1) : "";
    }

    private static String cell(List<String> row, int column) {
        // A column out of range, or a null cell, reads as ""; values are trimmed.
        return column >= 0 && column < row.size() && row.get(column) != null
                ? row.get(column).trim() : "";
    }

    /** A sensor number, tolerant of the decimals a reading picks up: "3", "3.0", "#3". */
    private static Integer number(String text) {
        String t = text.trim();
        // "3.0" and "3.00" drop their decimals; "3.5" does not match and keeps only its first
        // digit run.
        if (t.matches("\\d+\\.0+")) {
            t = t.substring(0, t.indexOf('.'));
        }
        Matcher m = NUMBER.matcher(t);
        if (!m.find()) {
            return null;
        }
        try {
            // The first run of digits is the number. "#3" gives 3, "1.5" gives 1 and "-3" gives 3.
            // A run beyond int range, such as 99999999999, gives null.
            return Integer.parseInt(m.group(1));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Turns one data row at a time into an entry.
     *
     * <p>Not thread-safe: the duplicate-row bookkeeping is this object's state,
     * so one {@code Applier} reads one file.</p>
     */
    public static final class Applier {

        private final Mapping m;
        private final Map<String, Integer> firstRow = new HashMap<>();
        private int rowNumber = 1;
        public int valid;
        public int invalid;

        public Applier(Mapping m) {
            this.m = m;
        }

        public Line apply(List<String> row) {
            Line line = new Line();
            // Numbering starts at 2 for the first data row, so the reported row matches the
            // sheet's own row number below a one-line header.
            line.row = ++rowNumber;
            MasterEntry e = new MasterEntry();
            line.entry = e;

            Integer controller = number(MasterImport.cell(row, m.controller));
            Integer pointNumber = number(MasterImport.cell(row, m.pointNumber));
            e.pointType = PointTypes.normalise(MasterImport.cell(row, m.pointType));
            e.path = MasterImport.cell(row, m.path);
            e.address = MasterImport.cell(row, m.address);
            e.name = MasterImport.cell(row, m.name);
            e.system = MasterImport.cell(row, m.system);
            e.floor = MasterImport.cell(row, m.floor);

            // One column can hold the system, the floor, and the name; the mapping
            // says which level each is. 0 takes the column instead, -1 the last level.
            if (m.path >= 0) {
                List<String> parts = splitPath(e.path, m.separator);
                // A level overrides its column only when that level exists and is not blank;
                // otherwise the column value stays.
                if (m.entityLevel != 0 && !level(parts, m.entityLevel).isEmpty()) {
                    e.name = level(parts, m.entityLevel);
                }
                if (m.systemLevel != 0 && !level(parts, m.systemLevel).isEmpty()) {
                    e.system = level(parts, m.systemLevel);
                }
                if (m.floorLevel != 0 && !level(parts, m.floorLevel).isEmpty()) {
                    e.floor = level(parts, m.floorLevel);
                }
            }

            // Set even on lines that fail, so the line shows what was read; a missing number
            // leaves 0.
            if (controller != null) {
                e.controller = controller;
            }
            if (pointNumber != null) {
                e.pointInstance = pointNumber;
            }
            // A point is identified by its controller, its type of sensor and its sensor number.
            // A line missing any of them, or missing a name, is skipped, and the reason lands
            // on the line.
            if (controller == null) {
                line.error = "no controller number";
            } else if (e.pointType.isEmpty()) {
                line.error = "no type of sensor";
            } else if (pointNumber == null) {
                line.error = "no sensor number";
            } else if (e.name.isEmpty()) {
                line.error = "no name filled in";
            } else {
                // The same point twice in one upload: only the first row counts.
                Integer earlier = firstRow.putIfAbsent(e.key(), line.row);
                if (earlier != null) {
                    line.error = "same sensor as row " + earlier;
                }
            }
            if (line.error == null) {
                valid++;
            } else {
                invalid++;
            }
            return line;
        }
    }

    /** Turns every data row into an entry, or says why it could not be. */
    public static Result apply(DumpReader.Table table, Mapping m) {
        Result result = new Result();
        Applier applier = new Applier(m);
        for (List<String> row : table.rows) {
            result.lines.add(applier.apply(row));
        }
        result.valid = applier.valid;
        result.invalid = applier.invalid;
        return result;
    }

    /**
     * Reads the whole file row by row and works out what it would change; with {@code write}
     * the changes, and the places named in level columns, are stored as well.
     */
    public static Outcome importFile(File file, String fileName, Mapping m, MasterStore master,
            boolean replaceHand, boolean write) throws IOException {
        Outcome outcome = new Outcome();
        Applier applier = new Applier(m);
        List<MasterEntry> batch = new ArrayList<>();
        // An array so the lambda can flip it; the first row read is the header and never reaches
        // the applier.
        boolean[] header = {true};
        // Per tree, the 1-based column of each level's header; 0 where the sheet has none.
        Map<Integer, int[]> levelColumns = new LinkedHashMap<>();
        List<Object[]> givenPlaces = new ArrayList<>();
        outcome.heard = master.heardCount();
        try {
            DumpReader.stream(file, fileName, cells -> {
                if (header[0]) {
                    header[0] = false;
                    for (int tree : master.places.treeIds()) {
                        for (int d = 0; d < master.places.depthOf(tree); d++) {
                            // The same header text the export writes, so an exported sheet's level
                            // columns are found again when it is imported.
                            String wanted = levelHeader(master.places, tree, d);
                            for (int c = 0; c < cells.size(); c++) {
                                // Compared case-insensitively after cleaning. If two columns carry
                                // the same header, the later one wins.
                                if (wanted.equalsIgnoreCase(Places.clean(cells.get(c)))) {
                                    // Sized to the tree's depth; a level without a matching header
                                    // stays 0.
                                    levelColumns.computeIfAbsent(tree, k -> new int[master.places.depthOf(tree)]);
                                    levelColumns.get(tree)[d] = c + 1;
                                }
                            }
                        }
                    }
                    return true;
                }
                outcome.rows++;
                Line line = applier.apply(cells);
                if (line.error != null) {
                    // Only the first 50 problems are kept for display; skipped still counts every
                    // bad line.
                    if (outcome.problems.size() < 50) {
                        outcome.problems.add(line);
                    }
                    return true;
                }
                MasterEntry now = line.entry;
                MasterEntry old = master.resolve(now.controller, now.pointType, now.pointInstance);
                if (old != null && old.heard) {
                    outcome.matched++;
                } else {
                    outcome.notHeardYet++;
                }
                // Only name, system and floor are compared, so a row differing only in path or
                // address counts as unchanged and is not written.
                boolean same = old != null && old.name.equals(now.name) && old.system.equals(now.system.trim())
                        && old.floor.equals(now.floor.trim());
                // A name given by hand is only replaced when asked to.
                if (old != null && !old.name.isEmpty() && "hand".equals(old.namedBy) && !replaceHand && !same) {
                    outcome.kept++;
                    return true;
                }
                if (same) {
                    outcome.unchanged++;
                    return true;
                }
                if (old != null && old.heard) {
                    outcome.willName++;
                }
                // Only points already held get a preview line; new points are written without one.
                if (outcome.changes.size() < 20 && old != null) {
                    Map<String, Object> change = new LinkedHashMap<>();
                    change.put("point", MasterStore.neutral(now.controller, now.pointType, now.pointInstance));
                    change.put("before", old.name);
                    change.put("after", now.name);
                    change.put("system", now.system);
                    change.put("floor", now.floor);
                    outcome.changes.add(change);
                }
                if (write) {
                    // The level names down to the first empty level, per tree.
                    for (Map.Entry<Integer, int[]> lc : levelColumns.entrySet()) {
                        List<String> names = new ArrayList<>();
                        for (int col : lc.getValue()) {
                            String v = col == 0 ? "" : cell(cells, col - 1);
                            if (v.isEmpty()) {
                                // Stops at the first gap, so levels "B1", "", "R3" give only [B1].
                                break;
                            }
                            names.add(v);
                        }
                        if (!names.isEmpty()) {
                            givenPlaces.add(new Object[] {now, lc.getKey(), names});
                        }
                    }
                    batch.add(now);
                    // Stored every 2000 entries so a large file never holds all its entries at
                    // once.
                    if (batch.size() >= BATCH) {
                        master.upsertAll(batch, false);
                        batch.clear();
                    }
                }
                return true;
            });
            if (write) {
                master.upsertAll(batch, false);
            }
        } finally {
            // Runs even when reading throws, so the closing call with true always follows the
            // batches already stored. The unflushed remainder is then not written.
            if (write) {
                master.upsertAll(new ArrayList<>(), true);
            }
        }
        if (write) {
            // Places are given only after every entry is stored, and not at all if reading threw.
            master.placeByPaths(givenPlaces);
        }
        // Counts every bad line, not only the 50 kept in problems.
        outcome.skipped = applier.invalid;
        return outcome;
    }

    /** One example per path level, taken from the first row that reaches that level. */
    public static List<String> levelSamples(DumpReader.Table table, Mapping m) {
        List<String> samples = new ArrayList<>();
        if (m.path < 0) {
            return samples;
        }
        for (List<String> row : table.rows) {
            List<String> parts = splitPath(cell(row, m.path), m.separator);
            // Level i is sampled from the first row that reaches it: rows "A/B" and "C/D/E" give
            // [A, B, E].
            for (int i = samples.size(); i < parts.size(); i++) {
                samples.add(parts.get(i));
            }
        }
        return samples;
    }

    private static final java.util.List<String> EXPORT_COLUMNS = java.util.Arrays.<String>asList(
            "Controller", "Type of sensor", "Sensor number", "Name",
            "System", "Floor or zone", "Tree path", "Controller address");

    /** Header of the export's group column. */
    static final String WHERE_COLUMN = "Group";
    static final String SKU_COLUMN = "SKU";

    /**
     * The column header for one level of one tree: the level's common label, or "Level n"
     * when it has none.
     */
    static String levelHeader(Places places, int tree, int depthIndex) {
        // depthIndex is 0-based and the label 1-based: depthIndex 0 without a label gives "Level
        // 1".
        String label = places.commonLabel(tree, depthIndex + 1);
        if (label.isEmpty()) {
            label = "Level " + (depthIndex + 1);
        }
        // The first tree's columns are unprefixed; every other tree's carry its name.
        return tree == places.firstTree() ? label : places.treeName(tree) + ": " + label;
    }

    /** The master as a spreadsheet, with one extra column per level of every place tree. */
    public static void exportXlsx(MasterStore master, OutputStream out) throws IOException {
        // Keeps 200 rows in memory and spills older ones to temporary files; dispose removes those
        // files.
        SXSSFWorkbook wb = new SXSSFWorkbook(200);
        try {
            Sheet sheet = wb.createSheet("Master");
            Row head = sheet.createRow(0);
            // Each level column's tree and level come together, so the row writer never has
            // to decode a column index back into a tree and a depth.
            List<int[]> columns = new ArrayList<>();
            for (int c = 0; c < EXPORT_COLUMNS.size(); c++) {
                head.createCell(c).setCellValue(EXPORT_COLUMNS.get(c));
            }
            // Eight fixed columns come first, then one per level of each tree, then Group and SKU.
            int next = EXPORT_COLUMNS.size();
            for (int tree : master.places.treeIds()) {
                for (int d = 0; d < master.places.depthOf(tree); d++) {
                    head.createCell(next++).setCellValue(levelHeader(master.places, tree, d));
                    columns.add(new int[] {tree, d + 1});
                }
            }
            final int placeColumn = next;
            head.createCell(placeColumn).setCellValue(WHERE_COLUMN);
            head.createCell(placeColumn + 1).setCellValue(SKU_COLUMN);
            final int[] r = {1};
            master.each(e -> {
                Row row = sheet.createRow(r[0]++);
                for (int c = 0; c < columns.size(); c++) {
                    int node = master.places.effective(e.id, e.controller, columns.get(c)[0]);
                    row.createCell(EXPORT_COLUMNS.size() + c).setCellValue(
                            node == 0 ? "" : master.places.nameAtLevel(node, columns.get(c)[1]));
                }
                row.createCell(placeColumn).setCellValue(master.groupOf(e.id, e.controller));
                row.createCell(placeColumn + 1).setCellValue(master.skuOf(e));
                row.createCell(0).setCellValue(e.controller);
                // The type of sensor is written in its plain form.
                row.createCell(1).setCellValue(PointTypes.plain(e.pointType));
                row.createCell(2).setCellValue(e.pointInstance);
                row.createCell(3).setCellValue(e.name);
                row.createCell(4).setCellValue(e.system);
                row.createCell(5).setCellValue(e.floor);
                row.createCell(6).setCellValue(e.path);
                row.createCell(7).setCellValue(e.address);
            });
            wb.write(out);
        } finally {
            wb.dispose();
            wb.close();
        }
    }

    /** Headings of the sheet handed out for naming. */
    static final java.util.List<String> TEMPLATE_COLUMNS = java.util.Arrays.asList(
            "Controller", "Type of sensor", "Sensor number", "Latest value",
            "Name", "System", "Floor or zone");

    /**
     * The sheet to hand out: every master point that has no name yet, pre-filled with the
     * latest value heard for it.
     */
    public static void templateXlsx(Db db, OutputStream out) throws IOException {
        SXSSFWorkbook wb = new SXSSFWorkbook(200);
        try {
            Sheet sheet = wb.createSheet("Sensors to name");
            Row head = sheet.createRow(0);
            for (int c = 0; c < TEMPLATE_COLUMNS.size(); c++) {
                head.createCell(c).setCellValue(TEMPLATE_COLUMNS.get(c));
                // Widths are in 1/256 of a character: Name, System and Floor get 34 characters,
                // the rest 20.
                sheet.setColumnWidth(c, (c >= 4 ? 34 : 20) * 256);
            }
            final int[] r = {1};
            // Left join: a point that has never reported still belongs on the list, with a blank value.
            db.each("SELECT m.controller, m.point_type, m.point_instance,"
                    + " COALESCE(s.last_value, '') AS v, m.name, m.system, m.floor"
                    + " FROM master m"
                    + " LEFT JOIN seen s ON s.controller = m.controller"
                    + " AND s.point_type = m.point_type AND s.point_instance = m.point_instance"
                    + " WHERE m.name = ''"
                    + " ORDER BY m.controller, m.point_type, m.point_instance",
                (ResultSet rs) -> {
                    try {
                        Row row = sheet.createRow(r[0]++);
                        row.createCell(0).setCellValue(rs.getInt(1));
                        // The sheet is read by people, so the type is written in its plain form.
                        row.createCell(1).setCellValue(PointTypes.plain(rs.getString(2)));
                        row.createCell(2).setCellValue(rs.getInt(3));
                        row.createCell(3).setCellValue(rs.getString(4));
                        row.createCell(4).setCellValue(rs.getString(5));
                        row.createCell(5).setCellValue(rs.getString(6));
                        row.createCell(6).setCellValue(rs.getString(7));
                    } catch (SQLException e) {
                        // The row callback cannot throw a checked exception, so the SQL error is
                        // rethrown unchecked.
                        throw new IllegalStateException(e.getMessage(), e);
                    }
                });
            wb.write(out);
        } finally {
            wb.dispose();
            wb.close();
        }
    }
}
