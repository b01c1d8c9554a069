package com.mivinor.blabbyworld.network;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Editor handlers call canEdit before changing rules and sendDenied when it fails.
 */
final class EditorPermissions {
    private EditorPermissions() {}

    static boolean canEdit(ServerPlayer player) {
        // Permission level 2 or higher may edit.
        if (player.m_20310_(2)) {
            return true;
        }
        // Otherwise only the owner of the integrated server may edit.
        MinecraftServer server = player.m_20194_();
        // With no server, editing is refused.
        return server != null && server.m_7779_(player.m_36316_());
    }

    static void sendDenied(ServerPlayer player) {
        player.m_213846_(Component.m_237115_("screen.blabby_world.permission_denied"));
    }
}
