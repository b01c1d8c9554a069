/*
 * Carries rules text from a client editor to the server, where DialogueRules.write stores it. The
 * handler answers with a SyncRulesPacket whose openScreen is false and whose saveSucceeded is the
 * result of the write.
 */
package com.mivinor.blabbyworld.network;

import com.mivinor.blabbyworld.BlabbyWorld;
import com.mivinor.blabbyworld.DialogueRules;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SaveRulesPacket(String json) implements CustomPacketPayload {
    public static final Type<SaveRulesPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath(BlabbyWorld.MOD_ID, "save_rules"));
    /**
     * Caps the text at 262,144 characters for both encoding and decoding, the same limit
     * SyncRulesPacket uses, so a reply can carry text of the same size.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SaveRulesPacket> STREAM_CODEC = StreamCodec.of(
            (buf, packet) -> buf.writeUtf(packet.json, 262_144),
            buf -> new SaveRulesPacket(buf.readUtf(262_144)));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(SaveRulesPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            Player player = context.player();
            // Permission is checked before writing. Every editor's save is answered: the rules after
            // a write, an empty text and false when the write is refused. Anyone else is told so.
            if (player instanceof ServerPlayer sp) {
                if (!EditorPermissions.canEdit(sp)) {
                    EditorPermissions.sendDenied(sp);
                    return;
                }
                // json() is read after the write, so the reply carries the rules as stored rather
                // than the text that was sent.
                boolean saved = DialogueRules.write(packet.json);
                context.reply(new SyncRulesPacket(saved ? DialogueRules.json() : "", false, saved));
            }
        });
    }
}
