// Stand-in for Minecraft 1.21.1's net.minecraft.client.gui.narration.NarratableEntry (not the game): marks a widget the narrator could read; the stand-in has no narrator.
package net.minecraft.client.gui.narration;

public interface NarratableEntry {
}
