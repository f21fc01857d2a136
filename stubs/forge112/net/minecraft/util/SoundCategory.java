// Stand-in for Minecraft 1.12.2's SoundCategory (a type in world listener signatures).
package net.minecraft.util;

public enum SoundCategory { MASTER }
