// Stand-in for MineColonies' com.minecolonies.api.entity.citizen.AbstractEntityCitizen (not MineColonies): a colony
// citizen with a job handler (its job) and a client data view (whether its status icon shows).
package com.minecolonies.api.entity.citizen;

import com.minecolonies.api.colony.jobs.IJob;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

public abstract class AbstractEntityCitizen extends PathfinderMob {
    private final JobHandler jobHandler = new JobHandler();
    private final DataView dataView = new DataView();

    protected AbstractEntityCitizen(EntityType<? extends AbstractEntityCitizen> type, Level level) {
        super(type, level);
    }

    public JobHandler getCitizenJobHandler() { return jobHandler; }
    public DataView getCitizenDataView() { return dataView; }

    public static class JobHandler {
        private IJob job;
        public IJob getColonyJob() { return job; }
        // Stand-in host side; null for no job.
        public void setColonyJob(IJob job) { this.job = job; }
    }

    public static class DataView {
        private boolean visibleStatus;
        public boolean hasVisibleStatus() { return visibleStatus; }
        // Stand-in host side.
        public void setVisibleStatus(boolean visible) { visibleStatus = visible; }
    }
}
