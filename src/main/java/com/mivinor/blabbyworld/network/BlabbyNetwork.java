/*
 * Registers the mod's five custom payloads with NeoForge under payload version "1": two sent from
 * server to client (speech and rules sync) and three sent from client to server (rules request,
 * save and delete). Each registration ties a payload type and its codec to the static handle
 * method of the same record.
 */
package com.mivinor.blabbyworld.network;

import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class BlabbyNetwork {
    private BlabbyNetwork() {
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar r = event.registrar("1");
        // playToClient handlers run on the receiving client, while playToServer handlers run on
        // the server for the sending player.
        r.playToClient(SpeechPacket.TYPE, SpeechPacket.STREAM_CODEC,
                (payload, context) -> SpeechPacket.handle(payload, context));
        r.playToClient(SyncRulesPacket.TYPE, SyncRulesPacket.STREAM_CODEC,
                (payload, context) -> SyncRulesPacket.handle(payload, context));
        r.playToServer(RequestRulesPacket.TYPE, RequestRulesPacket.STREAM_CODEC,
                (payload, context) -> RequestRulesPacket.handle(payload, context));
        r.playToServer(SaveRulesPacket.TYPE, SaveRulesPacket.STREAM_CODEC,
                (payload, context) -> SaveRulesPacket.handle(payload, context));
        r.playToServer(DeleteRulesPacket.TYPE, DeleteRulesPacket.STREAM_CODEC,
                (payload, context) -> DeleteRulesPacket.handle(payload, context));
    }
}
