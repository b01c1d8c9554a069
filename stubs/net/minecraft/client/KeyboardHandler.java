// Stand-in for Minecraft 1.21.1's net.minecraft.client.KeyboardHandler (not the game): only the clipboard, kept in memory.
package net.minecraft.client;

public class KeyboardHandler {
    private String clipboard = "";

    public String getClipboard() { return clipboard; }

    public void setClipboard(String text) { clipboard = text == null ? "" : text; }
}
