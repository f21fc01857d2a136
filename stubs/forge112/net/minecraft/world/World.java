// Stand-in for Minecraft 1.12.2's World (SRG names): blocks in a map, entities, listeners told of changes sent to clients (flag 2).
package net.minecraft.world;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.Entity;
import net.minecraft.scoreboard.Scoreboard;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.storage.WorldInfo;

public abstract class World {
    public final WorldProvider field_73011_w;
    public final List<Entity> field_72996_f = new ArrayList<>();
    protected WorldInfo field_72986_A;
    protected Scoreboard field_96442_D;
    private final List<IWorldEventListener> eventListeners = new ArrayList<>();
    private final Map<BlockPos, IBlockState> blocks = new ConcurrentHashMap<>();
    private final GameRules rules = new GameRules();

    protected World(WorldInfo info, WorldProvider provider, Scoreboard scoreboard) {
        field_72986_A = info;
        field_73011_w = provider;
        field_96442_D = scoreboard;
    }

    public void func_72954_a(IWorldEventListener listener) { eventListeners.add(listener); }
    /**
     * Always adds and returns true; Forge fires EntityJoinWorldEvent first and may refuse the
     * entity.
     */
    public boolean func_72838_d(Entity entity) { return field_72996_f.add(entity); }
    public WorldInfo func_72912_H() { return field_72986_A; }
    public long func_72905_C() { return field_72986_A.func_76063_b(); }
    public Scoreboard func_96441_U() { return field_96442_D; }
    public GameRules func_82736_K() { return rules; }

    public IBlockState func_180495_p(BlockPos pos) {
        IBlockState s = blocks.get(pos);
        return s != null ? s : Block.func_149684_b("air").func_176223_P();
    }

    /**
     * Returns true inside the height range even when the state is unchanged, where the game
     * returns false, and does no neighbour updates for flag 1.
     */
    public boolean func_180501_a(BlockPos pos, IBlockState state, int flags) {
        if (pos.func_177956_o() < 0 || pos.func_177956_o() >= 256) return false;
        IBlockState old = func_180495_p(pos);
        blocks.put(pos, state);
        if ((flags & 2) != 0) for (IWorldEventListener l : eventListeners) l.func_184376_a(this, pos, old, state, flags);
        return true;
    }

    public int func_189649_b(int x, int z) {
        IBlockState air = Block.func_149684_b("air").func_176223_P();
        for (int y = 255; y >= 0; y--) if (func_180495_p(new BlockPos(x, y, z)) != air) return y + 1;
        return 0;
    }
}
