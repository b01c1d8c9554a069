// Stand-in for NeoForge 21.1's net.neoforged.neoforge.event.entity.living.LivingDamageEvent (not NeoForge): Pre comes
// before health is lost and may change the damage (zero or less: nothing lands); Post after the damage landed.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

public abstract class LivingDamageEvent extends LivingEvent {
    private final DamageSource source;
    private final float originalDamage;
    protected float newDamage;

    protected LivingDamageEvent(LivingEntity entity, DamageSource source, float originalDamage, float newDamage) {
        super(entity);
        this.source = source;
        this.originalDamage = originalDamage;
        this.newDamage = newDamage;
    }

    public DamageSource getSource() { return source; }
    public float getOriginalDamage() { return originalDamage; }
    public float getNewDamage() { return newDamage; }

    public static class Pre extends LivingDamageEvent {
        public Pre(LivingEntity entity, DamageSource source, float damage) { super(entity, source, damage, damage); }
        public void setNewDamage(float damage) { newDamage = damage; }
    }

    public static class Post extends LivingDamageEvent {
        public Post(LivingEntity entity, DamageSource source, float originalDamage, float newDamage) { super(entity, source, originalDamage, newDamage); }
    }
}
