package com.rensavik.bhairava.bbta.app;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The written template for each kind of tenant: the levels its points are
 * filed under.
 *
 * <p>The file is a list of dashed lines. A single dash is a type ({@code Fixed}
 * or {@code Fleet}), two dashes are a variant under it, and every further dash
 * is a level under the line above it, one dash deeper at a time. Lines starting
 * with # are notes.
 *
 * <pre>
 *   # where a tenant stands, and the levels its points get
 *   - Fixed
 *   -- Building
 *   --- Floor
 *   - Fleet
 *   -- Bus
 *   --- Device
 * </pre>
 *
 * <p>A variant called {@code Other} is the fallback for its type when no other
 * variant matches.
 */
public final class TenantKinds {

    /** The type for buildings and facilities. */
    public static final String FIXED = "Fixed";
    /** The type for fleets. */
    public static final String FLEET = "Fleet";
    /** The variant used when no other variant of the type matches. */
    public static final String OTHER = "Other";

    /** The template file's name. */
    public static final String FILE_NAME = "path-templates.md";

    /** The database keys, so the rest of the code need not type them. */
    static final String TYPE_KEY = "tenant.type", VARIANT_KEY = "building.kind",
            GROUP_KEY = "building.cluster", SUBVARIANT_KEY = "building.subvariant";

    /**
     * Group 1 is the run of dashes, whose length is the depth. Group 2 is the name, with
     * surrounding spaces dropped by the lazy match.
     */
    private static final Pattern BULLET = Pattern.compile("^\\s*(-+)\\s*(.*?)\\s*$");

    /** One level of a variant, with the levels under it. */
    public static final class Level {
        /** Its name, as written. */
        public final String label;
        public final List<Level> children = new ArrayList<>();

        Level(String label) { this.label = label; }

        Map<String, Object> toMap() {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("label", label);
            List<Object> c = new ArrayList<>();
            for (Level x : children) c.add(x.toMap());
            m.put("children", c);
            return m;
        }
    }

    /** One tenant variant. */
    static final class Entry {
        String variant = "";
        String type = "";
        int line;
        /** Top level first. */
        final List<Level> levels = new ArrayList<>();
    }

    /** Something in the file that cannot be read, with the line it is on. */
    static final class Unreadable extends Exception {
        private static final long serialVersionUID = 1L;
        Unreadable(int line, String why) { super("Line " + line + ": " + why); }
    }

    /**
     * Set when the class loads. defaults() never throws, so a missing or unreadable packaged file
     * leaves an empty list rather than failing class setup.
     */
    private static volatile List<Entry> book = defaults();
    private static volatile String problem = "";
    private static volatile String origin = "Built-in list";
    private static volatile long fetchedAt = 0L;

    private TenantKinds() {}

    /* =========================================================== parsing ==== */

    static List<Entry> parse(String text) throws Unreadable {
        List<Entry> out = new ArrayList<>();
        String type = "";
        Entry now = null;
        // The stack of open levels: position N is the level at dash-depth N+3.
        List<Level> stack = new ArrayList<>();
        int depthBefore = 0;
        // The byte order mark is removed so a file saved with one still has its first line start
        // with a dash.
        String[] lines = (text == null ? "" : text).replace("\ufeff", "").split("\r\n|\r|\n", -1);
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            int number = i + 1;
            if (line.isEmpty() || line.startsWith("#")) continue;
            Matcher bullet = BULLET.matcher(line);
            if (!bullet.matches()) {
                throw new Unreadable(number,
                        "\"" + line + "\" does not start with dashes. Write a line as "
                                + "\"- Fixed\", \"-- Building\" or \"--- Floor\"; start a note with #.");
            }
            int depth = bullet.group(1).length();
            String name = Places.clean(bullet.group(2));
            if (name.isEmpty() || name.contains("|") || name.length() > 60) {
                throw new Unreadable(number,
                        "a line needs a short name after the dashes, without the | character.");
            }
            // A line may be at most one dash deeper than the previous line. The first line must
            // therefore be a type, and a type can only be followed by a variant. That is why
            // `type` is set whenever a variant is read and `now` is set whenever a level is read.
            if (depth > depthBefore + 1) {
                throw new Unreadable(number,
                        "\"" + name + "\" has " + depth + " dashes, but only "
                                + (depthBefore + 1) + " fit here. Each line goes one dash deeper than the one it belongs under.");
            }
            if (depth == 1) {
                type = type(name);
                if (type.isEmpty()) {
                    throw new Unreadable(number,
                            "a line with one dash is the type and must be "
                                    + FIXED + " or " + FLEET + ", not \"" + name + "\".");
                }
                now = null;
            } else if (depth == 2) {
                // For example, "Other" under Fixed and again under Fleet is accepted. "Other"
                // twice under Fixed, or "Bus" under both types, is refused. The comparison ignores
                // case.
                for (Entry e : out) {
                    // Other may appear once under each type; any other name
                    // only once in the whole file.
                    if (e.variant.equalsIgnoreCase(name)
                            && (e.type.equals(type) || !OTHER.equalsIgnoreCase(name))) {
                        throw new Unreadable(number, "\"" + name + "\" is there twice.");
                    }
                }
                now = new Entry();
                now.variant = name;
                now.type = type;
                now.line = number;
                out.add(now);
                // Levels of the previous variant must not become parents of this variant's levels.
                stack.clear();
            } else {
                // Top level is position 0, and deeper lines only nest one at a time.
                while (stack.size() > depth - 3) stack.remove(stack.size() - 1);
                // Example: "--- Floor", "---- Room", "--- Roof". Room trims the stack to one entry
                // and goes under Floor. Roof trims it to none and goes beside Floor.
                List<Level> siblings = stack.isEmpty() ? now.levels
                        : stack.get(stack.size() - 1).children;
                for (Level l : siblings) {
                    if (l.label.equalsIgnoreCase(name)) {
                        throw new Unreadable(number, "\"" + name + "\" is listed twice at the same place.");
                    }
                }
                Level level = new Level(name);
                siblings.add(level);
                stack.add(level);
            }
            // Notes and blank lines never update this, so they do not change how deep the next
            // line may go.
            depthBefore = depth;
        }
        if (out.isEmpty()) {
            throw new Unreadable(1, "the file lists nothing. Start with \"- "
                    + FIXED + "\" and, under it, \"-- Building\".");
        }
        return out;
    }

    /** The built-in list, taken from the template file packaged with the code. */
    private static String builtInText() {
        try (java.io.InputStream in = TenantKinds.class.getResourceAsStream("/" + FILE_NAME)) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while (in != null && (n = in.read(buf)) > 0) out.write(buf, 0, n);
            return new String(out.toByteArray(), java.nio.charset.StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            return "";
        }
    }

    /** The built-in list, or an empty one if it cannot be read. */
    static List<Entry> defaults() {
        try {
            return parse(builtInText());
        } catch (Unreadable e) {
            return new ArrayList<>();
        }
    }

    /** Put the default file in place where it can be read and edited. */
    public static void writeIfMissing(java.io.File file) {
        if (file == null || file.exists() || builtInText().isEmpty()) return;
        try {
            java.nio.file.Files.write(file.toPath(),
                    builtInText().getBytes(java.nio.charset.StandardCharsets.UTF_8));
        } catch (java.io.IOException | RuntimeException e) {
            problem = ""; // Not writable here is a note, not a failure.
        }
    }

    /** Load the lists from the file, falling back to the built-in lists if it cannot be read. */
    public static void load(java.io.File file) {
        // Everything is reset first. A failed read leaves the built-in list, and the time of any
        // earlier fetch is forgotten.
        book = defaults(); problem = ""; origin = "Built-in list"; fetchedAt = 0;
        if (file == null || !file.isFile()) return;
        try {
            book = parse(new String(java.nio.file.Files.readAllBytes(file.toPath()),
                    java.nio.charset.StandardCharsets.UTF_8));
            origin = "Saved copy on this laptop";
        } catch (Unreadable e) {
            problem = "The path templates file (" + file.getAbsolutePath()
                    + ") could not be read, so the built-in templates are used. " + e.getMessage();
        } catch (java.io.IOException | RuntimeException e) {
            problem = "The path templates file (" + file.getAbsolutePath()
                    + ") could not be opened, so the built-in templates are used.";
        }
    }

    /** Where the list in use comes from, with the time it was fetched if it was. */
    public static String origin() {
        long at = fetchedAt;
        // Zero means the list was never fetched.
        if (at == 0) return origin;
        java.util.Calendar then = java.util.Calendar.getInstance();
        then.setTimeInMillis(at);
        java.util.Calendar now = java.util.Calendar.getInstance();
        boolean today = then.get(java.util.Calendar.YEAR) == now.get(java.util.Calendar.YEAR)
                && then.get(java.util.Calendar.DAY_OF_YEAR) == now.get(java.util.Calendar.DAY_OF_YEAR);
        // The day and time are formatted in the local time zone and default locale.
        return origin + ", "
                + (today ? "today" : new java.text.SimpleDateFormat("d MMM yyyy").format(then.getTime()))
                + " " + new java.text.SimpleDateFormat("HH:mm").format(then.getTime());
    }

    /**
     * Fetch an up-to-date list, use it, and save it to the file.
     *
     * <p>A list it cannot read is refused rather than saved, and the list
     * already in use is kept.
     *
     * @param url where the list is kept
     * @param file where to save it; may be null
     * @param timeoutSeconds how long to wait
     */
    public static boolean fetch(String url, java.io.File file, int timeoutSeconds) {
        if (url == null || url.trim().isEmpty()) return false;
        try {
            java.net.URI uri = java.net.URI.create(url.trim());
            java.net.http.HttpClient http = java.net.http.HttpClient.newBuilder()
                    .connectTimeout(java.time.Duration.ofSeconds(timeoutSeconds))
                    .followRedirects(java.net.http.HttpClient.Redirect.NORMAL).build();
            java.net.http.HttpResponse<byte[]> response = http.send(
                    java.net.http.HttpRequest.newBuilder(uri)
                            .timeout(java.time.Duration.ofSeconds(timeoutSeconds)).GET().build(),
                    java.net.http.HttpResponse.BodyHandlers.ofByteArray());
            // Only a plain 200 is accepted. The size limit applies after the whole body has been
            // received.
            if (response.statusCode() != 200 || response.body().length > 512 * 1024) return false;
            // The body is parsed before it is written, so a file that cannot be read is never
            // saved. If the write fails, the fetched list is not used either.
            List<Entry> fresh = parse(new String(response.body(),
                    java.nio.charset.StandardCharsets.UTF_8));
            if (file != null) {
                java.nio.file.Files.write(file.toPath(), response.body());
            }
            book = fresh; problem = "";
            origin = "From " + uri.getHost();
            fetchedAt = System.currentTimeMillis();
            return true;
        } catch (Unreadable | java.io.IOException | RuntimeException e) {
            return false; // It keeps whatever list it already has.
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /** Fetch quietly in the background, so the caller never waits for the network. */
    public static void fetchLater(String url, java.io.File file) {
        if (url == null || url.trim().isEmpty()) return;
        // Waits up to eight seconds to connect and eight seconds for the response.
        Thread t = new Thread(() -> fetch(url, file, 8), "bbta-path-templates");
        t.setDaemon(true);
        t.start();
    }

    /** Why the lists in use differ from the file, or nothing. */
    public static String problem() { return problem; }

    /* ============================================================ reading ==== */

    /** Fixed or Fleet, or nothing. */
    public static String type(String raw) {
        String t = raw == null ? "" : raw.trim();
        // "Facility" is accepted as another name for Fixed.
        if (FIXED.equalsIgnoreCase(t) || "Facility".equalsIgnoreCase(t)) return FIXED;
        if (FLEET.equalsIgnoreCase(t)) return FLEET;
        return "";
    }

    public static String typeOf(Db db) {
        String chosen = type(db.get(TYPE_KEY, ""));
        if (!chosen.isEmpty()) return chosen;
        // Without a stored type, the type comes from whichever type lists the variant. Fixed is
        // checked first, so it wins when both list it.
        if (variantOf(db).isEmpty()) return chosen;
        List<String> isOne = Arrays.asList(FIXED, FLEET);
        for (String t : isOne) {
            if (!resolve(t, variantOf(db)).isEmpty()) return t;
        }
        // No type lists the variant, so it is the common one.
        return FIXED;
    }

    public static String variantOf(Db db) { return db.get(VARIANT_KEY, "").trim(); }

    public static String subvariantOf(Db db) { return db.get(SUBVARIANT_KEY, "").trim(); }

    /**
     * Find the variant of this type that {@code variant} most plainly names.
     *
     * <p>An exact name, ignoring case, wins. Otherwise the longest variant whose
     * whole phrase appears among the words wins — full words only, optionally
     * followed by "s" or "es". {@code Other} is never returned.
     */
    public static String resolve(String type, String variant) {
        // Any type that is not recognised is treated as Fixed here.
        String t = type(type).isEmpty() ? FIXED : type(type);
        String v = variant == null ? "" : variant.trim();
        if (v.isEmpty()) return "";
        for (Entry e : book) {
            if (e.type.equals(t) && !OTHER.equalsIgnoreCase(e.variant)
                    && e.variant.equalsIgnoreCase(v)) return e.variant;
        }
        // The padding spaces let each test below match whole words, including the first and last
        // word.
        String words = " " + words(v) + " ";
        // Matching whole words means "power sports" finds "Power Sports",
        // while a variant whose letters only appear inside a word is not found.
        String best = "";
        for (Entry e : book) {
            String w = words(e.variant);
            // The length is compared on the normalised words, and a tie keeps the earlier variant.
            // For example, for "power sports dealers", "Power Sports" beats "Power", and "Bus"
            // also matches "buses".
            if (e.type.equals(t) && !OTHER.equalsIgnoreCase(e.variant)
                    && !w.isEmpty() && w.length() > best.length()
                    && (words.contains(" " + w + " ")
                            || words.contains(" " + w + "s ")
                            || words.contains(" " + w + "es "))) best = e.variant;
        }
        return best;
    }

    private static String words(String text) {
        // Any run of characters that are not letters or digits becomes a single space. For
        // example, "Power-Sports!" becomes "power sports".
        return text.toLowerCase(java.util.Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]+", " ").trim();
    }

    /** The levels a kind's points get, top level first. */
    public static List<Level> tree(String type, String variant) {
        String t = type(type).isEmpty() ? FIXED : type(type);
        String v = resolve(t, variant);
        Entry other = null;
        for (Entry e : book) {
            if (!e.type.equals(t)) continue;
            if (OTHER.equalsIgnoreCase(e.variant)) { other = e; continue; }
            if (e.variant.equalsIgnoreCase(v)) return e.levels;
        }
        // When nothing matches and the type has no Other, the result is an empty list.
        return other == null ? new ArrayList<>() : other.levels;
    }

    /**
     * What the next field under the levels already filled can hold — which is
     * what decides which list the screen offers.
     */
    public static List<String> offered(String type, String variant, List<String> labelsFromTop) {
        List<Level> at = tree(type, variant);
        for (String label : labelsFromTop) {
            Level found = null;
            // parse refuses two siblings whose names differ only in case, so at most one level can
            // match here.
            for (Level l : at) if (l.label.equalsIgnoreCase(label == null ? "" : label.trim())) found = l;
            // A label that is not at that place in the tree ends the walk, and nothing is offered.
            if (found == null) return new ArrayList<>();
            at = found.children;
        }
        List<String> out = new ArrayList<>();
        for (Level l : at) out.add(l.label);
        return out;
    }

    /**
     * Walks depth first and keeps only the first spelling of each label, ignoring case. For
     * example, Building→Floor and Parking→Floor give [Building, Floor, Parking].
     */
    private static void flatten(List<Level> levels, List<String> out) {
        for (Level l : levels) {
            boolean have = false;
            for (String o : out) have |= o.equalsIgnoreCase(l.label);
            if (!have) out.add(l.label);
            flatten(l.children, out);
        }
    }

    /**
     * What a tenant of this kind asks for, top level first, as one flat list.
     *
     * <p>{@code building.cluster}, the tenant's group, is not here: it is not
     * one of a template's levels and is saved separately.
     */
    public static List<String> template(String type, String variant) {
        List<String> out = new ArrayList<>();
        flatten(tree(type, variant), out);
        return out;
    }

    /** The variants filed under each type, in the order of the file. */
    public static Map<String, List<String>> variants() {
        Map<String, List<String>> out = new LinkedHashMap<>();
        out.put(FIXED, new ArrayList<>());
        out.put(FLEET, new ArrayList<>());
        // parse only files entries under Fixed or Fleet, so get() always finds a list.
        for (Entry e : book) if (!OTHER.equalsIgnoreCase(e.variant)) out.get(e.type).add(e.variant);
        return out;
    }

    /** The tenant as the screen shows it. */
    public static Map<String, Object> describe(Db db, int fused) {
        Map<String, Object> out = new LinkedHashMap<>();
        String type = typeOf(db);
        String variant = variantOf(db);
        out.put("type", type);
        // The label for Fixed is shown as "Facility".
        out.put("type_label", type.isEmpty() ? "" : FLEET.equals(type) ? "Fleet" : "Facility");
        out.put("name", db.get("building.name", "").trim());
        out.put("variant", variant);
        out.put("variant_resolved", resolve(type, variant));
        out.put("known", !type.isEmpty() && !variant.isEmpty());
        // The group the tenant's sites are filed under.
        out.put("group", db.get(GROUP_KEY, "").trim());
        out.put("provisioned_note", type.isEmpty() || variant.isEmpty()
                ? "Set when the tenant is provisioned in Bhairava." : "");
        out.put("levels", template(type, variant));
        List<Object> tree = new ArrayList<>();
        for (Level l : tree(type, variant)) tree.add(l.toMap());
        out.put("tree", tree);
        out.put("types", Arrays.asList(FIXED, FLEET));
        out.put("suggestions", variants());
        // Only exactly zero fused sensors allows edits.
        out.put("editable", fused == 0);
        out.put("locked_reason", fused == 0 ? ""
                : "Sensors are already fused. Changing this now would change where they are, so it stays as it is.");
        return out;
    }

    /**
     * Save the group a tenant's sites are filed under, on its own.
     *
     * <p>Unlike the rest of the tenant this never re-files a point, so it is
     * allowed whether or not sensors are fused.
     */
    public static String saveGroup(Db db, String raw) {
        String group = Places.clean(raw);
        if (group.length() > 80) return "Use a shorter name for the tenant group.";
        db.set(GROUP_KEY, group);
        return null;
    }

    /** Save the tenant's type and variant and set the levels of the first tree to match. */
    public static String save(Db db, Places places, String rawType, String rawVariant, int fused) {
        String type = type(rawType);
        String variant = Places.clean(rawVariant);
        // The type is checked first, so the lookup of examples below always uses a known type.
        if (type.isEmpty()) return "Choose " + FIXED + " or " + FLEET + " first.";
        if (variant.isEmpty()) {
            List<String> examples = variants().get(type);
            return "Say what it is" + (examples.isEmpty() ? "." : ", for example " + examples.get(0) + ".");
        }
        if (variant.length() > 60 || variant.contains("|")) {
            return variant.contains("|") ? "Names cannot contain the | character." : "Use a shorter word for what it is.";
        }
        // Saving the same type and variant again, ignoring case, is allowed even after fusing. It
        // only applies the levels again.
        boolean same = type.equals(typeOf(db)) && variant.equalsIgnoreCase(variantOf(db));
        if (fused > 0 && !same) {
            // Changing this would move sensors that are already fused.
            return "Sensors are already fused. Changing this now would change where they are, so it stays as it is.";
        }
        db.set(TYPE_KEY, type);
        // The variant is stored as typed, not as the variant it resolves to.
        db.set(VARIANT_KEY, variant);
        places.setLevels(places.firstTree(), template(type, variant));
        return null;
    }
}
