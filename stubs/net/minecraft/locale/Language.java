// Stand-in for Minecraft 1.21.1's net.minecraft.locale.Language (not the game): en_us strings from every
// assets/<namespace>/lang/en_us.json on the classpath (minecraft, minecolonies, blabby_world and every loaded mod id)
// over a few built-in keys; a missing key reads as itself. Loaded on first use.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.neoforged.fml.ModList;

/**
 * Builds one map from the built-in key table, then from each namespace's en_us.json files, with
 * later files overwriting earlier keys.
 */
public class Language {
    private static final String BUILT_IN = "language.name=English|language.region=United States|language.code=en_us|gui.done=Done|"
            + "gui.cancel=Cancel|gui.back=Back|gui.yes=Yes|gui.no=No|gui.ok=Ok|options.on=ON|options.off=OFF|"
            + "entity.minecraft.villager=Villager|entity.minecraft.zombie=Zombie|entity.minecraft.skeleton=Skeleton|"
            + "entity.minecraft.iron_golem=Iron Golem|entity.minecraft.creeper=Creeper|entity.minecraft.wolf=Wolf|"
            + "entity.minecraft.cat=Cat|entity.minecraft.cow=Cow|entity.minecraft.pig=Pig|entity.minecraft.sheep=Sheep|"
            + "entity.minecraft.player=Player|entity.minecraft.item=Item|entity.minecolonies.citizen=Citizen|"
            + "com.minecolonies.job.builder=Builder|com.minecolonies.job.farmer=Farmer|com.minecolonies.job.fisherman=Fisherman|"
            + "com.minecolonies.job.lumberjack=Forester|com.minecolonies.job.miner=Miner";
    private static Language instance;
    private final Map<String, String> storage;

    protected Language(Map<String, String> storage) {
        this.storage = storage;
    }

    public static synchronized Language getInstance() {
        if (instance == null) instance = loadDefault();
        return instance;
    }

    public String getOrDefault(String key) { return storage.getOrDefault(key, key); }
    public String getOrDefault(String key, String fallback) { return storage.getOrDefault(key, fallback); }
    public boolean has(String key) { return storage.containsKey(key); }

    public static Language loadDefault() {
        Map<String, String> map = new HashMap<>();
        for (String entry : BUILT_IN.split("\\|")) map.put(entry.substring(0, entry.indexOf('=')), entry.substring(entry.indexOf('=') + 1));
        Set<String> namespaces = new LinkedHashSet<>(List.of("minecraft", "minecolonies", "blabby_world"));
        // The game's loadDefault reads only the minecraft namespace's file; this stub also reads
        // the other listed namespaces and every loaded mod id.
        namespaces.addAll(ModList.get().getLoadedIds());
        for (String namespace : namespaces) {
            try {
                Enumeration<URL> files = Language.class.getClassLoader().getResources("assets/" + namespace + "/lang/en_us.json");
                while (files.hasMoreElements()) {
                    try (Reader reader = new InputStreamReader(files.nextElement().openStream(), StandardCharsets.UTF_8)) {
                        for (Map.Entry<String, JsonElement> e : JsonParser.parseReader(reader).getAsJsonObject().entrySet()) map.put(e.getKey(), e.getValue().getAsString());
                    }
                }
            } catch (Exception e) {
                // One unreadable file aborts the whole load here, whereas the game logs the error
                // and keeps going.
                throw new IllegalStateException("Couldn't read the language files of " + namespace, e);
            }
        }
        return new Language(Map.copyOf(map));
    }
}
