// Stand-in for MineColonies' com.minecolonies.api.colony.jobs.registry.IJobRegistry (not MineColonies): the job
// catalogue, holding minecolonies:builder, farmer, fisherman, lumberjack and miner.
package com.minecolonies.api.colony.jobs.registry;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

public interface IJobRegistry {
    List<JobEntry> JOBS = List.of("builder", "farmer", "fisherman", "lumberjack", "miner").stream()
            .map(p -> new JobEntry(ResourceLocation.fromNamespaceAndPath("minecolonies", p), "com.minecolonies.job." + p)).toList();

    static IJobRegistry getInstance() {
        return () -> JOBS;
    }

    List<JobEntry> getValues();
}
