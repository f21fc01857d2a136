// Stand-in for Minecraft's ServerPlayerGameMode: a player's game mode and block breaking and using.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;

public class ServerPlayerGameMode {
    protected ServerLevel level;
    protected final ServerPlayer player;
    private GameType gameModeForPlayer = GameType.SURVIVAL;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
        this.level = player.level();
    }

    public void setLevel(ServerLevel level) { this.level = level; }
    public GameType getGameModeForPlayer() { return gameModeForPlayer; }

    public boolean changeGameModeForPlayer(GameType type) {
        if (type == gameModeForPlayer) return false;
        gameModeForPlayer = type;
        type.updatePlayerAbilities(player.getAbilities());
        return true;
    }

    /** The stand-in breaks a block as soon as the player starts on it. */
    public void handleBlockBreakAction(BlockPos pos, ServerboundPlayerActionPacket.Action action, Direction face, int maxY, int sequence) {
        // Survival also breaks blocks instantly here, ignoring hardness and tools, unlike
        // Minecraft.
        if (action == ServerboundPlayerActionPacket.Action.START_DESTROY_BLOCK && pos.getY() < maxY
                && gameModeForPlayer != GameType.ADVENTURE && gameModeForPlayer != GameType.SPECTATOR)
            destroyBlock(pos);
    }

    public boolean destroyBlock(BlockPos pos) {
        // Only sets air: no drops, tool wear or break effects as in Minecraft.
        return !level.getBlockState(pos).isAir() && level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
    }

    public InteractionResult useItemOn(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand, BlockHitResult hit) {
        // Only places block items; Minecraft first lets the clicked block react.
        if (gameModeForPlayer == GameType.SPECTATOR || !(stack.getItem() instanceof BlockItem b)) return InteractionResult.PASS;
        return b.place(new BlockPlaceContext(level, player, hand, stack, hit));
    }
}
