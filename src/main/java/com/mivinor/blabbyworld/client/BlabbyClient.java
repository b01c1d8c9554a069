/*
 * Wires up the client side: it registers the editor key, adds ClientSpeech::render to the game
 * event bus at client setup, and turns each key press into a rules request to the server. The
 * server's answer arrives through receiveRules, which opens the rules manager or refreshes the one
 * already on screen.
 */
package com.mivinor.blabbyworld.client;

import com.mivinor.blabbyworld.BlabbyWorld;
import com.mivinor.blabbyworld.network.RequestRulesPacket;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;

import org.lwjgl.glfw.GLFW;

public final class BlabbyClient {
    /**
     * Bound to B by default and listed under the mod's own key category.
     */
    public static final KeyMapping EDITOR = new KeyMapping("key.blabby_world.editor", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_B, "key.categories.blabby_world");

    @EventBusSubscriber(modid = BlabbyWorld.MOD_ID, bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class ModEvents {
        @SubscribeEvent
        public static void keys(RegisterKeyMappingsEvent e) {
            e.register(EDITOR);
        }

        @SubscribeEvent
        public static void setup(FMLClientSetupEvent e) {
            // The world-text renderer is added here at setup, not through an annotated subscriber.
            NeoForge.EVENT_BUS.addListener(ClientSpeech::render);
        }
    }

    @EventBusSubscriber(modid = BlabbyWorld.MOD_ID, value = Dist.CLIENT)
    public static final class GameEvents {
        @SubscribeEvent
        public static void tick(ClientTickEvent.Post e) {
            // consumeClick yields one queued press per call, so each press sends one request,
            // spread over ticks if several are queued.
            if (EDITOR.consumeClick()) PacketDistributor.sendToServer(new RequestRulesPacket());
        }
    }

    /**
     * With open true, a new rules manager opens. Otherwise the rules only refresh a manager already
     * on screen and are ignored if none is.
     */
    public static void receiveRules(String json, boolean open, boolean saveSucceeded) {
        Minecraft mc = Minecraft.getInstance();
        if (open) mc.setScreen(new DialogueManagerScreen(json));
        else if (mc.screen instanceof DialogueManagerScreen s) s.receiveServerRules(json, saveSucceeded);
    }
}
