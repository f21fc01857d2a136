// Stand-in for Minecraft 1.12.2's CommandException.
package net.minecraft.command;

public class CommandException extends Exception {
    /**
     * Drops args, which the game keeps for translating the message.
     */
    public CommandException(String message, Object... args) { super(message); }
}
