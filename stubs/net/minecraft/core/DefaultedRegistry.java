// Stand-in for Minecraft 1.21.1's net.minecraft.core.DefaultedRegistry (not the game): a registry that answers
// unknown ids with its default value and unknown values with the default key.
package net.minecraft.core;

import net.minecraft.resources.ResourceLocation;

public interface DefaultedRegistry<T> extends Registry<T> {
    ResourceLocation getDefaultKey();
}
