package com.mivinor.blabbyworld;

import example.BlabbyExample;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;

/**
 * One game for the whole test run, started by the example as the host starts it: the mod, a
 * single-player server in a temporary game directory, and its client joined as the owner.
 */
public final class GameHarness {
    public static final Path GAME_DIR;
    public static final Path RULES;
    public static final ServerPlayer OWNER;

    static {
        try {
            GAME_DIR = Files.createTempDirectory("blabby-test");
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        System.setProperty("blabby.gameDir", GAME_DIR.toString());
        RULES = GAME_DIR.resolve("config/blabby_world/conversations.json");
        OWNER = BlabbyExample.start();
    }

    private GameHarness() {
    }

    public static ServerLevel level() {
        return OWNER.serverLevel();
    }

    /**
     * A clean world: no mobs, day and clear weather, no screen, built-ins off, and the given rules
     * stored and loaded.
     */
    public static void reset(String rulesJson) throws Exception {
        for (Entity entity : level().getAllEntities()) if (!(entity instanceof Player)) entity.remove(Entity.RemovalReason.DISCARDED);
        level().setDayTime(1000);
        level().setWeatherParameters(0, 0, false, false);
        Minecraft.getInstance().setScreen(null);
        BlabbyConfig.DEFAULT_DIALOGUES.set(false);
        Files.writeString(RULES, rulesJson);
        DialogueRules.load();
    }

    public static <T extends Mob> T spawn(EntityType<T> type, double dx, double dz) {
        return BlabbyExample.spawn(OWNER, type, dx, dz);
    }

    /** Ticks the server and the client. */
    public static void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            OWNER.getServer().tickServer(() -> true);
            Minecraft.getInstance().tick();
        }
    }
}
