// Stand-in for Minecraft 1.21.1's net.minecraft.nbt.LongTag (not the game): one long.
package net.minecraft.nbt;

public class LongTag extends NumericTag {
    private final long data;
    private LongTag(long data) { this.data = data; }
    public static LongTag valueOf(long data) { return new LongTag(data); }
    @Override public byte getId() { return TAG_LONG; }
    @Override public Number getAsNumber() { return Long.valueOf(data); }
    @Override public String toString() { return data + "L"; }
}
