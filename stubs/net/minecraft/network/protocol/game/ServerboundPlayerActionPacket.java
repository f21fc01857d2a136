// Stand-in for Minecraft's ServerboundPlayerActionPacket.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public record ServerboundPlayerActionPacket(Action action, BlockPos pos, Direction direction, int sequence) {
    /**
     * Minecraft's Action also has item-drop, release-use and offhand-swap values.
     */
    public enum Action { START_DESTROY_BLOCK, ABORT_DESTROY_BLOCK, STOP_DESTROY_BLOCK }
}
