// Stand-in for Minecraft 1.21.1's net.minecraft.world.entity.animal.Pig (not the game): type and health only.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

public class Pig extends PathfinderMob {
    public Pig(EntityType<? extends Pig> type, Level level) {
        super(type, level);
        setMaxHealth(10F);
    }
}
