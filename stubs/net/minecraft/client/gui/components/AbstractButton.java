// Stand-in for Minecraft 1.21.1's net.minecraft.client.gui.components.AbstractButton (not the game): a widget pressed by a left click or, when focused, by Enter or Space; renders as a fill with its message centred.
package net.minecraft.client.gui.components;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public abstract class AbstractButton extends AbstractWidget {
    public AbstractButton(int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public abstract void onPress();

    @Override
    public void onClick(double mouseX, double mouseY) { onPress(); }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!active || !visible) return false;
        if (keyCode == InputConstants.KEY_RETURN || keyCode == InputConstants.KEY_SPACE || keyCode == InputConstants.KEY_NUMPADENTER) {
            onPress();
            return true;
        }
        return false;
    }

    @Override
    protected void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        int body = !active ? 0xFF2A2A2A : isHovered() || isFocused() ? 0xFF7A7A7A : 0xFF5A5A5A;
        guiGraphics.fill(getX(), getY(), getRight(), getBottom(), body);
        Font font = Minecraft.getInstance().font;
        int color = active ? 0xFFFFFFFF : 0xFFA0A0A0;
        int textY = (getY() + getBottom() - font.lineHeight) / 2 + 1;
        if (font.width(getMessage()) <= width - 4) {
            guiGraphics.drawCenteredString(font, getMessage(), getX() + width / 2, textY, color);
        } else {
            // Too long: the game scrolls the text inside the button; the stand-in shows its start, clipped.
            guiGraphics.enableScissor(getX() + 2, getY(), getRight() - 2, getBottom());
            guiGraphics.drawString(font, getMessage(), getX() + 2, textY, color);
            guiGraphics.disableScissor();
        }
    }
}
