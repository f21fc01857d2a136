/*
 * Marks which item entity is ticking: ItemSync.TICK is set to it at the head of ItemEntity.tick
 * and removed at return, so code running during that tick, such as ItemSyncFluidMixin, can
 * recognise it.
 */
package crux.server.vanilla.mixin;

import crux.server.vanilla.ItemSync;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Marks the item entity that is currently ticking so that
 *  ItemSyncFluidMixin can recognise it; CRUX_PUSH_SYNC=off disables. */
@Mixin(ItemEntity.class)
public abstract class ItemSyncMixin extends Entity {
    /**
     * Needed only so the class compiles as a subclass of Entity.
     */
    protected ItemSyncMixin(EntityType<?> entityType, Level level) { super(entityType, level); }

    /**
     * Any value other than "off" in any letter case, including an unset variable, keeps the mark
     * on; it is read once at class load.
     */
    @Unique private static final boolean CRUX$ON =
            !"off".equalsIgnoreCase(System.getenv("CRUX_PUSH_SYNC"));

    @Inject(method = "tick", at = @At("HEAD"))
    private void crux$tickHead(CallbackInfo ci) {
        if (CRUX$ON) ItemSync.TICK.set(this);
    }

    @Inject(method = "tick", at = @At("RETURN"))
    private void crux$tickTail(CallbackInfo ci) {
        // Removed even when the flag is off, so the mark does not outlast the tick that set it.
        ItemSync.TICK.remove();
    }
}
