// Stand-in for Minecraft 1.12.2's SoundEvent (a type in world listener signatures).
package net.minecraft.util;

public class SoundEvent {
}
