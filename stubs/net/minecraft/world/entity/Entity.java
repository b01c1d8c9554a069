// Stand-in for Minecraft 1.21.1's net.minecraft.world.entity.Entity (not the game): id from a counter, UUID, type,
// level, position (and last tick's, for getPosition(partial)), rotation, custom name, tags, NeoForge persistent data,
// removal and NBT saving.
package net.minecraft.world.entity;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.*;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();
    private final EntityType<?> type;
    private final Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    private UUID uuid = UUID.randomUUID();
    private Vec3 position = Vec3.ZERO;
    public double xo, yo, zo;
    private float yRot, xRot;
    private Component customName;
    private RemovalReason removalReason;
    private final Set<String> tags = new LinkedHashSet<>();
    private CompoundTag persistentData;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public UUID getUUID() { return uuid; }
    public void setUUID(UUID uuid) { this.uuid = uuid; }
    public EntityType<?> getType() { return type; }
    public Level level() { return level; }
    public MinecraftServer getServer() { return level().getServer(); }
    public DamageSources damageSources() { return level().damageSources(); }

    public void setPos(double x, double y, double z) { position = new Vec3(x, y, z); }
    public void setPos(Vec3 pos) { position = pos; }

    // Places the entity without interpolation from its old spot.
    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        xo = x; yo = y; zo = z;
        this.yRot = yRot;
        this.xRot = xRot;
    }

    public Vec3 position() { return position; }
    public final double getX() { return position().x; }
    public final double getY() { return position().y; }
    public final double getZ() { return position().z; }
    public BlockPos blockPosition() { return BlockPos.containing(getX(), getY(), getZ()); }
    public int getBlockX() { return blockPosition().getX(); }
    public int getBlockZ() { return blockPosition().getZ(); }

    public Vec3 getPosition(float partialTick) {
        return new Vec3(xo + (getX() - xo) * partialTick, yo + (getY() - yo) * partialTick, zo + (getZ() - zo) * partialTick);
    }

    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }
    public float getBbWidth() { return type.getWidth(); }
    public float getBbHeight() { return type.getHeight(); }
    public float getEyeHeight() { return type.getEyeHeight(); }
    public double getEyeY() { return getY() + getEyeHeight(); }
    public Vec3 getEyePosition() { return position().add(0, getEyeHeight(), 0); }
    public Vec3 getEyePosition(float partialTick) { return getPosition(partialTick).add(0, getEyeHeight(), 0); }
    public double distanceToSqr(Vec3 pos) { return position().distanceToSqr(pos); }
    public double distanceToSqr(Entity other) { return distanceToSqr(other.position()); }
    public float distanceTo(Entity other) { return (float) Math.sqrt(distanceToSqr(other)); }

    public boolean isAlive() { return !isRemoved(); }
    public boolean isRemoved() { return removalReason != null; }

    public void remove(RemovalReason reason) {
        if (removalReason != null) return;
        removalReason = reason;
        level().onEntityRemoved(this);
    }

    public void kill() { remove(RemovalReason.KILLED); }

    // Plain entities take no damage.
    public boolean hurt(DamageSource source, float amount) { return false; }

    public boolean hasPermissions(int level) { return false; }

    /**
     * Only last tick's position is kept; the game's tick also runs baseTick, with its fire, fluid,
     * portal and air updates.
     */
    public void tick() {
        xo = getX(); yo = getY(); zo = getZ();
    }

    public Component getCustomName() { return customName; }
    public void setCustomName(Component name) { customName = name; }
    public boolean hasCustomName() { return customName != null; }
    public Component getName() { return customName != null ? customName : type.getDescription(); }
    public boolean addTag(String tag) { return tags.size() < 1024 && tags.add(tag); }

    // NeoForge's per-entity data, saved under "NeoForgeData".
    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    /**
     * Saves only Pos, UUID, CustomName, Tags and NeoForgeData before the subclass data; the game
     * also writes motion, rotation, fire, air and other fields.
     */
    public CompoundTag saveWithoutId(CompoundTag tag) {
        ListTag pos = new ListTag();
        for (double d : new double[] {getX(), getY(), getZ()}) pos.add(DoubleTag.valueOf(d));
        tag.put("Pos", pos);
        tag.putUUID("UUID", uuid);
        // A plain name is stored as a JSON string, as the game stores text.
        if (customName != null) tag.putString("CustomName", new com.google.gson.Gson().toJson(customName.getString()));
        if (!tags.isEmpty()) {
            ListTag list = new ListTag();
            for (String t : tags) list.add(StringTag.valueOf(t));
            tag.put("Tags", list);
        }
        if (persistentData != null) tag.put("NeoForgeData", persistentData.copy());
        addAdditionalSaveData(tag);
        return tag;
    }

    protected void addAdditionalSaveData(CompoundTag tag) {
    }

    public enum RemovalReason { KILLED, DISCARDED }
}
