/*
 * Merges non-MEET dialogue rules that share the same speaker filters, distance, chance, cooldown,
 * priority, display range, wall mode and sound into one rule that holds all their lines. Before a
 * rule is merged, each of its lines copies trigger, phase and enabled from the rule wherever the
 * line leaves them unset, so the line keeps its own conditions after it moves. MEET rules pass
 * through as they are. The first rule seen for a key becomes the target and is changed in place,
 * and later matching rules are left out of the result.
 */
package com.mivinor.blabbyworld;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public final class DialogueRuleConsolidator {
    private DialogueRuleConsolidator() {
    }

    public static List<DialogueRule> consolidateSpeech(List<DialogueRule> source) {
        List<DialogueRule> consolidated = new ArrayList<>();
        LinkedHashMap<SpeechGroupKey, DialogueRule> speech = new LinkedHashMap<>();
        // A null list gives an empty result instead of an exception, and null entries are skipped
        // below.
        if (source == null) {
            return consolidated;
        }
        for (DialogueRule rule : source) {
            if (rule == null) {
                continue;
            }
            if (rule.trigger == DialogueRule.Trigger.MEET) {
                consolidated.add(rule);
                continue;
            }
            if (rule.lines == null) {
                rule.lines = new ArrayList<>();
            }
            for (DialogueRule.Line line : rule.lines) {
                if (line == null) {
                    continue;
                }
                if (line.trigger == null) {
                    line.trigger = rule.trigger;
                }
                if (line.phase == null) {
                    line.phase = rule.phase;
                }
                if (line.enabled == null) {
                    line.enabled = rule.enabled;
                }
            }
            SpeechGroupKey key = SpeechGroupKey.of(rule);
            DialogueRule target = speech.get(key);
            if (target == null) {
                speech.put(key, rule);
                consolidated.add(rule);
                continue;
            }
            // Phase is not part of the key, so the lines keep their phase even though their rules
            // are merged. For example, three IDLE rules with equal keys but DAY, NIGHT and RAIN
            // phases become one rule whose lines carry those three phases.
            target.lines.addAll(rule.lines);
            // A merged group stays active while any member was active.
            target.enabled |= rule.enabled;
        }
        return consolidated;
    }

    private static String emptyIfNull(String value) {
        return value == null ? "" : value;
    }

    /**
     * Null text filters become empty strings, so null and "" filters fall into the same group.
     */
    private record SpeechGroupKey(
            String speaker,
            String uuid,
            String name,
            String nbt,
            String profession,
            DialogueRule.EntityState state,
            double distance,
            double chance,
            int cooldown,
            int priority,
            double range,
            DialogueRule.WallMode walls,
            DialogueRule.SoundMode sound
    ) {
        static SpeechGroupKey of(DialogueRule rule) {
            return new SpeechGroupKey(emptyIfNull(rule.speaker), emptyIfNull(rule.speakerUuid), emptyIfNull(rule.speakerName),
                    emptyIfNull(rule.speakerNbt), emptyIfNull(rule.speakerProfession), rule.speakerState, rule.distance,
                    rule.chance, rule.cooldownTicks, rule.priority, rule.displayRange, rule.throughWalls, rule.sound);
        }
    }
}
