// Stand-in for Minecraft 1.21.1's net.minecraft.network.chat.Component (not the game): literal or translatable text with siblings.
package net.minecraft.network.chat;

import com.mojang.brigadier.Message;

import java.util.List;

/**
 * Builds literal text, never null, or a translation key, whose arguments are copied into a new
 * array.
 */
public interface Component extends Message, FormattedText {
    @Override
    String getString();

    List<Component> getSiblings();

    static MutableComponent literal(String text) { return new MutableComponent(java.util.Objects.requireNonNull(text), null); }
    static MutableComponent translatable(String key) { return new MutableComponent(null, key); }
    static MutableComponent translatable(String key, Object... args) { return new MutableComponent(null, key, args.clone()); }
    static MutableComponent empty() { return literal(""); }
}
