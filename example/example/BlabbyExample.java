package example;

import com.mivinor.blabbyworld.BlabbyWorld;
import com.mivinor.blabbyworld.client.BlabbyClient;
import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/**
 * Plays the host's part on the stand-in: starts the mod, a single-player server and its client,
 * spawns a few mobs near the player, ticks the server and prints the bubbles that the client draws.
 */
public final class BlabbyExample {
    private BlabbyExample() {
    }

    /**
     * Starts the mod and the server and joins the client as the single-player owner; returns that
     * player.
     */
    public static ServerPlayer start() {
        IEventBus modBus = BusBuilder.builder().markerType(IModBusEvent.class).build();
        ModContainer container = new ModContainer(BlabbyWorld.MOD_ID, modBus);
        new BlabbyWorld(modBus, container);
        container.registerEventBusSubscribers(Dist.CLIENT, BlabbyClient.class);
        NetworkRegistry.setup(modBus);
        Minecraft.getInstance().registerKeyMappings(modBus);
        modBus.post(new FMLClientSetupEvent());

        GameProfile owner = new GameProfile(UUID.randomUUID(), "Dev");
        MinecraftServer server = new MinecraftServer(owner);
        ServerLevel level = server.createLevel();
        ServerPlayer player = new ServerPlayer(server, level, owner);
        level.addNewPlayer(player);
        server.start();
        NetworkRegistry.connect(player);
        return player;
    }

    public static <T extends Mob> T spawn(ServerPlayer near, EntityType<T> type, double dx, double dz) {
        T mob = type.create(near.level());
        mob.setPos(near.getX() + dx, near.getY(), near.getZ() + dz);
        near.serverLevel().addFreshEntity(mob);
        return mob;
    }

    public static void main(String[] args) throws InterruptedException {
        ServerPlayer player = start();
        Mob villager = spawn(player, EntityType.VILLAGER, 3, 0);
        spawn(player, EntityType.IRON_GOLEM, 3, 2);
        spawn(player, EntityType.ZOMBIE, -4, 1);
        for (int tick = 1; tick <= 300; tick++) {
            if (tick == 20) villager.hurt(villager.damageSources().generic(), 1.0F);
            player.getServer().tickServer(() -> true);
            Minecraft.getInstance().tick();
            Minecraft.getInstance().renderFrame();
            if (tick % 20 == 0) {
                // Each bubble is drawn twice, a faint glow copy under the text; only the text is printed.
                StringBuilder frame = new StringBuilder();
                for (Font.Drawn text : Minecraft.getInstance().font.drawn()) {
                    if (text.mode() == Font.DisplayMode.SEE_THROUGH && (text.color() >>> 24) > 0x40) frame.append(" [").append(text.text()).append(']');
                }
                System.out.printf("second %2d:%s%n", tick / 20, frame.length() == 0 ? " (no bubbles)" : frame);
            }
            Thread.sleep(50);
        }
        System.exit(0);
    }
}
