package com.rensavik.bhairava.bbta.app;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Named trees of places that controllers and sensors are placed in.
 *
 * <p>Each tree has named levels and places nested up to a fixed depth. The first tree also feeds
 * each thing's floor: the name of the top-level place it sits under.</p>
 */
public final class Places {

  public static final String SEPARATOR = " \u203a ";

  /** Joins the names of a path in stored group codes: {@code Building 1|Floor 1}. */
  public static final String PIPE = "|";

  /** The longest a stored group code may be. */
  public static final int MAX_GROUP = 500;

  public static final String NO_PIPE = "Names cannot contain the | character.";

  public static final String TOO_LONG = "This name is too long. Use 150 characters at most.";

  public static final String PATH_TOO_LONG = "The place would be too long to write down. Use shorter branch names.";

  // The label that marks a top-level place as a network.
  public static final String NETWORK = "Network";

  /**
   * followFloors and describe use the same letters as literals.
   */
  public static final String CONTROLLER = "c";
  public static final String SENSOR = "s";

  /**
   * Receives the top-level name a thing is placed under in the first tree, or an empty one.
   */
  public interface FloorSink {
    /**
     * floor is empty when the thing is taken out of the first tree.
     */
    void floor(String kind, long id, String floor);
  }

  private final Db db;
  private final FloorSink sink;

  /** One place in a tree. */
  static final class Node {
    /**
     * parent is 0 at the top level, where depth is 1.
     */
    int id, tree, parent, depth;
    String name, label = "", description = "";
  }

  /**
   * A full copy of the tables, built whole and then swapped in, so a reader never sees half of one.
   */
  private static final class Snap {
    final Map<Integer, Tree> trees = new LinkedHashMap<>();
    final Map<Integer, Node> nodes = new HashMap<>();
    /**
     * roots is keyed by tree id and children by parent node id. Both lists come in name order,
     * without regard to case, from the query.
     */
    final Map<Integer, List<Node>> children = new HashMap<>(), roots = new HashMap<>();
    /**
     * Owner key, then tree id, then node id: one place per thing per tree.
     */
    final Map<String, Map<Integer, Integer>> links = new HashMap<>();
  }

  /**
   * Readers that need several maps to agree take snap once into a local, as describe and placedIn
   * do. Reading the field twice may see two snapshots.
   */
  private volatile Snap snap = new Snap();
  private volatile int version;
  /**
   * One listener at a time; onChange(r) replaces it.
   */
  private volatile Runnable onChange = () -> {
  };

  public Places(Db db, FloorSink sink) {
    this.db = db;
    this.sink = sink;
    load();
  }

  public void onChange(Runnable r) {
    this.onChange = r;
  }

  public int version() {
    return version;
  }

  /**
   * For example, kind "c" and id 12 give "c:12".
   */
  private static String owner(String kind, long id) {
    return kind + ":" + id;
  }

  /* Loading the snapshot. */

  static final class Tree {
    int id;
    String name;
    List<String> levels = new ArrayList<>();
  }

  /**
   * The lock is reentrant, so change() and the others call this while already holding it.
   */
  private synchronized void load() {
    Snap s = new Snap();
    db.each("SELECT id, name FROM place_trees ORDER BY position, id", rs -> {
      try {
        Tree t = new Tree();
        t.id = rs.getInt(1);
        t.name = rs.getString(2);
        s.trees.put(t.id, t);
      } catch (SQLException e) {
        // The row callback cannot throw SQLException, so it is rethrown unchecked.
        throw new IllegalStateException(e.getMessage(), e);
      }
    });
    // Ordered by depth, so list index i holds the level at depth i + 1. Levels of unknown trees
    // are dropped.
    db.each("SELECT tree_id, label FROM place_levels ORDER BY tree_id, depth", rs -> {
      try {
        Tree t = s.trees.get(rs.getInt(1));
        if (t != null) t.levels.add(rs.getString(2));
      } catch (SQLException e) {
        throw new IllegalStateException(e.getMessage(), e);
      }
    });
    db.each(
        "SELECT id, tree_id, parent_id, depth, name, label, description FROM place_nodes ORDER BY name COLLATE NOCASE",
        rs -> {
          try {
            Node n = new Node();
            n.id = rs.getInt(1);
            n.tree = rs.getInt(2);
            n.parent = rs.getInt(3);
            n.depth = rs.getInt(4);
            n.name = rs.getString(5);
            n.label = rs.getString(6);
            n.description = rs.getString(7);
            s.nodes.put(n.id, n);
            (n.parent == 0 ? s.roots : s.children)
                .computeIfAbsent(n.parent == 0 ? n.tree : n.parent, k -> new ArrayList<>())
                .add(n);
          } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
          }
        });
    db.each("SELECT owner_kind, owner_id, tree_id, node_id FROM place_links", rs -> {
      try {
        s.links
            .computeIfAbsent(owner(rs.getString(1), rs.getLong(2)), k -> new HashMap<>())
            .put(rs.getInt(3), rs.getInt(4));
      } catch (SQLException e) {
        throw new IllegalStateException(e.getMessage(), e);
      }
    });
    snap = s; // swap in the finished tree; readers see old-or-new, never half
    // Goes up once per reload, after the new snapshot is in place.
    version++;
  }

  /**
   * Runs a change under the lock and returns why it was refused, or null. On success the whole
   * snapshot is reloaded and the change listener is called.
   */
  private String change(Supplier<String> op) {
    String problem;
    synchronized (this) {
      problem = op.get();
      if (problem == null) load();
    }
    // The listener runs after the lock is released, so it does not hold up other changes. It is
    // not called when the change is refused.
    if (problem == null) onChange.run();
    return problem;
  }

  private Result changeId(Supplier<Result> op) {
    Result r;
    synchronized (this) {
      r = op.get();
      if (r.error == null) load();
    }
    if (r.error == null) onChange.run();
    return r;
  }

  /* Names. */

  /** Trims a name and folds each run of whitespace into one space. */
  static String clean(String text) {
    // For example, "  Floor \t 2 " becomes "Floor 2", and null becomes "".
    return text == null ? "" : text.trim().replaceAll("\\s+", " ");
  }

  private static String badName(String name, String what) {
    if (name.isEmpty()) return "Type a name for the " + what + " first.";
    if (name.contains(PIPE)) return NO_PIPE; // joins the names of a path
    if (name.length() > MAX_NAME) return TOO_LONG;
    // SEPARATOR.trim() is the › sign alone; path() and shown() join names with it.
    if (name.contains(SEPARATOR.trim()))
      return "Use a name for the " + what + " without the \u203a sign.";
    return null;
  }

  /**
   * Checks a name for the pipe and for its length, and says why it cannot be used, or null.
   */
  public static String nameProblem(String name) {
    // Unlike badName, an empty name and the › sign pass.
    String n = clean(name);
    if (n.contains(PIPE)) return NO_PIPE;
    if (n.length() > MAX_NAME) return TOO_LONG;
    return null;
  }

  /** The most characters that any path below {@code n} adds to n's own group code. */
  private int deepestBelow(Node n) {
    int longest = 0;
    // Counts a pipe and the name for each step down. A child "A" with its own child "Bc" adds 1+1
    // plus 1+2, so 5 characters, as in "|A|Bc".
    List<Node> kids = snap.children.get(n.id);
    if (kids != null)
      for (Node k : kids) longest = Math.max(longest, 1 + k.name.length() + deepestBelow(k));
    return longest;
  }

  /**
   * The top-level network place a node lies under, or 0 when its top-level place is not a network.
   */
  public int networkOf(int node) {
    // When a parent is missing from the snapshot, the walk ends in null and the answer is 0.
    Node n = snap.nodes.get(node);
    while (n != null && n.parent != 0) n = snap.nodes.get(n.parent);
    return n != null && NETWORK.equalsIgnoreCase(n.label) ? n.id : 0;
  }

  /**
   * The top-level place of the first tree with this name, labelled as a network, making it when
   * it is not there. 0 when there is no tree or it cannot be made.
   */
  public int networkNode(String name) {
    int tree = firstTree();
    if (tree == 0) return 0;
    List<Node> roots = snap.roots.get(tree);
    if (roots != null)
      for (Node r : roots)
        if (r.name.equalsIgnoreCase(clean(name))) {
          if (!NETWORK.equalsIgnoreCase(r.label)) setLabel(r.id, NETWORK); // mark it as a network
          return r.id;
        }
    // An empty or refused name gives 0.
    Result r = addNode(tree, 0, name, NETWORK, "Found by Sense");
    return r.error == null ? r.id : 0;
  }

  /* Reading places. */

  /**
   * The path for a node as names, top level first, leaving out a top-level network place.
   */
  public List<String> locationNames(int node) {
    List<String> out = new ArrayList<>();
    for (int id : pathIds(node)) {
      Node n = snap.nodes.get(id);
      // Only a network at the top is left out; a place labelled Network lower down is kept.
      if (n != null && (n.parent != 0 || !NETWORK.equalsIgnoreCase(n.label))) out.add(n.name);
    }
    return out;
  }

  /** The stored group code: the path's names joined by the pipe. */
  public String group(int node) {
    // For example, Building 1 › Floor 1 is stored as "Building 1|Floor 1".
    return String.join(PIPE, pathNames(node));
  }

  /** Whether {@code ancestor} is this node or lies above it. */
  public boolean isInside(int node, int ancestor) {
    Node n = snap.nodes.get(node);
    return n != null && inside(n, ancestor);
  }

  /**
   * Replaces a tree's level names with the given ones, in order.
   */
  public void setLevels(int tree, List<String> labels) {
    // The tree is looked up before the lock. Labels are stored as given, without clean or badName,
    // and the change listener is not called.
    if (!snap.trees.containsKey(tree)) return;
    synchronized (this) {
      db.write(t -> {
        t.exec("DELETE FROM place_levels WHERE tree_id = ?", tree);
        int depth = 1;
        for (String label : labels)
          t.exec(
              "INSERT INTO place_levels (tree_id, depth, label) VALUES (?, ?, ?)",
              tree,
              depth++,
              label);
        return null;
      });
      load();
    }
  }

  /** Reloads everything from the database. */
  public synchronized void refresh() {
    load();
  }

  /* Trees. */

  /** The first tree by position, or 0 when there is none. */
  public int firstTree() {
    // trees keeps the query's position order, so the first key has the lowest position.
    for (int id : snap.trees.keySet()) return id;
    return 0;
  }

  public List<Integer> treeIds() {
    return new ArrayList<>(snap.trees.keySet());
  }

  public List<String> levels(int tree) {
    Tree t = snap.trees.get(tree);
    return t == null ? new ArrayList<>() : new ArrayList<>(t.levels);
  }

  public String treeName(int tree) {
    Tree t = snap.trees.get(tree);
    return t == null ? "" : t.name;
  }

  public String nodeName(int node) {
    Node n = snap.nodes.get(node);
    return n == null ? "" : n.name;
  }

  public String label(int node) {
    Node n = snap.nodes.get(node);
    return n == null ? "" : n.label;
  }

  public boolean hasNode(int node) {
    return snap.nodes.containsKey(node);
  }

  /** The longest a name or label may be. */
  static final int MAX_NAME = 150;

  /** The most ways of grouping that may exist. */
  static final int MAX_TREES = 6;

  /** How many levels one way of grouping may name. */
  static final int MAX_LEVELS = 12;

  /** How deep a branch may go. */
  static final int MAX_DEPTH = 8;

  /** The most that may be said about one place. */
  static final int MAX_DESCRIPTION = 500;

  /** Makes a way of grouping with the levels Group and Subgroup, or returns the one by that name. */
  public Result addTree(String raw) {
    return changeId(
        () -> {
          String name = clean(raw);
          String bad = badName(name, "way of grouping");
          if (bad != null) return new Result(bad, 0);
          // The count is checked before the name, so with six ways of grouping even an existing
          // name is refused.
          if (snap.trees.size() >= MAX_TREES)
            return new Result("There are already " + MAX_TREES + " ways of grouping.", 0);
          for (Tree t : snap.trees.values()) if (t.name.equalsIgnoreCase(name)) return new Result(null, t.id);
          long id =
              db.write(
                  t -> {
                    // New trees go last: with three trees the new one gets position 4.
                    long created =
                        t.insert(
                            "INSERT INTO place_trees (name, position) VALUES (?, ?)",
                            name,
                            snap.trees.size() + 1);
                    t.exec(
                        "INSERT INTO place_levels (tree_id, depth, label) VALUES (?, 1, 'Group'), (?, 2, 'Subgroup')",
                        created,
                        created);
                    return created;
                  });
          return new Result(null, (int) id);
        });
  }

  public String renameTree(int tree, String raw) {
    return change(
        () -> {
          String name = clean(raw);
          String bad = badName(name, "way of grouping");
          if (bad != null) return bad;
          if (!snap.trees.containsKey(tree)) return "This way of grouping is no longer there.";
          for (Tree t : snap.trees.values())
            if (t.id != tree && t.name.equalsIgnoreCase(name))
              return "\"" + t.name + "\" is already there.";
          db.update("UPDATE place_trees SET name = ? WHERE id = ?", name, tree);
          return null;
        });
  }

  /**
   * Removes a way of grouping with its places and levels; refused for the first one and while
   * anything is placed in it.
   */
  public String removeTree(int tree) {
    return change(
        () -> {
          // The first tree feeds the floors and is never removed here.
          if (tree == firstTree())
            return "\""
                + treeName(tree)
                + "\" is always there. You can rename it, but not remove it.";
          // A tree that is already gone counts as done, which still reloads and calls the
          // listener.
          if (!snap.trees.containsKey(tree)) return null;
          // Counted in the database, not in the snapshot.
          long placed = db.count("SELECT COUNT(*) FROM place_links WHERE tree_id = ?", tree);
          if (placed > 0)
            return placed
                + (placed == 1 ? " thing is" : " things are")
                + " placed in \""
                + treeName(tree)
                + "\". Take them out first.";
          db.write(
              t -> {
                // Places, then levels, then the tree itself, all in one write.
                t.exec("DELETE FROM place_nodes WHERE tree_id = ?", tree);
                t.exec("DELETE FROM place_levels WHERE tree_id = ?", tree);
                t.exec("DELETE FROM place_trees WHERE id = ?", tree);
                return null;
              });
          return null;
        });
  }

  /** Appends a level after the last one. */
  public String addLevel(int tree, String raw) {
    return change(
        () -> {
          String label = clean(raw);
          String bad = badName(label, "level");
          if (bad != null) return bad;
          Tree t = snap.trees.get(tree);
          if (t == null) return "This way of grouping is no longer there.";
          // The new level goes at depth size + 1.
          if (t.levels.size() >= MAX_LEVELS)
            return "There are already " + MAX_LEVELS + " levels.";
          for (String l : t.levels)
            if (l.equalsIgnoreCase(label)) return "\"" + l + "\" is already a level.";
          db.update(
              "INSERT INTO place_levels (tree_id, depth, label) VALUES (?, ?, ?)",
              tree,
              t.levels.size() + 1,
              label);
          return null;
        });
  }

  public String renameLevel(int tree, int depth, String raw) {
    return change(
        () -> {
          String label = clean(raw);
          String bad = badName(label, "level");
          if (bad != null) return bad;
          Tree t = snap.trees.get(tree);
          if (t == null || depth < 1 || depth > t.levels.size())
            return "This level is no longer there.";
          // The level itself is skipped, so a change of case alone is allowed.
          for (int i = 0; i < t.levels.size(); i++)
            if (i + 1 != depth && t.levels.get(i).equalsIgnoreCase(label))
              return "\"" + t.levels.get(i) + "\" is already a level.";
          db.update(
              "UPDATE place_levels SET label = ? WHERE tree_id = ? AND depth = ?",
              label,
              tree,
              depth);
          return null;
        });
  }

  /** Puts the levels in the order given, which must name every one of them exactly once. */
  public String reorderLevels(int tree, List<String> order) {
    return change(
        () -> {
          Tree t = snap.trees.get(tree);
          if (t == null) return "This way of grouping is no longer there.";
          if (order == null || order.size() != t.levels.size())
            return "Put every name in the order, each once.";
          List<String> fresh = new ArrayList<>();
          for (String raw : order) {
            String found = null;
            // The stored spelling is kept, so the label match in the SQL below hits it exactly;
            // any case of the name may be given.
            for (String l : t.levels) if (l.equalsIgnoreCase(clean(raw))) found = l;
            // With equal sizes and no name repeated, every level appears exactly once.
            if (found == null || fresh.contains(found)) return "Put every name in the order, each once.";
            fresh.add(found);
          }
          db.write(
              w -> {
                int depth = 1;
                // Rows are found by label, so this relies on labels being unique within a tree.
                for (String l : fresh)
                  w.exec(
                      "UPDATE place_levels SET depth = ? WHERE tree_id = ? AND label = ?",
                      depth++,
                      tree,
                      l);
                return null;
              });
          return null;
        });
  }

  /** Removes a level by its name, and renumbers the rest to close the gap. */
  public String removeLevel(int tree, String raw) {
    return change(
        () -> {
          Tree t = snap.trees.get(tree);
          // A missing tree or level counts as done.
          if (t == null) return null;
          String found = null;
          for (String l : t.levels) if (l.equalsIgnoreCase(clean(raw))) found = l;
          if (found == null) return null;
          String label = found;
          db.write(
              w -> {
                // With levels Group, Floor, Room, removing Floor leaves Group at 1 and Room at 2.
                // Places labelled Floor keep their label.
                w.exec("DELETE FROM place_levels WHERE tree_id = ? AND label = ?", tree, label);
                int depth = 1;
                for (String l : t.levels)
                  if (!l.equals(label))
                    w.exec(
                        "UPDATE place_levels SET depth = ? WHERE tree_id = ? AND label = ?",
                        depth++,
                        tree,
                        l);
                return null;
              });
          return null;
        });
  }

  /** Adds a place under {@code parent}, or at the top when parent is 0. */
  public Result addNode(int tree, int parent, String raw) {
    return addNode(tree, parent, raw, "");
  }

  public Result addNode(int tree, int parent, String raw, String rawLabel) {
    return addNode(tree, parent, raw, rawLabel, "");
  }

  /**
   * As above, with a label for the kind of branch and a description. A place by the same name
   * under the same parent is returned instead of a new one.
   */
  public Result addNode(int tree, int parent, String raw, String rawLabel, String rawDescription) {
    return changeId(
        () -> {
          String name = clean(raw);
          String bad = badName(name, "place");
          if (bad != null) return new Result(bad, 0);
          Tree t = snap.trees.get(tree);
          if (t == null) return new Result("This way of grouping is no longer there.", 0);
          int depth = 1;
          if (parent != 0) {
            Node p = snap.nodes.get(parent);
            if (p == null || p.tree != tree)
              return new Result("The place it belongs under is no longer there.", 0);
            depth = p.depth + 1;
          }
          // The top level is depth 1, so a branch holds at most eight places from top to bottom.
          if (depth > MAX_DEPTH)
            return new Result("A branch cannot go deeper than " + MAX_DEPTH + " steps.", 0);
          String label = clean(rawLabel);
          // The label may be empty.
          if (label.length() > MAX_NAME || label.contains(SEPARATOR.trim()))
            return new Result("Use a shorter name for the kind of branch.", 0);
          String description = clean(rawDescription);
          if (description.length() > MAX_DESCRIPTION)
            return new Result("Use a shorter description.", 0);
          // A place by the same name here is reused.
          List<Node> siblings =
              parent == 0 ? snap.roots.get(tree) : snap.children.get(parent);
          // A reused place keeps its own label and description; the ones given here are not
          // applied, and the length check below is skipped.
          if (siblings != null)
            for (Node n : siblings)
              if (n.name.equalsIgnoreCase(name)) return new Result(null, n.id);
          // The group code must stay within MAX_GROUP characters.
          if (group(parent).length() + 1 + name.length() > MAX_GROUP)
            return new Result(PATH_TOO_LONG, 0);
          final int d = depth;
          long id =
              db.insert(
                  "INSERT INTO place_nodes (tree_id, parent_id, depth, name, label) VALUES (?, ?, ?, ?, ?)",
                  tree,
                  parent,
                  d,
                  name,
                  label);
          // The description goes in a second statement, only when there is one, still under the
          // lock.
          if (!description.isEmpty())
            db.update("UPDATE place_nodes SET description = ? WHERE id = ?", description, id);
          rememberLabel(tree, label);
          return new Result(null, (int) id);
        });
  }

  public String renameNode(int node, String raw) {
    return change(
        () -> {
          String name = clean(raw);
          String bad = badName(name, "place");
          if (bad != null) return bad;
          Node n = snap.nodes.get(node);
          if (n == null) return "This place is no longer there.";
          List<Node> siblings =
              n.parent == 0 ? snap.roots.get(n.tree) : snap.children.get(n.parent);
          // Never null here: every loaded place sits in its parent's list or its tree's roots.
          for (Node s : siblings)
            if (s.id != node && s.name.equalsIgnoreCase(name))
              return "There is already a place called \"" + s.name + "\" here.";
          // The longest path below must still fit after the rename.
          if (group(n.parent).length() + 1 + name.length() + deepestBelow(n) > MAX_GROUP)
            return PATH_TOO_LONG;
          db.update("UPDATE place_nodes SET name = ? WHERE id = ?", name, node);
          // Reloads first so topName sees the new name when the sink is told; change() reloads
          // once more afterwards.
          load();
          syncFloorsUnder(n.tree, node);
          return null;
        });
  }

  /** Whether {@code ancestor} is this node or anything above it. */
  private boolean inside(Node n, int ancestor) {
    for (Node x = n; x != null; x = snap.nodes.get(x.parent)) if (x.id == ancestor) return true;
    return false;
  }

  /** Remembers a label as a level the first time it is used, so next time it can be chosen, not typed. */
  private void rememberLabel(int tree, String label) {
    Tree t = snap.trees.get(tree);
    // At MAX_LEVELS the label stays on the place but is not added as a level.
    if (label.isEmpty() || t == null || t.levels.size() >= MAX_LEVELS) return;
    for (String l : t.levels) if (l.equalsIgnoreCase(label)) return;
    db.update(
        "INSERT INTO place_levels (tree_id, depth, label) VALUES (?, ?, ?)",
        tree,
        t.levels.size() + 1,
        label);
  }

  public String setLabel(int node, String raw) {
    return change(
        () -> {
          Node n = snap.nodes.get(node);
          if (n == null) return "This place is no longer there.";
          String label = clean(raw);
          if (label.length() > MAX_NAME || label.contains(SEPARATOR.trim()))
            return "Use a shorter name for the kind of branch.";
          db.update("UPDATE place_nodes SET label = ? WHERE id = ?", label, node);
          rememberLabel(n.tree, label);
          return null;
        });
  }

  /** Saves a place's description. */
  public String setDescription(int node, String raw) {
    return change(
        () -> {
          Node n = snap.nodes.get(node);
          if (n == null) return "This place is no longer there.";
          String description = clean(raw);
          if (description.length() > MAX_DESCRIPTION) return "Use a shorter description.";
          db.update("UPDATE place_nodes SET description = ? WHERE id = ?", description, node);
          return null;
        });
  }

  /**
   * Moves a place and all below it under another parent, keeping their relative depth.
   *
   * <p>Refused when it would leave its network, go under itself, go too deep, clash with a name
   * already there or make a path too long to write down.
   */
  public String moveNode(int node, int parent) {
    return change(
        () -> {
          Node n = snap.nodes.get(node);
          if (n == null) return "This place is no longer there.";
          Node p = parent == 0 ? null : snap.nodes.get(parent);
          if (parent != 0 && (p == null || p.tree != n.tree))
            return "That place is not in the same tree.";
          // A top-level network cannot be put below anything.
          if (n.parent == 0 && NETWORK.equalsIgnoreCase(n.label) && parent != 0)
            return "A network stays at the top: places are built under it.";
          // A place under no network may move anywhere, and moving to the top skips this check.
          int under = networkOf(node);
          if (under != 0 && parent != 0 && networkOf(parent) != under)
            return "What is on one network cannot be moved to another network.";
          // inside also matches the place itself, so moving it under itself is caught too.
          if (p != null && inside(p, node)) return "A place cannot be moved under itself.";
          // Every place below moves by the same number of levels. For example, a place at depth 3
          // moved under a depth-1 parent becomes depth 2, so shift is -1 and its depth-4 child
          // becomes 3.
          int shift = (p == null ? 1 : p.depth + 1) - n.depth;
          List<Node> below = new ArrayList<>();
          collect(n, below);
          // below holds the place itself, so its own new depth is checked as well.
          for (Node x : below)
            if (x.depth + shift > MAX_DEPTH || x.depth + shift < 1)
              return "It does not fit there: the branches would go too deep.";
          List<Node> siblings =
              parent == 0 ? snap.roots.get(n.tree) : snap.children.get(parent);
          // s.id != node lets a place stay under its own parent.
          if (siblings != null)
            for (Node s : siblings)
              if (s.id != node && s.name.equalsIgnoreCase(n.name))
                return "There is already a place called \"" + s.name + "\" there.";
          // The longest path below must still fit at the new place.
          if (group(parent).length() + 1 + n.name.length() + deepestBelow(n) > MAX_GROUP)
            return PATH_TOO_LONG;
          db.write(
              w -> {
                // Only the moved place gets a new parent; those below keep their parents and just
                // take new depths.
                w.exec("UPDATE place_nodes SET parent_id = ? WHERE id = ?", parent, node);
                for (Node x : below)
                  w.exec(
                      "UPDATE place_nodes SET depth = ? WHERE id = ?", x.depth + shift, x.id);
                return null;
              });
          load();
          syncFloorsUnder(n.tree, node); // tell the sink the new top names
          return null;
        });
  }

  /** This node and everything below it. */
  private void collect(Node n, List<Node> out) {
    out.add(n);
    List<Node> kids = snap.children.get(n.id);
    if (kids != null) for (Node k : kids) collect(k, out);
  }

  /** Removes a place that nothing is built under and nothing is put in. */
  public String removeNode(int node) {
    return change(
        () -> {
          Node n = snap.nodes.get(node);
          if (n == null) return null;
          // An absent list and an empty one both mean no children.
          if (snap.children.containsKey(node) && !snap.children.get(node).isEmpty())
            return "\"" + n.name + "\" has places under it. Remove or move them first.";
          // Only links to this very place count; a place with children was refused above.
          long placed = db.count("SELECT COUNT(*) FROM place_links WHERE node_id = ?", node);
          if (placed > 0)
            return placed
                + (placed == 1 ? " thing is" : " things are")
                + " placed in \""
                + n.name
                + "\". Move them first.";
          db.update("DELETE FROM place_nodes WHERE id = ?", node);
          return null;
        });
  }

  /* Placement. A sensor's own place overrides its controller's. */

  public int placement(String kind, long id, int tree) {
    Map<Integer, Integer> m = snap.links.get(owner(kind, id));
    Integer node = m == null ? null : m.get(tree);
    return node == null ? 0 : node;
  }

  /**
   * The sensor's own place in a tree, else its controller's, else 0.
   */
  public int effective(long sensorId, int controller, int tree) {
    // A sensor id of 0 or less uses the controller's place; "s" is the same as SENSOR.
    int own = sensorId > 0 ? placement("s", sensorId, tree) : 0;
    return own != 0 ? own : placement(CONTROLLER, controller, tree);
  }

  /**
   * Places a thing at a node of one tree, or takes it out of that tree when node is 0.
   *
   * <p>In the first tree a controller cannot be moved off the network it is on, and the sink is
   * told the new top-level name.</p>
   */
  public String place(String kind, long id, int tree, int node) {
    String problem =
        change(
            () -> {
              if (!snap.trees.containsKey(tree)) return "This way of grouping is no longer there.";
              if (node != 0) {
                Node n = snap.nodes.get(node);
                if (n == null || n.tree != tree) return "This place is no longer there.";
                int now = placement(kind, id, tree);
                // Applies only when the controller already sits under a network in the first tree.
                // An unplaced controller, or one outside any network, may go anywhere.
                if (CONTROLLER.equals(kind)
                    && tree == firstTree()
                    && now != 0
                    && networkOf(now) != 0
                    && networkOf(node) != networkOf(now))
                  return "A controller stays on the network it was found on; move it between places of that network.";
                // ON CONFLICT needs a unique key on (owner_kind, owner_id, tree_id). A thing has
                // one place per tree, and placing it again moves it.
                db.update(
                    "INSERT INTO place_links (owner_kind, owner_id, tree_id, node_id) VALUES (?, ?, ?, ?)"
                        + " ON CONFLICT(owner_kind, owner_id, tree_id) DO UPDATE SET node_id = excluded.node_id",
                    kind,
                    id,
                    tree,
                    node);
              } else
                db.update(
                    "DELETE FROM place_links WHERE owner_kind = ? AND owner_id = ? AND tree_id = ?",
                    kind,
                    id,
                    tree);
              // Reloads so the snapshot holds the new link before the sink is told. The sink is
              // called while the lock is still held.
              load();
              // Only the first tree feeds the floor.
              if (tree == firstTree()) sink.floor(kind, id, node == 0 ? "" : topName(node));
              return null;
            });
    return problem;
  }

  /**
   * Places a thing by a path of names, top level first, making each place on the way that is not
   * there yet.
   */
  public String placeByPath(String kind, long id, int tree, List<String> names) {
    // Each name is made or reused in turn under the one before. On a refusal it stops, and the
    // places already made stay. The change listener is never called.
    int parent = 0;
    for (String name : names) {
      Result r = addNodeQuiet(tree, parent, clean(name));
      if (r.error != null) return r.error;
      parent = r.id;
    }
    final int node = parent;
    String top = names.isEmpty() ? "" : clean(names.get(0));
    changeRaw(
        () ->
            db.update(
                "INSERT INTO place_links (owner_kind, owner_id, tree_id, node_id) VALUES (?, ?, ?, ?)"
                    + " ON CONFLICT(owner_kind, owner_id, tree_id) DO UPDATE SET node_id = excluded.node_id",
                kind,
                id,
                tree,
                node));
    // The sink is told after the lock is released.
    if (tree == firstTree()) sink.floor(kind, id, topName(node));
    return null;
  }

  /**
   * Runs a change and reloads, without refusals and without calling the change listener.
   */
  private void changeRaw(Runnable op) {
    synchronized (this) {
      op.run();
      load();
    }
  }

  /**
   * Reads the floors typed for sensors and controllers and places each in the first tree.
   */
  public void followFloors() {
    int tree = firstTree();
    if (tree == 0) return;
    // Every row is read before any is followed, so no write runs while the query is still open.
    List<Object[]> rows = new ArrayList<>();
    // Sensors and controllers are read alike.
    db.each(
        "SELECT 's', id, floor FROM master WHERE floor <> '' UNION ALL"
            + " SELECT 'c', controller, floor FROM controller_names WHERE floor <> ''",
        rs -> {
          try {
            rows.add(new Object[] {rs.getString(1), rs.getLong(2), rs.getString(3)});
          } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
          }
        });
    for (Object[] r : rows) floorTyped((String) r[0], (Long) r[1], (String) r[2]);
  }

  /**
   * Tells the sink the top-level name for everything placed at or under a node of the first tree.
   */
  private void syncFloorsUnder(int tree, int node) {
    if (tree != firstTree()) return; // only the first tree feeds floors
    Node top = snap.nodes.get(node);
    if (top == null) return;
    for (Map.Entry<String, Map<Integer, Integer>> e : snap.links.entrySet()) {
      Integer linked = e.getValue().get(tree);
      // Links to places no longer in the snapshot are skipped.
      if (linked != null && snap.nodes.containsKey(linked) && inside(snap.nodes.get(linked), node)) {
        // The owner key is split at its first colon: "c:12" gives kind "c" and id 12.
        int colon = e.getKey().indexOf(':');
        sink.floor(
            e.getKey().substring(0, colon),
            Long.parseLong(e.getKey().substring(colon + 1)),
            topName(linked));
      }
    }
  }

  /**
   * Follows a floor typed for a thing: places it at the top-level place of that name in the first
   * tree, making the place when it is not there, or takes it out when the floor is empty.
   */
  public void floorTyped(String kind, long id, String floor) {
    String text = clean(floor);
    int tree = firstTree();
    if (tree == 0) return;
    int current = placement(kind, id, tree);
    // A thing already under a top-level place of that name, at any depth, keeps its deeper place.
    // The names match without regard to case.
    if (current != 0 && topName(current).equalsIgnoreCase(text)) return;
    if (current == 0 && text.isEmpty()) return;
    if (text.isEmpty()) {
      changeRaw(
          () ->
              db.update(
                  "DELETE FROM place_links WHERE owner_kind = ? AND owner_id = ? AND tree_id = ?",
                  kind,
                  id,
                  tree));
      return;
    }
    // Reuse or make the top-level place of that name.
    Result r = addNodeQuiet(tree, 0, text);
    // When the name is refused, nothing is written and any earlier placement stays.
    if (r.error == null)
      changeRaw(
          () ->
              db.update(
                  "INSERT INTO place_links (owner_kind, owner_id, tree_id, node_id) VALUES (?, ?, ?, ?)"
                      + " ON CONFLICT(owner_kind, owner_id, tree_id) DO UPDATE SET node_id = excluded.node_id",
                  kind,
                  id,
                  tree,
                  r.id));
  }

  /**
   * Like addNode, but takes the label from the tree's level at that depth and does not call the
   * change listener. The name must already be cleaned.
   */
  private Result addNodeQuiet(int tree, int parent, String name) {
    synchronized (this) { // check and insert under one lock
      String bad = badName(name, "place");
      if (bad != null) return new Result(bad, 0);
      Tree t = snap.trees.get(tree);
      int depth = 1;
      if (parent != 0) {
        Node p = snap.nodes.get(parent);
        if (p == null || p.tree != tree)
          return new Result("The place it belongs under is no longer there.", 0);
        depth = p.depth + 1;
      }
      if (t == null || depth > MAX_DEPTH)
        return new Result("A branch cannot go deeper than " + MAX_DEPTH + " steps.", 0);
      // An existing place by that name is reused.
      List<Node> siblings =
          parent == 0 ? snap.roots.get(tree) : snap.children.get(parent);
      if (siblings != null)
        for (Node n : siblings) if (n.name.equalsIgnoreCase(name)) return new Result(null, n.id);
      String label = depth <= t.levels.size() ? t.levels.get(depth - 1) : ""; // the level's name at this depth
      long id =
          db.insert(
              "INSERT INTO place_nodes (tree_id, parent_id, depth, name, label) VALUES (?, ?, ?, ?, ?)",
              tree,
              parent,
              depth,
              name,
              label);
      // Reloads before returning so the new place is in the snapshot. placeByPath passes its id as
      // the next parent, and the parent check reads the snapshot.
      load();
      return new Result(null, (int) id);
    }
  }

  public void forget(String kind, long id) {
    // Checks the snapshot before taking the lock. Removes the thing from every tree and tells
    // neither the sink nor the listener.
    if (snap.links.containsKey(owner(kind, id)))
      changeRaw(
          () ->
              db.update(
                  "DELETE FROM place_links WHERE owner_kind = ? AND owner_id = ?", kind, id));
  }

  private String topName(int node) {
    Node n = snap.nodes.get(node);
    while (n != null && n.parent != 0 && snap.nodes.containsKey(n.parent)) n = snap.nodes.get(n.parent);
    return n == null ? "" : n.name;
  }

  /* Screens. */

  /**
   * The greatest depth of any place in a tree, at least 1.
   */
  public int depthOf(int tree) {
    int depth = 1;
    // A tree with no places gives 1.
    for (Node n : snap.nodes.values()) if (n.tree == tree) depth = Math.max(depth, n.depth);
    return depth;
  }

  /**
   * The label used most often by the places at one depth of a tree, ties going to the one that
   * sorts first; empty when none has a label.
   */
  public String commonLabel(int tree, int depth) {
    Map<String, Integer> counts = new HashMap<>();
    for (Node n : snap.nodes.values())
      if (n.tree == tree && n.depth == depth && !n.label.isEmpty())
        counts.merge(n.label, 1, Integer::sum);
    String best = "";
    int most = 0;
    for (Map.Entry<String, Integer> e : counts.entrySet())
      if (e.getValue() > most || (e.getValue() == most && e.getKey().compareTo(best) < 0)) {
        best = e.getKey();
        most = e.getValue();
      }
    return best;
  }

  /* Paths. */

  public List<Integer> pathIds(int node) { // top level first
    List<Integer> out = new ArrayList<>();
    // Walks parent ids until one is not in the snapshot. This ends only because moveNode refuses
    // to put a place under itself, so parent links never form a loop.
    for (Node n = snap.nodes.get(node); n != null; n = snap.nodes.get(n.parent)) out.add(0, n.id);
    return out;
  }

  public List<String> pathNames(int node) {
    List<String> out = new ArrayList<>();
    for (Node n = snap.nodes.get(node); n != null; n = snap.nodes.get(n.parent)) out.add(0, n.name);
    return out;
  }

  /**
   * A path as one line, its names joined by the separator.
   */
  public String path(int node) {
    return String.join(SEPARATOR, pathNames(node));
  }

  /** Where a thing stands in a tree, the sensor's own place over its controller's; empty when nowhere. */
  public String where(long sensorId, int controller, int tree) {
    int node = effective(sensorId, controller, tree);
    return node == 0 ? "" : path(node);
  }

  /**
   * The name at a given level of a place's path; empty when the path is too short to have one there.
   */
  public String nameAtLevel(int node, int depth) {
    List<String> names = pathNames(node);
    // depth counts from 1 at the top.
    return depth >= 1 && depth <= names.size() ? names.get(depth - 1) : "";
  }

  /* Stored codes. */

  /** Joins a group code and a name into one stored code; empty when the name is. */
  public static String sku(String group, String name) {
    String n = clean(name);
    // For example, group "Building 1" and " Floor  2 " give "Building 1|Floor 2", and an empty
    // group gives "Floor 2". Only the name is cleaned.
    return n.isEmpty() ? "" : group.isEmpty() ? n : group + PIPE + n;
  }

  /** A stored code as shown: its names joined by the separator. */
  public static String shown(String stored) {
    // For example, "Building 1|Floor 2" shows as "Building 1 › Floor 2".
    return stored == null ? "" : stored.replace(PIPE, SEPARATOR);
  }

  /* Describing the trees for screens. */

  public List<Map<String, Object>> describe() {
    Snap s = snap; // one snapshot for links and places alike
    Map<Integer, int[]> direct = new HashMap<>();
    for (Map.Entry<String, Map<Integer, Integer>> e : s.links.entrySet()) {
      // Any owner not starting with "c:" is counted as a sensor.
      boolean controller = e.getKey().startsWith("c:");
      for (Integer node : e.getValue().values())
        direct.computeIfAbsent(node, k -> new int[2])[controller ? 0 : 1]++;
    }
    Map<Integer, int[]> total = new HashMap<>();
    // Each direct count is added to its place and every place above. A controller at Floor 1 under
    // Building 1 gives both controllers_in 1, but only Floor 1 gets controllers 1.
    for (Map.Entry<Integer, int[]> e : direct.entrySet())
      for (Node n = s.nodes.get(e.getKey()); n != null; n = s.nodes.get(n.parent)) {
        int[] t = total.computeIfAbsent(n.id, k -> new int[2]);
        t[0] += e.getValue()[0];
        t[1] += e.getValue()[1];
      }
    List<Map<String, Object>> out = new ArrayList<>();
    for (Tree t : s.trees.values()) {
      Map<String, Object> m = new LinkedHashMap<>();
      m.put("id", t.id);
      m.put("name", t.name);
      m.put("first", t.id == firstTree());
      m.put("levels", new ArrayList<>(t.levels));
      List<Map<String, Object>> nodes = new ArrayList<>();
      for (Node n : s.nodes.values()) {
        if (n.tree != t.id) continue;
        Map<String, Object> x = new LinkedHashMap<>();
        x.put("id", n.id);
        x.put("parent", n.parent);
        x.put("depth", n.depth);
        x.put("name", n.name);
        x.put("label", n.label);
        x.put("description", n.description);
        x.put("code", group(n.id));
        x.put("parent_code", group(n.parent));
        int[] d = direct.getOrDefault(n.id, new int[] {0, 0});
        int[] totals = total.getOrDefault(n.id, new int[] {0, 0});
        x.put("controllers", d[0]);
        x.put("sensors", d[1]);
        x.put("controllers_in", totals[0]);
        x.put("sensors_in", totals[1]);
        nodes.add(x);
      }
      // nodes is a HashMap, so places are sorted by name here.
      nodes.sort((a, b) -> ((String) a.get("name")).compareToIgnoreCase((String) b.get("name")));
      m.put("nodes", nodes);
      out.add(m);
    }
    return out;
  }

  /** The ids of a node's direct children. */
  public List<Integer> childrenOf(int node) {
    List<Integer> out = new ArrayList<>();
    List<Node> kids = snap.children.get(node);
    if (kids != null) for (Node k : kids) out.add(k.id);
    return out;
  }

  /**
   * What is placed at or under a node, at most {@code limit} entries, each as kind, id and the node
   * it is linked to.
   */
  public List<Object[]> placedIn(int node, int limit) {
    List<Object[]> out = new ArrayList<>();
    Snap s = snap; // one snapshot
    Node top = s.nodes.get(node);
    if (top == null) return out;
    for (Map.Entry<String, Map<Integer, Integer>> e : s.links.entrySet()) {
      Integer linked = e.getValue().get(top.tree);
      if (linked == null || !s.nodes.containsKey(linked) || !inside(s.nodes.get(linked), node))
        continue;
      int colon = e.getKey().indexOf(':');
      out.add(
          new Object[] {
            e.getKey().substring(0, colon), Long.parseLong(e.getKey().substring(colon + 1)), linked
          });
      // Checked after adding, so a limit of 0 or less still returns one entry when anything is
      // placed. The order follows the link map and is not fixed.
      if (out.size() >= limit) break;
    }
    return out;
  }

  /**
   * error is null on success; a refusal carries id 0.
   */
  public static final class Result {
    public final String error;
    public final int id;

    Result(String error, int id) {
      this.error = error;
      this.id = id;
    }
  }
}
