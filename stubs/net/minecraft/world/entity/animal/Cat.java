// Stand-in for Minecraft 1.21.1's net.minecraft.world.entity.animal.Cat (not the game): type and health only.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

public class Cat extends PathfinderMob {
    public Cat(EntityType<? extends Cat> type, Level level) {
        super(type, level);
        setMaxHealth(10F);
    }
}
