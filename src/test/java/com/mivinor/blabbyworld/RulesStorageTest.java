/*
 * Covers the rules file and the calls that read and change it: the server-start pass that rewrites
 * old or out-of-range entries, creating an absent file, the reload command's permission check, how
 * built-ins are hidden yet kept while switched off, and what DialogueRules.write and deleteByIds
 * refuse or remove. Each test starts from GameHarness.reset with its own rules and reads the file
 * back through stored() to see what was written.
 */
package com.mivinor.blabbyworld;

import static com.mivinor.blabbyworld.GameHarness.RULES;
import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.Gson;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import org.junit.jupiter.api.Test;

/** The rules file, its reload command and the built-in toggle. */
class RulesStorageTest {
    private static final MinecraftServer SERVER = GameHarness.OWNER.getServer();

    private static List<DialogueRule> stored() throws Exception {
        return List.of(new Gson().fromJson(Files.readString(RULES), DialogueRule[].class));
    }

    private static List<String> ids(List<DialogueRule> rules) {
        return rules.stream().map(r -> r.id).toList();
    }

    /**
     * Smallest rule JSON per id, with one line whose text is the id: rules("a") gives
     * [{"id":"a","lines":[{"text":"a"}]}].
     */
    private static String rules(String... ids) {
        List<String> out = new ArrayList<>();
        for (String id : ids) out.add("{\"id\":\"" + id + "\",\"lines\":[{\"text\":\"" + id + "\"}]}");
        return "[" + String.join(",", out) + "]";
    }

    /**
     * Two rules share one id and hold values in older forms or out of range. After the start event
     * the rewritten file has: the duplicate renamed custom_..., approach as HURT in any letter
     * case, attack as CHASE, the rule's NIGHT phase moved to its line's time, chance 0.25 as 1.0,
     * distance -3 as 0, reply delays 250 and 100 both as 200, and a 5000-tick line as 1200.
     */
    @Test
    void serverStartMigratesNormalizesAndWritesBackTheFile() throws Exception {
        GameHarness.reset("[]");
        // A dialogues.json beside the rules file is deleted by the start pass.
        Files.writeString(RULES.resolveSibling("dialogues.json"), "[]");
        Files.writeString(RULES, """
                [{"id":"dup","trigger":"approach","conversationState":"attack","phase":"NIGHT","chance":0.25,"distance":-3,
                  "replyDelayMinTicks":250,"replyDelayMaxTicks":100,"lines":[{"text":"Ow","durationTicks":5000}]},
                 {"id":"dup","lines":[{"text":"Hi","trigger":"aPPROACH"}]}]""");
        // With built-ins on, the active list holds the file's rules in file order before the
        // built-ins; finally turns them off again as reset leaves them.
        BlabbyConfig.DEFAULT_DIALOGUES.set(true);
        try {
            NeoForge.EVENT_BUS.post(new ServerStartedEvent(SERVER));
            List<DialogueRule> rules = stored();
            DialogueRule first = rules.get(0), second = rules.get(1);
            assertEquals("dup", first.id);
            assertTrue(second.id.startsWith("custom_"));
            assertEquals(DialogueRule.Trigger.HURT, first.trigger);
            assertEquals(DialogueRule.ConversationState.CHASE, first.conversationState);
            assertEquals(1.0, first.chance);
            assertEquals(0.0, first.distance);
            assertEquals(List.of(200, 200), List.of(first.replyDelayMinTicks, first.replyDelayMaxTicks));
            DialogueRule.Line line = first.lines.get(0);
            assertEquals(DialogueRule.Trigger.HURT, line.trigger);
            assertEquals(DialogueRule.TimeCondition.NIGHT, line.time);
            assertEquals(DialogueRule.WeatherCondition.ANY, line.weather);
            assertEquals(Boolean.TRUE, line.enabled);
            assertEquals(1200, line.durationTicks);
            assertEquals(DialogueRule.Trigger.HURT, second.lines.get(0).trigger);
            assertFalse(Files.exists(RULES.resolveSibling("dialogues.json")));
            List<String> active = ids(DialogueRules.all());
            assertEquals(List.of("dup", second.id), active.subList(0, 2));
            assertTrue(active.containsAll(List.of("builtin_villager_idle", "builtin_zombie_skeleton")));
        } finally {
            BlabbyConfig.DEFAULT_DIALOGUES.set(false);
        }
    }

    /**
     * With the file deleted, load() writes an empty array back and no rule is active.
     */
    @Test
    void absentFileIsCreatedEmpty() throws Exception {
        GameHarness.reset(rules("old"));
        Files.delete(RULES);
        DialogueRules.load();
        assertEquals(List.of(), stored());
        assertEquals(List.of(), DialogueRules.all());
    }

    /**
     * A level-1 source gets one failure message and the loaded rules stay empty; a level-2 source
     * reloads the edited file.
     */
    @Test
    void reloadCommandNeedsLevelTwo() throws Exception {
        GameHarness.reset("[]");
        Files.writeString(RULES, rules("edited"));
        CommandSourceStack player = new CommandSourceStack(SERVER, 1, null), op = new CommandSourceStack(SERVER, 2, null);
        SERVER.getCommands().performPrefixedCommand(player, "/blabby reload");
        assertTrue(player.getSuccessMessages().isEmpty());
        assertEquals(1, player.getFailureMessages().size());
        assertEquals(List.of(), DialogueRules.all());
        SERVER.getCommands().performPrefixedCommand(op, "/blabby reload");
        assertEquals("Blabby World rules reloaded", op.getSuccessMessages().get(0).getString());
        assertEquals(List.of("edited"), ids(DialogueRules.all()));
    }

    /**
     * With built-ins off, a built-in id in the file is left out of all() and json(), yet write
     * keeps it in the file ahead of the new rules. Switched on, the file's copy takes the place of
     * the shipped one, its line being the id itself, and other built-ins such as the cow's appear.
     */
    @Test
    void builtinsOffAreHiddenAndKeptUntilOnAgain() throws Exception {
        GameHarness.reset(rules("mine", "builtin_villager_idle"));
        assertEquals(List.of("mine"), ids(DialogueRules.all()));
        assertFalse(DialogueRules.json().contains("builtin_"));
        assertTrue(DialogueRules.write(rules("other")));
        assertEquals(List.of("builtin_villager_idle", "other"), ids(stored()));
        BlabbyConfig.DEFAULT_DIALOGUES.set(true);
        try {
            List<DialogueRule> active = DialogueRules.all();
            DialogueRule kept = active.stream().filter(r -> r.id.equals("builtin_villager_idle")).findFirst().orElseThrow();
            assertEquals("builtin_villager_idle", kept.lines.get(0).text);
            assertTrue(ids(active).contains("builtin_cow_idle"));
            assertTrue(DialogueRules.json().contains("builtin_cow_idle"));
        } finally {
            BlabbyConfig.DEFAULT_DIALOGUES.set(false);
        }
    }

    /**
     * An empty string and 513 rules are both refused and leave the file as it was; an empty id
     * list deletes nothing. Deleting removes a, while the built-in id is written into the file as
     * a disabled entry, and all() lists b alone.
     */
    @Test
    void writeRefusalsAndDeleteByIds() throws Exception {
        GameHarness.reset(rules("a", "b"));
        String before = Files.readString(RULES);
        assertFalse(DialogueRules.write(""));
        assertFalse(DialogueRules.write(rules(Collections.nCopies(513, "x").toArray(String[]::new))));
        assertEquals(before, Files.readString(RULES));
        assertFalse(DialogueRules.deleteByIds(List.of()));
        assertTrue(DialogueRules.deleteByIds(List.of("a", "builtin_cow_idle")));
        List<DialogueRule> rules = stored();
        assertEquals(List.of("b", "builtin_cow_idle"), ids(rules));
        assertFalse(rules.get(1).enabled);
        assertEquals(List.of("b"), ids(DialogueRules.all()));
    }
}
