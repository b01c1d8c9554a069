// Stand-in for Minecraft 1.21.1's net.minecraft.Util (not the game): the clock, with a settable time source.
package net.minecraft;

import java.util.function.LongSupplier;

public final class Util {
    // Nanoseconds; a test may replace it to move time.
    public static LongSupplier timeSource = System::nanoTime;

    private Util() {
    }

    public static long getNanos() { return timeSource.getAsLong(); }
    public static long getMillis() { return getNanos() / 1_000_000L; }

    public static String makeDescriptionId(String type, net.minecraft.resources.ResourceLocation id) {
        return id == null ? type + ".unregistered_sadface" : type + "." + id.getNamespace() + "." + id.getPath().replace('/', '.');
    }
}
