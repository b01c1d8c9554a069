/*
 * Holds one configurable dialogue rule: which entities speak and listen, on which trigger, in what
 * time and weather, how often, and its ordered lines. A line's null fields fall back to the rule
 * through triggerFor, timeFor, weatherFor and enabledFor. The matching methods filter entities by
 * type, custom name, UUID, villager profession and partial NBT. Every field is public and mutable.
 */
package com.mivinor.blabbyworld;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.npc.Villager;

public final class DialogueRule {
    /**
     * MEET starts a two-mob conversation; every other trigger speaks one line.
     */
    public enum Trigger { IDLE, HURT, CHASE, MEET, ATTACK, BLOCKED, WORK, DEATH }

    public enum WallMode { SMART, FADED, ALWAYS, NEVER }
    public enum SoundMode { AUTO, NONE }
    public enum Phase { ANY, DAY, NIGHT, RAIN, SNOW, THUNDER }
    public enum EntityState { ANY }
    public enum ConversationState { IDLE, CHASE }
    public enum TimeCondition { ANY, DAY, NIGHT }
    public enum WeatherCondition { ANY, RAIN, SNOW, THUNDER }
    /**
     * The tick count is the cooldown before an entity may repeat the line, not its display time.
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
         * "B" in any case makes the listener say this line in a conversation; any other value
         * makes the speaker say it.
         */
        public String speaker = "A";
        public String text = "";
        public TextSpeed speed = TextSpeed.MEDIUM;
        /**
         * null inherits the rule's value.
         */
        public Trigger trigger;
        /**
         * Used only when the line sets neither time nor weather.
         */
        public Phase phase;
        public TimeCondition time;
        public WeatherCondition weather;
        /**
         * A Boolean, so that null can inherit the rule's enabled flag.
         */
        public Boolean enabled;
        /**
         * 0 derives the display time from the text.
         */
        public int durationTicks;
        public Line() {}
        public Line(String speaker, String text) {
            this.speaker = speaker; this.text = text;
        }
    }

    public String id = "new_dialogue";
    public boolean enabled = true;
    public Trigger trigger = Trigger.IDLE;
    /**
     * An entity type id such as "minecraft:villager"; blank or "*" matches any type.
     */
    public String speaker = "minecraft:villager";
    public String listener = "minecraft:villager";
    /**
     * A blank value on any of these filters means no check.
     */
    public String speakerUuid = "";
    public String listenerUuid = "";
    public String speakerName = "";
    public String listenerName = "";
    public String speakerNbt = "";
    public String listenerNbt = "";
    public String speakerProfession = "";
    public String listenerProfession = "";
    public String workJob = "";
    public EntityState speakerState = EntityState.ANY;
    public EntityState listenerState = EntityState.ANY;
    public ConversationState conversationState = ConversationState.IDLE;
    /**
     * In blocks; compared squared against the listener distance for triggers other than ATTACK,
     * HURT and MEET.
     */
    public double distance = 6.0D;
    /**
     * Rolled against Math.random() through DialogueRuntimePolicy.passesChance on each request.
     */
    public double chance = 1.0D;
    /**
     * A negative value acts as 0.
     */
    public int cooldownTicks = 600;
    /**
     * Added directly to the candidate score.
     */
    public int priority = 5;
    public double displayRange = 20.0D;
    public WallMode throughWalls = WallMode.FADED;
    public SoundMode sound = SoundMode.AUTO;
    public Phase phase = Phase.ANY;
    public List<Line> lines = new ArrayList<>();
    /**
     * After each conversation line's display time, a random extra delay between these two bounds,
     * both inclusive, is added.
     */
    public int replyDelayMinTicks = 10;
    public int replyDelayMaxTicks = 20;

    /**
     * A MEET rule's lines are MEET, and a MEET line in another rule takes that rule's trigger.
     */
    public Trigger triggerFor(Line line) {
        // Example: with rule trigger IDLE, a line set to MEET counts as IDLE, and a line set to
        // HURT counts as HURT.
        if (trigger == Trigger.MEET) return Trigger.MEET;
        Trigger own = line.trigger == null ? trigger : line.trigger;
        return own == Trigger.MEET ? trigger : own;
    }
    public Phase phaseFor(Line line) { return line.phase == null ? phase : line.phase; }
    /**
     * When a line sets neither time nor weather, both come from its phase.
     */
    public TimeCondition timeFor(Line line) {
        if (line.time != null) return line.time;
        // Setting weather alone makes time ANY without looking at phase. Example: weather RAIN
        // with time null gives time ANY.
        Phase p = line.weather == null ? phaseFor(line) : null;
        return p == Phase.DAY ? TimeCondition.DAY : p == Phase.NIGHT ? TimeCondition.NIGHT : TimeCondition.ANY;
    }
    public WeatherCondition weatherFor(Line line) {
        if (line.weather != null) return line.weather;
        // Likewise, setting time alone makes weather ANY.
        Phase p = line.time == null ? phaseFor(line) : null;
        return p == Phase.RAIN ? WeatherCondition.RAIN : p == Phase.SNOW ? WeatherCondition.SNOW
                : p == Phase.THUNDER ? WeatherCondition.THUNDER : WeatherCondition.ANY;
    }
    public boolean enabledFor(Line line) { return line.enabled == null ? enabled : line.enabled; }

    /**
     * Blank passes; otherwise the text must parse as an NBT compound.
     */
    public static boolean validNbtFilter(String nbt) {
        // Blank text means the filter is not used.
        if (nbt == null || nbt.isBlank()) return true;
        try {
            TagParser.parseTag(nbt);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Both require the type selector and every special filter set for that side.
     */
    public boolean matchesSpeaker(LivingEntity entity) { return matches(speaker, entity) && special(speakerName, speakerUuid, speakerNbt, speakerProfession, entity); }
    public boolean matchesListener(LivingEntity entity) { return matches(listener, entity) && special(listenerName, listenerUuid, listenerNbt, listenerProfession, entity); }

    /**
     * Each special match that is set must hold: custom name, UUID (any case), villager profession
     * id, and the partial NBT compound contained in the entity's saved data. State ANY matches all.
     */
    private static boolean special(String name, String uuid, String nbt, String profession, LivingEntity entity) {
        // The custom name must equal the name exactly, case included, as plain text.
        if (name != null && !name.isBlank() && (entity.getCustomName() == null || !name.equals(entity.getCustomName().getString()))) return false;
        if (uuid != null && !uuid.isBlank() && !uuid.trim().equalsIgnoreCase(entity.getUUID().toString())) return false;
        // A profession filter never matches a non-Villager; it compares against the full registry
        // id, such as "minecraft:farmer".
        if (profession != null && !profession.isBlank() && !(entity instanceof Villager villager
                && profession.equals(BuiltInRegistries.VILLAGER_PROFESSION.getKey(villager.getVillagerData().getProfession()).toString()))) return false;
        if (nbt == null || nbt.isBlank()) return true;
        try {
            // The filter is parsed and the entity serialized on every check. Partial comparison
            // ignores keys that the filter leaves out.
            return NbtUtils.compareNbt(TagParser.parseTag(nbt), entity.saveWithoutId(new CompoundTag()), true);
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean matches(String selector, LivingEntity entity) {
        // Any other value must equal the registry id exactly, so "villager" without its namespace
        // matches nothing.
        if (selector == null || selector.isBlank() || selector.equals("*")) return true;
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        return selector.equals(id.toString());
    }
}
