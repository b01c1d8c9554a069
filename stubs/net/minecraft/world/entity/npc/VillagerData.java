// Stand-in for Minecraft 1.21.1's net.minecraft.world.entity.npc.VillagerData (not the game): profession and level
// (the biome type is always plains here); the setters return a changed copy.
package net.minecraft.world.entity.npc;

public record VillagerData(VillagerProfession getProfession, int getLevel) {
    public VillagerData setProfession(VillagerProfession profession) { return new VillagerData(profession, getLevel); }
    public VillagerData setLevel(int level) { return new VillagerData(getProfession, level); }
}
