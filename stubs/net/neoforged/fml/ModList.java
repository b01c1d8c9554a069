// Stand-in for NeoForge FML's net.neoforged.fml.ModList (not FML): the ids of the loaded mods.
package net.neoforged.fml;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Set<String> loaded = new CopyOnWriteArraySet<>(Set.of("minecraft", "neoforge"));

    public static ModList get() { return INSTANCE; }
    public boolean isLoaded(String modId) { return loaded.contains(modId); }
    // Stand-in host side: reports a mod as loaded (a ModContainer reports its own).
    public void addLoaded(String modId) { loaded.add(modId); }
    public Set<String> getLoadedIds() { return Set.copyOf(loaded); }
}
