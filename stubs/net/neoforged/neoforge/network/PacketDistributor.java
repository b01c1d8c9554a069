// Stand-in for NeoForge 21.1's net.neoforged.neoforge.network.PacketDistributor (not NeoForge): who a payload goes to
// (delivery: NetworkRegistry). An entity is tracked by the players of its level within 64 blocks.
package net.neoforged.neoforge.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public final class PacketDistributor {
    private PacketDistributor() {
    }

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        NetworkRegistry.sendToServer(payload);
        for (CustomPacketPayload p : payloads) NetworkRegistry.sendToServer(p);
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        NetworkRegistry.sendToPlayer(player, payload);
        for (CustomPacketPayload p : payloads) NetworkRegistry.sendToPlayer(player, p);
    }

    public static void sendToPlayersTrackingEntityAndSelf(Entity entity, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        if (!(entity.level() instanceof ServerLevel level)) throw new IllegalStateException("Cannot send clientbound payloads on the client");
        // A fixed 64-block distance in the entity's level stands in for NeoForge's chunk tracking,
        // which follows each entity type's tracking range.
        for (ServerPlayer player : level.players())
            if (player == entity || player.distanceToSqr(entity) <= 64.0 * 64.0) sendToPlayer(player, payload, payloads);
    }
}
