/*
 * Turns pasted JSON in the blabby_world_ai_v1 format, raw or wrapped in a Markdown code fence,
 * into new dialogue rules built from a template rule. parse checks the root, then for each entry
 * deep-copies the template, gives it a fresh ID and an empty line list, and fills in trigger,
 * conditions and lines through parseSpeech or parseDialogue. Unknown keys, wrong JSON types,
 * unknown enum names, and counts or text lengths out of range throw IllegalArgumentException. Its
 * message is the JSON path of the bad value, such as rules[2].lines[0].text, and no partial result
 * is returned.
 */
package com.mivinor.blabbyworld.client;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mivinor.blabbyworld.DialogueRule;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

final class DialogueAiCodec {
    static final String FORMAT = "blabby_world_ai_v1";
    private static final Gson GSON = new Gson();
    /**
     * This is the upper limit on rules per import. The key sets below are whitelists that
     * requireOnly enforces at each level.
     */
    private static final int MAX_IMPORTED_RULES = 128;
    private static final Set<String> ROOT_KEYS = Set.of("format", "rules");
    private static final Set<String> RULE_KEYS = Set.of("type", "trigger", "state", "time", "weather", "lines");
    private static final Set<String> DIALOGUE_LINE_KEYS = Set.of("speaker", "text");

    private DialogueAiCodec() {
    }

    static List<DialogueRule> parse(String source, DialogueRule template) {
        String json = stripCodeFence(source);
        JsonElement parsed;
        try {
            parsed = JsonParser.parseString(json);
        } catch (RuntimeException exception) {
            throw invalid("root JSON");
        }
        if (!parsed.isJsonObject()) {
            throw invalid("root");
        }
        JsonObject root = parsed.getAsJsonObject();
        requireOnly(root, ROOT_KEYS, "root");
        // The format key must be present and match exactly, with case. A format value that is not
        // a string fails inside string with the same path.
        if (!root.has("format") || !FORMAT.equals(string(root.get("format"), "format"))) {
            throw invalid("format");
        }
        JsonArray rules = array(root.get("rules"), "rules");
        // Between 1 and 128 rules are accepted, so an empty array is rejected.
        if (rules.isEmpty() || rules.size() > MAX_IMPORTED_RULES) {
            throw invalid("rules count");
        }

        List<DialogueRule> result = new ArrayList<>();
        for (int i = 0; i < rules.size(); i++) {
            String path = "rules[" + i + "]";
            if (!rules.get(i).isJsonObject()) {
                throw invalid(path);
            }
            JsonObject entry = rules.get(i).getAsJsonObject();
            requireOnly(entry, RULE_KEYS, path);
            String type = string(entry.get("type"), path + ".type").toLowerCase(Locale.ROOT);
            // Each rule is a new deep copy, so imported rules share no objects with the template
            // or with each other.
            DialogueRule rule = copy(template);
            rule.id = "custom_ai_" + UUID.randomUUID();
            rule.lines = new ArrayList<>();
            // The template's trigger decides whether speech or dialogue entries are accepted.
            boolean dialogueTemplate = template.trigger == DialogueRule.Trigger.MEET;
            // A speech entry under a MEET template, or a dialogue entry under any other template,
            // fails with path rules[i].type.
            if ("speech".equals(type) && !dialogueTemplate) {
                parseSpeech(entry, rule, path);
            } else if ("dialogue".equals(type) && dialogueTemplate) {
                parseDialogue(entry, rule, path);
            } else {
                throw invalid(path + ".type");
            }
            result.add(rule);
        }
        return result;
    }

    private static void parseSpeech(JsonObject entry, DialogueRule rule, String path) {
        // Speech lines all get speaker A and the entry's trigger, time and weather. MEET is
        // refused because only dialogue entries may use it.
        DialogueRule.Trigger trigger = trigger(entry.get("trigger"), path + ".trigger");
        if (trigger == DialogueRule.Trigger.MEET) {
            throw invalid(path + ".trigger");
        }
        rule.trigger = trigger;
        DialogueRule.TimeCondition time = time(entry.get("time"), path + ".time");
        DialogueRule.WeatherCondition weather = weather(entry.get("weather"), path + ".weather");
        JsonArray lines = array(entry.get("lines"), path + ".lines");
        requireLineCount(lines, path);
        for (int i = 0; i < lines.size(); i++) {
            DialogueRule.Line line = new DialogueRule.Line("A", text(lines.get(i), path + ".lines[" + i + "]"));
            line.trigger = trigger;
            line.time = time;
            line.weather = weather;
            rule.lines.add(line);
        }
    }

    private static void parseDialogue(JsonObject entry, DialogueRule rule, String path) {
        DialogueRule.Trigger trigger = trigger(entry.get("trigger"), path + ".trigger");
        if (trigger != DialogueRule.Trigger.MEET) {
            throw invalid(path + ".trigger");
        }
        rule.trigger = DialogueRule.Trigger.MEET;
        // Imported dialogues get a cooldown of at least 600 ticks.
        rule.cooldownTicks = Math.max(600, rule.cooldownTicks);
        // A missing state defaults to IDLE, but a state that is given must name a
        // ConversationState constant, in any case.
        rule.conversationState = conversationState(entry.get("state"), path + ".state");
        DialogueRule.TimeCondition time = time(entry.get("time"), path + ".time");
        DialogueRule.WeatherCondition weather = weather(entry.get("weather"), path + ".weather");
        JsonArray lines = array(entry.get("lines"), path + ".lines");
        requireLineCount(lines, path);
        for (int i = 0; i < lines.size(); i++) {
            String linePath = path + ".lines[" + i + "]";
            if (!lines.get(i).isJsonObject()) {
                throw invalid(linePath);
            }
            JsonObject line = lines.get(i).getAsJsonObject();
            requireOnly(line, DIALOGUE_LINE_KEYS, linePath);
            // The speaker is matched without regard to case and stored in upper case.
            String speaker = string(line.get("speaker"), linePath + ".speaker").toUpperCase(Locale.ROOT);
            if (!"A".equals(speaker) && !"B".equals(speaker)) {
                throw invalid(linePath + ".speaker");
            }
            DialogueRule.Line dialogueLine = new DialogueRule.Line(speaker, text(line.get("text"), linePath + ".text"));
            dialogueLine.trigger = DialogueRule.Trigger.MEET;
            dialogueLine.time = time;
            dialogueLine.weather = weather;
            rule.lines.add(dialogueLine);
        }
    }

    private static DialogueRule.Trigger trigger(JsonElement element, String path) {
        try {
            // A valueOf failure becomes a path error. Trigger has no default, so a missing key
            // throws inside string.
            return DialogueRule.Trigger.valueOf(string(element, path).toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            throw invalid(path);
        }
    }

    private static DialogueRule.ConversationState conversationState(JsonElement element, String path) {
        if (element == null) {
            return DialogueRule.ConversationState.IDLE;
        }
        try {
            return DialogueRule.ConversationState.valueOf(string(element, path).toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            throw invalid(path);
        }
    }

    /**
     * A missing time, like a missing weather below, means ANY, while a value that is given must
     * match a constant name, in any case.
     */
    private static DialogueRule.TimeCondition time(JsonElement element, String path) {
        if (element == null) {
            return DialogueRule.TimeCondition.ANY;
        }
        try {
            return DialogueRule.TimeCondition.valueOf(string(element, path).toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            throw invalid(path);
        }
    }

    private static DialogueRule.WeatherCondition weather(JsonElement element, String path) {
        if (element == null) {
            return DialogueRule.WeatherCondition.ANY;
        }
        try {
            return DialogueRule.WeatherCondition.valueOf(string(element, path).toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            throw invalid(path);
        }
    }

    private static void requireLineCount(JsonArray lines, String path) {
        // Each entry takes 1 to 256 lines, and the error path ends in ".lines count".
        if (lines.isEmpty() || lines.size() > 256) {
            throw invalid(path + ".lines count");
        }
    }

    private static String text(JsonElement element, String path) {
        // Text is trimmed before the checks, so text made only of whitespace is rejected. The 512
        // limit counts UTF-16 chars of the trimmed value.
        String value = string(element, path).trim();
        if (value.isEmpty() || value.length() > 512) {
            throw invalid(path);
        }
        return value;
    }

    private static String string(JsonElement element, String path) {
        // Only JSON strings pass. Numbers and booleans are rejected instead of converted, and a
        // missing key (null) fails with the same path.
        if (element == null || !element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()) {
            throw invalid(path);
        }
        return element.getAsString();
    }

    private static JsonArray array(JsonElement element, String path) {
        if (element == null || !element.isJsonArray()) {
            throw invalid(path);
        }
        return element.getAsJsonArray();
    }

    private static void requireOnly(JsonObject object, Set<String> allowed, String path) {
        for (String key : object.keySet()) {
            if (!allowed.contains(key)) {
                throw invalid(path + "." + key);
            }
        }
    }

    private static DialogueRule copy(DialogueRule source) {
        // Copies by a Gson JSON round trip, so only the fields Gson writes out are carried into
        // the copy.
        return GSON.fromJson(GSON.toJson(source), DialogueRule.class);
    }

    /**
     * Raw JSON is returned trimmed. With a fence, the whole first line, such as ```json, is
     * dropped along with the last ```. A fence with no newline, or with no closing ``` after the
     * first line, throws with path code fence.
     */
    private static String stripCodeFence(String source) {
        if (source == null) {
            throw invalid("clipboard");
        }
        String value = source.trim();
        if (!value.startsWith("```")) {
            return value;
        }
        int contentStart = value.indexOf('\n');
        int contentEnd = value.lastIndexOf("```");
        if (contentStart < 0 || contentEnd <= contentStart) {
            throw invalid("code fence");
        }
        return value.substring(contentStart + 1, contentEnd).trim();
    }

    /**
     * Returns the exception instead of throwing it, so each caller writes throw invalid(...) and
     * that branch visibly ends there.
     */
    private static IllegalArgumentException invalid(String path) {
        return new IllegalArgumentException(path);
    }
}
