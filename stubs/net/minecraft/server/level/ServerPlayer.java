// Stand-in for Minecraft 1.21.1's net.minecraft.server.level.ServerPlayer (not the game): a player on the server, with
// a permission level set by the host and the system messages it was sent (kept for reading).
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    public final MinecraftServer server;
    private int permissionLevel;
    private final List<Component> systemMessages = new ArrayList<>();

    // Stand-in host side: then level.addNewPlayer(player).
    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, BlockPos.ZERO, 0.0F, profile);
        this.server = server;
    }

    @Override public MinecraftServer getServer() { return server; }
    public ServerLevel serverLevel() { return (ServerLevel) level(); }
    // Stand-in for the server's operator list: 0 (none) to 4.
    public void setPermissionLevel(int level) { permissionLevel = level; }
    public int getPermissionLevel() { return permissionLevel; }
    @Override public boolean hasPermissions(int level) { return permissionLevel >= level; }
    public void sendSystemMessage(Component message) { systemMessages.add(message); }
    // Stand-in: every message sent to this player, oldest first.
    public List<Component> getSystemMessages() { return systemMessages; }
    public CommandSourceStack createCommandSourceStack() { return new CommandSourceStack(server, permissionLevel, this); }
}
