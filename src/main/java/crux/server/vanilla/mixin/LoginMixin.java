/*
 * Links the player list's login, join and leave to the mod core. canPlayerLogin first asks
 * crux.login with the player's id and name and refuses the connection with the returned text; the
 * tail of placeNewPlayer reports a join; the head of remove reports a quit. The login, join and
 * quit calls run only while CruxVanilla.INSTANCE.on() is true.
 */
package crux.server.vanilla.mixin;

import crux.server.vanilla.CruxVanilla;

import java.net.SocketAddress;

import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.players.NameAndId;
import net.minecraft.server.players.PlayerList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(PlayerList.class)
public abstract class LoginMixin {
    /** A non-null reason from the login check refuses the connection. */
    @Inject(method = "canPlayerLogin", at = @At("HEAD"), cancellable = true)
    private void crux$login(SocketAddress socketAddress, NameAndId nameAndId, CallbackInfoReturnable<Component> cir) {
        CruxVanilla c = CruxVanilla.INSTANCE;
        // When off, vanilla's own login checks run unchanged.
        if (!c.on()) return;
        String deny = c.crux.login(nameAndId.id(), nameAndId.name());
        // Setting a return value at the head skips the rest of vanilla's checks; a null reason
        // leaves them to run as usual.
        if (deny != null) cir.setReturnValue(Component.literal(deny));
    }

    @Inject(method = "placeNewPlayer", at = @At("TAIL"))
    private void crux$join(Connection connection, ServerPlayer serverPlayer, CommonListenerCookie commonListenerCookie, CallbackInfo ci) {
        CruxVanilla c = CruxVanilla.INSTANCE;
        // TAIL runs after vanilla has fully placed the player.
        if (c.on()) c.crux.join(c.wrap(serverPlayer));
    }

    @Inject(method = "remove", at = @At("HEAD"))
    private void crux$quit(ServerPlayer serverPlayer, CallbackInfo ci) {
        CruxVanilla c = CruxVanilla.INSTANCE;
        // At HEAD the player is still in the list when quit is reported.
        if (c.on()) c.crux.quit(c.wrap(serverPlayer));
        // left runs even when the mod is off, unlike quit.
        c.left(serverPlayer);
    }
}
