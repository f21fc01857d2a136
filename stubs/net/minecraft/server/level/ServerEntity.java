// Stand-in for Minecraft's ServerEntity: tells the players who see an entity about it and its motion.
package net.minecraft.server.level;

import java.util.function.Consumer;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class ServerEntity {
    private final Entity entity;
    private final Consumer<Packet<?>> broadcast;

    public ServerEntity(Entity entity, Consumer<Packet<?>> broadcast) { this.entity = entity; this.broadcast = broadcast; }

    public void sendChanges() {
        // Packs the dirty data but discards it, and sends only motion, unlike Minecraft, which
        // also sends position, rotation and entity data changes.
        entity.getEntityData().packDirty();
        if (!entity.needsSync) return;
        Vec3 v = entity.getDeltaMovement();
        broadcast.accept(new ClientboundSetEntityMotionPacket(entity.getId(), v.x(), v.y(), v.z()));
        entity.needsSync = false;
    }

    public void addPairing(ServerPlayer p) {
        p.connection.send(new ClientboundAddEntityPacket(entity.getId(), entity.getUUID(), entity.getType(), entity.getX(), entity.getY(), entity.getZ()));
    }

    public void removePairing(ServerPlayer p) { p.connection.send(new ClientboundRemoveEntitiesPacket(entity.getId())); }
}
