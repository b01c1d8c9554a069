// Stand-in for Minecraft 1.21.1's net.minecraft.world.entity.animal.IronGolem (not the game): type, health and attack damage.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

public class IronGolem extends PathfinderMob {
    public IronGolem(EntityType<? extends IronGolem> type, Level level) {
        super(type, level);
        setMaxHealth(100F);
        setAttackDamage(7.5F);
    }
}
