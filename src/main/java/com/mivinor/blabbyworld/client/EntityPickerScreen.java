/*
 * Lets the player pick a living entity type from the registry, with a search box and a scrolling
 * list; a click sends the type id to a callback and returns to the parent screen. init sets the
 * layout, fills the list once and creates the search box, whose every edit calls filter to rebuild
 * the visible rows. render and mouseClicked share the same geometry: rows start at top + 50 and
 * are ROW_H tall, offset by scroll.
 */
package com.mivinor.blabbyworld.client;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

public final class EntityPickerScreen extends Screen {
    /**
     * Row pitch; each row is filled 2 pixels shorter, which leaves a gap.
     */
    private static final int ROW_H = 25;
    private final Screen parent;
    /**
     * Highlighted id; the public callback constructor passes an empty string, so no row is
     * highlighted.
     */
    private final String current;
    private final Consumer<String> onPick;
    private final List<Entry> all = new ArrayList<>();
    private final List<Entry> visible = new ArrayList<>();
    private EditBox search;
    private int scroll;
    private int left;
    private int top;
    private int paneW;
    private int paneH;

    public EntityPickerScreen(DialogueEditorScreen parent, String current, boolean dialogueMode) {
        // The pick goes to the parent's selectDialoguePartner.
        this(parent, Component.translatable("screen.blabby_world.choose_b"), current, parent::selectDialoguePartner);
    }

    /**
     * Titled by its caller; the picked id goes to onPick.
     */
    public EntityPickerScreen(Screen parent, Component title, Consumer<String> onPick) {
        this(parent, title, "", onPick);
    }

    private EntityPickerScreen(Screen parent, Component title, String current, Consumer<String> onPick) {
        super(title);
        this.parent = parent;
        this.current = current;
        this.onPick = onPick;
    }

    @Override
    protected void init() {
        // Pane width is the screen width minus 40, clamped to 300 to 520: a width of 400 gives
        // 360.
        int totalW = Math.max(300, Math.min(520, width - 40));
        left = (width - totalW) / 2;
        top = 28;
        paneW = totalW;
        paneH = height - top - 24;
        // init runs again on resize; load keeps the list it already built, and the search box is
        // rebuilt.
        load();
        search = addRenderableWidget(new EditBox(font, left + 8, top + 24, paneW - 16, 18, Component.translatable("screen.blabby_world.search")));
        search.setHint(Component.translatable("screen.blabby_world.search_hint"));
        search.setResponder(v -> filter());
        addRenderableWidget(Button.builder(Component.translatable("screen.blabby_world.back"), b -> minecraft.setScreen(parent)).bounds(left + paneW - 50, top + 3, 42, 16).build());
        filter();
    }

    private void load() {
        // The list is filled only once, and only when a level exists, since entities are created
        // in it.
        if (!all.isEmpty() || minecraft == null || minecraft.level == null) return;
        for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE) {
            Entity entity;
            try {
                // An instance is created to test whether the type is living; types that throw on
                // creation are skipped.
                entity = type.create(minecraft.level);
            } catch (RuntimeException ignored) {
                continue;
            }
            if (!(entity instanceof LivingEntity)) continue;
            ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(type);
            all.add(new Entry(id.toString(), type.getDescription().getString()));
        }
        // Sorted by display name ignoring case, then by id.
        all.sort(Comparator.comparing((Entry e) -> e.name.toLowerCase(Locale.ROOT)).thenComparing(e -> e.id));
    }

    private void filter() {
        String q = search == null ? "" : search.getValue().trim().toLowerCase(Locale.ROOT);
        visible.clear();
        for (Entry e : all) {
            // The query matches the display name ignoring case, or the id as it stands.
            if (!q.isEmpty() && !e.name.toLowerCase(Locale.ROOT).contains(q) && !e.id.contains(q)) continue;
            visible.add(e);
        }
        // Keeps the scroll in range for the new list: 30 matches with 10 rows allow at most 20.
        scroll = Math.min(scroll, Math.max(0, visible.size() - rows()));
    }

    private int rows() {
        // 56 pixels go to the title, search box and margins: a pane height of 250 gives 7 rows.
        return Math.max(1, (paneH - 56) / ROW_H);
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float partial) {
        g.fill(0, 0, width, height, 0xD008070C);
        g.fill(left, top, left + paneW, top + paneH, 0xEE111016);
        g.drawString(font, title, left + 8, top + 7, 0xFFFFFFFF);
        int listY = top + 50;
        // The scissor clips a partly shown row to the pane.
        g.enableScissor(left + 6, listY, left + paneW - 6, top + paneH - 6);
        for (int i = 0; i < rows() && scroll + i < visible.size(); i++) {
            Entry e = visible.get(scroll + i);
            int y = listY + i * ROW_H;
            boolean selected = e.id.equals(current);
            boolean hover = mx >= left + 8 && mx < left + paneW - 8 && my >= y && my < y + ROW_H;
            g.fill(left + 8, y, left + paneW - 8, y + ROW_H - 2, selected ? 0xFF4C315F : hover ? 0xFF292432 : 0xFF17151D);
            g.drawString(font, e.name, left + 14, y + 3, selected ? 0xFFFFD77A : 0xFFF2F2F2);
            g.drawString(font, e.id, left + 14, y + 14, 0xFF9E94AA);
        }
        g.disableScissor();
        super.render(g, mx, my, partial);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        int listY = top + 50;
        if (mx >= left + 8 && mx < left + paneW - 8 && my >= listY && my < top + paneH - 6) {
            // The row is found from the mouse y and the scroll offset. Clicks below the last entry
            // or the last drawn row fall through.
            int index = scroll + (int) ((my - listY) / ROW_H);
            if (index >= 0 && index < visible.size() && index < scroll + rows()) {
                onPick.accept(visible.get(index).id);
                minecraft.setScreen(parent);
                return true;
            }
        }
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double dx, double delta) {
        // One row per wheel notch, down for negative delta, clamped so the last page stays full.
        scroll = Math.max(0, Math.min(Math.max(0, visible.size() - rows()), scroll + (delta < 0 ? 1 : -1)));
        return true;
    }

    /**
     * The dim backdrop is drawn in render, so the default background and blur are turned off.
     */
    @Override public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) { }
    @Override protected void renderBlurredBackground(float partialTick) { }
    /**
     * Escape returns to the parent, not to the game.
     */
    @Override public void onClose() { minecraft.setScreen(parent); }
    @Override public boolean isPauseScreen() { return false; }
    private record Entry(String id, String name) { }
}
