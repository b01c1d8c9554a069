// Stand-in for Minecraft 1.21.1's net.minecraft.server.level.ServerLevel (not the game): the entities and players of a
// level; tick advances the day time, the weather timer and every entity.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final Map<Integer, Entity> entities = new LinkedHashMap<>();
    private final List<ServerPlayer> players = new ArrayList<>();
    private int weatherTime;

    // Stand-in host side: MinecraftServer.createLevel() makes one.
    public ServerLevel(MinecraftServer server) {
        super(false);
        this.server = server;
    }

    @Override public MinecraftServer getServer() { return server; }
    @Override public Entity getEntity(int id) { return entities.get(id); }
    public Iterable<Entity> getAllEntities() { return List.copyOf(entities.values()); }
    @Override public List<ServerPlayer> players() { return List.copyOf(players); }

    // The entity must have been made for this level; a removed entity or a UUID already present is refused.
    public boolean addFreshEntity(Entity entity) {
        if (entity.level() != this || entity.isRemoved() || entities.containsKey(entity.getId())
                || entities.values().stream().anyMatch(e -> e.getUUID().equals(entity.getUUID()))) return false;
        entities.put(entity.getId(), entity);
        return true;
    }

    public void addNewPlayer(ServerPlayer player) {
        if (addFreshEntity(player)) players.add(player);
    }

    @Override
    public void onEntityRemoved(Entity entity) {
        entities.remove(entity.getId());
        players.remove(entity);
    }

    public void setDayTime(long time) { dayTime = time; }

    // As /weather does: clearTime > 0 clears the sky; else rain (and thunder) as given, for weatherTime ticks when
    // above zero, or until changed.
    public void setWeatherParameters(int clearTime, int weatherTime, boolean isRaining, boolean isThundering) {
        raining = clearTime <= 0 && isRaining;
        thundering = clearTime <= 0 && isThundering;
        this.weatherTime = raining ? weatherTime : 0;
    }

    public void tick(BooleanSupplier hasTimeLeft) {
        dayTime++;
        if (weatherTime > 0 && --weatherTime == 0) raining = thundering = false;
        for (Entity entity : getAllEntities()) if (!entity.isRemoved()) entity.tick();
    }
}
