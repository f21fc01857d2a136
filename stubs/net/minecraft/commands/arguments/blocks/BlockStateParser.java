// Stand-in for Minecraft's BlockStateParser: "namespace:block[property=value,...]" both ways.
package net.minecraft.commands.arguments.blocks;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.stream.Collectors;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public final class BlockStateParser {
    private BlockStateParser() {}

    /**
     * allowNbt is ignored and no {...} data is read, unlike Minecraft, which parses it when
     * allowed.
     */
    public static BlockResult parseForBlock(HolderLookup<Block> blocks, String input, boolean allowNbt) throws CommandSyntaxException {
        int open = input.indexOf('[');
        String id = open < 0 ? input : input.substring(0, open);
        Block block = blocks.getOptional(Identifier.parse(id)).orElse(null);
        if (block == null) throw new CommandSyntaxException("Unknown block type '" + id + "'", input, 0);
        BlockState s = block.defaultBlockState();
        if (open < 0) return new BlockResult(s);
        if (!input.endsWith("]")) throw new CommandSyntaxException("Expected end of properties", input, input.length());
        // A repeated property keeps its last value here, where Minecraft rejects it as a
        // duplicate.
        for (String kv : input.substring(open + 1, input.length() - 1).split(",")) {
            if (kv.isEmpty()) continue;
            String[] p = kv.split("=", 2);
            s = set(s, p[0].trim(), p.length < 2 ? "" : p[1].trim(), input);
        }
        return new BlockResult(s);
    }

    private static BlockState set(BlockState s, String name, String value, String input) throws CommandSyntaxException {
        for (Property<?> p : s.getProperties()) if (p.getName().equals(name)) return with(s, p, value, input);
        throw new CommandSyntaxException("Unknown property '" + name + "'", input, 0);
    }

    private static <T extends Comparable<T>> BlockState with(BlockState s, Property<T> p, String value, String input) throws CommandSyntaxException {
        T v = p.getValue(value).orElse(null);
        if (v == null) throw new CommandSyntaxException("Invalid value '" + value + "' for property '" + p.getName() + "'", input, 0);
        return s.setValue(p, v);
    }

    public static String serialize(BlockState state) {
        String id = String.valueOf(BuiltInRegistries.BLOCK.getKey(state.getBlock()));
        if (state.getProperties().isEmpty()) return id;
        return id + state.getProperties().stream().map(p -> p.getName() + "=" + value(state, p)).collect(Collectors.joining(",", "[", "]"));
    }

    private static <T extends Comparable<T>> String value(BlockState s, Property<T> p) { return p.getName(s.getValue(p)); }

    public record BlockResult(BlockState blockState) {
    }
}
