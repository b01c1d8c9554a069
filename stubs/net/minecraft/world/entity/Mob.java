// Stand-in for Minecraft 1.21.1's net.minecraft.world.entity.Mob (not the game): target, navigation, look control,
// ambient sound (counted; nothing plays) and a melee hit with a mob-attack damage source.
package net.minecraft.world.entity;

import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;

public abstract class Mob extends LivingEntity {
    protected final PathNavigation navigation;
    protected final LookControl lookControl;
    private LivingEntity target;
    private float attackDamage = 2.0F;
    private int ambientSoundPlays;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        navigation = new PathNavigation(this, level);
        lookControl = new LookControl(this);
    }

    public LivingEntity getTarget() { return target; }
    public void setTarget(LivingEntity target) { this.target = target; }
    public PathNavigation getNavigation() { return navigation; }
    public LookControl getLookControl() { return lookControl; }
    public int getMaxHeadXRot() { return 40; }
    public void playAmbientSound() { ambientSoundPlays++; }
    // Stand-in: how many times playAmbientSound() ran.
    public int getAmbientSoundPlays() { return ambientSoundPlays; }
    // Stand-in for the attack-damage attribute.
    public void setAttackDamage(float damage) { attackDamage = damage; }

    public boolean doHurtTarget(Entity target) {
        return target.hurt(damageSources().mobAttack(this), attackDamage);
    }

    @Override
    public void tick() {
        super.tick();
        if (isAlive()) lookControl.tick();
    }
}
