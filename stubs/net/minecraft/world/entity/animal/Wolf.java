// Stand-in for Minecraft 1.21.1's net.minecraft.world.entity.animal.Wolf (not the game): type, health and attack damage.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

public class Wolf extends PathfinderMob {
    public Wolf(EntityType<? extends Wolf> type, Level level) {
        super(type, level);
        setMaxHealth(8F);
        setAttackDamage(4.0F);
    }
}
