/*
 * Mixes into PlayerAdvancements so that, after each award returns, a completed advancement that
 * has a display is reported to the Crux core with the player and the title's text. The shadowed
 * player and getOrStartProgress are the target class's own field and method.
 */
package crux.server.vanilla.mixin;

import crux.server.vanilla.CruxVanilla;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(PlayerAdvancements.class)
public abstract class AdvancementMixin {
    @Shadow private ServerPlayer player;

    @Shadow public abstract AdvancementProgress getOrStartProgress(AdvancementHolder advancement);

    /** Tells Crux of a shown advancement this award completed; a done one grants no further criteria. */
    @Inject(method = "award", at = @At("RETURN"))
    private void crux$advancement(AdvancementHolder advancement, String criterion, CallbackInfoReturnable<Boolean> cir) {
        CruxVanilla c = CruxVanilla.INSTANCE;
        // c.on() is checked first, so nothing else runs while the core is off. A false return,
        // such as a repeated award of a criterion already granted, skips the report.
        if (c.on() && cir.getReturnValueZ() && getOrStartProgress(advancement).isDone())
            advancement.value().display().ifPresent(d -> c.crux.advancement(c.wrap(player), d.getTitle().getString()));
    }
}
