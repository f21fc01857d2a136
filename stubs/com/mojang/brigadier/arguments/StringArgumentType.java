// Stand-in for Brigadier's StringArgumentType (single word and greedy).
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;

public final class StringArgumentType implements ArgumentType<String> {
    private final boolean greedy;

    private StringArgumentType(boolean greedy) { this.greedy = greedy; }

    public static StringArgumentType word() { return new StringArgumentType(false); }
    public static StringArgumentType greedyString() { return new StringArgumentType(true); }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override public String parse(StringReader reader) {
        if (!greedy) return reader.readUnquotedString();
        String s = reader.getRemaining();
        reader.setCursor(reader.getString().length());
        return s;
    }
}
