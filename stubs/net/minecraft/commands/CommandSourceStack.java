// Stand-in for Minecraft 1.21.1's net.minecraft.commands.CommandSourceStack (not the game): who runs a command (a
// permission level, maybe a player); its messages are kept for reading and passed on to its player.
package net.minecraft.commands;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class CommandSourceStack {
    private final MinecraftServer server;
    private final int permissionLevel;
    private final ServerPlayer player;
    private final List<Component> successes = new ArrayList<>(), failures = new ArrayList<>();

    // Stand-in host side: player may be null (the console).
    public CommandSourceStack(MinecraftServer server, int permissionLevel, ServerPlayer player) {
        this.server = server;
        this.permissionLevel = permissionLevel;
        this.player = player;
    }

    public boolean hasPermission(int level) { return permissionLevel >= level; }
    public MinecraftServer getServer() { return server; }
    public ServerPlayer getPlayer() { return player; }

    public void sendSuccess(Supplier<Component> message, boolean allowLogging) {
        Component text = message.get();
        successes.add(text);
        if (player != null) player.sendSystemMessage(text);
    }

    public void sendFailure(Component message) {
        failures.add(message);
        if (player != null) player.sendSystemMessage(message);
    }

    // Stand-in: what sendSuccess and sendFailure received, oldest first.
    public List<Component> getSuccessMessages() { return successes; }
    public List<Component> getFailureMessages() { return failures; }
}
