// Stand-in for Minecraft 1.12.2's DamageSource (SRG names): a damage type and the entity that caused it.
package net.minecraft.util;

import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.TextComponentString;

public class DamageSource {
    public final String field_76373_n;
    private final Entity source;

    public DamageSource(String type, Entity source) { field_76373_n = type; this.source = source; }

    public Entity func_76346_g() { return source; }
    /**
     * Builds a plain string of the key and name, not a translated message as in the game.
     */
    public ITextComponent func_151519_b(EntityLivingBase victim) {
        return new TextComponentString("death.attack." + field_76373_n + " " + victim.func_70005_c_());
    }
}
