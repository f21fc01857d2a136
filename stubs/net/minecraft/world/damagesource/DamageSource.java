// Stand-in for Minecraft's DamageSource; death messages are the translation key and the names.
package net.minecraft.world.damagesource;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public class DamageSource {
    private final String msgId;
    private final Entity entity;

    public DamageSource(String msgId, Entity entity) { this.msgId = msgId; this.entity = entity; }

    public String getMsgId() { return msgId; }
    public Entity getEntity() { return entity; }

    public Component getLocalizedDeathMessage(LivingEntity victim) {
        // A literal of the key and scoreboard names, not Minecraft's translatable death message.
        return Component.literal("death.attack." + msgId + " " + victim.getScoreboardName() + (entity == null ? "" : " " + entity.getScoreboardName()));
    }
}
