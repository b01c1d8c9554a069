/*
 * Draws a short highlight over a clicked rectangle: start records the bounds and the time, and
 * each render call fades a fill and a brighter bottom edge over 180 ms. Until start has been
 * called, the startedAt sentinel makes age negative, so nothing is drawn.
 */
package com.mivinor.blabbyworld.client;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;

final class ClickFeedback {
    private static final long DURATION_MS = 180L;

    private int x;
    private int y;
    private int width;

    private int height;

    private long startedAt = Long.MIN_VALUE;

    void start(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.startedAt = Util.getMillis();
    }

    void render(GuiGraphics graphics) {
        long age = Util.getMillis() - startedAt;
        if (age < 0 || age >= DURATION_MS || width <= 0 || height <= 0) {
            return;
        }
        // Alpha falls linearly from 150, so at 90 ms the progress is 0.5 and alpha is 75. The fill
        // is inset by one pixel only during the first 42% of the animation.
        float progress = age / (float) DURATION_MS;
        int alpha = Math.max(0, Math.min(255, (int) (150.0F * (1.0F - progress))));
        int fill = (alpha << 24) | 0xD6B56F;
        int edge = (Math.min(255, alpha + 55) << 24) | 0xFFE9B0;
        int inset = progress < 0.42F ? 1 : 0;
        graphics.fill(x + inset, y + inset, x + width - inset, y + height - inset, fill);
        graphics.fill(x, y + height - 2, x + width, y + height, edge);
    }
}
