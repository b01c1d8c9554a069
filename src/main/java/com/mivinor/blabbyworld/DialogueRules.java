/*
 * Keeps the dialogue rules in memory and in a JSON file in the config directory, and merges the
 * stored rules with the shipped built-ins when the default-dialogues setting is on. load, write
 * and deleteByIds each replace the stored list whole, then rebuild the active list and after it
 * the speaker index, and write the file. The readers all, json and canSpeak first call
 * refreshToggle, so a changed setting rebuilds both on the next read. Shared state lives in
 * volatile fields that are swapped for new immutable values, and every method that changes it
 * takes the class lock.
 */
package com.mivinor.blabbyworld;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.fml.loading.FMLPaths;

public final class DialogueRules {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Type LIST_TYPE = new TypeToken<List<DialogueRule>>() {}.getType();
    private static final Path DIR = FMLPaths.CONFIGDIR.get().resolve("blabby_world");
    private static final Path FILE = DIR.resolve("conversations.json");
    private static final Path LEGACY_FILE = DIR.resolve("dialogues.json");

    /**
     * Rules as stored in the file, including stored copies of built-ins (ids starting "builtin_"),
     * which override the shipped rule with the same id.
     */
    private static volatile List<DialogueRule> customRules = List.of();
    /**
     * Active rules: the stored non-built-in rules, followed by the built-ins when defaults are on.
     */
    private static volatile List<DialogueRule> rules = List.of();
    /**
     * Entity type ids named as speaker by at least one enabled rule that has lines; a wildcard
     * rule sets wildcardSpeaker instead.
     */
    private static volatile Set<String> speakers = Set.of();
    private static volatile boolean wildcardSpeaker;
    /**
     * Setting value used for the last rebuild, or null before the first one, so the first
     * refreshToggle always rebuilds.
     */
    private static volatile Boolean defaultsEnabled;

    private DialogueRules() {
    }

    public static List<DialogueRule> all() {
        refreshToggle();
        return rules;
    }

    public static String json() {
        refreshToggle();
        // With defaults off, built-ins are left out of the JSON that goes to the editor; write
        // adds the stored ones back so an edit does not drop them.
        List<DialogueRule> exposed = BlabbyConfig.DEFAULT_DIALOGUES.get()
                ? rules
                : customRules.stream().filter(r -> !isBuiltin(r)).toList();
        return GSON.toJson(exposed, LIST_TYPE);
    }

    public static synchronized void load() {
        try {
            Files.createDirectories(FILE.getParent());
            // The older file name is deleted, not read.
            Files.deleteIfExists(LEGACY_FILE);
            if (!Files.exists(FILE)) {
                List<DialogueRule> defaults = new ArrayList<>();
                Files.writeString(FILE, GSON.toJson(defaults, LIST_TYPE), StandardCharsets.UTF_8);
            }
            // Legacy values are rewritten before binding so Gson never sees the old enum values.
            String source = Files.readString(FILE, StandardCharsets.UTF_8);
            List<DialogueRule> loaded = GSON.fromJson(DialogueRuleMigration.parseAndMigrate(source), LIST_TYPE);
            // A null result from Gson is treated as an empty list.
            customRules = loaded == null ? List.of() : List.copyOf(loaded);
            DialogueRuleNormalizer.normalize(customRules);
            rebuildActiveRules();
            rebuildIndex();
            // Writing back leaves the file in its migrated and normalized form.
            Files.writeString(FILE, GSON.toJson(customRules, LIST_TYPE), StandardCharsets.UTF_8);
            if (BlabbyConfig.DEBUG_LOGGING.get()) {
                BlabbyWorld.LOGGER.info("Blabby World loaded {} custom rules and {} active rules", customRules.size(), rules.size());
            }
        } catch (Exception e) {
            BlabbyWorld.LOGGER.error("Failed to load dialogue rules", e);
            // On failure only the active list is emptied.
            rules = List.of();
        }
    }

    public static synchronized boolean write(String json) {
        try {
            List<DialogueRule> parsed = GSON.fromJson(DialogueRuleMigration.parseAndMigrate(json), LIST_TYPE);
            // Returns false without touching memory or the file for null input or more than 512
            // rules.
            if (parsed == null || parsed.size() > 512) return false;
            Files.createDirectories(FILE.getParent());
            List<DialogueRule> saved = new ArrayList<>();
            // Example: with defaults off the editor sends three custom rules, and the two stored
            // built-ins are put first, so five rules are saved; with defaults on the editor's list
            // already holds the built-ins.
            if (!BlabbyConfig.DEFAULT_DIALOGUES.get()) {
                customRules.stream().filter(DialogueRules::isBuiltin).forEach(saved::add);
            }
            saved.addAll(parsed);
            store(saved);
            return true;
        } catch (Exception e) {
            BlabbyWorld.LOGGER.error("Failed to save dialogue rules", e);
            return false;
        }
    }

    /**
     * Removes the stored rules with the given ids. A built-in id is stored disabled instead, since a
     * stored built-in replaces the shipped one. Returns whether any id was found.
     */
    public static synchronized boolean deleteByIds(List<String> ids) {
        if (ids == null || ids.isEmpty()) return false;
        try {
            Set<String> wanted = new HashSet<>(ids);
            List<DialogueRule> saved = new ArrayList<>();
            boolean found = false;
            for (DialogueRule rule : customRules) {
                // Removing the id from wanted matches each id once, so a built-in already stored
                // is not added a second time from the shipped list below.
                if (!wanted.remove(rule.id)) saved.add(rule);
                else {
                    found = true;
                    if (isBuiltin(rule)) {
                        // The flag is changed on the stored object itself, which the current
                        // customRules also holds.
                        rule.enabled = false;
                        saved.add(rule);
                    }
                }
            }
            // Shipped built-ins that are not stored yet are stored disabled.
            for (DialogueRule rule : DefaultDialogues.create()) {
                if (wanted.contains(rule.id)) {
                    rule.enabled = false;
                    saved.add(rule);
                    found = true;
                }
            }
            // The file is rewritten only when at least one id matched.
            if (found) store(saved);
            return found;
        } catch (Exception e) {
            BlabbyWorld.LOGGER.error("Failed to delete dialogue rules", e);
            return false;
        }
    }

    /**
     * The order matters: normalize, swap in the immutable copy, rebuild the active rules, then the
     * index that reads them, and only then write the file.
     */
    private static void store(List<DialogueRule> saved) throws IOException {
        DialogueRuleNormalizer.normalize(saved);
        customRules = List.copyOf(saved);
        rebuildActiveRules();
        rebuildIndex();
        Files.writeString(FILE, GSON.toJson(customRules, LIST_TYPE), StandardCharsets.UTF_8);
    }

    public static boolean canSpeak(LivingEntity entity) {
        refreshToggle();
        // A wildcard rule lets every living entity speak; otherwise the registry key, such as
        // "minecraft:zombie", must be in the speaker set.
        return wildcardSpeaker || speakers.contains(BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).toString());
    }

    private static void rebuildIndex() {
        // A speaker that is null, blank or "*" makes the rule a wildcard.
        wildcardSpeaker = rules.stream().anyMatch(r -> r.enabled && !r.lines.isEmpty() && (r.speaker == null || r.speaker.isBlank() || "*".equals(r.speaker)));
        speakers = rules.stream().filter(r -> r.enabled && !r.lines.isEmpty() && r.speaker != null).map(r -> r.speaker).filter(s -> !s.isBlank() && !"*".equals(s)).collect(Collectors.toUnmodifiableSet());
    }

    private static void rebuildActiveRules() {
        // The setting is recorded first, so refreshToggle compares against the value this build
        // used.
        defaultsEnabled = BlabbyConfig.DEFAULT_DIALOGUES.get();
        List<DialogueRule> custom = customRules.stream().filter(r -> !isBuiltin(r)).toList();
        if (!BlabbyConfig.DEFAULT_DIALOGUES.get()) {
            rules = custom;
            return;
        }
        // The map keeps the shipped order; a stored built-in with a shipped id replaces that entry
        // in place, and one with a new id is appended.
        LinkedHashMap<String, DialogueRule> builtins = new LinkedHashMap<>();
        for (DialogueRule rule : DefaultDialogues.create()) builtins.put(rule.id, rule);
        // Built-in rules stored in the file replace the shipped defaults with the same id.
        for (DialogueRule rule : customRules) if (isBuiltin(rule)) builtins.put(rule.id, rule);
        // Custom rules come first in the active list, ahead of every built-in.
        List<DialogueRule> combined = new ArrayList<>(custom);
        combined.addAll(builtins.values());
        rules = List.copyOf(combined);
    }

    // Rebuilds the active rules when the default-dialogues setting has changed since the last build.
    private static void refreshToggle() {
        boolean wanted = BlabbyConfig.DEFAULT_DIALOGUES.get();
        // A cheap volatile check outside the lock, repeated inside because another thread may have
        // rebuilt in between.
        if (defaultsEnabled == null || defaultsEnabled.booleanValue() != wanted) {
            synchronized (DialogueRules.class) {
                if (defaultsEnabled == null || defaultsEnabled.booleanValue() != wanted) {
                    rebuildActiveRules();
                    rebuildIndex();
                }
            }
        }
    }

    private static boolean isBuiltin(DialogueRule rule) { return rule != null && rule.id != null && rule.id.startsWith("builtin_"); }

    private static String migrateLegacyTriggers(String json) {
        return json.replaceAll("(\\\"trigger\\\"\\s*:\\s*\\\")APPROACH(\\\")", "$1HURT$2");
    }

    private static void normalizeLegacyDefaults() {
        // Rules with legacy lines (no trigger) still carrying the old 0.25 default chance are raised
        // to 1.0; other values stay untouched.
        rules.forEach(r -> { if (DialogueRuleNormalizer.hasLegacyLines(r) && Math.abs(r.chance - 0.25D) < 0.000001D) r.chance = 1.0D; });
    }
}
