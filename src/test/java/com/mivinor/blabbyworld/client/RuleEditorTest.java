/*
 * Drives the rules manager and rule editor through clicks, key presses, scrolling and typing, then
 * checks what is drawn on screen and what is written to the rules file. Widgets are found by their
 * message text, and drawn text by its string, so a renamed label breaks these lookups. Each test
 * begins from openManager, which resets the world with the given rules JSON. Most tests end with
 * save and compare the parsed GameHarness.RULES file with the values that were entered. Every
 * helper reads MC.screen at the moment it is called, so it acts on whichever screen the previous
 * step left open.
 */
package com.mivinor.blabbyworld.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.minecolonies.core.entity.citizen.EntityCitizen;
import com.mivinor.blabbyworld.DialogueRule;
import com.mivinor.blabbyworld.GameHarness;
import com.mojang.blaze3d.platform.InputConstants;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** The rule editor and the entity picker, opened from the rules manager and driven like a player. */
class RuleEditorTest {
    /**
     * The one client instance that every helper clicks, types, scrolls and renders through.
     */
    private static final Minecraft MC = Minecraft.getInstance();

    /** A clean world with these rules, and the manager opened with B. */
    private static void openManager(String rulesJson) throws Exception {
        GameHarness.reset(rulesJson);
        // B opens the manager; one tick runs before the screen type is asserted.
        MC.pressKey(GLFW.GLFW_KEY_B);
        GameHarness.tick(1);
        assertInstanceOf(DialogueManagerScreen.class, MC.screen);
    }

    /** From the manager: Create, then "Speech rule" or "Dialogue rule"; on the editor's tab. */
    private static void create(String kind, String tab) {
        click("Create");
        clickText(kind);
        assertInstanceOf(DialogueRuleEditorScreen.class, MC.screen);
        clickText(tab);
    }

    /**
     * Exact, case-sensitive match on the widget's message among the screen's children; an empty
     * result makes the get(0) in click and box throw IndexOutOfBoundsException.
     */
    private static List<AbstractWidget> widgets(String message) {
        return MC.screen.children().stream().filter(c -> c instanceof AbstractWidget w && w.getMessage().getString().equals(message))
                .map(AbstractWidget.class::cast).toList();
    }

    private static void click(AbstractWidget widget) {
        // Clicking 3 pixels in from the top-left corner lands inside the widget whatever its width
        // and height.
        MC.click(widget.getX() + 3, widget.getY() + 3);
    }

    private static void click(String message) {
        click(widgets(message).get(0));
    }

    private static List<Font.Drawn> drawn() {
        // Each call renders a fresh frame, so shown and preview always reflect the current screen
        // state.
        return MC.renderFrame().texts();
    }

    /** Clicks the text as drawn (tabs, menus, choice lists, picker rows). */
    private static void clickText(String text) {
        // reduce keeps the last match in draw order, so a list drawn over the screen wins over a
        // label with the same text; no match fails with an AssertionError naming the text.
        Font.Drawn at = drawn().stream().filter(d -> d.text().equals(text)).reduce((a, b) -> b).orElseThrow(() -> new AssertionError(text));
        MC.click(at.x() + 1, at.y() + 1);
    }

    private static String shown() {
        // Draw order is kept, so tests can assert prefixes such as "Choose Mob A|Cat|".
        return String.join("|", drawn().stream().map(Font.Drawn::text).toList());
    }

    /** What the preview panel on the right shows under its heading. */
    private static String preview() {
        // Only text starting right of x 425 is treated as the preview panel.
        return String.join("|", drawn().stream().filter(d -> d.x() > 425).map(Font.Drawn::text).toList());
    }

    private static List<EditBox> boxes() {
        return MC.screen.children().stream().filter(EditBox.class::isInstance).map(EditBox.class::cast).toList();
    }

    private static EditBox box(String hint) {
        // The first widget whose message equals the hint is cast; a non-EditBox first match throws
        // ClassCastException.
        return (EditBox) widgets(hint).get(0);
    }

    /** The field drawn just under its label. */
    private static EditBox under(String label) {
        Font.Drawn at = drawn().stream().filter(d -> d.text().equals(label)).findFirst().orElseThrow();
        // The box must share the label's x, and its top must lie in (label y, label y + 12]; with
        // a label at y 40, a box at y 41 to 52 qualifies.
        return boxes().stream().filter(b -> b.getX() == at.x() && b.getY() > at.y() && b.getY() <= at.y() + 12).findFirst().orElseThrow();
    }

    /** Clicks the field, selects all and types over it. */
    private static void type(EditBox box, String text) {
        click(box);
        // Ctrl+A selects the old value, so the typed text replaces it instead of being appended.
        MC.pressKey(InputConstants.KEY_A, InputConstants.MOD_CONTROL);
        MC.type(text);
    }

    /** Picks an option of a choice button from its list. */
    private static void choose(String button, String option) {
        click(button);
        clickText(option);
    }

    private static void save() {
        click("Save");
        // One tick runs before stored() reads the rules file.
        GameHarness.tick(1);
    }

    private static List<DialogueRule> stored() throws Exception {
        // Arrays.asList returns a fixed-size view of the parsed array.
        return Arrays.asList(new Gson().fromJson(Files.readString(GameHarness.RULES), DialogueRule[].class));
    }

    private static DialogueRule storedRule() throws Exception {
        List<DialogueRule> rules = stored();
        // Fails unless the file holds exactly one rule.
        assertEquals(1, rules.size());
        return rules.get(0);
    }

    @Test
    void picksParticipantsAndSpecialMatches() throws Exception {
        openManager("[]");
        // Installed before the editor opens; the picker later offers Citizen, which this test
        // picks for Mob A.
        EntityCitizen.install();
        create("Dialogue rule", "Basic");
        click("Mob A: Villager");
        assertTrue(shown().startsWith("Choose Mob A|Cat|"), shown());
        type(box("Search"), "zom");
        // Searching "zom" leaves one row, drawn as its name and id, plus the search text and Back.
        assertEquals("Choose Mob A|Zombie|minecraft:zombie|zom|Back", shown());
        // Escape leaves the picker without changing Mob A.
        MC.pressKey(InputConstants.KEY_ESCAPE);
        assertEquals(1, widgets("Mob A: Villager").size());
        click("Mob B: Villager");
        assertTrue(shown().contains("|Cat|") && !shown().contains("|Zombie|"), shown());
        // Twenty downward notches over the list scroll Cat out of view and bring Zombie in.
        for (int i = 0; i < 20; i++) MC.scroll(300, 150, -1);
        assertTrue(!shown().contains("|Cat|") && shown().contains("|Zombie|"), shown());
        click("Back");
        assertEquals(1, widgets("Mob B: Villager").size());
        click("Mob A: Villager");
        clickText("Citizen");
        click("Mob B: Villager");
        type(box("Search"), "golem");
        clickText("Iron Golem");
        click("Mob B: Iron Golem");
        clickText("Villager");
        // Picking Villager again undoes the Iron Golem choice for Mob B.
        assertTrue(shown().contains("Citizen <-> Villager"), shown());

        click("Special match...");
        type(box("Custom name (empty: any)"), "Bob");
        type(box("Entity UUID (empty: any)"), "123e4567-e89b-12d3-a456-426614174000");
        choose("Any", "Miner");
        type(box("Partial NBT, e.g. {Age:0}"), "{Age:0}");
        // The same three fields now edit Mob B instead of Mob A.
        click("Mob B");
        type(box("Custom name (empty: any)"), "Ann");
        choose("Any", "Farmer");
        type(box("Partial NBT, e.g. {Age:0}"), "{Health:20f}");
        save();
        DialogueRule rule = storedRule();
        // For the citizen speaker, the Miner choice is stored as workJob minecolonies:miner and
        // speakerProfession stays empty; for the villager listener, Farmer becomes
        // listenerProfession.
        assertEquals(List.of("minecolonies:citizen", "Bob", "123e4567-e89b-12d3-a456-426614174000", "minecolonies:miner", "{Age:0}", ""),
                List.of(rule.speaker, rule.speakerName, rule.speakerUuid, rule.workJob, rule.speakerNbt, rule.speakerProfession));
        assertEquals(List.of("minecraft:villager", "Ann", "", "minecraft:farmer", "{Health:20f}"),
                List.of(rule.listener, rule.listenerName, rule.listenerUuid, rule.listenerProfession, rule.listenerNbt));
    }

    @Test
    void editsLinesScrollsAndPreviews() throws Exception {
        openManager("[]");
        create("Dialogue rule", "Lines");
        type(boxes().get(0), "L0");
        // Four more lines are added, each typed into the last box, giving L0 to L4.
        for (int i = 1; i <= 4; i++) {
            click("Add line");
            type(boxes().get(boxes().size() - 1), "L" + i);
        }
        // Only three rows are visible, and after the additions they show the last three lines.
        assertEquals(List.of("L2", "L3", "L4"), boxes().stream().map(EditBox::getValue).toList());
        // The preview shows three bubbles, B's set to the right; its wheel moves one bubble.
        assertEquals("Villager <-> Villager|A|L0|B|L1|A|L2", preview());
        Font.Drawn a = drawn().stream().filter(d -> d.text().equals("L0")).findFirst().orElseThrow();
        Font.Drawn b = drawn().stream().filter(d -> d.text().equals("L1")).findFirst().orElseThrow();
        // B's bubble is drawn to the right of and below A's.
        assertTrue(b.x() > a.x() && b.y() > a.y());
        // One notch over the preview moves it down by exactly one bubble.
        MC.scroll(a.x(), a.y(), -1);
        assertEquals("Villager <-> Villager|B|L1|A|L2|B|L3", preview());
        // Two upward notches over the line list bring L0 back to the top row.
        MC.scroll(200, 100, 1);
        MC.scroll(200, 100, 1);
        assertEquals(List.of("L0", "L1", "L2"), boxes().stream().map(EditBox::getValue).toList());

        type(boxes().get(0), "First");
        click("A");
        choose("Medium", "Fast");
        choose("Any time", "Night");
        choose("Any weather", "Rain");
        // These three clicks must leave L1 removed and the first line disabled, as the assertions
        // after saving check.
        click(widgets("x").get(1));
        click("v");
        click(widgets("x").get(0));
        save();
        DialogueRule rule = storedRule();
        assertEquals(List.of("First", "L2", "L3", "L4"), rule.lines.stream().map(l -> l.text).toList());
        DialogueRule.Line first = rule.lines.get(0);
        assertEquals(List.of("B", DialogueRule.TextSpeed.FAST, DialogueRule.TimeCondition.NIGHT, DialogueRule.WeatherCondition.RAIN, false),
                List.of(first.speaker, first.speed, first.time, first.weather, first.enabled));

        // After the first save the manager is showing again, so a second rule can be created; it
        // becomes stored().get(1).
        create("Speech rule", "Lines");
        type(boxes().get(0), "Ouch");
        choose("Idle", "Hurt");
        save();
        DialogueRule speech = stored().get(1);
        // The trigger picked on the line is written both to the rule and to that line.
        assertEquals(List.of(DialogueRule.Trigger.HURT, DialogueRule.Trigger.HURT), List.of(speech.trigger, speech.lines.get(0).trigger));
    }

    @Test
    void advancedSettingsReachTheSavedRule() throws Exception {
        openManager("[]");
        create("Dialogue rule", "Advanced");
        type(under("Chance (percent)"), "25");
        type(under("Distance"), "8.5");
        type(under("Cooldown (ticks)"), "100");
        type(under("Priority"), "7");
        type(under("Display range"), "30");
        type(under("Reply delay min (ticks)"), "3");
        type(under("Reply delay max (ticks)"), "40");
        choose("Faded", "Always");
        choose("Sound: Auto", "Sound: None");
        save();
        DialogueRule rule = storedRule();
        // 25 percent is stored as the fraction 0.25, and the display range 30 is stored as the
        // double 30.0.
        assertEquals(List.of(0.25, 8.5, 100, 7, 30.0, DialogueRule.WallMode.ALWAYS, DialogueRule.SoundMode.NONE, 3, 40),
                List.of(rule.chance, rule.distance, rule.cooldownTicks, rule.priority, rule.displayRange, rule.throughWalls, rule.sound,
                        rule.replyDelayMinTicks, rule.replyDelayMaxTicks));
    }

    @Test
    void aiPromptAnswerPreviewAndImport() throws Exception {
        openManager("[]");
        create("Speech rule", "AI");
        // Hurt is switched on and Idle off, so the prompt names HURT as its only trigger.
        click("[ ] Hurt");
        click("[x] Idle");
        choose("Any time", "Night");
        type(under("Lines per rule"), "3");
        type(box("What should the lines be about?"), "pirate talk");
        click("Copy prompt");
        String prompt = MC.keyboardHandler.getClipboard();
        assertTrue(shown().contains("Prompt copied to the clipboard."));
        assertTrue(prompt.contains("Request: pirate talk\n") && prompt.contains("these triggers: HURT.") && prompt.contains("\"time\": \"NIGHT\"")
                && prompt.contains("Lines in each speech rule: 3,") && prompt.contains("\"format\": \"blabby_world_ai_v1\""), prompt);

        // The answer comes wrapped in a json code fence, and its second rule uses the lowercase
        // trigger "death"; both rules are still read, and death is stored as DEATH.
        MC.keyboardHandler.setClipboard("```json\n{\"format\":\"blabby_world_ai_v1\",\"rules\":["
                + "{\"type\":\"speech\",\"trigger\":\"HURT\",\"time\":\"NIGHT\",\"lines\":[\"Arr\",\"Ouch, matey\"]},"
                + "{\"type\":\"speech\",\"trigger\":\"death\",\"lines\":[\"Farewell\"]}]}\n```");
        click("Read answer");
        assertTrue(shown().contains("Rules ready: 2."), shown());
        // A speech rule has one speaker, so every preview bubble is labelled A.
        assertEquals("AI result (2)|A|Arr|A|Ouch, matey|A|Farewell", preview());
        click("Add 2");
        GameHarness.tick(1);
        List<DialogueRule> rules = stored();
        assertEquals(List.of(DialogueRule.Trigger.HURT, DialogueRule.Trigger.DEATH), rules.stream().map(r -> r.trigger).toList());
        assertEquals(List.of("Arr", "Ouch, matey"), rules.get(0).lines.stream().map(l -> l.text).toList());
        // The rule-level time NIGHT reaches each line, including the second; the rule without a
        // time gets ANY.
        assertEquals(DialogueRule.TimeCondition.NIGHT, rules.get(0).lines.get(1).time);
        assertEquals(DialogueRule.TimeCondition.ANY, rules.get(1).lines.get(0).time);
    }

    @Test
    void saveHandsBackACopyAndCancelDiscards() throws Exception {
        openManager("[{\"id\":\"r1\",\"trigger\":\"IDLE\",\"speaker\":\"minecraft:zombie\",\"lines\":[{\"speaker\":\"A\",\"text\":\"Braains\"}]}]");
        String before = Files.readString(GameHarness.RULES);
        clickText("Zombie");
        click("Edit");
        clickText("Lines");
        type(boxes().get(0), "Draft");
        click("Cancel");
        assertTrue(shown().contains("|Braains|") && !shown().contains("Draft"), shown());
        // Cancel leaves the rules file byte for byte as it was.
        assertEquals(before, Files.readString(GameHarness.RULES));
        // The pause keeps the earlier click apart from the two clicks below, which together open
        // the editor, as the next assertion checks.
        Thread.sleep(400);
        clickText("Zombie");
        clickText("Zombie");
        assertTrue(shown().startsWith("Edit Rule|"), shown());
        clickText("Lines");
        type(boxes().get(0), "Grr");
        save();
        // Save hands the edited rule back to the manager, whose list now shows the new text
        // instead of the old.
        assertTrue(shown().contains("|Grr|") && !shown().contains("Braains"), shown());
        assertEquals("Grr", storedRule().lines.get(0).text);
    }

    @Test
    void invalidUuidAndNbtBlockSavingAndSayWhy() throws Exception {
        openManager("[]");
        create("Dialogue rule", "Basic");
        click("Special match...");
        type(box("Entity UUID (empty: any)"), "not-a-uuid");
        click("Mob B");
        type(box("Partial NBT, e.g. {Age:0}"), "{Age:");
        // Errors on the Basic tab still block saving from another tab.
        clickText("Lines");
        click("Save");
        // The UUID is checked first, and the invalid text stays in its field.
        assertTrue(shown().contains("|Invalid UUID|"), shown());
        assertEquals("not-a-uuid", box("Entity UUID (empty: any)").getValue());
        // Upper-case hex is accepted as a UUID, so the next check, NBT, is the one reported.
        type(box("Entity UUID (empty: any)"), "123E4567-E89B-12D3-A456-426614174000");
        click("Save");
        assertTrue(shown().contains("|Invalid NBT|"), shown());
        assertEquals("{Age:", box("Partial NBT, e.g. {Age:0}").getValue());
        assertFalse(widgets("Mob B").get(0).active);
        // Neither failed save wrote anything to the rules file.
        assertEquals("[]", Files.readString(GameHarness.RULES));
        type(box("Partial NBT, e.g. {Age:0}"), "{Age:0}");
        save();
        assertEquals("{Age:0}", storedRule().listenerNbt);
    }

    @Test
    void aiAnswersOutsideTheFormatAreRefusedByPath() throws Exception {
        openManager("[]");
        create("Speech rule", "AI");
        String ok = "{\"type\":\"speech\",\"trigger\":\"IDLE\",\"lines\":[\"Hi\"]}";
        // Each pair holds an answer and the path it must be refused at; the first answer only
        // lacks its closing brace, which fails at the root.
        String[][] answers = {
                {"{\"format\":\"blabby_world_ai_v1\",\"rules\":[" + ok + "]", "root JSON"},
                {"{\"format\":\"blabby_world_ai_v2\",\"rules\":[" + ok + "]}", "format"},
                {"{\"format\":\"blabby_world_ai_v1\",\"rules\":[]}", "rules count"},
                {"{\"format\":\"blabby_world_ai_v1\",\"rules\":[" + ok + ",{\"type\":\"speech\",\"trigger\":\"IDLE\",\"mood\":\"x\",\"lines\":[\"Hi\"]}]}", "rules[1].mood"},
                {"{\"format\":\"blabby_world_ai_v1\",\"rules\":[{\"type\":\"dialogue\",\"trigger\":\"MEET\",\"lines\":[{\"speaker\":\"A\",\"text\":\"Hi\"}]}]}", "rules[0].type"},
                {"{\"format\":\"blabby_world_ai_v1\",\"rules\":[{\"type\":\"speech\",\"trigger\":\"MEET\",\"lines\":[\"Hi\"]}]}", "rules[0].trigger"},
                {"{\"format\":\"blabby_world_ai_v1\",\"rules\":[{\"type\":\"speech\",\"trigger\":\"IDLE\",\"time\":\"NOON\",\"lines\":[\"Hi\"]}]}", "rules[0].time"},
                {"{\"format\":\"blabby_world_ai_v1\",\"rules\":[{\"type\":\"speech\",\"trigger\":\"IDLE\",\"lines\":[\"Hi\",7]}]}", "rules[0].lines[1]"},
                {"{\"format\":\"blabby_world_ai_v1\",\"rules\":[{\"type\":\"speech\",\"trigger\":\"IDLE\",\"lines\":[\"  \"]}]}", "rules[0].lines[0]"},
        };
        // A valid answer is read first, so each refusal below must turn the enabled "Add 1" into a
        // disabled "Add 0".
        MC.keyboardHandler.setClipboard("{\"format\":\"blabby_world_ai_v1\",\"rules\":[" + ok + "]}");
        click("Read answer");
        assertTrue(widgets("Add 1").get(0).active);
        for (String[] answer : answers) {
            MC.keyboardHandler.setClipboard(answer[0]);
            click("Read answer");
            assertTrue(shown().contains("|Invalid answer at: " + answer[1] + "|"), answer[1] + ": " + shown());
            assertFalse(widgets("Add 0").get(0).active);
        }
    }

    @Test
    void aNumberThatIsNotFiniteKeepsTheLastValue() throws Exception {
        openManager("[]");
        create("Speech rule", "Advanced");
        // NaN and Infinity are rejected, so the stored chance and distance stay at their earlier
        // values, 1.0 and 6.0.
        type(under("Chance (percent)"), "NaN");
        type(under("Distance"), "Infinity");
        save();
        assertEquals(List.of(1.0, 6.0), List.of(storedRule().chance, storedRule().distance));
    }

    @Test
    void anEntityIdTheGameDoesNotKnowIsShownAsItIs() throws Exception {
        openManager("[{\"id\":\"r1\",\"trigger\":\"MEET\",\"speaker\":\"othermod:robot\",\"listener\":\"minecraft:cow\",\"lines\":[{\"text\":\"Beep\"}]}]");
        // Clicking the line's text selects its rule so that Edit can open it.
        clickText("Beep");
        click("Edit");
        assertEquals(1, widgets("Mob A: othermod:robot").size());
        // The unknown speaker id is shown raw, while the known listener is shown by its name, Cow.
        assertEquals("othermod:robot <-> Cow", preview().split("\\|")[0]);
    }
}
