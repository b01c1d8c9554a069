// Stand-in for Minecraft 1.21.1's com.mojang.blaze3d.platform.Window (not the game): no real window, only its size in pixels and the GUI scale.
package com.mojang.blaze3d.platform;

public final class Window {
    private int width;
    private int height;
    private double guiScale = 2.0;

    public Window(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public double getGuiScale() { return guiScale; }
    public void setGuiScale(double scale) { this.guiScale = scale; }
    public int getGuiScaledWidth() { return (int) Math.ceil(width / guiScale); }
    public int getGuiScaledHeight() { return (int) Math.ceil(height / guiScale); }

    /** Sets the window size in pixels; Minecraft.resizeDisplay() then passes it on to the screen. */
    public void setWindowed(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
