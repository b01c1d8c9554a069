// Stand-in for Minecraft 1.21.1's net.minecraft.network.RegistryFriendlyByteBuf (not the game): the buffer play payloads are written to.
package net.minecraft.network;

public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
}
