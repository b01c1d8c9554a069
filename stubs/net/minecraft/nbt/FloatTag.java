// Stand-in for Minecraft 1.21.1's net.minecraft.nbt.FloatTag (not the game): one float.
package net.minecraft.nbt;

public class FloatTag extends NumericTag {
    private final float data;
    private FloatTag(float data) { this.data = data; }
    public static FloatTag valueOf(float data) { return new FloatTag(data); }
    @Override public byte getId() { return TAG_FLOAT; }
    @Override public Number getAsNumber() { return Float.valueOf(data); }
    @Override public String toString() { return data + "f"; }
}
