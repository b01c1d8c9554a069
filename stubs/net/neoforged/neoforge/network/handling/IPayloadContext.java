// Stand-in for NeoForge 21.1's net.neoforged.neoforge.network.handling.IPayloadContext (not NeoForge): the player at
// this end, a reply to the other end, and work for the game thread (run at once here).
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    Player player();

    void reply(CustomPacketPayload payload);

    CompletableFuture<Void> enqueueWork(Runnable work);
}
