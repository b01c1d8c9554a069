// Stand-in for Minecraft 1.21.1's net.minecraft.core.registries.BuiltInRegistries (not the game): the entity
// type and villager profession registries (defaults minecraft:pig and minecraft:none, as in the game).
package net.minecraft.core.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.DefaultedRegistry;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.VillagerProfession;

public final class BuiltInRegistries {
    public static final DefaultedRegistry<EntityType<?>> ENTITY_TYPE = new MappedRegistry<>("pig");
    public static final DefaultedRegistry<VillagerProfession> VILLAGER_PROFESSION = new MappedRegistry<>("none");

    static {
        // Fill both registries whichever class is touched first (the game's bootstrap).
        EntityType.bootstrap();
        VillagerProfession.bootstrap();
    }

    private BuiltInRegistries() {
    }
}
