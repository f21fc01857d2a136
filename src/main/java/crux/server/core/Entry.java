package crux.server.core;

import crux.server.jvmdg.xyz.wagyourtail.jvmdg.j11.stub.java_base.J_N_F_Files;
import crux.server.jvmdg.xyz.wagyourtail.jvmdg.j16.stub.java_base.J_L_Record;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * How players are allowed in: the configured entry choice, raised further by requirements of
 * active add-ons.
 *
 * <p>Levels:
 * <ul>
 *   <li>{@link #ANYONE} - anyone may join.</li>
 *   <li>{@link #CONNECT} - Crux players or Connect players.</li>
 *   <li>{@link #CRUX} - Crux players only.</li>
 * </ul>
 */

public final class Entry {

  /** Entry levels; compare with {@code >}. */
  public static final int ANYONE = 0, CONNECT = 1, CRUX = 2;

  private final Crux crux;

  private long editorAt;
  private Need editorNeed;

  /** A requirement from an add-on: where it comes from, the level it needs, and whether it is enforced. */
  public static final class Need extends J_L_Record {
      private final String source;
      private final int level;
      private final boolean hard;

      public Need(String source, int level, boolean hard) {
        this.source = source;
        this.level = level;
        this.hard = hard;
      }

      public String source() {
        return source;
      }

      public int level() {
        return level;
      }

      public boolean hard() {
        return hard;
      }

      @Override
      public final String toString() {
        return "Entry$Need[source=" + source + ", level=" + level + ", hard=" + hard + "]";
      }

      @Override
      public final int hashCode() {
        // Value equality over all three fields, as for a record.
        return Arrays.hashCode(new Object[]{source, level, hard});
      }

      @Override
      public final boolean equals(Object o) {
        if (this == o) {
          return true;
        }
        if (o instanceof Need) {
          Need other = (Need) o;
          return Objects.equals(source, other.source) && level == other.level && hard == other.hard;
        }
        return false;
      }
  }

  /** Connect integration is not present in this build. */
  static final boolean CONNECT_MOD_OUT = false;

  Entry(Crux crux) {
    this.crux = crux;
  }

  static int parse(String s) {
    // Null, blank and unknown values all mean ANYONE.
    switch (s == null ? "" : s.trim().toLowerCase()) {
      case "crux":
        return CRUX;
      case "connect":
        return CONNECT;
      default:
        return ANYONE;
    }
  }

  /** The configured level, before add-on requirements are applied. */
  public int choice() {
    // With the extras module disabled the configured entry choice is ignored.
    if (!crux.extras.enabled()) {
      return ANYONE;
    }
    int c = parse(crux.extras.entry());
    // cruxOnly lifts the choice to at least CRUX.
    return crux.extras.cruxOnly() ? Math.max(c, CRUX) : c;
  }

  /** Requirements from every add-on that is currently active. */
  public List<Need> needs() {
    List<Need> out = new ArrayList<>();
    Need e = editor();
    if (e != null) {
      out.add(e);
    }
    if (crux.chunks.on()) {
      out.add(new Need("traffic", CONNECT, false));
    }
    return out;
  }

  /** Highest level among the choice and every requirement, hard or soft. */
  public int required() {
    // Unlike enforced(), soft requirements count here too.
    int r = choice();
    for (Need n : needs()) {
      r = Math.max(r, n.level());
    }
    return r;
  }

  /** The level a joining player is actually held to. Hard requirements raise the gate, soft ones
   * never do. */
  public int enforced() {
    // Only hard requirements can raise the result above the choice.
    int hard = choice();
    for (Need n : needs()) {
      if (n.hard()) {
        hard = Math.max(hard, n.level());
      }
    }
    return hard;
  }

  /** False when the {@code name} must be turned away. */
  public boolean allows(int level, String name) {
    // A Crux player passes every level; a Connect player passes only at CONNECT.
    if (level <= ANYONE) {
      return true;
    }
    if (crux.policy.isCruxPlayer(name)) {
      return true;
    }
    return level == CONNECT && isConnectPlayer(name);
  }

  /** Whether the named player is a Connect player. Always false in this build. */
  boolean isConnectPlayer(String name) {
    return false;
  }

  /** The editor requirement: present when a Crux Editor jar is installed and its {@code route.json}
   * is not set to {@code vanilla}. Rechecked at most every 30 seconds. */
  private Need editor() {
    long now = System.currentTimeMillis();
    // editorAt starts at 0, so the first call always checks the disk.
    if (now - editorAt < 30_000) {
      return editorNeed;
    }
    editorAt = now;
    editorNeed = null;
    Path root = crux.host.root();
    Path[] modDirs = {
        root.resolve("plugins").resolve("CruxEditor"),
        root.resolve("config").resolve("crux-editor"),
    };
    // The first existing config directory decides, even when no editor jar is found.
    for (Path d : modDirs) {
      if (!Files.isDirectory(d)) {
        continue;
      }
      // The jar search looks under the server root, not under the config directory just found.
      if (editorInstalled(root)) {
        editorNeed = vanilla(d.resolve("route.json")) ? null : new Need("editor", CONNECT, true);
      }
      break;
    }
    return editorNeed;
  }

  /** Whether any Crux Editor jar sits in {@code plugins} or {@code mods}. */
  private static boolean editorInstalled(Path root) {
    for (String dir : new String[]{"plugins", "mods"}) {
      try (java.util.stream.Stream<Path> s = Files.list(root.resolve(dir))) {
        if (s.anyMatch(p -> p.getFileName().toString().startsWith("Crux-Editor-")
            && p.getFileName().toString().endsWith(".jar"))) {
          return true;
        }
      } catch (IOException | RuntimeException e) {
        // missing dir: this candidate is not installed
      }
    }
    return false;
  }

  /** Whether {@code route.json} sets the route to {@code vanilla}. A missing or unreadable file
   * counts as not vanilla. */
  private static boolean vanilla(Path f) {
    try {
      if (!Files.exists(f)) {
        return false;
      }
      // A non-object body or a non-string route throws and counts as not vanilla.
      JsonObject o = JsonParser.parseString(J_N_F_Files.readString(f)).getAsJsonObject();
      return o.has("route") && "vanilla".equals(o.get("route").getAsString());
    } catch (IOException | RuntimeException e) {
      return false;
    }
  }
}
