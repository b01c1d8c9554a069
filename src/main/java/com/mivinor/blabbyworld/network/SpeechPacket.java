/*
 * Sends one speech line tied to an entity id, with its duration in ticks, range, wall mode and
 * priority. STREAM_CODEC turns it into bytes and back, and handle gives each received packet to
 * ClientSpeech.
 */
package com.mivinor.blabbyworld.network;

import com.mivinor.blabbyworld.BlabbyWorld;
import com.mivinor.blabbyworld.DialogueRule;
import com.mivinor.blabbyworld.client.ClientSpeech;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SpeechPacket(int entityId, String text, int durationTicks,
                           double range, DialogueRule.WallMode wallMode, int priority) implements CustomPacketPayload {

    public static final Type<SpeechPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath(BlabbyWorld.MOD_ID, "speech"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SpeechPacket> STREAM_CODEC = StreamCodec.of(
            (b, p) -> {
                b.writeVarInt(p.entityId);
                // Text longer than 512 characters makes writeUtf throw, so senders must shorten it
                // first.
                b.writeUtf(p.text, 512);
                b.writeVarInt(p.durationTicks);
                b.writeDouble(p.range);
                // writeEnum sends the constant's ordinal, so both sides need the same WallMode
                // constant order.
                b.writeEnum(p.wallMode);
                b.writeVarInt(p.priority);
            },
            b -> new SpeechPacket(
                    b.readVarInt(),
                    b.readUtf(512),
                    b.readVarInt(),
                    b.readDouble(),
                    b.readEnum(DialogueRule.WallMode.class),
                    b.readVarInt()
            )
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(SpeechPacket p, IPayloadContext c) {
        // enqueueWork runs ClientSpeech.accept on the main thread instead of the network thread.
        c.enqueueWork(() -> ClientSpeech.accept(p));
    }
}
