// Stand-in for MineColonies' com.minecolonies.api.colony.jobs.IJob (not MineColonies): a citizen's job.
package com.minecolonies.api.colony.jobs;

import com.minecolonies.api.colony.jobs.registry.JobEntry;

public interface IJob {
    JobEntry getJobRegistryEntry();
}
