/*
 * Carries a list of rule ids from the client and deletes those rules on the server if the sender
 * may edit. The codec writes a capped count followed by each id, and decode rejects any count
 * outside 0 to MAX_IDS before reading ids. The handler runs its work on the server thread through
 * enqueueWork, checks permissions, deletes the rules, and answers the sender with a
 * SyncRulesPacket.
 */
package com.mivinor.blabbyworld.network;

import com.mivinor.blabbyworld.BlabbyConfig;
import com.mivinor.blabbyworld.BlabbyWorld;
import com.mivinor.blabbyworld.DialogueRules;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record DeleteRulesPacket(List<String> ids) implements CustomPacketPayload {
    public static final Type<DeleteRulesPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath(BlabbyWorld.MOD_ID, "delete_rules"));
    public static final StreamCodec<FriendlyByteBuf, DeleteRulesPacket> STREAM_CODEC = StreamCodec.ofMember(DeleteRulesPacket::encode, DeleteRulesPacket::decode);
    /**
     * Encode and decode share this cap, so a packet encoded here always passes decode's range
     * check.
     */
    private static final int MAX_IDS = 512;

    public static void encode(DeleteRulesPacket packet, FriendlyByteBuf buffer) {
        // A null list encodes as a single varint 0.
        List<String> ids = packet.ids == null ? List.of() : packet.ids;
        // Only the first MAX_IDS ids are sent; the count written matches.
        buffer.writeVarInt(Math.min(ids.size(), MAX_IDS));

        for (int index = 0; index < ids.size() && index < MAX_IDS; index++) {
            // Decode reads each id with the same 160-character limit.
            buffer.writeUtf(ids.get(index), 160);
        }
    }

    public static DeleteRulesPacket decode(FriendlyByteBuf buffer) {
        int size = buffer.readVarInt();
        // The count is checked before the list is allocated, so a count such as 600 fails without
        // reading any id.
        if (size < 0 || size > MAX_IDS) {
            throw new IllegalArgumentException("Invalid delete rule count");
        }

        List<String> ids = new ArrayList<>(size);
        for (int index = 0; index < size; index++) {
            ids.add(buffer.readUtf(160));
        }
        return new DeleteRulesPacket(ids);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(DeleteRulesPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            // A payload without a server-side player is dropped without a reply.
            if (!(context.player() instanceof ServerPlayer player)) {
                return;
            }
            if (!EditorPermissions.canEdit(player)) {
                EditorPermissions.sendDenied(player);
                return;
            }

            // The boolean result decides whether the reply carries the full rules JSON or an empty
            // string.
            boolean deleted = DialogueRules.deleteByIds(packet.ids);
            if (BlabbyConfig.DEBUG_LOGGING.get()) {
                BlabbyWorld.LOGGER.info("[editor] delete_rules player={} requested={} deleted={}",
                    player.getGameProfile().getName(), packet.ids == null ? 0 : packet.ids.size(), deleted);
            }
            // Reply with the updated rules only when something was removed.
            PacketDistributor.sendToPlayer(player,
                new SyncRulesPacket(deleted ? DialogueRules.json() : "", false, deleted));
        });
    }
}
