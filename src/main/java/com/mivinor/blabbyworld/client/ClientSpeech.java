/*
 * Stores and draws the floating speech text over entities on the client. accept takes each speech
 * packet, resolves translation keys, works out how long the line lasts, keeps at most one line per
 * entity and trims the list to a cap. render, called each frame from the game event bus, drops
 * finished lines, filters the rest by distance and line of sight under each line's wall mode,
 * sorts them by priority then distance, and passes the top entries to draw, which types the text
 * out, fades it and billboards it above the entity. LINES is shared by accept and render with no
 * lock.
 */
package com.mivinor.blabbyworld.client;

import com.mivinor.blabbyworld.BlabbyConfig;
import com.mivinor.blabbyworld.BlabbyWorld;
import com.mivinor.blabbyworld.DialogueRule;
import com.mivinor.blabbyworld.network.SpeechPacket;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

public final class ClientSpeech {
    private static final List<Line> LINES = new ArrayList<>();
    /**
     * Debug logging reports at most 40 packets, and the renderer and draw messages once each.
     */
    private static int diagnosticPackets;
    private static boolean diagnosticRenderer;
    private static boolean diagnosticDraw;

    private ClientSpeech() {
    }

    public static void accept(SpeechPacket packet) {
        if (BlabbyConfig.DEBUG_LOGGING.get() && diagnosticPackets++ < 40) {
            BlabbyWorld.LOGGER.info("Blabby client received speech: entity={}, text={}", packet.entityId(), packet.text());
        }
        long now = System.currentTimeMillis();
        // Blank text clears the entity's current line.
        if (packet.text().isBlank()) {
            LINES.removeIf(line -> line.entityId == packet.entityId());
            return;
        }
        // A leading "@" marks a translation key, resolved in the client's language.
        String resolved = packet.text().startsWith("@") ? Component.translatable(packet.text().substring(1)).getString() : packet.text();
        double speed = BlabbyConfig.ANIMATION_SPEED.get();
        // 38 ms per character plus 2700 ms, divided by the animation speed; 20 characters at speed
        // 1 give 3460 ms, and a server duration of 100 ticks (5000 ms) would win.
        long localDuration = (long) ((resolved.length() * 38 + 1800 + 900) / speed);
        long duration = Math.max(localDuration, packet.durationTicks() * 50L);
        Line current = LINES.stream().filter(line -> line.entityId == packet.entityId()).findFirst().orElse(null);
        // A live line with higher priority is kept; an equal or higher priority, or an expired
        // line, is replaced.
        if (current != null && current.endsAt > now && packet.priority() < current.priority) return;
        LINES.removeIf(line -> line.entityId == packet.entityId());
        // The packet's range is capped at the configured text distance.
        LINES.add(new Line(packet.entityId(), resolved, now, now + duration, Math.min(packet.range(), BlabbyConfig.TEXT_DISTANCE.get()), packet.wallMode(), packet.priority()));
        // The cap is twice the visible limit and at least 1; going over drops a lowest-priority
        // line, which may be the one just added.
        int cap = Math.max(1, BlabbyConfig.MAX_VISIBLE_ENTITIES.get() * 2);
        if (LINES.size() > cap) LINES.stream().min(Comparator.comparingInt(Line::priority)).ifPresent(LINES::remove);
    }

    public static void render(RenderLevelStageEvent event) {
        // The stage check keeps this to one pass per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        if (BlabbyConfig.DEBUG_LOGGING.get() && !diagnosticRenderer) {
            diagnosticRenderer = true;
            BlabbyWorld.LOGGER.info("Blabby world-text renderer active at AFTER_TRANSLUCENT_BLOCKS");
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) {
            // Without a level or player every line is dropped.
            LINES.clear();
            return;
        }
        long now = System.currentTimeMillis();
        // Lines past their end time or whose entity left the level are dropped before drawing.
        LINES.removeIf(line -> line.endsAt < now || mc.level.getEntity(line.entityId) == null);
        List<Visible> visible = new ArrayList<>();
        for (Line line : LINES) {
            Entity raw = mc.level.getEntity(line.entityId);
            // A dying mob keeps its line until its body is gone from the level.
            if (!(raw instanceof LivingEntity entity)) continue;
            double distance = mc.player.distanceTo(entity);
            if (distance > line.range) continue;
            boolean clear = mc.player.hasLineOfSight(entity);
            if (!clear && line.wallMode == DialogueRule.WallMode.NEVER) continue;
            // Example with range 20 and blocked sight: SMART at distance 10 gives 0.42, at 12
            // gives 0 and is hidden; ALWAYS stays opaque, and any other mode apart from NEVER
            // gives 0.42.
            float alpha = clear || line.wallMode == DialogueRule.WallMode.ALWAYS ? 1.0F :
                    line.wallMode == DialogueRule.WallMode.SMART && distance < line.range * 0.55 ? 0.42F :
                            line.wallMode == DialogueRule.WallMode.SMART ? 0.0F : 0.42F;
            if (alpha > 0.0F) visible.add(new Visible(line, entity, distance, alpha));
        }
        // Highest priority first, ties broken by nearness.
        visible.sort(Comparator.<Visible>comparingInt(v -> -v.line.priority).thenComparingDouble(Visible::distance));
        if (visible.size() > BlabbyConfig.MAX_VISIBLE_ENTITIES.get()) visible = visible.subList(0, BlabbyConfig.MAX_VISIBLE_ENTITIES.get());
        draw(event, mc, visible, now);
    }

    private static void draw(RenderLevelStageEvent event, Minecraft mc, List<Visible> visible, long now) {
        if (visible.isEmpty()) return;
        if (BlabbyConfig.DEBUG_LOGGING.get() && !diagnosticDraw) {
            diagnosticDraw = true;
            BlabbyWorld.LOGGER.info("Blabby drawing {} visible world-text line(s)", visible.size());
        }
        PoseStack pose = event.getPoseStack();
        Vec3 camera = event.getCamera().getPosition();
        Font font = mc.font;
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        // Depth testing is off so text shows through blocks, and it is turned back on only after
        // the batch is flushed.
        RenderSystem.disableDepthTest();
        for (Visible v : visible) {
            Line line = v.line;
            LivingEntity entity = v.entity;
            long elapsed = now - line.createdAt;
            long remaining = line.endsAt - now;
            // Fades in over the first 150 ms.
            float fade = Math.min(1.0F, elapsed / 150.0F);
            // Fade out over the final stretch of the line's lifetime.
            long fadeMs = (long) (900.0 / BlabbyConfig.ANIMATION_SPEED.get());
            // At speed 1 fadeMs is 900, so 450 ms left gives a fade of 0.5.
            if (remaining < fadeMs) fade = Math.min(fade, Math.max(0.0F, remaining / (float) fadeMs));
            // Typewriter reveal of one character per 38/speed ms: 380 ms at speed 1 shows 10
            // characters.
            int chars = Math.min(line.text.length(), Math.max(0, (int) (elapsed / (38.0 / BlabbyConfig.ANIMATION_SPEED.get()))));
            if (chars == 0) continue;
            String text = line.text.substring(0, chars);
            // Combines the fade with the visibility alpha: a full fade at 0.42 gives 107.
            int alpha = Mth.clamp((int) (255 * fade * v.alpha), 0, 255);
            // Font draws an alpha below 4 as opaque, so a copy that faint is not drawn.
            if (alpha < 4) continue;
            // Uses the interpolated position, 0.55 above the top of the bounding box.
            Vec3 pos = entity.getPosition(event.getPartialTick().getGameTimeDeltaPartialTick(false)).add(0, entity.getBbHeight() + 0.55, 0);
            // Size relative to 1.8, clamped to 0.65 to 2.8: a box height of 1.95 gives about 1.08.
            float boxFactor = Mth.clamp(Math.max(entity.getBbWidth(), entity.getBbHeight()) / 1.8F, 0.65F, 2.8F);
            // Text grows with distance past 8 blocks, up to 2.2 times at 17.6; at 16 blocks the
            // factor is 2.
            float scale = 0.026F * (float)(double)BlabbyConfig.TEXT_SCALE.get() * boxFactor * Mth.clamp((float)v.distance / 8.0F, 1.0F, 2.2F);
            pose.pushPose();
            // A small sine bob of up to 0.04, phased by entity id so nearby lines do not move
            // together.
            pose.translate(pos.x - camera.x, pos.y - camera.y + Math.sin((now + entity.getId() * 31L) * 0.003) * 0.04, pos.z - camera.z);
            pose.mulPose(event.getCamera().rotation());
            // The y scale is negative because font y runs downward.
            pose.scale(scale, -scale, scale);
            Matrix4f matrix = pose.last().pose();
            // Centers the text horizontally on the entity.
            float x = -font.width(text) / 2.0F;
            // The faint glow copy uses a fifth of the alpha, offset 0.7, and is drawn first so the
            // main text sits on top; it is left out while that fifth is below 4.
            int glow = (Math.max(0, alpha / 5) << 24) | 0xFFFFFF;
            int color = (alpha << 24) | 0xF4F1DC;
            if (alpha >= 20) font.drawInBatch(text, x + 0.7F, 0.7F, glow, false, matrix, buffers, Font.DisplayMode.SEE_THROUGH, 0, 0xF000F0);
            // 0xF000F0 is full-bright packed light, so world lighting does not dim the text.
            font.drawInBatch(text, x, 0.0F, color, false, matrix, buffers, Font.DisplayMode.SEE_THROUGH, 0, 0xF000F0);
            pose.popPose();
        }
        // A single flush draws every queued line before depth testing is restored.
        buffers.endBatch();
        RenderSystem.enableDepthTest();
    }

    private record Line(int entityId, String text, long createdAt, long endsAt, double range, DialogueRule.WallMode wallMode, int priority) {}
    private record Visible(Line line, LivingEntity entity, double distance, float alpha) {}
}
