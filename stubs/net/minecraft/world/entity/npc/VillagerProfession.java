// Stand-in for Minecraft 1.21.1's net.minecraft.world.entity.npc.VillagerProfession (not the game): a profession name,
// registered in BuiltInRegistries.VILLAGER_PROFESSION as minecraft:<name>.
package net.minecraft.world.entity.npc;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/**
 * A profession here is only its name; the game's record also carries its job-site predicates,
 * requested and secondary items and a work sound.
 */
public record VillagerProfession(String name) {
    public static final VillagerProfession NONE = register("none"), ARMORER = register("armorer"), BUTCHER = register("butcher"),
            CARTOGRAPHER = register("cartographer"), CLERIC = register("cleric"), FARMER = register("farmer"),
            FISHERMAN = register("fisherman"), FLETCHER = register("fletcher"), LEATHERWORKER = register("leatherworker"),
            LIBRARIAN = register("librarian"), MASON = register("mason"), NITWIT = register("nitwit"),
            SHEPHERD = register("shepherd"), TOOLSMITH = register("toolsmith"), WEAPONSMITH = register("weaponsmith");

    private static VillagerProfession register(String name) {
        return Registry.register(BuiltInRegistries.VILLAGER_PROFESSION, ResourceLocation.withDefaultNamespace(name), new VillagerProfession(name));
    }

    // Makes sure the constants above are registered.
    public static void bootstrap() {
    }

    @Override public String toString() { return name; }
}
