/*
 * Declares the mod's user options and a few fixed tuning values. A static initializer fills every
 * final field, and each key joins whichever spec's builder was live when it was defined. The
 * derived break distance reads the common conversation distance each time it is called.
 */
package com.mivinor.blabbyworld;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Holds two separate specs: COMMON_SPEC gets the keys defined before it is built and CLIENT_SPEC
 * gets the keys defined after it.
 */
public final class BlabbyConfig {

    public static final ModConfigSpec.BooleanValue DEFAULT_DIALOGUES;

    public static final ModConfigSpec.DoubleValue CONVERSATION_DISTANCE;

    /**
     * Defined without a comment, so this key gets no explanation line in the config file.
     */
    public static final ModConfigSpec.BooleanValue PLAY_MOB_SOUNDS;

    public static final ModConfigSpec.BooleanValue DEBUG_LOGGING;

    public static final ModConfigSpec COMMON_SPEC;

    public static final ModConfigSpec.DoubleValue TEXT_DISTANCE;

    public static final ModConfigSpec.IntValue MAX_VISIBLE_ENTITIES;

    public static final ModConfigSpec.DoubleValue TEXT_SCALE;

    public static final ModConfigSpec.DoubleValue ANIMATION_SPEED;

    public static final ModConfigSpec CLIENT_SPEC;

    static {
        // Each final field is assigned exactly once in this block, before any other code can read
        // it.
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
        DEFAULT_DIALOGUES = builder
                .comment("Enable built-in localized dialogue examples. Disabling also hides them from use.")
                .define("enableDefaultDialogues", true);
        DEBUG_LOGGING = builder
                .comment("Write rule-trigger and packet diagnostics to latest.log.")
                .define("debugLogging", false);
        CONVERSATION_DISTANCE = builder
                .comment("Distance at which two mobs can start a conversation.")
                .defineInRange("conversationDistance", 6.0, 1.0, 32.0);
        PLAY_MOB_SOUNDS = builder.define("playMobSounds", true);
        COMMON_SPEC = builder.build();

        builder = new ModConfigSpec.Builder();
        TEXT_DISTANCE = builder.defineInRange("textDistance", 24.0, 4.0, 96.0);
        // The key in the file is maxVisibleMobs, which differs from the field name, so look for
        // that key when editing the file.
        MAX_VISIBLE_ENTITIES = builder.defineInRange("maxVisibleMobs", 6, 1, 24);
        TEXT_SCALE = builder.comment("Base scale; collision-box scaling is still applied.")
                .defineInRange("textScale", 1.0, 0.25, 4.0);
        ANIMATION_SPEED = builder.comment("Overall typewriter/fade speed. 2.0 is twice as fast.")
                .defineInRange("animationSpeed", 1.0, 0.25, 4.0);
        CLIENT_SPEC = builder.build();
    }

    /**
     * Fixed value, not read from either spec, so users cannot change it.
     */
    public static int scanInterval() { return 20; }

    /**
     * Also a fixed constant of 3 rather than a config entry.
     */
    public static int maxNearbyConversations() { return 3; }

    /**
     * Adds a 2.0 margin to the live conversation distance: with the default 6.0 this gives 8.0,
     * and across the allowed 1.0 to 32.0 it spans 3.0 to 34.0.
     */
    public static double breakDistance() {
        return CONVERSATION_DISTANCE.get() + 2.0;
    }

    /**
     * Private so the class cannot be instantiated; all its members are static.
     */
    private BlabbyConfig() {
    }
}
