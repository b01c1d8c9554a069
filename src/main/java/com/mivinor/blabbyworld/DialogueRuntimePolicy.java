/*
 * Holds the numbers used at runtime: each trigger's base priority score, the random chance test,
 * whether an incoming speech preempts the current one, and how many ticks a line stays on screen.
 */
package com.mivinor.blabbyworld;

final class DialogueRuntimePolicy {
    private DialogueRuntimePolicy() {
    }

    static int baseScore(DialogueRule.Trigger trigger) {
        // Triggers further down the list score higher, so HURT (600) preempts IDLE (100) through
        // shouldInterrupt. A null trigger throws here.
        return switch (trigger) {
            case IDLE -> 100;
            case WORK -> 150;
            case MEET -> 200;
            case CHASE -> 300;
            case BLOCKED -> 400;
            case ATTACK -> 500;
            case HURT -> 600;
            case DEATH -> 700;
        };
    }

    static boolean passesChance(double chance, double sample) {
        double normalized = Math.max(0.0, Math.min(1.0, chance));
        // Samples outside [0, 1), including NaN, never pass.
        return normalized > 0.0 && sample >= 0.0 && sample < 1.0 && sample < normalized;
    }

    static boolean shouldInterrupt(int currentScore, int incomingScore) {
        return incomingScore > currentScore;
    }

    static int displayTicks(String text, int explicitTicks) {
        if (explicitTicks > 0) {
            return Math.max(20, Math.min(1200, explicitTicks));
        }
        // Resource content gets a fixed 4 seconds because its length is unknown before localization.
        if (text != null && text.startsWith("@")) {
            return 80;
        }
        int length = text == null ? 0 : text.codePointCount(0, text.length());
        // Without an explicit duration, the time is 0.76 ticks per code point plus 54, rounded up.
        // For example, 50 code points give (1900 + 2700 + 49) / 50 = 92 ticks, and empty text
        // gives 54.
        return Math.max(20, (length * 38 + 2700 + 49) / 50);
    }
}
