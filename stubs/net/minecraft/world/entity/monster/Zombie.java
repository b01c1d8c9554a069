// Stand-in for Minecraft 1.21.1's net.minecraft.world.entity.monster.Zombie (not the game): type, health and attack damage.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

public class Zombie extends PathfinderMob {
    public Zombie(EntityType<? extends Zombie> type, Level level) {
        super(type, level);
        setMaxHealth(20F);
        setAttackDamage(3.0F);
    }
}
