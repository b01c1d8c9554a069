// Stand-in for Minecraft 1.21.1's net.minecraft.network.codec.StreamMemberEncoder (not the game): a value's own write method.
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamMemberEncoder<O, T> {
    void encode(T value, O buffer);
}
