// Stand-in for Minecraft 1.21.1's net.minecraft.nbt.TagParser (not the game): reads SNBT with adventure-nbt's
// TagStringIO and converts the result into these tag classes.
package net.minecraft.nbt;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Map;

import net.kyori.adventure.nbt.*;

public final class TagParser {
    private TagParser() {
    }

    public static CompoundTag parseTag(String text) throws CommandSyntaxException {
        try {
            return (CompoundTag) convert(TagStringIO.get().asCompound(text));
        } catch (Exception e) {
            // Any failure becomes a syntax error with cursor 0 and no input, whereas the game's
            // own SNBT parser reports the position where reading failed.
            throw new CommandSyntaxException("Invalid NBT: " + e.getMessage(), null, 0);
        }
    }

    private static Tag convert(BinaryTag tag) {
        if (tag instanceof CompoundBinaryTag c) {
            CompoundTag out = new CompoundTag();
            for (Map.Entry<String, ? extends BinaryTag> e : c) out.put(e.getKey(), convert(e.getValue()));
            return out;
        }
        if (tag instanceof ListBinaryTag l) {
            ListTag out = new ListTag();
            for (BinaryTag element : l) out.add(convert(element));
            return out;
        }
        if (tag instanceof StringBinaryTag s) return StringTag.valueOf(s.value());
        if (tag instanceof ByteBinaryTag b) return ByteTag.valueOf(b.value());
        if (tag instanceof ShortBinaryTag s) return ShortTag.valueOf(s.value());
        if (tag instanceof IntBinaryTag i) return IntTag.valueOf(i.value());
        if (tag instanceof LongBinaryTag l) return LongTag.valueOf(l.value());
        if (tag instanceof FloatBinaryTag f) return FloatTag.valueOf(f.value());
        if (tag instanceof DoubleBinaryTag d) return DoubleTag.valueOf(d.value());
        if (tag instanceof ByteArrayBinaryTag a) return new ByteArrayTag(a.value());
        if (tag instanceof IntArrayBinaryTag a) return new IntArrayTag(a.value());
        return new LongArrayTag(((LongArrayBinaryTag) tag).value());
    }
}
