// Stand-in for Forge 1.12.2's FMLServerStartedEvent.
package net.minecraftforge.fml.common.event;

public class FMLServerStartedEvent {
}
