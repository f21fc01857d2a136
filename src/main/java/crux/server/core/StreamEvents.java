/*
 * Handles one stream event for an online streamer. It cleans and masks the viewer name and
 * message, passes the event to the StreamRules rules when donations are on, announces every
 * non-chat event to all players, runs the configured donation commands, and sends toasts and an
 * overlay feed line to the other Crux users. On join it writes the example rules file and, after a
 * short delay, turns on the relay for a permitted user, but only when the chat HUD or a chat rule
 * needs it. Server actions are handed to the host through runSync or later.
 */
package crux.server.core;

import crux.api.CruxListener;
import com.google.gson.JsonObject;

import java.util.UUID;

/** Handles stream events: announces alerts in chat, runs donation commands and
 *  stream-events.json rules, and relays chat and alerts to the overlay of Crux users. */
final class StreamEvents implements CruxListener {
    private final Crux crux;
    final StreamRules rules;

    StreamEvents(Crux crux) {
        this.crux = crux;
        rules = new StreamRules(crux, crux.host.dataDir());
    }

    private static String clean(String s, int max) {
        // Strips double quotes, backslashes, braces, section signs and control characters, then
        // trims and cuts to max; null becomes "". For example, a 200-character message keeps its
        // first 120 characters. Because braces are removed, viewer text can never carry a
        // {placeholder} into the command templates.
        String t = s == null ? "" : s.replaceAll("[\"\\\\{}§\\p{Cntrl}]", "").trim();
        return t.length() > max ? t.substring(0, max) : t;
    }

    @Override
    public void onStream(UUID streamer, String provider, String kind, String user, long amount, String message) {
        Stream st = crux.stream;
        if (!st.enabled()) return;
        CPlayer sp = null;
        // Linear scan over online players; an event for a streamer who is not online is dropped.
        for (CPlayer p : crux.host.players()) if (p.id().equals(streamer)) sp = p;
        if (sp == null) return;
        String name = sp.name();
        String who = crux.masked(clean(user, 32));
        String msg = crux.masked(clean(message, 120));
        // Checked after cleaning and masking, so a name that reduces to nothing is shown as "?".
        if (who.isEmpty()) who = "?";

        // With donations on, the stream-events.json rules run for every event kind.
        String hudText = msg;
        // Rules get the cleaned, masked name and message, so they see the same text as the
        // announcement.
        if (st.donationsOn()) rules.fire(provider, kind, who, amount, msg, name);
        // Anything but chat is an alert and is announced to everyone.
        if (kind.equals("chat")) { /* the chat HUD line below carries it */ }
        else {
         String what;
         switch (kind) {
          // The %,d format groups thousands, so an amount of 12500 reads 12,500 in the default
          // locale.
          case "donation": what = String.format("%,d", amount) + L.t("p.672e45c6"); break;
          case "cheer": what = amount + L.t("p.9f4857f5"); break;
          // A count is appended only above one: an amount of 3 adds it, while 1 or 0 do not.
          case "sub": what = L.t("p.fc286ca7") + (amount > 1 ? " " + amount + L.t("p.d2dfd117") : ""); break;
          default: what = L.t("p.9b74075a"); break;
         }
         // For alerts the overlay text becomes the amount wording plus the message; chat keeps the
         // plain message.
         hudText = what + (msg.isEmpty() ? "" : " — " + msg);
         String line = "§d♥ §f" + who + " §7→ §f" + name + " §7· " + what
                  + (msg.isEmpty() ? "" : " §8— §7" + msg);
         // The broadcast is handed to the host's runSync rather than sent directly from this call.
         crux.host.runSync(() -> crux.host.broadcast(line));
         // Donation commands from the stream settings, placeholders filled from
         // the donation and run as console.
         if (kind.equals("donation")) {
          // word() turns spaces into no-break spaces and drops @, so each viewer value stays one
          // argument. The streamer name is inserted as it is.
          String w = StreamRules.word(who), m = StreamRules.word(msg);
          for (String cmd : st.donationCommands(amount)) {
           String c = cmd.replace("{player}", w).replace("{amount}", String.valueOf(amount))
                .replace("{message}", m).replace("{streamer}", name);
           // c is a fresh local on each pass, so every scheduled task runs its own filled command.
           crux.host.runSync(() -> crux.host.console(c));
          }
         }
         // A toast for every online Crux user (the streamer excepted).
         if (st.chatHud()) for (CPlayer p : crux.host.players())
          if (!p.id().equals(streamer) && crux.api.isCruxPlayer(p.id()))
           crux.api.toast(p.id(), "♥ " + who, what + (msg.isEmpty() ? "" : " — " + msg));
        }

        // The overlay feed, sent to Crux users other than the streamer.
        if (st.chatHud()) {
            // One JSON object is built and the same instance is passed to every recipient.
            JsonObject o = new JsonObject();
            o.addProperty("name", who); o.addProperty("text", hudText);
            // The alert flag is false only for chat.
            o.addProperty("alert", !kind.equals("chat")); o.addProperty("provider", provider);
            for (CPlayer p : crux.host.players())
                if (!p.id().equals(streamer) && crux.api.isCruxPlayer(p.id()))
                    crux.api.streamChat(p.id(), o);
        }
    }

    /** Turns the stream relay on for a permitted Crux user shortly after joining. */
    void join(CPlayer p) {
        // Needs both the stream feature and the crux.stream permission.
        if (!crux.stream.enabled() || !crux.can(p, "crux.stream")) return;
        rules.ensureExample();   // write the example rules file if there is none yet
        // The relay is only needed for the chat HUD or for rules that react to chat.
        if (!crux.stream.chatHud() && !(crux.stream.donationsOn() && rules.wantsChat())) return;
        UUID id = p.id();
        // isCruxPlayer is checked again when the delayed task runs, so nothing is sent if it no
        // longer holds by then.
        crux.host.later(5, () -> { if (crux.api.isCruxPlayer(id)) crux.api.streamRelay(id, true); });
    }
}
