// Stand-in for Minecraft 1.21.1's net.minecraft.world.entity.EntityType (not the game): a factory and box size,
// registered in BuiltInRegistries.ENTITY_TYPE; its description is the translation "entity.<ns>.<path>".
package net.minecraft.world.entity;

import net.minecraft.Util;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.animal.*;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.*;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * Keeps only a factory, a box size and an eye height per type; the game's type also holds a mob
 * category, a tracking range and spawn flags, set through EntityType.Builder.
 */
public class EntityType<T extends Entity> {
    public static final EntityType<Cat> CAT = register("cat", Cat::new, 0.6F, 0.7F);
    public static final EntityType<Cow> COW = register("cow", Cow::new, 0.9F, 1.4F);
    public static final EntityType<Creeper> CREEPER = register("creeper", Creeper::new, 0.6F, 1.7F);
    public static final EntityType<IronGolem> IRON_GOLEM = register("iron_golem", IronGolem::new, 1.4F, 2.7F);
    public static final EntityType<ItemEntity> ITEM = register("item", ItemEntity::new, 0.25F, 0.25F);
    public static final EntityType<Pig> PIG = register("pig", Pig::new, 0.9F, 0.9F);
    public static final EntityType<Sheep> SHEEP = register("sheep", Sheep::new, 0.9F, 1.3F);
    public static final EntityType<Skeleton> SKELETON = register("skeleton", Skeleton::new, 0.6F, 1.99F);
    public static final EntityType<Villager> VILLAGER = register("villager", new EntityType<>(Villager::new, 0.6F, 1.95F, 1.62F));
    public static final EntityType<Wolf> WOLF = register("wolf", Wolf::new, 0.6F, 0.85F);
    public static final EntityType<Zombie> ZOMBIE = register("zombie", Zombie::new, 0.6F, 1.95F);
    // Players join through the server, never from their type: create() gives null.
    public static final EntityType<Player> PLAYER = register("player", new EntityType<>((type, level) -> null, 0.6F, 1.8F, 1.62F));

    private final EntityFactory<T> factory;
    private final float width, height, eyeHeight;

    // Stand-in host side: a type for a host's own entity class, to Registry.register in BuiltInRegistries.ENTITY_TYPE.
    public EntityType(EntityFactory<T> factory, float width, float height, float eyeHeight) {
        this.factory = factory;
        this.width = width;
        this.height = height;
        this.eyeHeight = eyeHeight;
    }

    /**
     * Eye height is always 0.85 of the height here (zombie 1.95 gives 1.6575), while the game sets
     * 1.74 for zombies and skeletons.
     */
    private static <T extends Entity> EntityType<T> register(String name, EntityFactory<T> factory, float width, float height) {
        return register(name, new EntityType<>(factory, width, height, height * 0.85F));
    }

    private static <T extends Entity> EntityType<T> register(String name, EntityType<T> type) {
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, ResourceLocation.withDefaultNamespace(name), type);
    }

    // Makes sure the constants above are registered.
    public static void bootstrap() {
    }

    public T create(Level level) { return factory.create(this, level); }
    public float getWidth() { return width; }
    public float getHeight() { return height; }
    public float getEyeHeight() { return eyeHeight; }
    public String getDescriptionId() { return Util.makeDescriptionId("entity", BuiltInRegistries.ENTITY_TYPE.getKey(this)); }
    public Component getDescription() { return Component.translatable(getDescriptionId()); }
    @Override public String toString() { return getDescriptionId(); }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }
}
