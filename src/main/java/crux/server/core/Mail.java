/*
 * Keeps a mailbox for each recipient as a JSON array held in an in-memory cache and persisted to
 * one file per player UUID under the `mail` folder. `deliver` appends entries, and `save`
 * refreshes the cache before writing a snapshot in the background. `join` records each player's
 * first visit in `seen`, which becomes the recipient list for `/mail all`, and reports unread
 * mail. Commands, the paged panel and `claimAll` all change the same cached arrays. `load` must
 * run before `join` or any command, since it sets `max` and reads `seen`.
 */
package crux.server.core;

import crux.server.jvmdg.xyz.wagyourtail.jvmdg.j9.stub.java_base.J_U_List;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Persistent mail plus item attachments. Mail is stored as one JSON file per recipient, so
 * offline players receive it and are told about unread mail when they next join.
 */
final class Mail implements Module {
	/**
	 * Timestamps are shown as month-day and hour:minute in the server's default time zone.
	 */
	private static final DateTimeFormatter WHEN = DateTimeFormatter.ofPattern("MM-dd HH:mm").withZone(ZoneId.systemDefault());
	private final Path dir, seenFile;
	private boolean on;
	private int max;
	private JsonObject seen;

	Mail(Path dataDir) {
		this.dir = dataDir.resolve("mail");
		this.seenFile = dataDir.resolve("mail").resolve("_players.json");
	}

	static JsonObject defaults() {
		JsonObject d = new JsonObject();
		d.addProperty("enabled", true);
		d.addProperty("maxPerPlayer", 100);
		return d;
	}

	@Override
	public String id() {
		return "mail";
	}

	@Override
	public void load(JsonObject s, boolean enabled) {
		on = enabled;
		// The limit is clamped to 10..1000 with 100 as the fallback, so 5 becomes 10 and 5000
		// becomes 1000.
		max = (int) Math.max(10, Math.min(1_000, Store.num(s, "maxPerPlayer", 100)));
		seen = Store.read(seenFile);
	}

	@Override
	public boolean on() {
		return on;
	}

	/**
	 * Holds the live array per player; entries taken from `box` are edited in place, so any change
	 * is shared state until `save` persists it.
	 */
	private final Map<UUID, JsonArray> cache = new ConcurrentHashMap<>();

	private JsonArray box(UUID id) {
		// A file is read only on the first access for a player; after that the cached array is
		// authoritative.
		return cache.computeIfAbsent(id, k -> Store.arr(Store.read(dir.resolve(k + ".json")), "mail"));
	}

	int count(UUID id) {
		return box(id).size();
	}

	private void save(Crux c, UUID id, JsonArray mail) {
		cache.put(id, mail);
		JsonObject j = new JsonObject();
		// The deep copy lets the background write serialise a snapshot rather than the live array
		// that later commands keep mutating.
		j.add("mail", mail.deepCopy());
		Path f = dir.resolve(id + ".json");
		c.io(() -> Store.write(f, j));
	}

	private boolean deliver(Crux c, UUID to, String from, String text, String items) {
		JsonArray m = box(to);
		// While the box is full, the loop removes the earliest read entry that has no attachment,
		// which is the oldest because `deliver` appends. For example, with max 10 and the first
		// such entry at index 3, that entry goes, the size drops to 9 and the new mail is added.
		// If no entry qualifies, delivery is refused.
		while (m.size() >= max) {
			int drop = -1;
			for (int i = 0; i < m.size(); i++) {
				if (Store.bool(m.get(i).getAsJsonObject(), "read", false) && !hasItems(m.get(i))) {
					drop = i;
					break;
				}
			}
			if (drop < 0)
				return false;
			m.remove(drop);
		}
		JsonObject o = new JsonObject();
		o.addProperty("from", from);
		// Epoch milliseconds, which `open` formats with `WHEN`.
		o.addProperty("at", System.currentTimeMillis());
		o.addProperty("text", text);
		if (items != null)
			o.addProperty("items", items);
		m.add(o);
		save(c, to, m);
		CPlayer online = c.host.player(to);
		if (online != null)
			online.send("§c[Crux] §f§e" + from + L.t("p.0e0e90cc"));
		return true;
	}

	private static boolean hasItems(JsonElement e) {
		// An attachment is a non-empty `items` string; claiming removes the key, so the mail no
		// longer counts as holding items.
		return !Store.str(e.getAsJsonObject(), "items", "").isEmpty();
	}

	@Override
	public void join(Crux c, CPlayer p) {
		String k = p.id().toString();
		// Only the first join adds the UUID string with the player name, so `seen` grows once per
		// player.
		if (!seen.has(k)) {
			seen.addProperty(k, p.name());
			c.saveSoon(seenFile, () -> seen.deepCopy());
		}
		int unread = 0;
		for (JsonElement e : box(p.id()))
			if (!Store.bool(e.getAsJsonObject(), "read", false))
				unread++;
		if (unread > 0)
			p.send("§c[Crux] §f" + L.t("p.be4d13f8") + unread + L.t("p.ece2d08c"));
	}

	@Override
	public boolean command(Crux c, Sender s, String sub, String[] a) {
		if (!sub.equals("mail"))
			return false;
		// With no operation given, the command opens the mailbox panel, as the `default` branch
		// does.
		String op = a.length > 1 ? a[1].toLowerCase(Locale.ROOT) : "read";
		CPlayer me = s.player();
		switch (op) {
			case "send", "item" -> {
				if (!c.need(s, "crux.mail"))
					return true;
				// `send` needs a message word at index 3, while `item` may be sent with empty
				// text.
				if (a.length < (op.equals("send") ? 4 : 3)) {
					s.send("§c[Crux] §f" + L.t("p.26c4fcfb"));
					return true;
				}
				CPlayer t = c.host.player(a[2]);
				// An online player is matched first; otherwise the name is resolved to an offline
				// UUID, and null means unknown.
				UUID to = t != null ? t.id() : c.host.offlineId(a[2]);
				if (to == null) {
					s.send("§c[Crux] §f" + L.t("p.7fe2eee4") + a[2]);
					return true;
				}
				String text = String.join(" ", Arrays.copyOfRange(a, 3, a.length)).trim();
				// The text is capped at 300 characters, which the panel wraps into at most 9 lore
				// lines.
				if (text.length() > 300)
					text = text.substring(0, 300);
				String items = null;
				if (op.equals("item")) {
					if (me == null || !c.host.supports("items")) {
						s.send("§c[Crux] §f" + L.t("p.6cbe0408"));
						return true;
					}
					// The held stack is taken before delivery, so a refused delivery must hand it
					// back, as the branch below does.
					items = c.host.takeHand(me);
					if (items == null) {
						s.send("§c[Crux] §f" + L.t("p.6d2ca586"));
						return true;
					}
				}
				if (!deliver(c, to, s.name(), text, items)) {
					if (items != null && me != null)
						c.host.giveItems(me, items);
					s.send("§c[Crux] §f" + L.t("p.b36797b0"));
					return true;
				}
				s.send("§c[Crux] §f" + (t != null ? t.name() : a[2]) + L.t("p.fe250b6b") + (items != null ? " (" + c.host.describeItems(items) + ")" : ""));
			}
			case "all" -> {
				if (!c.need(s, "crux.mail.all"))
					return true;
				String text = String.join(" ", Arrays.copyOfRange(a, 2, a.length)).trim();
				if (text.isEmpty()) {
					s.send("§c[Crux] §f" + L.t("p.9a5c214e"));
					return true;
				}
				int n = 0;
				// Keys that are not valid UUIDs are skipped, and `n` counts only deliveries that
				// succeeded, so full mailboxes are left out.
				for (String k : seen.keySet()) {
					try {
						if (deliver(c, UUID.fromString(k), s.name(), text, null))
							n++;
					} catch (IllegalArgumentException ignored) {
					}
				}
				s.send("§c[Crux] §f" + n + L.t("p.7c06a19a"));
			}
			case "claim" -> {
				if (me == null)
					return true;
				int n = claimAll(c, me);
				s.send("§c[Crux] §f" + (n == 0 ? L.t("p.708a05b0") : L.t("p.39136d4a") + n + L.t("p.eb8e16fc")));
			}
			case "clear" -> {
				if (me == null)
					return true;
				JsonArray m = box(me.id());
				JsonArray keep = new JsonArray();
				// `clear` keeps unread mail and any mail with attachments; the reply reports the
				// number removed as the size difference.
				for (JsonElement e : m)
					if (!Store.bool(e.getAsJsonObject(), "read", false) || hasItems(e))
						keep.add(e);
				save(c, me.id(), keep);
				s.send("§c[Crux] §f" + L.t("p.13bfaedb") + (m.size() - keep.size()) + L.t("p.1ce13c09"));
			}
			default -> {
				if (me == null) {
					s.send("§c[Crux] §f" + L.t("p.1db0d024"));
					return true;
				}
				open(c, me, 0);
			}
		}
		return true;
	}

	private int claimAll(Crux c, CPlayer p) {
		JsonArray m = box(p.id());
		int n = 0;
		for (JsonElement e : m) {
			JsonObject o = e.getAsJsonObject();
			if (!hasItems(o))
				continue;
			if (!c.host.giveItems(p, Store.str(o, "items", "")))
				break; // stop at the first attachment that can't be handed out
			o.remove("items");
			o.addProperty("read", true);
			n++;
		}
		// The file is rewritten only when at least one attachment was handed out.
		if (n > 0)
			save(c, p.id(), m);
		return n;
	}

	private void open(Crux c, CPlayer p, int page) {
		JsonArray m = box(p.id());
		Panel pn = new Panel(L.t("p.7cf0c5b5") + m.size() + L.t("p.edbc74d5"), 6);
		List<Integer> order = new ArrayList<>();
		// Indices are reversed so the newest mail comes first. With 100 mails, page 1 starts at
		// `from` 45 and shows indices 54 down to 10.
		for (int i = m.size() - 1; i >= 0; i--)
			order.add(i);
		int from = page * 45;
		for (int k = 0; k < 45 && from + k < order.size(); k++) {
			int idx = order.get(from + k);
			JsonObject o = m.get(idx).getAsJsonObject();
			boolean read = Store.bool(o, "read", false), items = hasItems(o);
			List<String> lore = new ArrayList<>();
			lore.add("§7" + WHEN.format(Instant.ofEpochMilli(Store.num(o, "at", 0))));
			String text = Store.str(o, "text", "");
			// Text is cut into 36-character lore lines.
			for (int i = 0; i < text.length(); i += 36)
				lore.add("§f" + Store.color(text.substring(i, Math.min(text.length(), i + 36))));
			if (items)
				lore.add(L.t("p.dfdf6d9d") + c.host.describeItems(Store.str(o, "items", "")) + L.t("p.fb226ded"));
			// A chest marks an attachment, paper marks read mail and a writable book marks unread
			// mail.
			pn.add(k, items ? "minecraft:chest" : read ? "minecraft:paper" : "minecraft:writable_book", (read ? "§7" : "§e") + Store.str(o, "from", "?"), lore, right -> {
				// The mailbox is looked up again on click, since it may have shrunk since the
				// panel was built; a slot whose mail moved does nothing.
				JsonArray now = box(p.id());
				if (idx >= now.size() || !now.get(idx).equals(o))
					return;
				JsonObject cur = now.get(idx).getAsJsonObject();
				// The mail is marked read even when `giveItems` refuses the attachment, which then
				// stays for a later claim.
				if (hasItems(cur) && c.host.giveItems(p, Store.str(cur, "items", "")))
					cur.remove("items");
				cur.addProperty("read", true);
				save(c, p.id(), now);
				open(c, p, page);
			});
		}
		if (page > 0)
			pn.add(45, "minecraft:arrow", L.t("p.8f2ec38d"), J_U_List.of(), r -> open(c, p, page - 1));
		// The next-page arrow appears only when entries remain beyond this page's 45 slots; slots
		// 45, 49 and 53 sit in the bottom row.
		if (from + 45 < order.size())
			pn.add(53, "minecraft:arrow", L.t("p.25add681"), J_U_List.of(), r -> open(c, p, page + 1));
		pn.add(49, "minecraft:hopper", L.t("p.eedc8a10"), J_U_List.of("§7/mail claim"), r -> {
			claimAll(c, p);
			open(c, p, page);
		});
		c.host.openPanel(p, pn);
	}

	@Override
	public List<String> complete(Crux c, Sender s, String[] a) {
		if (a.length == 2)
			return J_U_List.of("read", "send", "item", "claim", "clear", "all").stream().filter(x -> x.startsWith(a[1].toLowerCase(Locale.ROOT))).toList();
		// Name completion offers online players only, and only for the recipient argument of
		// `send` and `item`.
		if (a.length == 3 && J_U_List.of("send", "item").contains(a[1].toLowerCase(Locale.ROOT)))
			return c.host.players().stream().map(CPlayer::name).filter(n -> n.toLowerCase(Locale.ROOT).startsWith(a[2].toLowerCase(Locale.ROOT))).toList();
		return J_U_List.of();
	}
}
