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
        if (player.hasPermissions(2)) {
            return true;
        }
        // Otherwise only the owner of the integrated server may edit.
        MinecraftServer server = player.getServer();
        // With no server, editing is refused.
        return server != null && server.isSingleplayerOwner(player.getGameProfile());
    }

    static void sendDenied(ServerPlayer player) {
        player.sendSystemMessage(Component.translatable("screen.blabby_world.permission_denied"));
    }
}
