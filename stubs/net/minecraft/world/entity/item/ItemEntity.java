// Stand-in for Minecraft 1.21.1's net.minecraft.world.entity.item.ItemEntity (not the game): a non-living entity.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }
}
