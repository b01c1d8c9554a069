// Stand-in for Minecraft 1.21.1's net.minecraft.client.gui.Font (not the game): a fixed-width font (6 units a character, 9 a line) that draws nothing but records each text draw (text, position after the matrix, colour) for the host to read.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public class Font {
    /** Stand-in only: the advance of every character. */
    public static final int CHAR_WIDTH = 6;
    public final int lineHeight = 9;
    final List<Drawn> drawn = new ArrayList<>();

    public int width(String text) { return text == null ? 0 : text.length() * CHAR_WIDTH; }
    public int width(FormattedText text) { return text == null ? 0 : width(text.getString()); }
    public int width(FormattedCharSequence text) { return text == null ? 0 : width(text.plainText()); }

    /** The longest start of the text that is at most maxWidth wide. */
    public String plainSubstrByWidth(String text, int maxWidth) { return plainSubstrByWidth(text, maxWidth, false); }

    /** With tail, the longest end of the text that is at most maxWidth wide instead. */
    public String plainSubstrByWidth(String text, int maxWidth, boolean tail) {
        int fit = Math.max(0, Math.min(text.length(), maxWidth / CHAR_WIDTH));
        return tail ? text.substring(text.length() - fit) : text.substring(0, fit);
    }

    /** Word-wraps the text to lines at most maxWidth wide: breaks at the last space that fits (dropping it), inside a word only when no space fits, and at every '\n'. */
    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        String all = text == null ? "" : text.getString();
        if (all.isEmpty()) return lines;
        for (String rest : all.split("\n", -1)) {
            while (width(rest) > maxWidth) {
                int fit = plainSubstrByWidth(rest, maxWidth).length();
                int cut = rest.lastIndexOf(' ', fit);
                int next = cut + 1;
                if (cut <= 0) next = cut = Math.max(1, fit);
                lines.add(FormattedCharSequence.of(rest.substring(0, cut)));
                rest = rest.substring(next);
            }
            lines.add(FormattedCharSequence.of(rest));
        }
        return lines;
    }

    public int drawInBatch(String text, float x, float y, int color, boolean dropShadow, Matrix4f matrix,
                           MultiBufferSource buffer, DisplayMode displayMode, int backgroundColor, int packedLightCoords) {
        if (text == null) return 0;
        // A colour whose alpha bits are (almost) empty is drawn opaque, as the game does.
        int argb = (color & 0xFC000000) == 0 ? color | 0xFF000000 : color;
        if (!text.isEmpty()) {
            Vector3f at = matrix.transformPosition(new Vector3f(x, y, 0.0F));
            drawn.add(new Drawn(text, at.x, at.y, at.z, argb, dropShadow, displayMode));
        }
        return (int) x + width(text) + (dropShadow ? 1 : 0);
    }

    public int drawInBatch(FormattedCharSequence text, float x, float y, int color, boolean dropShadow, Matrix4f matrix,
                           MultiBufferSource buffer, DisplayMode displayMode, int backgroundColor, int packedLightCoords) {
        return drawInBatch(text == null ? null : text.plainText(), x, y, color, dropShadow, matrix, buffer, displayMode, backgroundColor, packedLightCoords);
    }

    /** Stand-in only: every text drawn since the last clear, oldest first. */
    public List<Drawn> drawn() { return Collections.unmodifiableList(drawn); }

    /** Stand-in only: forgets what was drawn. */
    public void clearDrawn() { drawn.clear(); }

    /** Stand-in only: one recorded text draw; x, y, z are the text origin after the matrix; color is ARGB. */
    public record Drawn(String text, float x, float y, float z, int color, boolean shadow, DisplayMode mode) { }

    public enum DisplayMode { NORMAL, SEE_THROUGH, POLYGON_OFFSET }
}
