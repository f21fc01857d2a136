// Stand-in for Minecraft's ServerScoreboard.
package net.minecraft.server;

import net.minecraft.world.scores.Scoreboard;

/**
 * Empty, unlike Minecraft's, which sends score and objective changes to players.
 */
public class ServerScoreboard extends Scoreboard {
}
