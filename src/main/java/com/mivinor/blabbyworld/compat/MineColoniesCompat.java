/*
 * Reports whether a living entity is a MineColonies citizen in a working AI state, optionally with
 * a required job, and lists the mod's registered jobs, all through reflection. Each public method
 * first asks NeoForge's ModList whether the mod is loaded and only then touches the Bridge
 * singleton, so the reflective lookup never runs without the mod. The Bridge constructor resolves
 * one chain of classes and methods, and every later call reuses it. workStatus walks citizen, job
 * handler, colony job, registry entry and key, checks the key against the requested job, and then
 * reads the AI state. jobOptions reads the job registry once and caches a sorted, immutable list.
 */
package com.mivinor.blabbyworld.compat;

import com.mivinor.blabbyworld.BlabbyWorld;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.fml.ModList;

/**
 * Optional MineColonies integration. All game classes are resolved at runtime,
 * so BlabbyWorld remains safe when MineColonies is absent.
 */
public final class MineColoniesCompat {
    private static final String MOD_ID = "minecolonies";

    private MineColoniesCompat() {
    }

    public static boolean isInstalled() {
        return ModList.get().isLoaded(MOD_ID);
    }

    public static WorkStatus workStatus(final LivingEntity entity, final String requiredJob) {
        if (!isInstalled()) {
            // Callers receive one of six reason codes: mod_not_loaded, not_a_citizen,
            // job_mismatch, ai_not_working, working or api_error.
            return new WorkStatus(false, "", "", "mod_not_loaded");
        }
        return Bridge.INSTANCE.workStatus(entity, requiredJob);
    }

    /**
     * matches is true only together with reason "working"; jobId is the job registry key as text,
     * or "" when any link up to the key is null.
     */
    public record WorkStatus(boolean matches, String jobId, String aiState, String reason) {
    }

    public static List<JobOption> jobOptions() {
        if (!isInstalled()) {
            return List.of();
        }
        return Bridge.INSTANCE.jobOptions();
    }

    /**
     * id is the registry key's toString; translationKey is "" when the entry returns null.
     */
    public record JobOption(String id, String translationKey) {
    }

    private static final class Bridge {
        /**
         * Holder idiom: the whole reflective lookup and its log line run once, on the first
         * delegated call.
         */
        private static final Bridge INSTANCE = new Bridge();

        private final Class<?> citizenClass;
        private final Method citizenAi;
        private final Method state;
        private final Method jobHandler;
        private final Method colonyJob;
        private final Method jobRegistryEntry;
        private final Method registryKey;
        private final Method jobRegistry;
        private final Method registryValues;
        private final Method jobTranslationKey;
        /**
         * Stays null until one read succeeds, and the shown code never clears it afterwards, so
         * the first successful catalog is served for the rest of the run.
         */
        private List<JobOption> cachedJobOptions;
        /**
         * Shared by jobOptions and workStatus, so only the first reflection failure of either kind
         * is logged.
         */
        private boolean failureLogged;

        private Bridge() {
            Class<?> foundCitizen = null;
            Method foundCitizenAi = null;
            Method foundState = null;
            Method foundJobHandler = null;
            Method foundColonyJob = null;
            Method foundJobRegistryEntry = null;
            Method foundRegistryKey = null;
            Method foundJobRegistry = null;
            Method foundRegistryValues = null;
            Method foundJobTranslationKey = null;
            try {
                foundCitizen = Class.forName("com.minecolonies.api.entity.citizen.AbstractEntityCitizen");
                // getCitizenAI is resolved on the concrete EntityCitizen class, while the job
                // handler comes from AbstractEntityCitizen.
                final Class<?> entityCitizenClass = Class.forName("com.minecolonies.core.entity.citizen.EntityCitizen");
                foundCitizenAi = entityCitizenClass.getMethod("getCitizenAI");
                // Each next method is looked up on the previous method's declared return type, so
                // a missing link anywhere throws and lands in the catch below.
                foundState = foundCitizenAi.getReturnType().getMethod("getState");
                foundJobHandler = foundCitizen.getMethod("getCitizenJobHandler");
                foundColonyJob = foundJobHandler.getReturnType().getMethod("getColonyJob");
                final Class<?> jobClass = Class.forName("com.minecolonies.api.colony.jobs.IJob");
                foundJobRegistryEntry = jobClass.getMethod("getJobRegistryEntry");
                foundRegistryKey = foundJobRegistryEntry.getReturnType().getMethod("getKey");
                foundJobTranslationKey = foundJobRegistryEntry.getReturnType().getMethod("getTranslationKey");
                final Class<?> registryClass = Class.forName("com.minecolonies.api.colony.jobs.registry.IJobRegistry");
                foundJobRegistry = registryClass.getMethod("getInstance");
                foundRegistryValues = foundJobRegistry.getReturnType().getMethod("getValues");

                BlabbyWorld.LOGGER.info("MineColonies work trigger integration enabled");
            } catch (final ReflectiveOperationException error) {
                // Without the whole chain no entity counts as a citizen, so WORK rules stay off.
                foundCitizen = null;
                BlabbyWorld.LOGGER.warn(
                    "MineColonies is installed, but its citizen work API is incompatible; WORK rules are disabled",
                    error
                );
            }

            this.citizenClass = foundCitizen;
            this.citizenAi = foundCitizenAi;
            this.state = foundState;
            this.jobHandler = foundJobHandler;
            this.colonyJob = foundColonyJob;
            this.jobRegistryEntry = foundJobRegistryEntry;
            this.registryKey = foundRegistryKey;
            this.jobRegistry = foundJobRegistry;
            this.registryValues = foundRegistryValues;
            this.jobTranslationKey = foundJobTranslationKey;
        }

        private List<JobOption> jobOptions() {
            if (this.cachedJobOptions != null) {
                return this.cachedJobOptions;
            }
            // A link left unresolved by a partial constructor failure yields an empty list.
            // Nothing is cached, so each call checks again.
            if (this.jobRegistry == null || this.registryValues == null
                || this.registryKey == null || this.jobTranslationKey == null) {
                return List.of();
            }
            try {
                // getInstance is static, so it is invoked with a null receiver.
                final Object registry = this.jobRegistry.invoke(null);
                final Object values = registry == null ? null : this.registryValues.invoke(registry);
                // A null registry or a values result that is not Iterable returns an empty list
                // without caching, so a later call can retry.
                if (!(values instanceof Iterable<?> entries)) {
                    return List.of();
                }
                final List<JobOption> options = new ArrayList<>();
                for (final Object entry : entries) {
                    final Object key = this.registryKey.invoke(entry);
                    final Object translation = this.jobTranslationKey.invoke(entry);
                    // Entries with a null key are dropped. A null translation key still keeps the
                    // entry, with "".
                    if (key != null) {
                        options.add(new JobOption(key.toString(), translation == null ? "" : translation.toString()));
                    }
                }
                // The sort compares the full id string, so the namespace decides first; for
                // example "a:z" sorts before "b:a".
                options.sort(Comparator.comparing(JobOption::id));
                this.cachedJobOptions = List.copyOf(options);
                return this.cachedJobOptions;
            } catch (final ReflectiveOperationException error) {
                // The flag is never reset, so repeated failures do not flood the log.
                if (!this.failureLogged) {
                    this.failureLogged = true;
                    BlabbyWorld.LOGGER.warn("Failed to read the MineColonies job catalog", error);
                }
                return List.of();
            }
        }

        private WorkStatus workStatus(final LivingEntity entity, final String requiredJob) {
            if (this.citizenClass == null || !this.citizenClass.isInstance(entity)) {
                return new WorkStatus(false, "", "", "not_a_citizen");
            }
            try {
                // Each step is skipped once a link is null. A citizen with no colony job therefore
                // gets jobId "" without any exception.
                final Object handler = this.jobHandler.invoke(entity);
                final Object job = handler == null ? null : this.colonyJob.invoke(handler);
                final Object entry = job == null ? null : this.jobRegistryEntry.invoke(job);
                final Object key = entry == null ? null : this.registryKey.invoke(entry);
                final String jobId = key == null ? "" : key.toString();

                // A null, blank or "*" requirement (whitespace trimmed, so " * " counts) means any
                // job, and the job check is skipped.
                final boolean hasRequiredJob = requiredJob != null
                    && !requiredJob.isBlank()
                    && !"*".equals(requiredJob.trim());
                // tryParse returns null for a malformed id. An id without a namespace is parsed as
                // "minecraft:", so it matches only keys in that namespace.
                final ResourceLocation wanted = hasRequiredJob
                    ? ResourceLocation.tryParse(requiredJob.trim())
                    : null;
                // A malformed id, or an unresolved job (jobId ""), fails any real requirement with
                // job_mismatch before the AI is queried.
                if (hasRequiredJob && (wanted == null || !wanted.toString().equals(jobId))) {
                    return new WorkStatus(false, jobId, "", "job_mismatch");
                }

                // The AI state is read only after the job check passes. A null controller or state
                // gives aiState "".
                final Object controller = this.citizenAi.invoke(entity);
                final Object currentState = controller == null ? null : this.state.invoke(controller);
                final String aiState = currentState == null ? "" : currentState.toString();
                // The state's text must be exactly "WORK" or "WORKING". Any other value, including
                // "", reports ai_not_working together with the text that was seen.
                if (!"WORK".equals(aiState) && !"WORKING".equals(aiState)) {
                    return new WorkStatus(false, jobId, aiState, "ai_not_working");
                }
                return new WorkStatus(true, jobId, aiState, "working");
            } catch (final ReflectiveOperationException error) {
                if (!this.failureLogged) {
                    this.failureLogged = true;
                    BlabbyWorld.LOGGER.warn(
                        "Failed to read a MineColonies citizen work state; further failures will be suppressed",
                        error
                    );
                }
                // api_error reports empty jobId and aiState, even if the job was read before the
                // failure.
                return new WorkStatus(false, "", "", "api_error");
            }
        }
    }
}
