// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.Level (not the game): side, day time, weather, biomes by
// column, solid blocks (set by the host; there are no block states) and damage sources.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;

public abstract class Level {
    public final boolean isClientSide;
    protected long dayTime;
    protected boolean raining, thundering;
    private final Set<BlockPos> solid = new HashSet<>();
    private final Map<Long, Holder<Biome>> biomes = new HashMap<>();
    private Holder<Biome> defaultBiome = Holder.direct(new Biome(0.8F, true));
    private final DamageSources damageSources = new DamageSources();

    protected Level(boolean isClientSide) {
        this.isClientSide = isClientSide;
    }

    public boolean isClientSide() { return isClientSide; }
    public abstract Entity getEntity(int id);
    public abstract List<? extends Player> players();
    public MinecraftServer getServer() { return null; }
    public DamageSources damageSources() { return damageSources; }
    public long getDayTime() { return dayTime; }
    // Day is the first half of the 24000-tick day; a thunderstorm darkens the sky to night.
    public boolean isDay() { return Math.floorMod(getDayTime(), 24000L) < 12000 && !isThundering(); }
    public boolean isRaining() { return raining; }
    public boolean isThundering() { return raining && thundering; }
    public Holder<Biome> getBiome(BlockPos pos) { return biomes.getOrDefault(column(pos.getX(), pos.getZ()), defaultBiome); }
    // Stand-in host side: the biome of one x/z column, or of every column not set (plains-like at first).
    public void setBiome(int x, int z, Biome biome) { biomes.put(column(x, z), Holder.direct(biome)); }
    public void setDefaultBiome(Biome biome) { defaultBiome = Holder.direct(biome); }

    // Stand-in host side: walls. A solid block stops line of sight.
    public void setSolid(BlockPos pos, boolean isSolid) {
        if (isSolid) solid.add(pos);
        else solid.remove(pos);
    }

    public boolean isSolid(BlockPos pos) { return solid.contains(pos); }
    // Whether two levels are the same world (a client level shows its server level).
    public boolean sameWorld(Level other) { return other != null && world() == other.world(); }
    protected Level world() { return this; }
    public void onEntityRemoved(Entity entity) { }
    private static long column(int x, int z) { return ((long) x << 32) ^ (z & 0xFFFFFFFFL); }
}
