package com.mivinor.blabbyworld;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/**
 * Mutable rule with public fields. Each field starts at the default used when a value is absent.
 */
public final class DialogueRule {
    public enum Trigger { IDLE, HURT, CHASE, MEET, ATTACK, BLOCKED }

    public enum WallMode { SMART, FADED, ALWAYS, NEVER }
    public enum SoundMode { AUTO, NONE }
    public enum Phase { ANY, DAY, NIGHT, RAIN, SNOW, THUNDER }
    /**
     * The engine uses these ticks as the cooldown before the same entity may repeat a line. For
     * example, 200 ticks is 10 seconds.
     */
    public enum TextSpeed {
        SLOW(200),
        MEDIUM(100),
        FAST(20);

        private final int ticks;

        TextSpeed(int ticks) {
            this.ticks = ticks;
        }

        public int ticks() {
            return ticks;
        }
    }

    public static final class Line {
        /**
         * "B" (any case) is spoken by the listener; any other value is spoken by the speaker.
         */
        public String speaker = "A";
        public String text = "";
        public TextSpeed speed = TextSpeed.MEDIUM;
        public Line() {}
        public Line(String speaker, String text) {
            this.speaker = speaker; this.text = text;
        }
    }

    public String id = "new_dialogue";
    public boolean enabled = true;
    public Trigger trigger = Trigger.IDLE;
    public String speaker = "minecraft:villager";
    public String listener = "minecraft:villager";
    /**
     * Used for every trigger except MEET, ATTACK and HURT.
     */
    public double distance = 6.0D;
    /**
     * Clamped to the range 0 to 1 before rolling.
     */
    public double chance = 1.0D;
    /**
     * Negative values are treated as 0.
     */
    public int cooldownTicks = 600;
    public int priority = 5;
    public double displayRange = 20.0D;
    public WallMode throughWalls = WallMode.FADED;
    public SoundMode sound = SoundMode.AUTO;
    /**
     * null behaves like ANY.
     */
    public Phase phase = Phase.ANY;
    public List<Line> lines = new ArrayList<>();

    public boolean matchesSpeaker(LivingEntity entity) { return matches(speaker, entity); }
    public boolean matchesListener(LivingEntity entity) { return matches(listener, entity); }

    private static boolean matches(String selector, LivingEntity entity) {
        // null, blank or "*" matches every entity; otherwise the selector must equal the registry
        // id exactly.
        if (selector == null || selector.isBlank() || selector.equals("*")) return true;
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        return selector.equals(id.toString());
    }
}
