/*
 * Fills in defaults and clamps ranges on a list of dialogue rules, so later code gets non-null
 * enums and strings, unique IDs and bounded numbers. Each rule is checked for legacy lines before
 * anything changes, because the line loop later gives every line a trigger and would hide that
 * fact. Rule-level values are settled first. Then each line inherits trigger, phase and enabled
 * from its rule and gets its own defaults and limits.
 */
package com.mivinor.blabbyworld;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

final class DialogueRuleNormalizer {
    private DialogueRuleNormalizer() {
    }

    /**
     * Legacy lines are lines saved before lines had their own trigger.
     */
    static boolean hasLegacyLines(DialogueRule rule) {
        // Null lines are ignored, and a null line list counts as having no legacy lines.
        return rule.lines != null && rule.lines.stream().anyMatch(line -> line != null && line.trigger == null);
    }

    static void normalize(List<DialogueRule> rules) {
        // Holds the IDs accepted so far in this pass. A later duplicate loses its ID, so the first
        // rule with that ID keeps it.
        Set<String> ids = new HashSet<>();
        for (DialogueRule rule : rules) {
            boolean legacyLines = hasLegacyLines(rule);
            // A missing, blank or duplicate ID is replaced by a random custom_ ID, and the loop
            // draws again until the set accepts the new one.
            if (rule.id == null || rule.id.isBlank() || !ids.add(rule.id)) {
                do {
                    rule.id = "custom_" + UUID.randomUUID();
                } while (!ids.add(rule.id));
            }
            if (rule.trigger == null) rule.trigger = DialogueRule.Trigger.IDLE;
            if (rule.conversationState == null) rule.conversationState = DialogueRule.ConversationState.IDLE;
            if (rule.speakerUuid == null) rule.speakerUuid = "";
            if (rule.listenerUuid == null) rule.listenerUuid = "";
            if (rule.speakerName == null) rule.speakerName = "";
            if (rule.listenerName == null) rule.listenerName = "";
            if (rule.speakerNbt == null) rule.speakerNbt = "";
            if (rule.listenerNbt == null) rule.listenerNbt = "";
            if (rule.speakerProfession == null) rule.speakerProfession = "";
            if (rule.listenerProfession == null) rule.listenerProfession = "";
            if (rule.workJob == null) rule.workJob = "";
            if (rule.speakerState == null) rule.speakerState = DialogueRule.EntityState.ANY;
            if (rule.listenerState == null) rule.listenerState = DialogueRule.EntityState.ANY;
            if (rule.phase == null) rule.phase = DialogueRule.Phase.ANY;
            if (rule.throughWalls == null) rule.throughWalls = DialogueRule.WallMode.FADED;
            if (rule.sound == null) rule.sound = DialogueRule.SoundMode.AUTO;
            if (!Double.isFinite(rule.chance)) rule.chance = 1.0;
            // For rules with legacy lines, a chance of 0.25 (within 1e-6) is raised to 1.0 before
            // clamping. For example, 0.25 becomes 1.0, while 0.3 stays 0.3.
            if (legacyLines && Math.abs(rule.chance - 0.25) < 0.000001) rule.chance = 1.0;
            rule.chance = Math.max(0.0, Math.min(1.0, rule.chance));
            if (!Double.isFinite(rule.distance)) rule.distance = 16.0;
            rule.distance = Math.max(0.0, rule.distance);
            if (!Double.isFinite(rule.displayRange)) rule.displayRange = 20.0;
            rule.displayRange = Math.max(0.0, rule.displayRange);
            rule.cooldownTicks = Math.max(0, rule.cooldownTicks);
            rule.replyDelayMinTicks = Math.max(0, Math.min(200, rule.replyDelayMinTicks));
            // The max is capped at 200 and never drops below the clamped min. For example, min 250
            // and max 100 give min 200 and max 200.
            rule.replyDelayMaxTicks = Math.max(rule.replyDelayMinTicks, Math.min(200, rule.replyDelayMaxTicks));
            if (rule.lines == null) rule.lines = new ArrayList<>();
            // Null lines are dropped so the loop below can read every line without a null check.
            rule.lines.removeIf(line -> line == null);
            for (DialogueRule.Line line : rule.lines) {
                // The speaker must be A or B, ignoring case, and anything else, including null,
                // becomes A. A lowercase a or b is kept as written.
                if (line.speaker == null || (!line.speaker.equalsIgnoreCase("A") && !line.speaker.equalsIgnoreCase("B"))) line.speaker = "A";
                if (line.text == null) line.text = "";
                if (line.trigger == null) line.trigger = rule.trigger;
                if (line.phase == null) line.phase = rule.phase;
                // Only when neither time nor weather is set does the phase become a single
                // condition. For example, phase NIGHT gives time NIGHT and weather ANY. Phase ANY
                // and phases not listed leave both to the ANY defaults below.
                if (line.time == null && line.weather == null) {
                    switch ((line.phase == null) ? DialogueRule.Phase.ANY : line.phase) {
                        case DAY -> line.time = DialogueRule.TimeCondition.DAY;
                        case NIGHT -> line.time = DialogueRule.TimeCondition.NIGHT;
                        case RAIN -> line.weather = DialogueRule.WeatherCondition.RAIN;
                        case SNOW -> line.weather = DialogueRule.WeatherCondition.SNOW;
                        case THUNDER -> line.weather = DialogueRule.WeatherCondition.THUNDER;
                        default -> {
                        }
                    }
                }
                if (line.time == null) line.time = DialogueRule.TimeCondition.ANY;
                if (line.weather == null) line.weather = DialogueRule.WeatherCondition.ANY;
                if (line.enabled == null) line.enabled = rule.enabled;
                // MEET is all or nothing: a MEET rule forces every line to MEET, and a MEET line
                // under a non-MEET rule takes the rule's trigger.
                if (rule.trigger == DialogueRule.Trigger.MEET) line.trigger = DialogueRule.Trigger.MEET;
                else if (line.trigger == DialogueRule.Trigger.MEET) line.trigger = rule.trigger;
                if (line.speed == null) line.speed = DialogueRule.TextSpeed.MEDIUM;
                // The duration is clamped to 0 to 1200 ticks, which is the same upper bound that
                // displayTicks applies to explicit durations.
                line.durationTicks = Math.max(0, Math.min(1200, line.durationTicks));
            }
        }
    }
}
