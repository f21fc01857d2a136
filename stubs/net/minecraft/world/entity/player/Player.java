// Stand-in for Minecraft's Player.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import java.util.OptionalInt;

import net.minecraft.network.chat.Component;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.scores.PlayerTeam;

public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory();
    private final Abilities abilities = new Abilities();
    private final FoodData foodData = new FoodData();
    /** the open menu, or null */
    public AbstractContainerMenu containerMenu;

    protected Player(Level level, GameProfile profile) {
        super(EntityTypes.PLAYER, level);
        this.gameProfile = profile;
        this.uuid = profile.id();
    }

    public GameProfile getGameProfile() { return gameProfile; }
    public Inventory getInventory() { return inventory; }
    public Abilities getAbilities() { return abilities; }
    public FoodData getFoodData() { return foodData; }
    @Override public String getScoreboardName() { return gameProfile.name(); }
    public void onUpdateAbilities() { }
    public OptionalInt openMenu(MenuProvider provider) { return OptionalInt.empty(); }

    public Component getDisplayName() { return PlayerTeam.formatNameForTeam(getTeam(), Component.literal(gameProfile.name())); }

    public void closeContainer() {
        if (containerMenu == null) return;
        containerMenu.removed(this);
        // Minecraft falls back to the inventory menu rather than null.
        containerMenu = null;
    }
}
