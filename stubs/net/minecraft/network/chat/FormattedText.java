// Stand-in for Minecraft 1.21.1's net.minecraft.network.chat.FormattedText (not the game): text read as a plain string.
package net.minecraft.network.chat;

public interface FormattedText {
    String getString();
}
