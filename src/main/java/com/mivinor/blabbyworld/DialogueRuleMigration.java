/*
 * Parses rule JSON text and rewrites old enum names in the tree before it is bound to objects. Any
 * object at any depth with a string trigger of APPROACH, in any case, gets HURT, and a string
 * conversationState of ATTACK becomes CHASE. The walk goes through arrays and object values, so
 * nested line objects are changed too, and values that are not strings are left alone.
 */
package com.mivinor.blabbyworld;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

final class DialogueRuleMigration {
    private DialogueRuleMigration() {
    }

    static JsonElement parseAndMigrate(String source) {
        JsonElement root = JsonParser.parseString(source);
        migrate(root);
        return root;
    }

    private static void migrate(JsonElement element) {
        if (element == null || element.isJsonNull() || element.isJsonPrimitive()) {
            return;
        }
        if (element.isJsonArray()) {
            JsonArray array = element.getAsJsonArray();
            for (JsonElement child : array) {
                migrate(child);
            }
            return;
        }

        JsonObject object = element.getAsJsonObject();
        JsonElement trigger = object.get("trigger");
        if (trigger != null && trigger.isJsonPrimitive() && trigger.getAsJsonPrimitive().isString()
                && "APPROACH".equalsIgnoreCase(trigger.getAsString())) {
            object.addProperty("trigger", "HURT");
        }

        JsonElement conversationState = object.get("conversationState");
        if (conversationState != null && conversationState.isJsonPrimitive()
                && conversationState.getAsJsonPrimitive().isString()
                && "ATTACK".equalsIgnoreCase(conversationState.getAsString())) {
            object.addProperty("conversationState", "CHASE");
        }

        // Children are visited after this object's own keys are rewritten. The new values are
        // strings, so the recursion stops on them at once.
        for (JsonElement child : object.asMap().values()) {
            migrate(child);
        }
    }
}
