// Stand-in for Minecraft 1.21.1's net.minecraft.nbt.NbtUtils (not the game): partial tag comparison and UUID tags.
package net.minecraft.nbt;

import java.util.UUID;

public final class NbtUtils {
    private NbtUtils() {
    }

    // With partial, each key of an expected compound must match in the actual one, and each element of an expected
    // list must match some element of the actual list (an empty expected list matches only an empty one).
    public static boolean compareNbt(Tag expected, Tag actual, boolean partial) {
        if (expected == actual || expected == null) return true;
        if (actual == null || expected.getClass() != actual.getClass()) return false;
        if (expected instanceof CompoundTag e) {
            for (String key : e.getAllKeys()) if (!compareNbt(e.get(key), ((CompoundTag) actual).get(key), partial)) return false;
            return true;
        }
        if (expected instanceof ListTag e && partial) {
            ListTag a = (ListTag) actual;
            if (e.isEmpty()) return a.isEmpty();
            return e.stream().allMatch(want -> a.stream().anyMatch(have -> compareNbt(want, have, true)));
        }
        return expected.equals(actual);
    }

    public static IntArrayTag createUUID(UUID uuid) {
        long most = uuid.getMostSignificantBits(), least = uuid.getLeastSignificantBits();
        return new IntArrayTag(new int[] {(int) (most >> 32), (int) most, (int) (least >> 32), (int) least});
    }
}
