// Stand-in for Minecraft 1.21.1's net.minecraft.util.FormattedCharSequence (not the game): a run of display characters; the stand-in keeps them as plain text (the game walks them with accept(FormattedCharSink)).
package net.minecraft.util;

@FunctionalInterface
public interface FormattedCharSequence {
    FormattedCharSequence EMPTY = () -> "";

    /** Stand-in only: the characters of this sequence as plain text. */
    String plainText();

    /** Stand-in only: a sequence holding the given text. */
    static FormattedCharSequence of(String text) {
        String plain = text == null ? "" : text;
        return new FormattedCharSequence() {
            @Override public String plainText() { return plain; }
            @Override public String toString() { return plain; }
        };
    }
}
