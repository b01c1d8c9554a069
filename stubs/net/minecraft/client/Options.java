// Stand-in for Minecraft 1.21.1's net.minecraft.client.Options (not the game): only the list of key mappings shown in the controls screen.
package net.minecraft.client;

public class Options {
    public KeyMapping[] keyMappings = new KeyMapping[0];
}
