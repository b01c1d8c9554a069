// Stand-in for Minecraft 1.21.1's net.minecraft.world.entity.monster.Creeper (not the game): type and health only.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

public class Creeper extends PathfinderMob {
    public Creeper(EntityType<? extends Creeper> type, Level level) {
        super(type, level);
        setMaxHealth(20F);
    }
}
