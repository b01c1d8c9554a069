// Stand-in for NeoForge FML's net.neoforged.fml.ModContainer (not FML): a mod's id, mod bus and registered configs; the
// host constructs it and may hand it @EventBusSubscriber classes to register as FML's scan does.
package net.neoforged.fml;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.config.IConfigSpec;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.NeoForge;

public class ModContainer {
    private final String modId;
    private final IEventBus eventBus;
    private final List<ModConfig> configs = new ArrayList<>();

    // Stand-in host side; the mod is reported loaded to ModList.
    public ModContainer(String modId, IEventBus modBus) {
        this.modId = modId;
        this.eventBus = modBus;
        ModList.get().addLoaded(modId);
    }

    public String getModId() { return modId; }
    public IEventBus getEventBus() { return eventBus; }

    // One file per type (<modid>-<type>.toml); registering the same file twice fails.
    public void registerConfig(ModConfig.Type type, IConfigSpec spec) {
        String fileName = modId + "-" + type.name().toLowerCase(java.util.Locale.ROOT) + ".toml";
        if (configs.stream().anyMatch(c -> c.getFileName().equals(fileName))) throw new IllegalStateException("Config file " + fileName + " is registered twice");
        if (!spec.isEmpty()) configs.add(new ModConfig(type, spec, fileName));
    }

    // Stand-in: the configs registered so far.
    public List<ModConfig> getConfigs() { return configs; }

    // Stand-in for FML's scan: each class (and nested class) annotated @EventBusSubscriber for this mod and side is
    // registered on the mod bus (Bus.MOD) or NeoForge.EVENT_BUS (Bus.GAME).
    public void registerEventBusSubscribers(Dist dist, Class<?>... classes) {
        for (Class<?> type : classes) {
            EventBusSubscriber sub = type.getAnnotation(EventBusSubscriber.class);
            if (sub != null && (sub.modid().isEmpty() || sub.modid().equals(modId)) && Arrays.asList(sub.value()).contains(dist))
                (sub.bus() == EventBusSubscriber.Bus.MOD ? eventBus : NeoForge.EVENT_BUS).register(type);
            registerEventBusSubscribers(dist, type.getDeclaredClasses());
        }
    }
}
