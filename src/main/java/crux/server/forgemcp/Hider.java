/*
 * Filters one player's outbound packets so vanished players stay hidden from them. It acts only
 * while the vanished set is non-empty, the handler is a play handler and its player exists, and
 * only for players the mod does not count as seers. Spawn packets for a vanished player are
 * dropped. Player list packets are rebuilt without the rows of other vanished players, or dropped
 * if no row is left. Packet fields are located by their type through reflection and cached in
 * static fields. Any error is logged and the packet goes out unchanged.
 */
package crux.server.forgemcp;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;

import java.util.List;

import net.minecraft.network.INetHandler;
import net.minecraft.network.NetHandlerPlayServer;
import net.minecraft.network.play.server.SPacketPlayerListItem;
import net.minecraft.network.play.server.SPacketSpawnPlayer;

/**
 * Hides vanished players from players who may not see them: drops their spawn
 * packets and strips their rows from player list packets.
 */
final class Hider extends ChannelOutboundHandlerAdapter {
    private final CruxOldForge mod;
    private final INetHandler handler;
    /**
     * These cached fields are shared by every connection. dataProfile is looked up on the class of
     * the first list row ever checked and reused for all later rows.
     */
    private static java.lang.reflect.Field spawnId, listPlayers, dataProfile;

    Hider(CruxOldForge mod, INetHandler handler) {
        this.mod = mod;
        this.handler = handler;
    }

    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
        if (!mod.vanished.isEmpty() && handler instanceof NetHandlerPlayServer) {
            NetHandlerPlayServer h = (NetHandlerPlayServer) handler;
            if (h.field_147369_b != null) {
                try {
                    if (msg instanceof SPacketSpawnPlayer) {
                        SPacketSpawnPlayer pk = (SPacketSpawnPlayer) msg;
                        if (mod.vanished.contains(spawnUuid(pk)) && !mod.seer(h.field_147369_b)) {
                            // The promise is completed as a success even though nothing is
                            // written, so code waiting on the write goes on normally.
                            promise.setSuccess();
                            return;
                        }
                    }
                    if (msg instanceof SPacketPlayerListItem) {
                        SPacketPlayerListItem pk = (SPacketPlayerListItem) msg;
                        if (!mod.seer(h.field_147369_b)) {
                            List<?> list = players(pk);
                            // The packet is rebuilt only when at least one row is hidden.
                            // Otherwise the original object is sent as is.
                            if (list != null && list.stream().anyMatch(d -> hidden(d, h))) {
                                java.util.List<Object> keep = new java.util.ArrayList<>();
                                for (Object d : list) if (!hidden(d, h)) keep.add(d);
                                // When every row belongs to a hidden player, the whole packet is
                                // dropped rather than sent with an empty list.
                                if (keep.isEmpty()) {
                                    promise.setSuccess();
                                    return;
                                }
                                SPacketPlayerListItem copy = new SPacketPlayerListItem();
                                // The copy takes each instance field of the original, such as the
                                // list action, and puts the filtered list in any field declared as
                                // List. The original packet is left untouched.
                                for (java.lang.reflect.Field f : SPacketPlayerListItem.class.getDeclaredFields()) {
                                    if (java.lang.reflect.Modifier.isStatic(f.getModifiers())) continue;
                                    f.setAccessible(true);
                                    // Only fields declared exactly as List are replaced, because
                                    // the check compares types with ==.
                                    f.set(copy, f.getType() == java.util.List.class ? keep : f.get(pk));
                                }
                                msg = copy;
                            }
                        }
                    }
                } catch (Throwable e) {
                    // A filter error must never drop the packet: pass through.
                    mod.log(vanishMessage(String.valueOf(e)));
                }
            }
        }
        super.write(ctx, msg, promise);
    }

    /** True if this info row describes ANOTHER vanished player this one must not see. */
    private boolean hidden(Object data, NetHandlerPlayServer h) {
        com.mojang.authlib.GameProfile g = profile(data);
        // The player's own row is never hidden, even when that player is vanished.
        return g != null && mod.vanished.contains(g.getId())
                && !g.getId().equals(h.field_147369_b.func_110124_au());
    }

    /** The first UUID-typed field, by type rather than obfuscated name. */
    private static java.util.UUID spawnUuid(SPacketSpawnPlayer pk) throws ReflectiveOperationException {
        if (spawnId == null) spawnId = byType(SPacketSpawnPlayer.class, java.util.UUID.class);
        return (java.util.UUID) spawnId.get(pk);
    }

    private static List<?> players(SPacketPlayerListItem pk) throws ReflectiveOperationException {
        if (listPlayers == null) listPlayers = byType(SPacketPlayerListItem.class, java.util.List.class);
        return (List<?>) listPlayers.get(pk);
    }

    private static com.mojang.authlib.GameProfile profile(Object data) {
        try {
            // The field is looked up only once, while it is still null. A lookup failure makes the
            // row count as not hidden.
            if (dataProfile == null) dataProfile = byType(data.getClass(), com.mojang.authlib.GameProfile.class);
            return (com.mojang.authlib.GameProfile) dataProfile.get(data);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    /**
     * Returns the first declared field whose type equals the given class exactly. Subclasses and
     * inherited fields do not match.
     */
    static java.lang.reflect.Field byType(Class<?> c, Class<?> type) throws NoSuchFieldException {
        for (java.lang.reflect.Field f : c.getDeclaredFields()) {
            if (f.getType() == type) {
                f.setAccessible(true);
                return f;
            }
        }
        // The exception message names the class and the type that was searched for.
        throw new NoSuchFieldException(noFieldMessage(c.getSimpleName(), type.getSimpleName()));
    }

    private static String vanishMessage(String s) { return "vanish: " + s; }
    private static String noFieldMessage(String owner, String type) { return owner + " " + type; }
}
