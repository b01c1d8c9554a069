/*
 * Declares the mod's settings as two ForgeConfigSpec trees, both built in one static initialiser.
 * The common spec holds dialogue, distance and speaker limits, plus an "ai" section for runtime
 * DeepSeek line generation. The client spec holds text display and typewriter animation settings.
 * Each public field is a handle that the rest of the mod reads through get(). The two static
 * helpers derive timing and distance values from these handles or from constants.
 */
package com.mivinor.blabbyworld.config;

import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;

public final class BlabbyConfig {
    /**
     * Common settings, built from the first builder, including the nested "ai" section.
     */
    public static final ForgeConfigSpec COMMON_SPEC;
    /**
     * Client-only display settings, built from a separate builder.
     */
    public static final ForgeConfigSpec CLIENT_SPEC;

    public static final ForgeConfigSpec.BooleanValue DEFAULT_DIALOGUES;
    public static final ForgeConfigSpec.BooleanValue DEBUG_LOGGING;
    public static final ForgeConfigSpec.BooleanValue PLAY_MOB_SOUNDS;
    public static final ForgeConfigSpec.BooleanValue TYPEWRITER_EFFECT;
    /**
     * Also feeds breakDistance, which adds a fixed margin to it.
     */
    public static final ForgeConfigSpec.DoubleValue CONVERSATION_DISTANCE;
    public static final ForgeConfigSpec.DoubleValue TEXT_DISTANCE;
    public static final ForgeConfigSpec.DoubleValue TEXT_SCALE;
    public static final ForgeConfigSpec.DoubleValue ANIMATION_SPEED;
    public static final ForgeConfigSpec.IntValue MAX_VISIBLE_ENTITIES;
    public static final ForgeConfigSpec.IntValue MAX_NEARBY_SPEAKERS;

    public static final ForgeConfigSpec.BooleanValue ENABLE_AI;
    public static final ForgeConfigSpec.BooleanValue ENABLE_AI_FOR_ALL_ENTITIES;
    public static final ForgeConfigSpec.ConfigValue<String> API_KEY;
    public static final ForgeConfigSpec.ConfigValue<String> AI_MODEL;
    public static final ForgeConfigSpec.ConfigValue<String> GLOBAL_PROMPT;
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> ENABLED_AI_ENTITIES;
    public static final ForgeConfigSpec.IntValue AI_MAX_PENDING_REQUESTS;
    public static final ForgeConfigSpec.IntValue AI_MIN_INTERVAL_SECONDS;
    public static final ForgeConfigSpec.IntValue AI_CACHE_SECONDS;

    static {
        // Keys are written in the order defined here, and push/pop nest the keys between them
        // under a section.
        final ForgeConfigSpec.Builder builder = new ForgeConfigSpec.Builder();

        DEFAULT_DIALOGUES = builder
            .comment("Enable built-in localized dialogue examples. Disabling also hides them from use.")
            .define("enableDefaultDialogues", true);
        DEBUG_LOGGING = builder
            .comment("Write rule-trigger and packet diagnostics to latest.log.")
            .define("debugLogging", false);
        // Accepts 1.0 to 32.0, default 6.0.
        CONVERSATION_DISTANCE = builder
            .comment("Distance at which two mobs can start a conversation.")
            .defineInRange("conversationDistance", 6.0, 1.0, 32.0);
        // Defined without a comment line, so it carries no description in the config file.
        PLAY_MOB_SOUNDS = builder.define("playMobSounds", true);
        // Accepts 1 to 24; at 1, only one mob within range may speak at a time.
        MAX_NEARBY_SPEAKERS = builder
            .comment("Maximum mobs that may speak at the same time within 16 blocks. Set to 1 to disable overlapping speech; the default of 4 keeps groups lively without becoming noisy.")
            .defineInRange("maxNearbySpeakers", 4, 1, 24);

        // Every key up to the pop below is stored under the "ai" section, for example ai.enableAi.
        builder.push("ai");
        ENABLE_AI = builder
            .comment("Experimental: replace configured lines with DeepSeek-generated variants. Disabled by default.")
            .define("enableAi", false);
        API_KEY = builder
            .comment("DeepSeek API key. Leave empty to disable runtime generation.")
            .define("apiKey", "");
        AI_MODEL = builder
            .comment("DeepSeek model id.")
            .define("model", "deepseek-chat");
        ENABLE_AI_FOR_ALL_ENTITIES = builder
            .comment("Allow runtime AI for all configured entities. If false, use enabledAiEntities.")
            .define("forAllEntities", false);
        // An empty list is valid. The validator accepts each element only if it is a non-blank
        // String.
        ENABLED_AI_ENTITIES = builder
            .comment("Entity ids allowed to use runtime AI, such as minecraft:villager.")
            .defineListAllowEmpty(
                "enabledAiEntities",
                new ArrayList<>(),
                value -> value instanceof String id && !id.isBlank()
            );
        AI_MAX_PENDING_REQUESTS = builder
            .comment("Maximum simultaneous DeepSeek requests.")
            .defineInRange("maxPendingRequests", 3, 1, 12);
        // 0 is allowed and means no minimum wait between lines from one entity.
        AI_MIN_INTERVAL_SECONDS = builder
            .comment("Minimum interval between AI-generated lines from one entity.")
            .defineInRange("minIntervalSeconds", 8, 0, 600);
        AI_CACHE_SECONDS = builder
            .comment("How long a generated variant remains cached for the same context.")
            .defineInRange("cacheSeconds", 120, 5, 3600);
        // The default starts with "@", which per the comment text marks a translation key rather
        // than a literal template.
        GLOBAL_PROMPT = builder
            .comment(
                "Prompt template or @translation.key. Supported placeholders: {speaker}, {entityId}, {entityName}, {trigger}, {phase}, {weather}, {time}, {baseLine}, {nearbyPlayer}."
            )
            .define(
                "prompt",
                "@prompt.blabby_world.runtime_ai"
            );
        builder.pop();

        // Built after pop, so the "ai" section is closed before the spec is finalised.
        COMMON_SPEC = builder.build();

        // A fresh builder keeps client keys out of COMMON_SPEC.
        final ForgeConfigSpec.Builder clientBuilder = new ForgeConfigSpec.Builder();
        // Defined without comment lines. textDistance accepts 4.0 to 96.0 (default 24.0), and
        // maxVisibleMobs accepts 1 to 24 (default 6).
        TEXT_DISTANCE = clientBuilder.defineInRange("textDistance", 24.0, 4.0, 96.0);
        MAX_VISIBLE_ENTITIES = clientBuilder.defineInRange("maxVisibleMobs", 6, 1, 24);
        TEXT_SCALE = clientBuilder
            .comment("Base scale; collision-box scaling is still applied.")
            .defineInRange("textScale", 1.0, 0.25, 4.0);
        TYPEWRITER_EFFECT = clientBuilder
            .comment("Show dialogue text with a typewriter reveal. Disable to show each line instantly.")
            .define("typewriterEffect", true);
        ANIMATION_SPEED = clientBuilder
            .comment("Typewriter and fade speed. Display duration remains server-authoritative.")
            .defineInRange("animationSpeed", 1.0, 0.25, 4.0);
        CLIENT_SPEC = clientBuilder.build();
    }

    private BlabbyConfig() {
    }

    /**
     * A fixed value, not backed by any config key.
     */
    public static int scanInterval() {
        return 20;
    }

    /**
     * A fixed margin of 2.0 above the start distance. For example, the default 6.0 gives 8.0 and
     * the maximum 32.0 gives 34.0.
     */
    public static double breakDistance() {
        return CONVERSATION_DISTANCE.get() + 2.0;
    }
}
