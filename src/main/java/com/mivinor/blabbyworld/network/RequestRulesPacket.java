/*
 * Carries a client's request for the dialogue rules and holds no data. The server handler runs on
 * the context's work queue and answers the sender with a SyncRulesPacket that holds
 * DialogueRules.json().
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

public record RequestRulesPacket() implements CustomPacketPayload {
    public static final Type<RequestRulesPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath(BlabbyWorld.MOD_ID, "request_rules"));
    /**
     * unit writes no bytes and decodes to this one shared instance, which works because the record
     * has no fields.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RequestRulesPacket> STREAM_CODEC = StreamCodec.unit(new RequestRulesPacket());

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(RequestRulesPacket packet, IPayloadContext context) {
        // Deferred to the main thread, so the permission check and the rules read don't run on the
        // network thread.
        context.enqueueWork(() -> {
            Player player = context.player();
            // Only editors (EditorPermissions.canEdit) get a reply; anyone else is silently ignored.
            if (player instanceof ServerPlayer sp && EditorPermissions.canEdit(sp)) {
                // true makes the client open the rules screen; the answer counts as succeeded.
                context.reply(new SyncRulesPacket(DialogueRules.json(), true, true));
            }
        });
    }
}
