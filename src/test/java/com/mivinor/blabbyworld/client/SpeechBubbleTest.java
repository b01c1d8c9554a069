package com.mivinor.blabbyworld.client;

import static com.mivinor.blabbyworld.GameHarness.OWNER;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivinor.blabbyworld.BlabbyConfig;
import com.mivinor.blabbyworld.DialogueRule.WallMode;
import com.mivinor.blabbyworld.GameHarness;
import com.mivinor.blabbyworld.network.SpeechPacket;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Speech packets from the server become bubbles drawn over the mobs (typewriter at 9.5 ms a character). */
class SpeechBubbleTest {
    private final double speed = BlabbyConfig.ANIMATION_SPEED.get();
    private final int maxVisible = BlabbyConfig.MAX_VISIBLE_ENTITIES.get();
    private final double textDistance = BlabbyConfig.TEXT_DISTANCE.get();

    @BeforeEach
    void clean() throws Exception {
        GameHarness.reset("[]");
        BlabbyConfig.ANIMATION_SPEED.set(4.0);
        // A frame drops the lines of mobs gone with the reset, as the game's next frame would.
        Minecraft.getInstance().renderFrame();
    }

    @AfterEach
    void restore() {
        BlabbyConfig.ANIMATION_SPEED.set(speed);
        BlabbyConfig.MAX_VISIBLE_ENTITIES.set(maxVisible);
        BlabbyConfig.TEXT_DISTANCE.set(textDistance);
    }

    /** The server sends a line shown 100 ticks within 20 blocks. */
    private static void say(Mob mob, String text, WallMode walls, int priority) {
        PacketDistributor.sendToPlayer(OWNER, new SpeechPacket(mob.getId(), text, 100, 20, walls, priority));
    }

    /** The bubbles of a frame once faded in and typed: each text with the alpha of its main draw. */
    private static Map<String, Integer> bubbles() throws InterruptedException {
        Thread.sleep(250);
        Minecraft.getInstance().renderFrame();
        Map<String, Integer> shown = new TreeMap<>();
        for (Font.Drawn d : Minecraft.getInstance().font.drawn())
            if (d.mode() == Font.DisplayMode.SEE_THROUGH) shown.merge(d.text(), d.color() >>> 24, Math::max);
        return shown;
    }

    @Test
    void speechPacketShowsItsTranslatedTextOverTheMobAndBlankClearsIt() throws Exception {
        Mob zombie = GameHarness.spawn(EntityType.ZOMBIE, 3, 0);
        say(zombie, "@dialogue.blabby_world.zombie.idle.1", WallMode.FADED, 5);
        assertEquals(Map.of("Braaains...", 255), bubbles());
        // The text is drawn relative to the camera at the player's eyes, 0.55 over the mob's head (bobbing 0.04).
        double above = zombie.getY() + zombie.getBbHeight() + 0.55 - OWNER.getEyeY();
        for (Font.Drawn d : Minecraft.getInstance().font.drawn()) if (d.color() >>> 24 == 255) assertEquals(above, d.y(), 0.045);
        // A lower priority cannot interrupt the line; a blank text clears it.
        say(zombie, "Uuurgh...", WallMode.FADED, 4);
        assertEquals(Map.of("Braaains...", 255), bubbles());
        say(zombie, "", WallMode.NEVER, 0);
        assertEquals(Map.of(), bubbles());
    }

    @Test
    void fadingBubbleDrawsNoCopyMoreOpaqueThanItsFade() throws Exception {
        // "Moo" lives 703 ms at speed 4 and fades out over its last 225 ms.
        PacketDistributor.sendToPlayer(OWNER, new SpeechPacket(GameHarness.spawn(EntityType.ZOMBIE, 3, 0).getId(), "Moo", 0, 20, WallMode.ALWAYS, 5));
        List<Integer> text = new ArrayList<>();
        for (long end = System.currentTimeMillis() + 800; System.currentTimeMillis() < end; Thread.sleep(1)) {
            Minecraft.getInstance().renderFrame();
            for (Font.Drawn d : Minecraft.getInstance().font.drawn()) {
                // The glow copy is white at a fifth of the text's alpha; the text rises, then only falls.
                if ((d.color() & 0xFFFFFF) == 0xFFFFFF) assertTrue(d.color() >>> 24 <= 51, "glow drawn at " + (d.color() >>> 24));
                else text.add(d.color() >>> 24);
            }
        }
        int peak = text.indexOf(255);
        assertTrue(peak >= 0 && text.size() > peak + 20);
        for (int i = 1; i < text.size(); i++) assertTrue(i <= peak ? text.get(i) >= text.get(i - 1) : text.get(i) <= text.get(i - 1), "text drawn at " + text);
    }

    @Test
    void wallModeDecidesTheBubblesBehindAWall() throws Exception {
        BlockPos eye = BlockPos.containing(OWNER.getX(), OWNER.getEyeY(), OWNER.getZ());
        for (int y = -2; y <= 2; y++) for (int z = -3; z <= 3; z++) OWNER.serverLevel().setSolid(eye.offset(1, y, z), true);
        try {
            say(GameHarness.spawn(EntityType.ZOMBIE, 3, -1), "always", WallMode.ALWAYS, 5);
            say(GameHarness.spawn(EntityType.ZOMBIE, 3, 0), "faded", WallMode.FADED, 5);
            say(GameHarness.spawn(EntityType.ZOMBIE, 3, 1), "never", WallMode.NEVER, 5);
            // SMART: faded within 55% of the 20-block range, hidden beyond.
            say(GameHarness.spawn(EntityType.ZOMBIE, 3, 2), "smart near", WallMode.SMART, 5);
            say(GameHarness.spawn(EntityType.ZOMBIE, 15, 0), "smart far", WallMode.SMART, 5);
            assertEquals(Map.of("always", 255, "faded", 107, "smart near", 107), bubbles());
        } finally {
            for (int y = -2; y <= 2; y++) for (int z = -3; z <= 3; z++) OWNER.serverLevel().setSolid(eye.offset(1, y, z), false);
        }
    }

    @Test
    void visibleMobCapKeepsTheHighestPriorityThenTheNearestWithinTextDistance() throws Exception {
        BlabbyConfig.MAX_VISIBLE_ENTITIES.set(2);
        BlabbyConfig.TEXT_DISTANCE.set(8.0);
        say(GameHarness.spawn(EntityType.ZOMBIE, 12, 0), "out of range", WallMode.ALWAYS, 9);
        say(GameHarness.spawn(EntityType.ZOMBIE, 6, 0), "high", WallMode.ALWAYS, 7);
        say(GameHarness.spawn(EntityType.ZOMBIE, 4, 0), "far", WallMode.ALWAYS, 5);
        say(GameHarness.spawn(EntityType.ZOMBIE, 2, 0), "near", WallMode.ALWAYS, 5);
        assertEquals(Map.of("high", 255, "near", 255), bubbles());
    }
}
