// Stand-in for Minecraft 1.21.1's net.minecraft.client.multiplayer.ClientLevel (not the game): the client's view of a
// server level in this one-JVM stand-in: entities, time, weather, biomes and blocks are read from that level, with
// the client's LocalPlayer in place of its ServerPlayer.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;

public class ClientLevel extends Level {
    private final ServerLevel shown;
    private final List<LocalPlayer> players = new ArrayList<>();

    // Stand-in host side (NetworkRegistry.connect makes one).
    public ClientLevel(ServerLevel shown) {
        super(true);
        this.shown = shown;
    }

    public void addPlayer(LocalPlayer player) { players.add(player); }

    @Override
    public Entity getEntity(int id) {
        for (LocalPlayer player : players) if (player.getId() == id) return player;
        return shown.getEntity(id);
    }

    @Override public List<LocalPlayer> players() { return players; }
    @Override public long getDayTime() { return shown.getDayTime(); }
    @Override public boolean isRaining() { return shown.isRaining(); }
    @Override public boolean isThundering() { return shown.isThundering(); }
    @Override public Holder<Biome> getBiome(BlockPos pos) { return shown.getBiome(pos); }
    @Override public boolean isSolid(BlockPos pos) { return shown.isSolid(pos); }
    @Override protected Level world() { return shown; }
}
