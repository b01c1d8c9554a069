// Stand-in for Minecraft 1.21.1's net.minecraft.nbt.DoubleTag (not the game): one double.
package net.minecraft.nbt;

public class DoubleTag extends NumericTag {
    private final double data;
    private DoubleTag(double data) { this.data = data; }
    public static DoubleTag valueOf(double data) { return new DoubleTag(data); }
    @Override public byte getId() { return TAG_DOUBLE; }
    @Override public Number getAsNumber() { return Double.valueOf(data); }
    @Override public String toString() { return data + "d"; }
}
