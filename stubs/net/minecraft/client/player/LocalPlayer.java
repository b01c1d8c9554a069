// Stand-in for Minecraft 1.21.1's net.minecraft.client.player.LocalPlayer (not the game): the client's player,
// mirroring its ServerPlayer (same id, UUID, profile, position, rotation and permission level).
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public class LocalPlayer extends Player {
    private final ServerPlayer serverPlayer;

    // Stand-in host side (NetworkRegistry.connect makes one).
    public LocalPlayer(ClientLevel level, ServerPlayer serverPlayer) {
        super(level, serverPlayer.blockPosition(), serverPlayer.getYRot(), serverPlayer.getGameProfile());
        this.serverPlayer = serverPlayer;
        setId(serverPlayer.getId());
        level.addPlayer(this);
    }

    @Override public Vec3 position() { return serverPlayer.position(); }
    @Override public Vec3 getPosition(float partialTick) { return serverPlayer.getPosition(partialTick); }
    @Override public float getYRot() { return serverPlayer.getYRot(); }
    @Override public float getXRot() { return serverPlayer.getXRot(); }
    @Override public boolean hasPermissions(int level) { return serverPlayer.hasPermissions(level); }
    @Override public boolean isAlive() { return serverPlayer.isAlive(); }
}
