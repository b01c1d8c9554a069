// Stand-in for Minecraft 1.21.1's net.minecraft.client.gui.GuiGraphics (not the game): draws nothing; fills and text are recorded after the pose transform, clipped by the scissor stack (text outside the active scissor is not recorded).
package net.minecraft.client.gui;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public class GuiGraphics {
    private final Minecraft minecraft;
    private final MultiBufferSource.BufferSource bufferSource;
    private final PoseStack pose = new PoseStack();
    /** Active clip areas as {x0, y0, x1, y1}; the top is the intersection of all pushed areas. */
    private final Deque<float[]> scissors = new ArrayDeque<>();
    private final List<Font.Drawn> texts = new ArrayList<>();
    private final List<Box> boxes = new ArrayList<>();

    public GuiGraphics(Minecraft minecraft, MultiBufferSource.BufferSource bufferSource) {
        this.minecraft = minecraft;
        this.bufferSource = bufferSource;
    }

    public int guiWidth() { return minecraft.guiWidth(); }
    public int guiHeight() { return minecraft.guiHeight(); }
    public PoseStack pose() { return pose; }
    public MultiBufferSource.BufferSource bufferSource() { return bufferSource; }
    public void flush() { bufferSource.endBatch(); }

    public void fill(int x0, int y0, int x1, int y1, int color) { fill(x0, y0, x1, y1, 0, color); }

    public void fill(int x0, int y0, int x1, int y1, int z, int color) {
        float[] box = transformed(Math.min(x0, x1), Math.min(y0, y1), Math.max(x0, x1), Math.max(y0, y1), z);
        record("fill", box, color);
    }

    public void enableScissor(int x0, int y0, int x1, int y1) {
        float[] area = transformed(x0, y0, x1, y1, 0);
        float[] top = scissors.peekLast();
        if (top != null) area = new float[] {Math.max(area[0], top[0]), Math.max(area[1], top[1]), Math.min(area[2], top[2]), Math.min(area[3], top[3])};
        scissors.addLast(area);
    }

    public void disableScissor() {
        if (scissors.isEmpty()) throw new IllegalStateException("Scissor stack underflow");
        scissors.removeLast();
    }

    public boolean containsPointInScissor(int x, int y) {
        float[] top = scissors.peekLast();
        return top == null || (x >= top[0] && x < top[2] && y >= top[1] && y < top[3]);
    }

    public int drawString(Font font, String text, int x, int y, int color) { return drawString(font, text, x, y, color, true); }
    public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) { return drawString(font, text, (float) x, (float) y, color, dropShadow); }

    public int drawString(Font font, String text, float x, float y, int color, boolean dropShadow) {
        if (text == null) return 0;
        int before = font.drawn.size();
        int end = font.drawInBatch(text, x, y, color, dropShadow, pose.last().pose(), bufferSource, Font.DisplayMode.NORMAL, 0, 0xF000F0);
        if (font.drawn.size() > before) {
            Font.Drawn drawn = font.drawn.get(font.drawn.size() - 1);
            float[] box = transformed(x, y, x + font.width(text), y + font.lineHeight, 0);
            if (clip(box) == null) font.drawn.remove(font.drawn.size() - 1);
            else texts.add(drawn);
        }
        return end;
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color) { return drawString(font, text, x, y, color, true); }
    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean dropShadow) { return drawString(font, text, (float) x, (float) y, color, dropShadow); }
    public int drawString(Font font, FormattedCharSequence text, float x, float y, int color, boolean dropShadow) {
        return drawString(font, text == null ? null : text.plainText(), x, y, color, dropShadow);
    }

    public int drawString(Font font, Component text, int x, int y, int color) { return drawString(font, text, x, y, color, true); }
    public int drawString(Font font, Component text, int x, int y, int color, boolean dropShadow) {
        return drawString(font, text == null ? null : text.getString(), x, y, color, dropShadow);
    }

    public void drawCenteredString(Font font, String text, int x, int y, int color) {
        drawString(font, text, x - font.width(text) / 2, y, color);
    }
    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        drawCenteredString(font, text == null ? null : text.getString(), x, y, color);
    }
    public void drawCenteredString(Font font, FormattedCharSequence text, int x, int y, int color) {
        drawCenteredString(font, text == null ? null : text.plainText(), x, y, color);
    }

    /** Draws the text word-wrapped to lineWidth, one line every font.lineHeight, without shadow. */
    public void drawWordWrap(Font font, FormattedText text, int x, int y, int lineWidth, int color) {
        for (FormattedCharSequence line : font.split(text, lineWidth)) {
            drawString(font, line, x, y, color, false);
            y += font.lineHeight;
        }
    }

    /** Stand-in only: records a non-text shape (what = "fill", "entity", ...) over the given local area. */
    public void recordBox(String what, float x0, float y0, float x1, float y1, int color) {
        record(what, transformed(x0, y0, x1, y1, 0), color);
    }

    /** Stand-in only: the texts drawn through this graphics and kept by the scissor, in order. */
    public List<Font.Drawn> texts() { return Collections.unmodifiableList(texts); }

    /** Stand-in only: fills and other shapes drawn through this graphics, clipped to the scissor, in order. */
    public List<Box> boxes() { return Collections.unmodifiableList(boxes); }

    /** Stand-in only: a recorded shape, in screen coordinates after the pose and scissor; color is ARGB as given. */
    public record Box(String what, float x0, float y0, float x1, float y1, float z, int color) { }

    private void record(String what, float[] box, int color) {
        float[] visible = clip(box);
        if (visible != null) boxes.add(new Box(what, visible[0], visible[1], visible[2], visible[3], box[4], color));
    }

    /** The part of the area inside the active scissor, or null when nothing of it is left. */
    private float[] clip(float[] box) {
        float[] top = scissors.peekLast();
        float[] out = top == null ? box.clone()
                : new float[] {Math.max(box[0], top[0]), Math.max(box[1], top[1]), Math.min(box[2], top[2]), Math.min(box[3], top[3]), box[4]};
        return out[0] < out[2] && out[1] < out[3] ? out : null;
    }

    /** The area's corners through the current pose, as {x0, y0, x1, y1, z}. */
    private float[] transformed(float x0, float y0, float x1, float y1, float z) {
        Matrix4f matrix = pose.last().pose();
        Vector3f a = matrix.transformPosition(new Vector3f(x0, y0, z));
        Vector3f b = matrix.transformPosition(new Vector3f(x1, y1, z));
        return new float[] {Math.min(a.x, b.x), Math.min(a.y, b.y), Math.max(a.x, b.x), Math.max(a.y, b.y), a.z};
    }
}
