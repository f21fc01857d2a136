// Stand-in for Minecraft's Commands: the server's command dispatcher, with the vanilla commands the mod hands to the
// console (give, kick, tellraw) doing their plain effect.
package net.minecraft.commands;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundCommandsPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import static com.mojang.brigadier.arguments.StringArgumentType.getString;
import static com.mojang.brigadier.arguments.StringArgumentType.greedyString;
import static com.mojang.brigadier.arguments.StringArgumentType.word;

public class Commands {
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public Commands() {
        // Targets are one player name, unlike Minecraft's entity selectors; a count that is not a
        // number fails through Integer.parseInt as a generic command failure.
        dispatcher.register(literal("give").then(argument("targets", word()).then(argument("item", word()).executes(c -> give(c, 1))
                .then(argument("count", word()).executes(c -> give(c, Integer.parseInt(getString(c, "count"))))))));
        // The default reason is shown as its raw key, where Minecraft translates it.
        dispatcher.register(literal("kick").then(argument("targets", word()).executes(c -> kick(c, "multiplayer.disconnect.kicked"))
                .then(argument("reason", greedyString()).executes(c -> kick(c, getString(c, "reason"))))));
        dispatcher.register(literal("tellraw").then(argument("targets", word()).then(argument("message", greedyString()).executes(c -> {
            player(c).sendSystemMessage(Component.literal(text(JsonParser.parseString(getString(c, "message")))));
            return 1;
        }))));
    }

    private static ServerPlayer player(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer p = c.getSource().getServer().getPlayerList().getPlayerByName(getString(c, "targets"));
        if (p == null) throw new CommandSyntaxException("No player was found", c.getInput(), 0);
        return p;
    }

    /** Into the main hand when it is empty, else the inventory; the item's components ([...]) are left out. */
    private static int give(CommandContext<CommandSourceStack> c, int count) throws CommandSyntaxException {
        ServerPlayer p = player(c);
        String id = getString(c, "item").replaceFirst("\\[.*", "");
        Item item = BuiltInRegistries.ITEM.getOptional(Identifier.parse(id)).orElse(null);
        if (item == null) throw new CommandSyntaxException("Unknown item '" + id + "'", c.getInput(), 0);
        if (p.getMainHandItem().isEmpty()) p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(item, count));
        else p.getInventory().add(new ItemStack(item, count));
        return 1;
    }

    private static int kick(CommandContext<CommandSourceStack> c, String reason) throws CommandSyntaxException {
        player(c).connection.disconnect(Component.literal(reason));
        return 1;
    }

    /** A chat component's text: its text or, for a translation, its fallback or key; then its extra. */
    private static String text(JsonElement j) {
        if (j.isJsonArray()) {
            StringBuilder b = new StringBuilder();
            for (JsonElement e : j.getAsJsonArray()) b.append(text(e));
            return b.toString();
        }
        if (!j.isJsonObject()) return j.getAsString();
        JsonObject o = j.getAsJsonObject();
        String s = o.has("text") ? o.get("text").getAsString() : o.has("translate") ? o.get(o.has("fallback") ? "fallback" : "translate").getAsString() : "";
        return o.has("extra") ? s + text(o.get("extra")) : s;
    }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) { return LiteralArgumentBuilder.literal(name); }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() { return dispatcher; }

    public void performPrefixedCommand(CommandSourceStack source, String command) {
        try {
            dispatcher.execute(command.startsWith("/") ? command.substring(1) : command, source);
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal(e.getMessage() + ": " + e.getInput()));
        } catch (RuntimeException e) {
            source.sendFailure(Component.literal("command.failed"));
        }
    }

    public void sendCommands(ServerPlayer player) {
        player.connection.send(new ClientboundCommandsPacket(dispatcher.getRoot().getChildren().stream().map(CommandNode::getName).toList()));
    }

    public enum CommandSelection { ALL, DEDICATED, INTEGRATED }
}
