// Stand-in for Minecraft 1.21.1's net.minecraft.world.entity.ai.control.LookControl (not the game): a look point (and
// entity) wanted for two ticks of the mob after each setLookAt; no head turns.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

public class LookControl {
    protected final Mob mob;
    protected double wantedX, wantedY, wantedZ;
    protected int lookAtCooldown;
    private Entity wantedEntity;

    public LookControl(Mob mob) {
        this.mob = mob;
    }

    public void setLookAt(Entity entity, float yMaxRotSpeed, float xMaxRotAngle) {
        setLookAt(entity.getX(), entity instanceof LivingEntity ? entity.getEyeY() : entity.getY() + entity.getBbHeight() / 2.0, entity.getZ(), yMaxRotSpeed, xMaxRotAngle);
        wantedEntity = entity;
    }

    public void setLookAt(double x, double y, double z, float yMaxRotSpeed, float xMaxRotAngle) {
        wantedX = x;
        wantedY = y;
        wantedZ = z;
        wantedEntity = null;
        lookAtCooldown = 2;
    }

    public void tick() {
        if (lookAtCooldown > 0) lookAtCooldown--;
    }

    // Stand-in: the entity of the last setLookAt while it is still wanted, else null.
    public Entity getWantedEntity() { return lookAtCooldown > 0 ? wantedEntity : null; }
}
