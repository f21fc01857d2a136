/*
 * Runs at the start of ServerExplosion.interactWithBlocks and filters its block list in place, so
 * the rest of that method sees only the positions Crux allows.
 */
package crux.server.vanilla.mixin;

import crux.server.vanilla.CruxVanilla;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ServerExplosion;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerExplosion.class)
public abstract class ExplosionMixin {
    @Shadow @Final private ServerLevel level;

    /** Takes the blocks Crux keeps from explosions out of the list before vanilla breaks them. */
    @Inject(method = "interactWithBlocks", at = @At("HEAD"))
    private void crux$explode(List<BlockPos> blocks, CallbackInfo ci) {
        CruxVanilla c = CruxVanilla.INSTANCE;
        if (!c.on()) return;
        String w = CruxVanilla.worldName(level);
        // crux.explode is asked once per position, with the world name; a false answer removes the
        // position. removeIf changes the very list vanilla goes on to use, so that list must be
        // mutable.
        blocks.removeIf(p -> !c.crux.explode(w, p.getX(), p.getY(), p.getZ()));
    }
}
