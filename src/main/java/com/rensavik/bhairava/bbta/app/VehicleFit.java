/*
 * Checks which inputs a vehicle is expected to provide against the data points actually heard from
 * its devices, and reports each input as present, maybe or missing. Profiles come from a JSON file
 * or a bundled resource through load and read, which flatten each profile's "extends" chain into
 * one Profile. observe folds incoming messages into the shared, size-capped heard map under a lock
 * on that map. evaluate copies that map, picks a profile, and scores every named point against the
 * profile's inputs to build a nested result map. clear empties the map and restarts the
 * observation window.
 */
package com.rensavik.bhairava.bbta.app;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class VehicleFit {

  public static final String FILE_NAME = "vehicle-profiles.json";

  /**
   * Cap on distinct protocol|device|point keys; once reached, observe drops new keys but still
   * updates existing ones.
   */
  static final int MAX_POINTS = 2000;
  /**
   * Caps only the extras listed by evaluate; extra_count still reports the full number.
   */
  static final int MAX_EXTRA = 60;

  private static final ObjectMapper JSON = new ObjectMapper();

  /**
   * Protocol codes used until a read document carries an auto_attach field, which replaces the
   * whole set.
   */
  static final List<String> AUTO_ATTACH_DEFAULT =
      Arrays.asList(
          "nmea0183", "nmea2000", "j1939", "j1708", "obd2",
          "teltonika", "gt06", "queclink", "tk103", "wialon", "osmand");
  /**
   * Static, so every instance shares it; read swaps in a new set instead of mutating this one, so
   * attachesByItself sees either the old or the new set whole.
   */
  private static volatile Set<String> autoAttach = new LinkedHashSet<>(AUTO_ATTACH_DEFAULT);

  /**
   * One expected input: names give a strong match, protocols a weak one, units restrict name
   * matches, and loose words are tried only for a "maybe" status.
   */
  static final class Input {
    String id = "";
    String label = "";
    boolean required;
    String note = "";
    final List<String> names = new ArrayList<>();
    final List<String> protocols = new ArrayList<>();
    final List<String> units = new ArrayList<>();
    final List<String> loose = new ArrayList<>();
  }

  /**
   * A flattened profile whose protocols and inputs already include every inherited level.
   */
  static final class Profile {
    String variant = "";
    String subvariant = "";
    String label = "";
    String role = "";
    final List<String> aliases = new ArrayList<>();
    final Set<String> protocols = new LinkedHashSet<>();
    final List<Input> inputs = new ArrayList<>();
  }

  /**
   * Latest state of one heard point, keyed in the heard map by protocol, device and point; count
   * is the number of messages folded in.
   */
  static final class Heard {
    String protocol = "";
    String protocolName = "";
    String device = "";
    String point = "";
    String name = "";
    String unit = "";
    String value = "";
    long at;
    long count;
    Map<String, Object> toMap() {
      Map<String, Object> m = new LinkedHashMap<>();
      m.put("protocol", protocol);
      m.put("protocol_name", protocolName);
      m.put("device", device);
      m.put("point", point);
      // Falls back to the point id when no point_name has been seen.
      m.put("name", name.isEmpty() ? point : name);
      m.put("unit", unit);
      m.put("value", value);
      m.put("heard_at", at);
      return m;
    }
  }

  private volatile List<Profile> profiles;
  private volatile String generic = "Fleet";
  private volatile String origin = "Built-in list";
  private volatile String problem = "";
  private final Map<String, Heard> heard = new LinkedHashMap<>();
  /**
   * Start of the current observation window; clear resets it and evaluate reports it as "since".
   */
  private long since = System.currentTimeMillis();

  public VehicleFit() {
    load(null);
  }

  /**
   * Tries the file first; if it cannot be parsed, problem records that and the bundled resource is
   * read instead. An absent file sets no problem.
   */
  public void load(File file) {
    problem = "";
    origin = "Built-in list";
    if (file != null && file.isFile()) {
      try {
        read(JSON.readTree(file));
        origin = "Saved copy on this laptop";
        return;
      } catch (IOException | RuntimeException e) {
        problem =
            "The vehicle profiles file ("
                + file.getAbsolutePath()
                + ") could not be read, so the built-in profiles are used.";
      }
    }
    // A missing resource becomes an empty object, leaving no profiles and auto_attach unchanged.
    try (InputStream in = VehicleFit.class.getResourceAsStream("/" + FILE_NAME)) {
      read(in == null ? JSON.createObjectNode() : JSON.readTree(in));
    } catch (IOException | RuntimeException e) {
      // Only profiles is reset here; generic keeps its previous value.
      profiles = new ArrayList<>();
    }
  }

  /**
   * The first pass indexes profiles by key, skipping any without a variant; a repeated key
   * replaces the earlier node but keeps its original position.
   */
  void read(JsonNode root) {
    Map<String, JsonNode> raw = new LinkedHashMap<>();
    for (JsonNode p : root.path("profiles")) {
      if (!p.path("variant").asText("").trim().isEmpty()) {
        raw.put(key(p), p);
      }
    }
    List<Profile> out = new ArrayList<>();
    for (JsonNode p : raw.values()) {
      Profile profile = new Profile();
      profile.variant = p.path("variant").asText("").trim();
      profile.subvariant = p.path("subvariant").asText("").trim();
      // Label defaults to the variant only when the field is absent or null.
      profile.label = p.path("label").asText(profile.variant);
      profile.role = p.path("role").asText("");
      texts(p.path("aliases"), profile.aliases);
      // Follow the "extends" chain, base first, stopping on a cycle.
      List<JsonNode> chain = new ArrayList<>();
      Set<String> seen = new LinkedHashSet<>();
      JsonNode at = p;
      // Example: if A extends B and B extends A, the chain becomes [B, A] and stops when A comes
      // round again. The extends text is lowercased and looked up as a key, so it only reaches a
      // subvariant when written as "variant/sub"; an unknown name ends the chain.
      while (at != null && seen.add(key(at))) {
        chain.add(0, at);
        at = raw.get(at.path("extends").asText("").trim().toLowerCase(Locale.ROOT));
      }
      for (JsonNode level : chain) {
        List<String> codes = new ArrayList<>();
        texts(level.path("protocols"), codes);
        // The set takes the union of all levels, base first, with duplicates dropped.
        profile.protocols.addAll(codes);
        for (JsonNode i : level.path("inputs")) {
          Input input = new Input();
          input.id = i.path("id").asText("");
          input.label = i.path("label").asText(input.id);
          input.required = !"optional".equalsIgnoreCase(i.path("need").asText("required"));
          input.note = i.path("note").asText("");
          texts(i.path("names"), input.names);
          texts(i.path("protocols"), input.protocols);
          texts(i.path("units"), input.units);
          texts(i.path("loose"), input.loose);
          // Inputs without an id are dropped.
          if (!input.id.isEmpty()) {
            // A later level replaces an inherited input with the same id.
            boolean replaced = false;
            // A replaced input keeps its inherited position, while new ids are appended, so the
            // order of inputs follows the base profile.
            for (int k = 0; k < profile.inputs.size() && !replaced; k++) {
              if (profile.inputs.get(k).id.equals(input.id)) {
                profile.inputs.set(k, input);
                replaced = true;
              }
            }
            if (!replaced) {
              profile.inputs.add(input);
            }
          }
        }
      }
      out.add(profile);
    }
    // Only a present auto_attach field changes the shared static set, for every instance.
    if (root.has("auto_attach")) {
      List<String> codes = new ArrayList<>();
      texts(root.path("auto_attach"), codes);
      autoAttach = new LinkedHashSet<>(codes);
    }
    // A blank or missing generic falls back to "Fleet".
    String g = root.path("generic").asText("Fleet").trim();
    generic = g.isEmpty() ? "Fleet" : g;
    // Assigned last, as a new list, so readers see either the old list or the complete new one.
    profiles = out;
  }

  /**
   * Example: variant " Truck " with subvariant "Tipper" gives "truck/tipper"; without a subvariant
   * it gives "truck".
   */
  private static String key(JsonNode profile) {
    String sub = profile.path("subvariant").asText("").trim();
    return profile.path("variant").asText("").trim().toLowerCase(Locale.ROOT)
        + (sub.isEmpty() ? "" : "/" + sub.toLowerCase(Locale.ROOT));
  }

  private static void texts(JsonNode list, List<String> out) {
    for (JsonNode n : list) {
      out.add(n.asText(""));
    }
  }

  /**
   * True only when the protocol is in the shared auto-attach set and TenantKinds.typeOf(db) equals
   * "Fleet".
   */
  public static boolean attachesByItself(Db db, String protocol) {
    return protocol != null
        && autoAttach.contains(protocol)
        && "Fleet".equals(TenantKinds.typeOf(db));
  }

  public String origin() {
    return origin;
  }

  public String problem() {
    return problem;
  }

  /**
   * Splits camel case, lowercases, and turns runs of non-letters and non-digits into spaces;
   * "EngineRPM_1" becomes "engine rpm 1".
   */
  static String words(String text) {
    String t = text == null ? "" : text.replaceAll("([a-z])([A-Z])", "$1 $2");
    return t.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]+", " ").trim();
  }

  /**
   * Example: "  Km /  H " becomes "km / h", so units compare without regard to case or spacing.
   */
  static String unit(String text) {
    return text == null ? "" : text.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
  }

  /**
   * A subvariant that only repeats the variant, or "generic-" plus it, is ignored. A named
   * subvariant is returned only when a profile with the same base variant has it; otherwise the
   * base profile is used.
   */
  Profile profileFor(String variant, String subvariant) {
    Profile base = profileFor(variant);
    String sub = subvariant == null ? "" : subvariant.trim();
    String own = variant == null ? "" : variant.trim();
    if (sub.equalsIgnoreCase(own)
        || sub.equalsIgnoreCase(base.variant)
        || sub.equalsIgnoreCase("generic-" + own)
        || sub.equalsIgnoreCase("generic-" + base.variant)) {
      sub = "";
    }
    if (!sub.isEmpty() && base.subvariant.isEmpty()) {
      for (Profile p : profiles) {
        if (p.variant.equalsIgnoreCase(base.variant) && p.subvariant.equalsIgnoreCase(sub)) {
          return p;
        }
      }
    }
    return base;
  }

  /**
   * An exact or resolved name match returns at once. Failing that, the longest whole-word alias
   * wins, then the generic profile, then a synthetic "Any vehicle" profile with no inputs.
   * Subvariant profiles are never chosen here.
   */
  Profile profileFor(String variant) {
    List<Profile> all = profiles;
    String resolved = TenantKinds.resolve("Fleet", variant);
    // Padding with spaces makes contains a whole-word test: " heavy truck 2 " matches alias
    // "Truck" but not "ruck".
    String v = " " + words(variant) + " ";
    Profile byAlias = null;
    int aliasLength = 0;
    Profile fallback = null;
    for (Profile p : all) {
      if (!p.subvariant.isEmpty()) {
        continue;
      }
      if (p.variant.equalsIgnoreCase(generic)) {
        fallback = p;
      }
      if ((!resolved.isEmpty() && p.variant.equalsIgnoreCase(resolved))
          || p.variant.equalsIgnoreCase(variant == null ? "" : variant.trim())) {
        return p;
      }
      // The longest alias found as whole words in the variant wins.
      for (String a : p.aliases) {
        String w = words(a);
        // Strictly longer, so on a tie the earlier profile in the list keeps the match.
        if (!w.isEmpty() && w.length() > aliasLength && v.contains(" " + w + " ")) {
          byAlias = p;
          aliasLength = w.length();
        }
      }
    }
    if (byAlias != null) {
      return byAlias;
    }
    if (fallback == null) {
      fallback = new Profile();
      fallback.variant = generic;
      fallback.label = "Any vehicle";
    }
    return fallback;
  }

  /**
   * Ignores anything that is not an object with a protocol and a kind of reading, event or
   * presence.
   */
  public void observe(JsonNode c) {
    if (c == null || !c.isObject()) {
      return;
    }
    String kind = c.path("kind").asText("");
    String protocol = c.path("protocol").asText("");
    if (protocol.isEmpty()) {
      return;
    }
    if (!"reading".equals(kind) && !"event".equals(kind) && !"presence".equals(kind)) {
      return;
    }
    String device = c.path("device").asText("");
    if (device.isEmpty()) {
      // Some messages carry only an address; it then serves as the device id.
      device = c.path("address").asText("");
    }
    String point = c.path("point").asText("");
    // Empty device or point still forms a key, so such messages collapse into one entry per
    // protocol.
    String key = protocol + "|" + device + "|" + point;
    synchronized (heard) {
      Heard h = heard.get(key);
      if (h == null) {
        if (heard.size() >= MAX_POINTS) {
          return;
        }
        h = new Heard();
        h.protocol = protocol;
        h.device = device;
        h.point = point;
        heard.put(key, h);
      }
      // Absent fields keep the previous protocol_name, name and unit, so a sparse later message
      // does not erase them.
      h.protocolName = c.path("protocol_name").asText(h.protocolName);
      String name = c.path("point_name").asText("");
      if (!name.isEmpty()) {
        h.name = name;
      }
      JsonNode value = c.path("value");
      String u = value.path("unit").asText("");
      if (!u.isEmpty()) {
        h.unit = u;
      }
      String text = value.path("text").asText("");
      // The text form wins, then a non-null raw value, otherwise the previous value is kept.
      h.value =
          !text.isEmpty()
              ? text
              : value.has("value") && !value.path("value").isNull()
                  ? value.path("value").asText("")
                  : h.value;
      // Without heard_at the time of observation is used.
      h.at = c.path("heard_at").asLong(System.currentTimeMillis());
      h.count++;
    }
  }

  public void clear() {
    synchronized (heard) {
      heard.clear();
      since = System.currentTimeMillis();
    }
  }

  /**
   * A name match scores 100 plus the matched length, a protocol-only match 10, otherwise 0. The
   * unit check passes when the input lists no units, the heard unit is empty, or one matches.
   * Example: names ["coolant temp"] against point "CoolantTemp" gives 100 + 12 = 112. The protocol
   * fallback applies even when the unit check fails.
   */
  static int score(Input input, Heard h) {
    String u = unit(h.unit);
    boolean unitOk = input.units.isEmpty() || u.isEmpty();
    for (String accepted : input.units) {
      unitOk |= unit(accepted).equals(u);
    }
    String name = " " + words(h.name + " " + h.point) + " ";
    int best = 0;
    if (unitOk) {
      for (String n : input.names) {
        String w = words(n);
        if (!w.isEmpty() && name.contains(" " + w + " ")) {
          best = Math.max(best, 100 + w.length());
        }
      }
    }
    if (best == 0 && input.protocols.contains(h.protocol)) {
      best = 10;
    }
    return best;
  }

  /**
   * Stricter on units than score: when the input lists units, an empty heard unit fails.
   */
  private static boolean looseFit(Input input, Heard h) {
    if (input.loose.isEmpty()) {
      return false;
    }
    String u = unit(h.unit);
    boolean unitOk = input.units.isEmpty();
    for (String accepted : input.units) {
      unitOk |= !u.isEmpty() && unit(accepted).equals(u);
    }
    String name = " " + words(h.name + " " + h.point) + " ";
    for (String l : input.loose) {
      if (unitOk && name.contains(" " + words(l) + " ")) {
        return true;
      }
    }
    return false;
  }

  public Map<String, Object> evaluate(
      String type, String variant, JsonNode listenerProtocols) {
    return evaluate(type, variant, "", listenerProtocols);
  }

  public Map<String, Object> evaluate(
      String type, String variant, String subvariant, JsonNode listenerProtocols) {
    // Copies are taken under the lock so the scoring below runs without blocking observe.
    List<Heard> points = new ArrayList<>();
    long from;
    synchronized (heard) {
      for (Heard h : heard.values()) {
        Heard copy = new Heard();
        copy.protocol = h.protocol;
        copy.protocolName = h.protocolName;
        copy.device = h.device;
        copy.point = h.point;
        copy.name = h.name;
        copy.unit = h.unit;
        copy.value = h.value;
        copy.at = h.at;
        copy.count = h.count;
        points.add(copy);
      }
      from = since;
    }
    return evaluate(type, variant, subvariant, points, listenerProtocols, from);
  }

  Map<String, Object> evaluate(
      String type, String variant, List<Heard> points, JsonNode listenerProtocols, long from) {
    return evaluate(type, variant, "", points, listenerProtocols, from);
  }

  Map<String, Object> evaluate(
      String type,
      String variant,
      String subvariant,
      List<Heard> points,
      JsonNode listenerProtocols,
      long from) {
    Map<String, Object> out = new LinkedHashMap<>();
    // The result depends on TenantKinds.type(type) equalling "Fleet"; other tenants get only the
    // short not_fleet map.
    boolean fleet = "Fleet".equals(TenantKinds.type(type));
    out.put("applies", fleet);
    out.put("type", type == null ? "" : type);
    out.put("variant", variant == null ? "" : variant);
    out.put("subvariant", subvariant == null ? "" : subvariant);
    if (!fleet) {
      out.put("state", "not_fleet");
      out.put("message", "Vehicle checks are for Fleet tenants only.");
      return out;
    }
    Profile profile = profileFor(variant, subvariant);
    out.put("profile", profile.variant);
    out.put("profile_subvariant", profile.subvariant);
    out.put("profile_label", profile.label);
    out.put("role", profile.role);
    out.put("generic", profile.variant.equalsIgnoreCase(generic));
    out.put("profiles_from", origin);
    out.put("profiles_problem", problem);
    out.put("since", from);

    List<Heard> named = new ArrayList<>();
    for (Heard h : points) {
      // Points with neither id nor name still count toward devices and heard protocols but are
      // never matched.
      if (h.point.isEmpty() && h.name.isEmpty()) {
        continue;
      }
      named.add(h);
    }
    out.put("points_heard", named.size());
    out.put("devices_heard", devices(points));

    // Each heard point goes to the input it scores best on; unscored points are extras.
    Map<Input, List<Heard>> claimed = new LinkedHashMap<>();
    for (Input i : profile.inputs) {
      claimed.put(i, new ArrayList<>());
    }
    List<Heard> extra = new ArrayList<>();
    for (Heard h : named) {
      Input best = null;
      int bestScore = 0;
      for (Input i : profile.inputs) {
        int s = score(i, h);
        // Strictly greater, so on equal scores the first input in profile order claims the point;
        // a score of 0 everywhere makes it an extra.
        if (s > bestScore) {
          best = i;
          bestScore = s;
        }
      }
      if (best == null) {
        extra.add(h);
      } else {
        claimed.get(best).add(h);
      }
    }

    List<Object> inputs = new ArrayList<>();
    int required = 0, present = 0, maybe = 0, missing = 0;
    Set<Heard> looselyUsed = new LinkedHashSet<>();
    for (Input i : profile.inputs) {
      List<Heard> mine = claimed.get(i);
      String status = mine.isEmpty() ? "missing" : "present";
      // Only inputs that claimed nothing look among the extras. One extra may loosely fit several
      // inputs, but looselyUsed counts it once.
      if (mine.isEmpty()) {
        for (Heard h : extra) {
          if (looseFit(i, h)) {
            mine.add(h);
          }
        }
        if (!mine.isEmpty()) {
          status = "maybe";
          looselyUsed.addAll(mine);
        }
      }
      // Only required inputs count toward the summary; optional ones never affect the state.
      if (i.required) {
        required++;
        present += "present".equals(status) ? 1 : 0;
        maybe += "maybe".equals(status) ? 1 : 0;
        missing += "missing".equals(status) ? 1 : 0;
      }
      Map<String, Object> m = new LinkedHashMap<>();
      m.put("id", i.id);
      m.put("label", i.label);
      m.put("need", i.required ? "required" : "optional");
      m.put("note", i.note);
      m.put("status", status);
      List<Object> list = new ArrayList<>();
      // At most 8 points are listed per input; point_count gives the full number.
      for (Heard h : mine.subList(0, Math.min(mine.size(), 8))) {
        list.add(h.toMap());
      }
      m.put("points", list);
      m.put("point_count", mine.size());
      inputs.add(m);
    }
    out.put("inputs", inputs);

    List<Object> extras = new ArrayList<>();
    for (Heard h : extra) {
      if (!looselyUsed.contains(h) && extras.size() < MAX_EXTRA) {
        extras.add(h.toMap());
      }
    }
    out.put("extra", extras);
    // looselyUsed is drawn only from extra, so this never goes negative.
    out.put("extra_count", extra.size() - looselyUsed.size());

    // All points count here, including unnamed ones; a later display name for the same code
    // replaces the earlier one.
    Map<String, String> heardProtocols = new LinkedHashMap<>();
    for (Heard h : points) {
      heardProtocols.put(h.protocol, h.protocolName.isEmpty() ? h.protocol : h.protocolName);
    }
    List<Object> unexpected = new ArrayList<>();
    for (Map.Entry<String, String> e : heardProtocols.entrySet()) {
      if (!profile.protocols.contains(e.getKey())) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("code", e.getKey());
        m.put("name", e.getValue());
        unexpected.add(m);
      }
    }
    // Protocols whose messages arrive but never yield a reading, event or presence.
    List<Object> unreadable = new ArrayList<>();
    if (listenerProtocols != null && listenerProtocols.isObject()) {
      Iterator<Map.Entry<String, JsonNode>> all = listenerProtocols.fields();
      while (all.hasNext()) {
        Map.Entry<String, JsonNode> e = all.next();
        JsonNode k = e.getValue();
        long read =
            k.path("reading").asLong(0)
                + k.path("event").asLong(0)
                + k.path("presence").asLong(0);
        long notRead = k.path("recognised").asLong(0) + k.path("unreadable").asLong(0);
        // Example: counts of recognised 5, unreadable 0 and reading 0 list the protocol with 5
        // messages. bacnet-ip is never listed.
        if (read == 0 && notRead > 0 && !"bacnet-ip".equals(e.getKey())) {
          Map<String, Object> m = new LinkedHashMap<>();
          m.put("code", e.getKey());
          m.put("messages", notRead);
          unreadable.add(m);
        }
      }
    }
    Map<String, Object> protocols = new LinkedHashMap<>();
    protocols.put("expected", new ArrayList<>(profile.protocols));
    protocols.put("heard", new ArrayList<>(heardProtocols.keySet()));
    protocols.put("unexpected", unexpected);
    protocols.put("unreadable", unreadable);
    out.put("protocols", protocols);

    Map<String, Object> summary = new LinkedHashMap<>();
    summary.put("required", required);
    summary.put("present", present);
    summary.put("maybe", maybe);
    summary.put("missing", missing);
    out.put("summary", summary);

    // Example: 3 required inputs with 2 present and 1 maybe give "partial" and "2 of 3 required
    // inputs heard, 1 maybe." A profile with no required inputs is complete once anything is
    // heard.
    String state = points.isEmpty() ? "waiting" : missing == 0 && maybe == 0 ? "complete" : "partial";
    out.put("state", state);
    out.put(
        "message",
        points.isEmpty()
            ? "Waiting for data: nothing has been heard from the vehicle's devices yet."
            : missing == 0 && maybe == 0
                ? "Every required input of this vehicle is heard."
                : present
                    + " of "
                    + required
                    + " required inputs heard"
                    + (maybe > 0 ? ", " + maybe + " maybe" : "")
                    + ".");
    return out;
  }

  /**
   * Counts distinct protocol|device pairs, so one device id heard over two protocols counts twice.
   */
  private static int devices(List<Heard> points) {
    Set<String> seen = new LinkedHashSet<>();
    for (Heard h : points) {
      seen.add(h.protocol + "|" + h.device);
    }
    return seen.size();
  }

  /**
   * Lists only base variants, in file order, as a read-only list.
   */
  List<String> variants() {
    List<String> out = new ArrayList<>();
    for (Profile p : profiles) {
      if (p.subvariant.isEmpty()) {
        out.add(p.variant);
      }
    }
    return Collections.unmodifiableList(out);
  }
}
