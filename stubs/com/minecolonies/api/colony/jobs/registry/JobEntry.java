// Stand-in for MineColonies' job registry entry (not MineColonies): a job id and its translation key.
package com.minecolonies.api.colony.jobs.registry;

import net.minecraft.resources.ResourceLocation;

public record JobEntry(ResourceLocation getKey, String getTranslationKey) {
}
