// Stand-in for Minecraft 1.21.1's net.minecraft.nbt.StringTag (not the game): one string.
package net.minecraft.nbt;

public class StringTag implements Tag {
    private final String data;
    private StringTag(String data) { this.data = java.util.Objects.requireNonNull(data, "Null string not allowed"); }
    public static StringTag valueOf(String data) { return new StringTag(data); }
    @Override public byte getId() { return TAG_STRING; }
    @Override public Tag copy() { return this; }
    @Override public String getAsString() { return data; }
    @Override public boolean equals(Object o) { return o instanceof StringTag t && data.equals(t.data); }
    @Override public int hashCode() { return data.hashCode(); }
    @Override public String toString() { return quoteAndEscape(data); }

    public static String quoteAndEscape(String text) {
        // Single quotes only for text with " and no '; the game picks by the first quote mark.
        char quote = text.indexOf('"') >= 0 && text.indexOf('\'') < 0 ? '\'' : '"';
        StringBuilder out = new StringBuilder().append(quote);
        for (char c : text.toCharArray()) {
            if (c == '\\' || c == quote) out.append('\\');
            out.append(c);
        }
        return out.append(quote).toString();
    }
}
