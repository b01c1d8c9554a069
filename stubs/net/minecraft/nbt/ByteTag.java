// Stand-in for Minecraft 1.21.1's net.minecraft.nbt.ByteTag (not the game): one byte.
package net.minecraft.nbt;

/**
 * One byte value.
 */
public class ByteTag extends NumericTag {
    public static final ByteTag ZERO = new ByteTag((byte) 0), ONE = new ByteTag((byte) 1);
    public static ByteTag valueOf(boolean value) { return value ? ONE : ZERO; }
    private final byte data;
    private ByteTag(byte data) { this.data = data; }
    /**
     * A new tag on each call; the game returns cached instances.
     */
    public static ByteTag valueOf(byte data) { return new ByteTag(data); }
    @Override public byte getId() { return TAG_BYTE; }
    @Override public Number getAsNumber() { return Byte.valueOf(data); }
    @Override public String toString() { return data + "b"; }
}
