/*
 * Finds the newest ".txt" file in the crash-reports folder under the given root, chosen by
 * last-modified time, and turns it into a few summary lines. It makes one pass over the report's
 * lines and gathers four things: the description, the first exception or error line after it, the
 * names in the suspected-mods block, and a count of stack-frame packages. Frames from the platform
 * and common libraries are left out of that count. If no report is found or it cannot be read, a
 * single line is returned instead of a summary.
 */
package crux.server.core;

import crux.server.jvmdg.xyz.wagyourtail.jvmdg.j11.stub.java_base.J_L_String;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Reads the most recent file in crash-reports/ and extracts a short heuristic summary of it. */
public final class CrashScan {

  /**
   * The greedy group backtracks to the last dot before the method name, so "at
   * com.foo.bar.Baz.run(" captures "com.foo.bar.Baz". A loader or module prefix goes to group 1,
   * so "at TRANSFORMER/mymod@1.0/com.foo.Bar.run(" captures "TRANSFORMER/mymod@1.0/" and
   * "com.foo.Bar"; a class starts with a letter, so a hidden class's "/0x..." is no class.
   */
  private static final Pattern AT =
      Pattern.compile("^\\s*at\\s+((?:[^\\s/]*/)*)([a-zA-Z_$][a-zA-Z0-9_$.]*)\\.[^.(]+\\(");
  /**
   * Each prefix is tested against both the class name and the loader or module prefix.
   * "MC-BOOTSTRAP" can only match the prefix, because a class name cannot contain a hyphen.
   */
  private static final String[] SKIP = {
      "java.", "javax.", "jdk.", "sun.", "com.sun.", "net.minecraft.", "com.mojang.",
      "net.neoforged.", "net.minecraftforge.", "cpw.mods.", "net.fabricmc.",
      "org.spongepowered.", "io.netty.", "it.unimi.", "com.google.", "org.apache.",
      "org.slf4j.", "org.objectweb.", "MC-BOOTSTRAP"
  };

  private CrashScan() {}

  /** Lines describing the newest crash report, ready to send to a player. */
  public static List<String> latest(Path root) {
    List<String> out = new ArrayList<>();
    Path dir = root.resolve("crash-reports");
    Path f;
    try (java.util.stream.Stream<Path> s =
        Files.isDirectory(dir) ? Files.list(dir) : java.util.stream.Stream.empty()) {
      f = s.filter(p -> p.toString().endsWith(".txt"))
          .max(Comparator.comparingLong(p -> p.toFile().lastModified()))
          .orElse(null);
    } catch (Exception e) { f = null; }
    // With no report, the caller gets this one line and nothing else.
    if (f == null) { out.add(L.t("p.c01e7674")); return out; }

    List<String> lines;
    // Bytes that are not valid UTF-8 make readAllLines throw, and the exception message is shown
    // to the player.
    try { lines = Files.readAllLines(f, StandardCharsets.UTF_8); }
    catch (Exception e) { out.add(L.t("p.00a3a14f") + e.getMessage()); return out; }

    out.add(L.t("p.570ec8ff") + f.getFileName());
    String desc = null, first = null;
    List<String> suspects = new ArrayList<>();
    Map<String, Integer> pkgs = new LinkedHashMap<>();
    boolean inSuspects = false;
    for (String l : lines) {
      // The 12 characters skipped are the length of "Description:". A later Description line
      // replaces an earlier one.
      if (l.startsWith("Description:")) desc = l.substring(12).trim();
      // The exception line is only taken once a Description line has been seen, so text from the
      // report header is never picked.
      if (first == null && desc != null && !J_L_String.isBlank(l) && !l.startsWith("Description:")
          && (l.contains("Exception") || l.contains("Error"))) first = l.trim();

      // The match ignores case. "Suspected Mods: None" adds "None" straight away, while a header
      // ending in ":" adds nothing and relies on the tab-indented lines that follow it.
      if (l.toLowerCase().startsWith("suspected mod")) {
        inSuspects = true;
        if (l.contains(":") && !l.endsWith(":")) {
          suspects.add(l.substring(l.indexOf(':') + 1).trim());
        }
        continue;
      }
      // The block ends at the first blank or non-tabbed line. That line is not skipped and still
      // goes through frame matching below.
      if (inSuspects) {
        if (!J_L_String.isBlank(l) && l.startsWith("\t")) suspects.add(l.trim());
        else inSuspects = false;
      }

      Matcher m = AT.matcher(l);
      if (m.find()) {
        String cls = m.group(2);
        boolean skip = false;
        for (String s : SKIP) {
          if (cls.startsWith(s) || m.group(1).startsWith(s)) { skip = true; break; }
        }
        if (skip) continue;
        String[] parts = cls.split("\\.");
        // Packages are grouped by their first three parts, so "com.foo.bar.Baz" counts under
        // "com.foo.bar". A name with fewer parts, such as "mymod.Main", is counted whole.
        String pkg = parts.length >= 3 ? parts[0] + "." + parts[1] + "." + parts[2] : cls;
        pkgs.merge(pkg, 1, Integer::sum);
      }
    }
    if (desc != null) out.add(L.t("p.757ad10a") + desc);
    // Lines longer than 200 characters are cut and given an ellipsis.
    if (first != null) out.add(L.t("p.f3381058") + (first.length() > 200 ? first.substring(0, 200) + "…" : first));
    if (!suspects.isEmpty()) {
      out.add(L.t("p.e9538e1a") + String.join(", ", suspects.subList(0, Math.min(5, suspects.size()))));
    }
    if (!pkgs.isEmpty()) {
      List<Map.Entry<String, Integer>> top = new ArrayList<>(pkgs.entrySet());
      // Sorting is by count, highest first. The list sort is stable, so packages with equal counts
      // stay in the order they first appeared, which the LinkedHashMap keeps.
      top.sort((a, b) -> b.getValue() - a.getValue());
      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < Math.min(4, top.size()); i++) {
        sb.append(i == 0 ? "" : ", ").append(top.get(i).getKey())
            .append(" (").append(top.get(i).getValue()).append(')');
      }
      out.add(L.t("p.a97e0a11") + sb);
    }
    // This closing line is always appended when a report was read.
    out.add(L.t("p.a76e08fb"));
    return out;
  }
}
