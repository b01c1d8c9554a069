// Stand-in for MineColonies' com.minecolonies.core.entity.citizen.EntityCitizen (not MineColonies): the citizen
// (type minecolonies:citizen) and its AI state. Host: EntityCitizen.install(); EntityCitizen.TYPE.create(level);
// setJob("minecolonies:farmer"); getCitizenAI().setState(CitizenAIState.WORK).
package com.minecolonies.core.entity.citizen;

import com.minecolonies.api.colony.jobs.IJob;
import com.minecolonies.api.colony.jobs.registry.IJobRegistry;
import com.minecolonies.api.colony.jobs.registry.JobEntry;
import com.minecolonies.api.entity.citizen.AbstractEntityCitizen;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.neoforged.fml.ModList;

public class EntityCitizen extends AbstractEntityCitizen {
    public static final EntityType<EntityCitizen> TYPE = Registry.register(BuiltInRegistries.ENTITY_TYPE,
            ResourceLocation.fromNamespaceAndPath("minecolonies", "citizen"), new EntityType<>(EntityCitizen::new, 0.6F, 1.95F, 1.62F));
    private final CitizenAI ai = new CitizenAI();

    public EntityCitizen(EntityType<? extends EntityCitizen> type, Level level) {
        super(type, level);
    }

    // Stand-in host side: reports MineColonies loaded; the citizen type is registered with this class.
    public static EntityType<EntityCitizen> install() {
        ModList.get().addLoaded("minecolonies");
        return TYPE;
    }

    public CitizenAI getCitizenAI() { return ai; }

    // Stand-in host side: a job of IJobRegistry by id; none for null or an unknown id.
    public void setJob(String jobId) {
        JobEntry entry = IJobRegistry.getInstance().getValues().stream().filter(e -> e.getKey().toString().equals(jobId)).findFirst().orElse(null);
        getCitizenJobHandler().setColonyJob(entry == null ? null : new Job(entry));
    }

    public enum CitizenAIState { IDLE, WORK, SLEEP, EAT, FLEE, MOURN, SICK }

    public static class CitizenAI {
        private CitizenAIState state = CitizenAIState.IDLE;
        public CitizenAIState getState() { return state; }
        public void setState(CitizenAIState state) { this.state = state; }
    }

    public record Job(JobEntry getJobRegistryEntry) implements IJob {
    }
}
