// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.biome.Biome (not the game): a base temperature and whether
// it has precipitation; it snows where the temperature (lower above y 80) is under 0.15, else rains.
// Host: new Biome(0.8F, true) plains-like, new Biome(0.0F, true) snowy, new Biome(2.0F, false) desert-like.
package net.minecraft.world.level.biome;

import net.minecraft.core.BlockPos;

public class Biome {
    private final float baseTemperature;
    private final boolean hasPrecipitation;

    public Biome(float baseTemperature, boolean hasPrecipitation) {
        this.baseTemperature = baseTemperature;
        this.hasPrecipitation = hasPrecipitation;
    }

    public float getBaseTemperature() { return baseTemperature; }
    public boolean hasPrecipitation() { return hasPrecipitation; }
    public boolean coldEnoughToSnow(BlockPos pos) { return baseTemperature - Math.max(0, pos.getY() - 80) * 0.00125F < 0.15F; }

    public Precipitation getPrecipitationAt(BlockPos pos) {
        return !hasPrecipitation ? Precipitation.NONE : coldEnoughToSnow(pos) ? Precipitation.SNOW : Precipitation.RAIN;
    }

    public enum Precipitation { NONE, RAIN, SNOW }
}
