/*
 * Carries the server's dialogue rules text to a client along with two flags: whether to open the
 * rules screen and whether the last save succeeded. It is the reply to both RequestRulesPacket and
 * SaveRulesPacket. Its handler passes all three values to BlabbyClient.receiveRules on the
 * client's main thread.
 */
package com.mivinor.blabbyworld.network;

import com.mivinor.blabbyworld.BlabbyWorld;
import com.mivinor.blabbyworld.client.BlabbyClient;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SyncRulesPacket(String json, boolean openScreen, boolean saveSucceeded) implements CustomPacketPayload {
    public static final Type<SyncRulesPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath(BlabbyWorld.MOD_ID, "sync_rules"));
    public static final StreamCodec<RegistryFriendlyByteBuf, SyncRulesPacket> STREAM_CODEC = StreamCodec.of(
            (buf, packet) -> {
                buf.writeUtf(packet.json, 262_144);
                buf.writeBoolean(packet.openScreen);
                buf.writeBoolean(packet.saveSucceeded);
            },
            buf -> new SyncRulesPacket(buf.readUtf(262_144), buf.readBoolean(), buf.readBoolean()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(SyncRulesPacket packet, IPayloadContext context) {
        // openScreen is true for replies to a rules request and false after a save or delete.
        context.enqueueWork(() -> BlabbyClient.receiveRules(packet.json, packet.openScreen, packet.saveSucceeded));
    }
}
