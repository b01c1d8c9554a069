// Stand-in for Minecraft 1.21.1's net.minecraft.network.codec.StreamEncoder (not the game): writes a value to a buffer.
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamEncoder<O, T> {
    void encode(O buffer, T value);
}
