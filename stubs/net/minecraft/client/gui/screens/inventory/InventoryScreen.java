// Stand-in for Minecraft 1.21.1's net.minecraft.client.gui.screens.inventory.InventoryScreen (not the game): only the static entity preview, which records an "entity" box where the entity would stand.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public class InventoryScreen {
    /** Would draw the entity with its feet at (x, y), scale pixels a block; records its box instead. */
    public static void renderEntityInInventory(GuiGraphics guiGraphics, float x, float y, float scale, Vector3f translate,
                                               Quaternionf pose, Quaternionf cameraOrientation, LivingEntity entity) {
        float halfWidth = entity.getBbWidth() * scale / 2.0F;
        guiGraphics.recordBox("entity", x - halfWidth, y - entity.getBbHeight() * scale, x + halfWidth, y, 0xFFFFFFFF);
    }
}
