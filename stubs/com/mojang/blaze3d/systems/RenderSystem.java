// Stand-in for Minecraft 1.21.1's com.mojang.blaze3d.systems.RenderSystem (not the game): there is no GL, so state calls do nothing.
package com.mojang.blaze3d.systems;

public class RenderSystem {
    public static void disableDepthTest() { }
    public static void enableDepthTest() { }
}
