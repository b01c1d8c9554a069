/*
 * Mod entry point: on construction it registers the common and client config specs with the
 * container, hooks network setup onto the mod bus, and places one dialogue engine on the game-wide
 * event bus.
 */
package com.mivinor.blabbyworld;

import com.mivinor.blabbyworld.network.BlabbyNetwork;
import com.mojang.logging.LogUtils;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.NeoForge;

import org.slf4j.Logger;

@Mod(BlabbyWorld.MOD_ID)
public final class BlabbyWorld {

    public static final String MOD_ID = "blabby_world";

    public static final Logger LOGGER = LogUtils.getLogger();

    public BlabbyWorld(IEventBus modBus, ModContainer container) {
        container.registerConfig(ModConfig.Type.COMMON, BlabbyConfig.COMMON_SPEC);
        container.registerConfig(ModConfig.Type.CLIENT, BlabbyConfig.CLIENT_SPEC);
        // BlabbyNetwork::register runs later, when the mod bus fires the event it listens for, not
        // during this constructor.
        modBus.addListener(BlabbyNetwork::register);
        // A single engine instance is created here and handles its events on NeoForge's main bus
        // rather than the mod bus.
        NeoForge.EVENT_BUS.register(new DialogueEngine());
    }
}
