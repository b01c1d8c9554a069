// Stand-in for Minecraft 1.21.1's net.minecraft.server.MinecraftServer (not the game): levels, an optional single-player
// owner, commands, start (RegisterCommandsEvent then ServerStartedEvent on NeoForge.EVENT_BUS) and tickServer
// (ServerTickEvent.Pre, every level, ServerTickEvent.Post).
package net.minecraft.server;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public class MinecraftServer {
    private final GameProfile singleplayerProfile;
    private final List<ServerLevel> levels = new ArrayList<>();
    private final Commands commands = new Commands();

    // Stand-in host side: owner is the single-player owner, or null for a dedicated server.
    public MinecraftServer(GameProfile owner) {
        this.singleplayerProfile = owner;
    }

    // Stand-in host side: the first level made is the overworld.
    public ServerLevel createLevel() {
        ServerLevel level = new ServerLevel(this);
        levels.add(level);
        return level;
    }

    public ServerLevel overworld() { return levels.get(0); }
    public Iterable<ServerLevel> getAllLevels() { return List.copyOf(levels); }
    public boolean isSingleplayer() { return singleplayerProfile != null; }

    public boolean isSingleplayerOwner(GameProfile profile) {
        return singleplayerProfile != null && profile != null && singleplayerProfile.getName().equalsIgnoreCase(profile.getName());
    }

    public Commands getCommands() { return commands; }
    // The console: permission level 4, no player.
    public CommandSourceStack createCommandSourceStack() { return new CommandSourceStack(this, 4, null); }

    // Stand-in host side.
    public void start() {
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.getDispatcher()));
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(this));
    }

    public void tickServer(BooleanSupplier hasTimeLeft) {
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(hasTimeLeft, this));
        for (ServerLevel level : levels) level.tick(hasTimeLeft);
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(hasTimeLeft, this));
    }
}
