// Stand-in for Minecraft 1.21.1's net.minecraft.client.gui.components.EditBox (not the game): text field with value, cursor and selection, responder, hint, max length and filter; typing (characters, Backspace/Delete, arrows, Home/End, Ctrl+A/C/V/X) works while it is visible, focused and editable; render draws the visible part of its value, or its hint when empty and unfocused.
package net.minecraft.client.gui.components;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Predicate;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private boolean bordered = true;
    private boolean isEditable = true;
    private int displayPos;
    private int cursorPos;
    private int highlightPos;
    private int textColor = 0xE0E0E0;
    private int textColorUneditable = 0x707070;
    private Component hint;
    private Consumer<String> responder;
    private Predicate<String> filter = Objects::nonNull;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setResponder(Consumer<String> responder) { this.responder = responder; }
    public void setFilter(Predicate<String> filter) { this.filter = filter; }
    public void setHint(Component hint) { this.hint = hint; }
    public void setEditable(boolean editable) { this.isEditable = editable; }
    public void setBordered(boolean bordered) { this.bordered = bordered; }
    public void setTextColor(int color) { this.textColor = color; }
    public void setVisible(boolean visible) { this.visible = visible; }
    public boolean isVisible() { return visible; }
    public String getValue() { return value; }
    public int getCursorPosition() { return cursorPos; }

    public void setValue(String text) {
        if (!filter.test(text)) return;
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        moveCursorToEnd(false);
        setHighlightPos(cursorPos);
        onValueChange(value);
    }

    public void setMaxLength(int length) {
        maxLength = length;
        if (value.length() > length) {
            value = value.substring(0, length);
            onValueChange(value);
        }
    }

    public String getHighlighted() {
        return value.substring(Math.min(cursorPos, highlightPos), Math.max(cursorPos, highlightPos));
    }

    /** Replaces the selection (or inserts at the cursor) with the allowed characters of text, up to the max length. */
    public void insertText(String text) {
        int start = Math.min(cursorPos, highlightPos);
        int end = Math.max(cursorPos, highlightPos);
        int room = maxLength - value.length() + (end - start);
        StringBuilder allowed = new StringBuilder();
        for (char c : text.toCharArray()) if (isAllowedChatCharacter(c)) allowed.append(c);
        // The game steps back one char when the cut would split a surrogate pair; this stub can
        // cut between its two halves.
        String insert = allowed.length() > room ? allowed.substring(0, Math.max(0, room)) : allowed.toString();
        if (insert.isEmpty() && start == end) return;
        String next = value.substring(0, start) + insert + value.substring(end);
        if (!filter.test(next)) return;
        value = next;
        setCursorPosition(start + insert.length());
        setHighlightPos(cursorPos);
        onValueChange(value);
    }

    /** Deletes count characters after the cursor (before it when negative), or the selection if there is one. */
    public void deleteChars(int count) {
        if (value.isEmpty()) return;
        if (highlightPos != cursorPos) {
            insertText("");
            return;
        }
        // The game counts the step in code points, so Backspace or Delete removes a whole
        // surrogate pair; this stub moves by single chars.
        int target = Math.max(0, Math.min(value.length(), cursorPos + count));
        int start = Math.min(target, cursorPos);
        int end = Math.max(target, cursorPos);
        if (start == end) return;
        String next = value.substring(0, start) + value.substring(end);
        if (!filter.test(next)) return;
        value = next;
        moveCursorTo(start, false);
        onValueChange(value);
    }

    public void moveCursor(int delta, boolean select) { moveCursorTo(cursorPos + delta, select); }

    public void moveCursorTo(int pos, boolean select) {
        setCursorPosition(pos);
        if (!select) setHighlightPos(cursorPos);
    }

    public void moveCursorToStart(boolean select) { moveCursorTo(0, select); }
    public void moveCursorToEnd(boolean select) { moveCursorTo(value.length(), select); }

    public void setCursorPosition(int pos) {
        cursorPos = Math.max(0, Math.min(value.length(), pos));
        scrollTo(cursorPos);
    }

    public void setHighlightPos(int pos) { highlightPos = Math.max(0, Math.min(value.length(), pos)); }

    private void onValueChange(String newText) {
        if (responder != null) responder.accept(newText);
    }

    public boolean canConsumeInput() { return isVisible() && isFocused() && isEditable; }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!canConsumeInput()) return false;
        boolean ctrl = (modifiers & InputConstants.MOD_CONTROL) != 0;
        boolean shift = (modifiers & InputConstants.MOD_SHIFT) != 0;
        if (ctrl && keyCode == InputConstants.KEY_A) {
            moveCursorToEnd(false);
            setHighlightPos(0);
            return true;
        }
        if (ctrl && (keyCode == InputConstants.KEY_C || keyCode == InputConstants.KEY_X)) {
            Minecraft.getInstance().keyboardHandler.setClipboard(getHighlighted());
            if (keyCode == InputConstants.KEY_X) insertText("");
            return true;
        }
        if (ctrl && keyCode == InputConstants.KEY_V) {
            insertText(Minecraft.getInstance().keyboardHandler.getClipboard());
            return true;
        }
        switch (keyCode) {
            case InputConstants.KEY_BACKSPACE -> deleteChars(-1);
            case InputConstants.KEY_DELETE -> deleteChars(1);
            // In the game, Ctrl with the arrows, Backspace or Delete moves or deletes by whole
            // words; this stub always works one character at a time.
            case InputConstants.KEY_RIGHT -> moveCursor(1, shift);
            case InputConstants.KEY_LEFT -> moveCursor(-1, shift);
            case InputConstants.KEY_HOME -> moveCursorToStart(shift);
            case InputConstants.KEY_END -> moveCursorToEnd(shift);
            default -> { return false; }
        }
        return true;
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (!canConsumeInput() || !isAllowedChatCharacter(codePoint)) return false;
        insertText(Character.toString(codePoint));
        return true;
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        int offset = (int) Math.floor(mouseX) - getX() - (bordered ? 4 : 0);
        String shown = font.plainSubstrByWidth(value.substring(displayPos), innerWidth());
        // The game extends the selection when Shift is held during the click; this stub always
        // drops the selection.
        moveCursorTo(displayPos + font.plainSubstrByWidth(shown, Math.max(0, offset)).length(), false);
    }

    @Override
    protected void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        if (bordered) {
            // The game draws its border from sprites; this stub uses two plain fills.
            guiGraphics.fill(getX(), getY(), getRight(), getBottom(), isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
            guiGraphics.fill(getX() + 1, getY() + 1, getRight() - 1, getBottom() - 1, 0xFF000000);
        }
        int color = isEditable ? textColor : textColorUneditable;
        int textX = bordered ? getX() + 4 : getX();
        int textY = bordered ? getY() + (height - 8) / 2 : getY();
        String shown = font.plainSubstrByWidth(value.substring(displayPos), innerWidth());
        guiGraphics.drawString(font, shown, textX, textY, color);
        if (hint != null && value.isEmpty() && !isFocused()) guiGraphics.drawString(font, hint, textX, textY, color);
        // The game blinks the cursor, draws it as an underscore at the end of the text and shades
        // the selected text; this stub draws a steady bar and no selection.
        if (isFocused()) {
            int cursorX = textX + font.width(value.substring(displayPos, Math.max(displayPos, cursorPos)));
            guiGraphics.fill(cursorX, textY - 1, cursorX + 1, textY + 1 + font.lineHeight, 0xFFD0D0D0);
        }
    }

    private int innerWidth() { return bordered ? width - 8 : width; }

    /** Keeps the cursor inside the shown part of the value. */
    private void scrollTo(int pos) {
        displayPos = Math.min(displayPos, value.length());
        if (pos < displayPos) displayPos = pos;
        while (font.width(value.substring(displayPos, pos)) > innerWidth() && displayPos < pos) displayPos++;
    }

    private static boolean isAllowedChatCharacter(char c) { return c != '\u00a7' && c >= ' ' && c != 127; }
}
