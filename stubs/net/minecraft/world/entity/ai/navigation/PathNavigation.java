// Stand-in for Minecraft 1.21.1's net.minecraft.world.entity.ai.navigation.PathNavigation (not the game): no path
// finding or movement; it keeps the wanted destination until stop().
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class PathNavigation {
    protected final Mob mob;
    private BlockPos destination;

    public PathNavigation(Mob mob, Level level) {
        this.mob = mob;
    }

    public boolean moveTo(double x, double y, double z, double speed) {
        destination = BlockPos.containing(x, y, z);
        return true;
    }

    public boolean moveTo(Entity entity, double speed) { return moveTo(entity.getX(), entity.getY(), entity.getZ(), speed); }
    public void stop() { destination = null; }
    public boolean isDone() { return destination == null; }
    public boolean isInProgress() { return destination != null; }
    public BlockPos getTargetPos() { return destination; }
}
