// Stand-in for Minecraft 1.21.1's net.minecraft.client.Camera (not the game): a first-person camera at an entity's eyes, with its position and facing as a quaternion.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

public class Camera {
    private Vec3 position = Vec3.ZERO;
    private final Quaternionf rotation = new Quaternionf();
    private float xRot;
    private float yRot;
    private Entity entity;

    /** Stand-in for the game's setup(level, entity, detached, mirrored, partialTick): first person at the entity's eyes. */
    void setup(Entity entity, float partialTick) {
        this.entity = entity;
        this.position = entity.getEyePosition(partialTick);
        this.yRot = entity.getYRot();
        this.xRot = entity.getXRot();
        // Facing the way the entity looks; text drawn with this rotation faces the camera.
        rotation.rotationYXZ((float) Math.PI - (float) Math.toRadians(yRot), (float) -Math.toRadians(xRot), 0.0F);
    }

    public Vec3 getPosition() { return position; }
    public Quaternionf rotation() { return rotation; }
    public float getXRot() { return xRot; }
    public float getYRot() { return yRot; }
    public Entity getEntity() { return entity; }
    public boolean isInitialized() { return entity != null; }
}
