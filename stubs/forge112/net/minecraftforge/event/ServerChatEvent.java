// Stand-in for Forge 1.12.2's ServerChatEvent.
package net.minecraftforge.event;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.util.text.ITextComponent;
import net.minecraftforge.fml.common.eventhandler.Event;

public class ServerChatEvent extends Event {
    private final EntityPlayerMP player;
    private final String message;
    private ITextComponent component;

    public ServerChatEvent(EntityPlayerMP player, String message, ITextComponent component) {
        this.player = player;
        this.message = message;
        this.component = component;
    }

    public EntityPlayerMP getPlayer() { return player; }
    public String getMessage() { return message; }
    public ITextComponent getComponent() { return component; }
    public void setComponent(ITextComponent component) { this.component = component; }
}
