/*
 * Builds the built-in dialogue rules in code, each line pointing at a localization key. create()
 * assembles thirteen single-mob rules and two meeting rules through single() and meet(). Both
 * helpers start from base(), so they share the id prefix, priority -20, phase ANY and an empty
 * line list, then add one line per key. Meeting rules alternate lines between the two mobs.
 */
package com.mivinor.blabbyworld;

import java.util.ArrayList;
import java.util.List;

/**
 * Built-in dialogue rules using localized keys.
 */
final class DefaultDialogues {
    private DefaultDialogues() {
    }

    /**
     * Returns a new mutable list of new rule objects on every call, so changes a caller makes
     * never affect later calls.
     */
    static List<DialogueRule> create() {
        List<DialogueRule> out = new ArrayList<>();
        out.add(single("villager_idle", DialogueRule.Trigger.IDLE, "minecraft:villager", .08,
                "villager.idle.1", "villager.idle.2", "villager.idle.3"));
        out.add(single("villager_hurt", DialogueRule.Trigger.HURT, "minecraft:villager", 1,
                "villager.hurt.1", "villager.hurt.2"));
        out.add(single("zombie_idle", DialogueRule.Trigger.IDLE, "minecraft:zombie", .06,
                "zombie.idle.1", "zombie.idle.2"));
        out.add(single("zombie_chase", DialogueRule.Trigger.CHASE, "minecraft:zombie", .12,
                "zombie.chase.1", "zombie.chase.2"));
        out.add(single("skeleton_idle", DialogueRule.Trigger.IDLE, "minecraft:skeleton", .06,
                "skeleton.idle.1", "skeleton.idle.2"));
        out.add(single("skeleton_attack", DialogueRule.Trigger.ATTACK, "minecraft:skeleton", .3,
                "skeleton.attack.1", "skeleton.attack.2"));
        out.add(single("creeper_chase", DialogueRule.Trigger.CHASE, "minecraft:creeper", .1,
                "creeper.chase.1", "creeper.chase.2"));
        out.add(single("iron_golem_hurt", DialogueRule.Trigger.HURT, "minecraft:iron_golem", .5,
                "golem.hurt.1", "golem.hurt.2"));
        out.add(single("wolf_idle", DialogueRule.Trigger.IDLE, "minecraft:wolf", .05,
                "wolf.idle.1", "wolf.idle.2"));
        out.add(single("cat_idle", DialogueRule.Trigger.IDLE, "minecraft:cat", .05,
                "cat.idle.1", "cat.idle.2"));
        out.add(single("cow_idle", DialogueRule.Trigger.IDLE, "minecraft:cow", .04,
                "cow.idle.1", "cow.idle.2"));
        out.add(single("pig_idle", DialogueRule.Trigger.IDLE, "minecraft:pig", .04,
                "pig.idle.1", "pig.idle.2"));
        out.add(single("sheep_idle", DialogueRule.Trigger.IDLE, "minecraft:sheep", .04,
                "sheep.idle.1", "sheep.idle.2"));
        // Key order decides who speaks: a1, b1, a2 become lines for A, B, A, so the villager opens
        // and closes and the golem answers once.
        out.add(meet("villager_golem", "minecraft:villager", "minecraft:iron_golem",
                "villager_golem.a1", "villager_golem.b1", "villager_golem.a2"));
        out.add(meet("zombie_skeleton", "minecraft:zombie", "minecraft:skeleton",
                "zombie_skeleton.a1", "zombie_skeleton.b1"));
        return out;
    }

    private static DialogueRule single(String id, DialogueRule.Trigger trigger, String speaker, double chance, String... keys) {
        DialogueRule r = base(id, trigger, speaker, speaker, chance);
        for (String key : keys) {
            DialogueRule.Line l = new DialogueRule.Line("A", "@dialogue.blabby_world." + key);
            l.speed = DialogueRule.TextSpeed.MEDIUM;
            r.lines.add(l);
        }
        return r;
    }

    private static DialogueRule meet(String id, String a, String b, String... keys) {
        // Every meeting rule gets the same fixed chance of 0.12, and the 1200-tick cooldown set
        // below replaces the zero set in base().
        DialogueRule r = base(id, DialogueRule.Trigger.MEET, a, b, .12);
        r.cooldownTicks = 1200;
        for (int i = 0; i < keys.length; i++) {
            // Even indexes go to A and odd ones to B, so with two keys the order is A then B.
            DialogueRule.Line l = new DialogueRule.Line(i % 2 == 0 ? "A" : "B", "@dialogue.blabby_world." + keys[i]);
            l.speed = DialogueRule.TextSpeed.MEDIUM;
            r.lines.add(l);
        }
        return r;
    }

    private static DialogueRule base(String id, DialogueRule.Trigger trigger, String a, String b, double chance) {
        DialogueRule r = new DialogueRule();
        // Prefixes every id, so zombie_idle becomes builtin_zombie_idle.
        r.id = "builtin_" + id;
        r.trigger = trigger;
        r.speaker = a;
        r.listener = b;
        r.chance = chance;
        // Every built-in rule gets the same priority of -20 and starts with no cooldown; meet()
        // overrides the cooldown afterwards.
        r.priority = -20;
        r.cooldownTicks = 0;
        r.phase = DialogueRule.Phase.ANY;
        // A fresh list per rule, so lines added by single() or meet() never end up in another
        // rule.
        r.lines = new ArrayList<>();
        return r;
    }
}
