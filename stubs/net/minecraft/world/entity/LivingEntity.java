// Stand-in for Minecraft 1.21.1's net.minecraft.world.entity.LivingEntity (not the game): health, damage through
// NeoForge's LivingDamageEvent.Pre/Post, death through LivingDeathEvent, the 20-tick death timer and line of sight
// against the level's solid blocks.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

public abstract class LivingEntity extends Entity {
    private float maxHealth = 20.0F;
    private float health = 20.0F;
    protected boolean dead;
    public int deathTime;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
    }

    public float getHealth() { return health; }
    public void setHealth(float value) { health = Math.max(0.0F, Math.min(value, maxHealth)); }
    public float getMaxHealth() { return maxHealth; }

    // Stand-in for the max-health attribute; a full entity stays full.
    public void setMaxHealth(float value) {
        health = health >= maxHealth ? value : Math.min(health, value);
        maxHealth = value;
    }

    public boolean isDeadOrDying() { return health <= 0.0F; }
    @Override public boolean isAlive() { return !isRemoved() && health > 0.0F; }

    // Server side, alive only. LivingDamageEvent.Pre may change the damage; at zero or less nothing lands (no health
    // lost, no Post). Health reaching zero calls die(source).
    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (level().isClientSide() || isRemoved() || isDeadOrDying()) return false;
        float damage = NeoForge.EVENT_BUS.post(new LivingDamageEvent.Pre(this, source, amount)).getNewDamage();
        if (!(damage > 0.0F)) return false;
        setHealth(health - damage);
        NeoForge.EVENT_BUS.post(new LivingDamageEvent.Post(this, source, amount, damage));
        if (isDeadOrDying()) die(source);
        return true;
    }

    // A cancelled LivingDeathEvent stops the death (its listener is expected to give health back).
    public void die(DamageSource source) {
        if (isRemoved() || dead || NeoForge.EVENT_BUS.post(new LivingDeathEvent(this, source)).isCanceled()) return;
        dead = true;
    }

    @Override
    public void kill() {
        hurt(damageSources().genericKill(), Float.MAX_VALUE);
    }

    // The body stays 20 ticks, then leaves the level.
    @Override
    public void tick() {
        super.tick();
        if (isDeadOrDying() && !isRemoved() && ++deathTime >= 20 && !level().isClientSide()) remove(RemovalReason.KILLED);
    }

    // Traces from eye to eye (at most 128 blocks) through the level's solid blocks.
    public boolean hasLineOfSight(Entity target) {
        if (!level().sameWorld(target.level())) return false;
        Vec3 from = getEyePosition();
        Vec3 to = target instanceof LivingEntity ? target.getEyePosition() : target.position().add(0, target.getBbHeight() / 2.0, 0);
        double length = from.distanceTo(to);
        if (length > 128.0) return false;
        int steps = (int) Math.ceil(length / 0.05);
        for (int i = 0; i <= steps; i++) {
            double t = steps == 0 ? 0 : (double) i / steps;
            if (level().isSolid(BlockPos.containing(from.x + (to.x - from.x) * t, from.y + (to.y - from.y) * t, from.z + (to.z - from.z) * t))) return false;
        }
        return true;
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putFloat("Health", health);
        tag.putShort("DeathTime", (short) deathTime);
    }
}
