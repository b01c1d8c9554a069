// Stand-in for Minecraft 1.21.1's net.minecraft.nbt.ByteArrayTag (not the game): an array of byte.
package net.minecraft.nbt;

import java.util.Arrays;

/**
 * Wraps a byte array without copying it.
 */
public class ByteArrayTag implements Tag {
    private final byte[] data;
    public ByteArrayTag(byte[] data) { this.data = data; }
    public byte[] getAsArray() { return data; }
    @Override public byte getId() { return TAG_BYTE_ARRAY; }
    @Override public Tag copy() { return new ByteArrayTag(data.clone()); }
    @Override public boolean equals(Object o) { return o instanceof ByteArrayTag t && Arrays.equals(data, t.data); }
    @Override public int hashCode() { return Arrays.hashCode(data); }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder("[B;");
        // The game suffixes each element with uppercase B, not b.
        for (int i = 0; i < data.length; i++) out.append(i == 0 ? "" : ",").append(data[i]).append("b");
        return out.append(']').toString();
    }
}
