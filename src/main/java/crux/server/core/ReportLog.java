/*
 * Keeps player reports in a JSON object whose "list" array is written through Store to
 * reports.json after each add or resolve, trimmed to the newest 300 entries. Ids keep rising from
 * the highest id found on load, and every public method is synchronized on the instance. find and
 * recent hand out deep copies, so callers cannot change stored entries.
 */
package crux.server.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.file.Path;

/** Player reports, kept in reports.json (only the newest KEEP entries). */
public final class ReportLog {
  private static final int KEEP = 300;

  private final Path file;
  private JsonObject data;
  /**
   * Last id issued, restored as the highest stored id, so ids keep growing across restarts while
   * the list is not empty.
   */
  private long nextId;

  ReportLog(Path dataDir) {
    this.file = dataDir.resolve("reports.json");
    this.data = Store.read(file);
    for (JsonElement e : list()) if (e.isJsonObject())
      nextId = Math.max(nextId, Store.num(e.getAsJsonObject(), "id", 0));
  }

  private JsonArray list() {
    // Repairs a missing or non-array "list" in place so later calls always get an array.
    if (!data.has("list") || !data.get("list").isJsonArray()) data.add("list", new JsonArray());
    return data.getAsJsonArray("list");
  }

  public synchronized long add(String reporter, String target, String targetUuid, String reason,
      String detail) {
    JsonObject o = new JsonObject();
    // Pre-increment: the first report in an empty file gets id 1.
    o.addProperty("id", ++nextId);
    o.addProperty("at", System.currentTimeMillis() / 1000);
    o.addProperty("reporter", reporter);
    o.addProperty("target", target);
    o.addProperty("targetUuid", targetUuid);
    o.addProperty("reason", reason);
    o.addProperty("detail", detail);
    o.addProperty("status", "open"); // open | ignored | kicked | banned
    JsonArray l = list();
    l.add(o);
    while (l.size() > KEEP) l.remove(0);
    save();
    return nextId;
  }

  public synchronized boolean resolve(long id, String status, String by) {
    for (JsonElement e : list()) {
      JsonObject o = e.getAsJsonObject();
      // Updates only the first match; returns false, with nothing saved, when the id is absent.
      if (Store.num(o, "id", -1) == id) {
        o.addProperty("status", status);
        o.addProperty("by", by);
        o.addProperty("doneAt", System.currentTimeMillis() / 1000);
        save();
        return true;
      }
    }
    return false;
  }

  public synchronized JsonObject find(long id) {
    for (JsonElement e : list())
      if (e.isJsonObject() && Store.num(e.getAsJsonObject(), "id", -1) == id)
        return e.getAsJsonObject().deepCopy();
    return null;
  }

  /** Newest first. */
  public synchronized JsonArray recent(int n) {
    JsonArray l = list();
    JsonArray out = new JsonArray();
    // Walks backwards from the newest; n of zero or less yields an empty array.
    for (int i = l.size() - 1; i >= 0 && out.size() < n; i--) out.add(l.get(i).deepCopy());
    return out;
  }

  private void save() {
    Store.write(file, data);
  }
}
