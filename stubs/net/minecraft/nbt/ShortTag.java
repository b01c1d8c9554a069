// Stand-in for Minecraft 1.21.1's net.minecraft.nbt.ShortTag (not the game): one short.
package net.minecraft.nbt;

public class ShortTag extends NumericTag {
    private final short data;
    private ShortTag(short data) { this.data = data; }
    public static ShortTag valueOf(short data) { return new ShortTag(data); }
    @Override public byte getId() { return TAG_SHORT; }
    @Override public Number getAsNumber() { return Short.valueOf(data); }
    @Override public String toString() { return data + "s"; }
}
