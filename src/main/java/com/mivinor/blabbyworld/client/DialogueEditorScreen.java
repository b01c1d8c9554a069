/*
 * Provides an in-game editor for dialogue rules keyed by living entity type. The left column lists
 * entity types, filtered by enabled state and a search box. The right side uses tabs, triggers,
 * phases and a chosen partner to pick one rule from the shared `rules` list as `draft`, and
 * `loadDraft` creates that rule if it is missing. Line edits change `draft` in place, so they
 * change `rules` directly. Saving drops empty disabled rules, sends the list as JSON to the
 * server, and `receiveServerRules` later replaces the list. `init` must compute `layout` before
 * rendering or mouse handling, and `updateVisibility` places and toggles widgets before `sync`
 * sets their active flags.
 */
package com.mivinor.blabbyworld.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.mivinor.blabbyworld.DialogueRule;
import com.mivinor.blabbyworld.DialogueRules;
import com.mivinor.blabbyworld.network.SaveRulesPacket;
import com.mojang.math.Axis;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Together, the selected entity, active tab, trigger, phase and partner form the key that decides
 * which rule `draft` points to, so every change to one of them goes through `loadDraft`.
 */
public final class DialogueEditorScreen extends Screen {

    /**
     * Pretty printing keeps the JSON sent by `save` readable, and the `TypeToken` keeps the
     * element type that erasure would lose, so `fromJson` builds `DialogueRule` objects instead of
     * maps.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Type RULE_LIST = new TypeToken<List<DialogueRule>>() {}.getType();
    /**
     * Height of one entity row in pixels; the bottom 2 pixels stay unfilled as a gap, and
     * `visibleRows` divides the list height by this value.
     */
    private static final int ROW_H = 27;
    /**
     * Sizes for tab, trigger and phase buttons (COMPACT) and for the small +, -, < and > buttons
     * (ACTION).
     */
    private static final int COMPACT_H = 16, COMPACT_GAP = 6, ACTION_W = 16, ACTION_H = 12;

    /**
     * Working copy of every rule; `draft` is always an element of this list, so edits need no
     * copy-back step.
     */
    private final List<DialogueRule> rules = new ArrayList<>();
    /**
     * All living entity types, filled once by `loadEntities` and kept across resizes.
     */
    private final List<EntityEntry> entities = new ArrayList<>();
    /**
     * The subset of `entities` that passes the filter and search; `entityScroll` and click rows
     * index into this list.
     */
    private final List<EntityEntry> visibleEntities = new ArrayList<>();
    private EntityEntry selectedEntity;
    /**
     * A separate instance created on each selection for the preview; it is null when creation
     * fails or gives a non-living entity.
     */
    private LivingEntity previewEntity;

    private DialogueRule.Trigger activeTrigger = DialogueRule.Trigger.IDLE;
    private DialogueRule.Phase activePhase = DialogueRule.Phase.DAY;
    /**
     * Page of phase buttons: 0 shows the first two phases with a ">" button, 1 shows the rest with
     * a "<" button.
     */
    private int phasePage;
    /**
     * Listener id of the partner for MEET rules; an empty string means no partner is chosen.
     */
    private String selectedDialoguePartner = "";
    private int partnerScroll;
    private EditorTab activeTab = EditorTab.BASIC;
    /**
     * The rule being edited, or null when no entity is selected or a dialogue tab has no partner.
     */
    private DialogueRule draft;
    /**
     * The value -1 means no selected line for `selectedLine` and a closed speed menu for
     * `contextLine`; `contextX` and `contextY` hold the menu's top-left corner.
     */
    private int entityScroll, selectedLine = -1, lineScroll, contextLine = -1, contextX, contextY;

    private Layout layout;
    private EditBox search, lineEdit;
    private Button speakerButton, addLineButton, removeLineButton, saveButton, doneButton, addPartnerButton, removePartnerButton, phasePrevButton, phaseNextButton;
    private final List<Button> tabButtons = new ArrayList<>();
    private final List<Button> triggerButtons = new ArrayList<>();
    private final List<Button> phaseButtons = new ArrayList<>();
    private final List<Button> entityFilterButtons = new ArrayList<>();
    private EntityFilter entityFilter = EntityFilter.ALL;
    private String status = "";
    private boolean syncingLine;

    public DialogueEditorScreen() { this(DialogueRules.json()); }

    public DialogueEditorScreen(String rulesJson) {
        super(Component.translatable("screen.blabby_world.title"));
        // A null result, as Gson returns for empty input, leaves the list empty instead of
        // failing.
        List<DialogueRule> loaded = GSON.fromJson(rulesJson, RULE_LIST);
        if (loaded != null) rules.addAll(loaded);
    }

    /**
     * The whole list is replaced, which leaves the old `draft` reference stale. The draft is
     * therefore looked up again, and that may append a fresh disabled rule when the server copy
     * has no match.
     */
    public void receiveServerRules(String rulesJson) {
        List<DialogueRule> loaded = GSON.fromJson(rulesJson, RULE_LIST);
        rules.clear();
        if (loaded != null) rules.addAll(loaded);
        if (selectedEntity != null) loadDraft();
        status = tr("screen.blabby_world.saved");
    }

    @Override
    protected void init() {
        // `init` runs on first open and on every resize, so the layout is recomputed and the
        // button lists are cleared before their widgets are created again.
        layout = Layout.compute(width, height);
        loadEntities();
        tabButtons.clear(); triggerButtons.clear(); phaseButtons.clear(); entityFilterButtons.clear();
        // The three filter buttons share the left width minus 4 pixels for two 2-pixel gaps; with
        // `leftW` 220 each button is 72 pixels wide.
        int filterW = (layout.leftW - 4) / 3, filterX = layout.leftX;
        for (EntityFilter f : EntityFilter.values()) {
            Button b = addRenderableWidget(Button.builder(Component.translatable(f.key), x -> setEntityFilter(f)).bounds(filterX, layout.searchY - 20, filterW, 16).build());
            entityFilterButtons.add(b); filterX += filterW + 2;
        }
        search = addRenderableWidget(new EditBox(font, layout.leftX, layout.searchY, layout.leftW, 18, Component.translatable("screen.blabby_world.search")));
        search.setHint(Component.translatable("screen.blabby_world.search_hint"));
        search.setResponder(v -> filterEntities());

        // Tab buttons are placed left to right, each sized to its label by `compactWidth` and
        // separated by `COMPACT_GAP`.
        int bx = layout.mainX;
        for (EditorTab tab : EditorTab.values()) {
            Component label = tab.label();
            int w = compactWidth(label);
            Button b = addRenderableWidget(Button.builder(label, x -> switchTab(tab)).bounds(bx, layout.tabY, w, COMPACT_H).build());
            tabButtons.add(b);
            bx += w + COMPACT_GAP;
        }
        int tx = layout.mainX, ty = layout.contentY + 18;
        for (DialogueRule.Trigger t : speechTriggers()) {
            Component label = triggerName(t); int w = compactWidth(label);
            Button b = addRenderableWidget(Button.builder(label, x -> switchTrigger(t)).bounds(tx, ty, w, COMPACT_H).build());
            triggerButtons.add(b); tx += w + COMPACT_GAP;
        }
        // These are only starting positions; `updateVisibility` moves the phase buttons onto their
        // page and row.
        int px = layout.mainX, py = layout.contentY + 50;
        for (DialogueRule.Phase p : phaseOptions()) {
            Component label = phaseName(p); int w = compactWidth(label);
            Button b = addRenderableWidget(Button.builder(label, x -> switchPhase(p)).bounds(px, py, w, COMPACT_H).build());
            phaseButtons.add(b); px += w + COMPACT_GAP;
        }
        // The bounds here are placeholders; `updateVisibility` puts these paging buttons beside
        // the visible phase buttons.
        phasePrevButton = addRenderableWidget(Button.builder(Component.literal("<"), x -> { phasePage = 0; updateVisibility(); }).bounds(0, 0, ACTION_W, ACTION_H).build());
        phaseNextButton = addRenderableWidget(Button.builder(Component.literal(">"), x -> { phasePage = 1; updateVisibility(); }).bounds(0, 0, ACTION_W, ACTION_H).build());
        // Opens the entity picker with this screen and the current partner, so a partner can be
        // added from there.
        addPartnerButton = addRenderableWidget(Button.builder(Component.literal("+"), x -> minecraft.setScreen(new EntityPickerScreen(this, selectedDialoguePartner, true))).bounds(layout.mainX + layout.mainW - ACTION_W * 2 - 4, layout.contentY + 20, ACTION_W, ACTION_H).build());
        removePartnerButton = addRenderableWidget(Button.builder(Component.literal("-"), x -> removeDialoguePartner()).bounds(layout.mainX + layout.mainW - ACTION_W, layout.contentY + 20, ACTION_W, ACTION_H).build());
        int lineEditY = layout.lineEditY;
        // Flips the selected line between speaker A and B, then calls `syncLine` so the button
        // label shows the new speaker.
        speakerButton = addRenderableWidget(Button.builder(Component.empty(), x -> { if (draft != null && selectedLine >= 0 && selectedLine < draft.lines.size()) { draft.lines.get(selectedLine).speaker = isB() ? "A" : "B"; syncLine(); } }).bounds(layout.mainX, lineEditY + 1, 50, COMPACT_H).build());
        // Only an initial width; `layoutLineControls` resizes the box each time `syncLine` runs.
        lineEdit = field(layout.mainX + 56, lineEditY, Math.max(90, layout.mainW - 56 - 38), "screen.blabby_world.edit_line");
        // Typing writes straight into the selected line's text; with no line selected, the text
        // waits in the box until `addLine` uses it.
        lineEdit.setResponder(text -> { if (!syncingLine && draft != null && selectedLine >= 0 && selectedLine < draft.lines.size()) draft.lines.get(selectedLine).text = text; });
        addLineButton = addRenderableWidget(Button.builder(Component.literal("+"), x -> addLine()).bounds(layout.mainX + layout.mainW - 36, lineEditY + 3, ACTION_W, ACTION_H).build());
        removeLineButton = addRenderableWidget(Button.builder(Component.literal("-"), x -> removeLine()).bounds(layout.mainX + layout.mainW - ACTION_W, lineEditY + 3, ACTION_W, ACTION_H).build());
        // Placeholder bounds; `layoutBottomButtons` right-aligns both buttons to the translated
        // label widths.
        saveButton = addRenderableWidget(Button.builder(Component.translatable("screen.blabby_world.save"), x -> save()).bounds(0, 0, 24, COMPACT_H).build());
        doneButton = addRenderableWidget(Button.builder(Component.translatable("screen.blabby_world.done"), x -> { save(); onClose(); }).bounds(0, 0, 24, COMPACT_H).build());
        layoutBottomButtons();
        filterEntities();
        // On first open the first visible entity is selected. On a resize the existing selection
        // is kept and its draft reloaded so the new widgets show it.
        if (selectedEntity == null && !visibleEntities.isEmpty()) selectEntity(visibleEntities.get(0));
        else if (selectedEntity != null) loadDraft();
        updateVisibility();
    }

    private EditBox field(int x, int y, int w, String key) { EditBox box = addRenderableWidget(new EditBox(font, x, y, w, 18, Component.translatable(key))); box.setHint(Component.translatable(key)); return box; }
    private void loadEntities() {
        // The early return keeps a resize from rebuilding the list, and no level means no entity
        // can be created for the type test.
        if (!entities.isEmpty() || minecraft == null || minecraft.level == null) return;
        for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE) {
            // Each registered type is created once to test whether it is a living entity; types
            // whose creation throws are skipped, and a null result fails the `instanceof` check.
            Entity created; try { created = type.create(minecraft.level); } catch (RuntimeException ignored) { continue; }
            if (!(created instanceof LivingEntity)) continue;
            ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(type);
            entities.add(new EntityEntry(id.toString(), type.getDescription().getString(), type));
        }
        // Sorting uses the lower-cased display name, and the id breaks ties, so two types with the
        // same name still appear in a fixed order.
        entities.sort(Comparator.comparing((EntityEntry e) -> e.name.toLowerCase(Locale.ROOT)).thenComparing(e -> e.id));
    }
    private void filterEntities() {
        // The query is trimmed and lower-cased; names are lower-cased before matching, while ids
        // are matched as stored.
        String q = search == null ? "" : search.getValue().trim().toLowerCase(Locale.ROOT); visibleEntities.clear();
        for (EntityEntry e : entities) { boolean enabled = isEntityEnabled(e.id); if (((entityFilter == EntityFilter.ALL) || (entityFilter == EntityFilter.ENABLED && enabled) || (entityFilter == EntityFilter.DISABLED && !enabled)) && (q.isEmpty() || e.name.toLowerCase(Locale.ROOT).contains(q) || e.id.contains(q))) visibleEntities.add(e); }
        // Clamps the scroll to the new list size; with 30 visible entities and 11 rows the largest
        // offset is 19.
        entityScroll = Math.min(entityScroll, Math.max(0, visibleEntities.size() - visibleRows()));
        // The button of the current filter is made inactive as its highlighted state; this relies
        // on the buttons being created in enum order.
        for (int i = 0; i < entityFilterButtons.size(); i++) entityFilterButtons.get(i).active = EntityFilter.values()[i] != entityFilter;
    }
    /**
     * An entity counts as enabled when any of its rules, of any trigger, is enabled and has at
     * least one line.
     */
    private boolean isEntityEnabled(String id) { return rules.stream().anyMatch(r -> r.enabled && id.equals(r.speaker) && r.lines != null && !r.lines.isEmpty()); }
    private void setEntityFilter(EntityFilter filter) { entityFilter = filter; entityScroll = 0; filterEntities(); }
    /**
     * Changing entity resets line selection, scroll positions and the speed menu, creates a new
     * preview instance, and picks the first partner in sorted order, or none.
     */
    private void selectEntity(EntityEntry entry) { pull(); selectedEntity = entry; selectedLine = -1; lineScroll = 0; partnerScroll = 0; contextLine = -1; Entity e = minecraft != null && minecraft.level != null ? entry.type.create(minecraft.level) : null; previewEntity = e instanceof LivingEntity living ? living : null; selectedDialoguePartner = dialoguePartnerIds().stream().findFirst().orElse(""); loadDraft(); }
    /**
     * A partner already chosen is kept across tabs; one is only picked when a dialogue tab opens
     * with none.
     */
    private void switchTab(EditorTab tab) { pull(); activeTab = tab; if (isDialogueTab() && selectedDialoguePartner.isBlank()) selectedDialoguePartner = dialoguePartnerIds().stream().findFirst().orElse(""); loadDraft(); }
    private void switchTrigger(DialogueRule.Trigger trigger) { pull(); activeTrigger = trigger; selectedLine = -1; lineScroll = 0; contextLine = -1; loadDraft(); }
    private void switchPhase(DialogueRule.Phase phase) { pull(); activePhase = phase; selectedLine = -1; lineScroll = 0; contextLine = -1; loadDraft(); }

    // Finds the rule matching the current entity, tab, trigger, phase and partner, creating a disabled one if none exists.
    private void loadDraft() {
        // No entity, or a dialogue tab without a partner, leaves no rule to edit, so the line
        // widgets are hidden.
        if (selectedEntity == null) { draft = null; updateVisibility(); return; }
        if (isDialogueTab() && selectedDialoguePartner.isBlank()) { draft = null; updateVisibility(); return; }
        // Dialogue tabs always edit the MEET rule; speech tabs edit the rule for the chosen
        // trigger.
        DialogueRule.Trigger want = isDialogueTab() ? DialogueRule.Trigger.MEET : activeTrigger;
        // Only stage tabs use a phase; other tabs match rules whose phase is ANY, and a stored
        // null phase counts as ANY.
        DialogueRule.Phase wantedPhase = isStageTab() ? activePhase : DialogueRule.Phase.ANY;
        // A missing rule is created disabled and appended at once. For zombie idle with phase ANY
        // the id is "minecraft_zombie_idle_any"; for MEET with a cow on DAY it is
        // "minecraft_zombie_meet_day_minecraft_cow". `save` removes it again if it stays empty.
        draft = rules.stream().filter(r -> r.trigger == want && selectedEntity.id.equals(r.speaker))
                .filter(r -> (r.phase == null ? DialogueRule.Phase.ANY : r.phase) == wantedPhase)
                .filter(r -> want != DialogueRule.Trigger.MEET || selectedDialoguePartner.equals(r.listener))
                .findFirst().orElseGet(() -> { DialogueRule r = new DialogueRule(); r.id = selectedEntity.id.replace(':', '_') + "_" + want.name().toLowerCase(Locale.ROOT) + "_" + wantedPhase.name().toLowerCase(Locale.ROOT) + (want == DialogueRule.Trigger.MEET ? "_" + selectedDialoguePartner.replace(':', '_') : ""); r.speaker = selectedEntity.id; r.listener = want == DialogueRule.Trigger.MEET ? selectedDialoguePartner : selectedEntity.id; r.trigger = want; r.phase = wantedPhase; r.enabled = false; r.lines = new ArrayList<>(); rules.add(r); return r; });
        // `updateVisibility` also ends by calling `sync`, so button active states are final after
        // it.
        sync(); updateVisibility();
    }
    /**
     * Returns before `init` has built the widgets. Tab states always update, but with no draft the
     * line, trigger and phase states are left as they are.
     */
    private void sync() { if (lineEdit == null) return; for (int i = 0; i < Math.min(tabButtons.size(), EditorTab.values().length); i++) tabButtons.get(i).active = EditorTab.values()[i] != activeTab; if (draft == null) return; syncLine(); DialogueRule.Trigger[] triggers = speechTriggers(); for (int i = 0; i < Math.min(triggerButtons.size(), triggers.length); i++) triggerButtons.get(i).active = triggers[i] != activeTrigger; DialogueRule.Phase[] phases = phaseOptions(); for (int i = 0; i < Math.min(phaseButtons.size(), phases.length); i++) phaseButtons.get(i).active = phases[i] != activePhase; }
    /**
     * A selection outside the current list is reset to -1 and the box cleared. The label reads "B"
     * only for a selected B line, and because its width changes, the line controls are laid out
     * again.
     */
    private void syncLine() { boolean hasDraft = draft != null && !draft.lines.isEmpty(); boolean hasSelected = hasDraft && selectedLine >= 0 && selectedLine < draft.lines.size(); syncingLine = true; if (hasSelected) { lineEdit.setValue(displayText(draft.lines.get(selectedLine).text)); } else { selectedLine = -1; lineEdit.setValue(""); } syncingLine = false; speakerButton.setMessage(Component.translatable("screen.blabby_world.speaker", hasSelected && isB() ? "B" : "A")); speakerButton.active = hasSelected; removeLineButton.active = hasSelected; if (layout != null) layoutLineControls(); }
    private void pull() { if (draft == null) return; }
    /**
     * While a line is selected, "+" first clears the selection so the box can take new text.
     * Otherwise blank text is ignored. On dialogue tabs speakers alternate by line count: 0 lines
     * gives A, 1 gives B, 2 gives A; speech tabs always use A. Adding enables the rule and
     * refreshes the entity filter.
     */
    private void addLine() { if (draft == null) return; if (selectedLine >= 0) { selectedLine = -1; lineEdit.setValue(""); syncLine(); return; } String text = lineEdit.getValue().trim(); if (text.isEmpty()) return; DialogueRule.Line added = new DialogueRule.Line(isDialogueTab() && draft.lines.size() % 2 != 0 ? "B" : "A", text); draft.lines.add(added); draft.enabled = true; lineEdit.setValue(""); selectedLine = -1; contextLine = -1; updateVisibility(); filterEntities(); }
    /**
     * Removing the last line disables the rule, so the entity can move to the disabled filter,
     * which is why the list is filtered again.
     */
    private void removeLine() { if (draft == null || selectedLine < 0 || selectedLine >= draft.lines.size()) return; draft.lines.remove(selectedLine); if (draft.lines.isEmpty()) draft.enabled = false; selectedLine = -1; contextLine = -1; syncLine(); filterEntities(); }
    private void ensureLine() { if (draft != null && draft.lines.isEmpty()) addLine(); }
    /**
     * Reads the selected line, so callers check that `selectedLine` is in range first.
     */
    private boolean isB() { return draft != null && !draft.lines.isEmpty() && "B".equalsIgnoreCase(draft.lines.get(selectedLine).speaker); }

    /**
     * Rules that are disabled and have no lines are dropped, including drafts created only by
     * browsing. The status reads "saving" until `receiveServerRules` sets it to "saved".
     */
    private void save() { pull(); rules.removeIf(r -> !r.enabled && r.lines.isEmpty()); String json = GSON.toJson(rules); PacketDistributor.sendToServer(new SaveRulesPacket(json)); status = tr("screen.blabby_world.saving"); }
    /**
     * Null, blank and "*" ids are ignored. A non-dialogue tab switches to DIALOGUE, while
     * STAGE_DIALOGUE is kept, and `loadDraft` creates the MEET rule for the new partner when
     * needed.
     */
    void selectDialoguePartner(String listenerId) { if (selectedEntity == null || listenerId == null || listenerId.isBlank() || listenerId.equals("*")) return; selectedDialoguePartner = listenerId; if (!isDialogueTab()) activeTab = EditorTab.DIALOGUE; selectedLine = -1; lineScroll = 0; loadDraft(); }
    /**
     * Partners exist only as listeners of MEET rules spoken by the selected entity, so the rule
     * created by `loadDraft` is what keeps a new partner listed; "*" is left out, and the result
     * is distinct and sorted.
     */
    private List<String> dialoguePartnerIds() { if (selectedEntity == null) return List.of(); return rules.stream().filter(r -> r.trigger == DialogueRule.Trigger.MEET && selectedEntity.id.equals(r.speaker) && r.listener != null && !r.listener.isBlank() && !r.listener.equals("*")).map(r -> r.listener).distinct().sorted().toList(); }
    /**
     * Removes every MEET rule between the pair, across all phases, then moves to the next
     * remaining partner.
     */
    private void removeDialoguePartner() { if (selectedEntity == null || selectedDialoguePartner.isBlank()) return; rules.removeIf(r -> r.trigger == DialogueRule.Trigger.MEET && selectedEntity.id.equals(r.speaker) && selectedDialoguePartner.equals(r.listener)); selectedDialoguePartner = dialoguePartnerIds().stream().findFirst().orElse(""); loadDraft(); }
    /**
     * The order here is the order of `triggerButtons`, and `sync` relies on it by index.
     */
    private static DialogueRule.Trigger[] speechTriggers() { return new DialogueRule.Trigger[]{DialogueRule.Trigger.IDLE, DialogueRule.Trigger.HURT, DialogueRule.Trigger.CHASE, DialogueRule.Trigger.ATTACK, DialogueRule.Trigger.BLOCKED}; }
    /**
     * "*" is shown as the any-mob text; an id with no loaded entry is shown as the raw id.
     */
    private String entityLabel(String id) { if (id == null || id.equals("*")) return tr("screen.blabby_world.any_mob") + " (*)"; return entities.stream().filter(e -> e.id.equals(id)).findFirst().map(e -> e.name + "  [" + e.id + "]").orElse(id); }
    /**
     * Label width plus 18 pixels of padding, at least 24; a 30-pixel label gives a 48-pixel
     * button.
     */
    private int compactWidth(Component label) { return Math.max(24, font.width(label) + 18); }
    /**
     * The edit box fills the space between the speaker button and the two action buttons. With
     * `mainX` 200, `mainW` 400 and speaker width 40, the box starts at 246 and is 312 wide, "+"
     * sits at 564 and "-" at 584, ending at 600.
     */
    private void layoutLineControls() { int speakerW = compactWidth(speakerButton.getMessage()); speakerButton.setX(layout.mainX); speakerButton.setY(layout.lineEditY + 1); speakerButton.setWidth(speakerW); speakerButton.setHeight(COMPACT_H); int actionW = ACTION_W * 2 + 4, lineX = layout.mainX + speakerW + 6, lineW = Math.max(56, layout.mainX + layout.mainW - actionW - 6 - lineX); lineEdit.setX(lineX); lineEdit.setY(layout.lineEditY); lineEdit.setWidth(lineW); addLineButton.setX(lineX + lineW + 6); addLineButton.setY(layout.lineEditY + 3); addLineButton.setWidth(ACTION_W); addLineButton.setHeight(ACTION_H); removeLineButton.setX(addLineButton.getX() + ACTION_W + 4); removeLineButton.setY(layout.lineEditY + 3); removeLineButton.setWidth(ACTION_W); removeLineButton.setHeight(ACTION_H); }
    /**
     * "Done" sits at the right edge and "Save" 6 pixels to its left; the x is clamped to `mainX`
     * so narrow widths do not push the buttons into the entity column.
     */
    private void layoutBottomButtons() { int sw = compactWidth(saveButton.getMessage()), dw = compactWidth(doneButton.getMessage()); int y = layout.bottomY + 2; int dx = layout.mainX + layout.mainW - dw, sx = dx - 6 - sw; Button[] buttons = {saveButton, doneButton}; int[] xs = {sx, dx}, ws = {sw, dw}; for (int i = 0; i < buttons.length; i++) { buttons[i].setX(Math.max(layout.mainX, xs[i])); buttons[i].setY(y); buttons[i].setWidth(ws[i]); buttons[i].setHeight(COMPACT_H); } }

    @Override public void render(GuiGraphics g, int mx, int my, float t) {
        g.fill(0, 0, width, height, 0xF008070C);
        // Two dark panels frame the entity column and the main area, padded 6 and 8 pixels beyond
        // their contents.
        g.fill(layout.leftX - 6, 20, layout.leftX + layout.leftW + 6, height - 20, 0xFF111016);
        g.fill(layout.mainX - 8, 20, layout.mainX + layout.mainW + 8, height - 20, 0xFF121018);
        g.drawCenteredString(font, title, width / 2, 8, 0xFFF3EAF8);
        renderEntityList(g, mx, my);
        if (selectedEntity != null) renderEditor(g, mx, my);
        // The speed menu is drawn after the widgets so it covers any button under it.
        super.render(g, mx, my, t); renderSpeedMenu(g, mx, my);
        if (!status.isEmpty()) g.drawCenteredString(font, status, width / 2, height - 10, 0xFFFFD77A);
    }

    /**
     * Left empty because `render` paints its own full-screen backdrop, and the default background
     * or blur would cover it.
     */
    @Override public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) { }
    @Override protected void renderBlurredBackground(float partialTick) { }

    /**
     * Rows are clipped to the list area. A name turns yellow when the entity has any enabled rule;
     * this check does not look at line counts.
     */
    private void renderEntityList(GuiGraphics g, int mx, int my) { int rows = visibleRows(); g.enableScissor(layout.leftX, layout.listY, layout.leftX + layout.leftW, layout.listY + layout.listH); for (int i = 0; i < rows && entityScroll + i < visibleEntities.size(); i++) { EntityEntry entry = visibleEntities.get(entityScroll + i); int y = layout.listY + i * ROW_H; boolean selected = entry == selectedEntity; boolean hover = inside(mx, my, layout.leftX, y, layout.leftW, ROW_H); g.fill(layout.leftX, y, layout.leftX + layout.leftW, y + ROW_H - 2, selected ? 0xFF4C315F : hover ? 0xFF292432 : 0xFF17151D); boolean enabled = rules.stream().anyMatch(r -> r.enabled && entry.id.equals(r.speaker)); g.drawString(font, font.plainSubstrByWidth(entry.name, layout.leftW - 14), layout.leftX + 6, y + 4, enabled ? 0xFFFFD77A : 0xFFF2F2F2); g.drawString(font, font.plainSubstrByWidth(entry.id, layout.leftW - 14), layout.leftX + 6, y + 15, 0xFF9E94AA); } g.disableScissor(); }
    /**
     * Both speech tabs share one page and both dialogue tabs share the other; the stage variants
     * differ only by the phase shown in the heading and the line list offset.
     */
    private void renderEditor(GuiGraphics g, int mx, int my) { switch (activeTab) { case BASIC -> renderBasic(g); case SPEECH -> renderSpeechPage(g, mx, my); case DIALOGUE -> renderDialoguePage(g, mx, my); case STAGE_SPEECH -> renderSpeechPage(g, mx, my); case STAGE_DIALOGUE -> renderDialoguePage(g, mx, my); } }
    private void renderSpeechPage(GuiGraphics g, int mx, int my) { g.drawString(font, selectedEntity.name + " · " + triggerName(activeTrigger).getString() + (isStageTab() ? " · " + phaseName(activePhase).getString() : ""), layout.mainX, layout.contentY + 2, 0xFFFFFFFF); renderLineList(g, mx, my, activeLinesY()); }
    /**
     * The partner box is 36 pixels high with 18-pixel rows, so two partners show at a time.
     * `shown` skips the first `partnerScroll` ids; with scroll 1 the second id is drawn at the
     * top. Without a partner a hint replaces the line list.
     */
    private void renderDialoguePage(GuiGraphics g, int mx, int my) { g.drawString(font, tr("screen.blabby_world.b_mob_list") + (isStageTab() ? " · " + phaseName(activePhase).getString() : ""), layout.mainX, layout.contentY + 2, 0xFFFFFFFF); int py = partnerListY(); int shown = 0; g.fill(layout.mainX, py, layout.mainX + layout.mainW, py + partnerListH(), 0xFF0B0A10); g.enableScissor(layout.mainX, py, layout.mainX + layout.mainW, py + partnerListH()); for (String id : dialoguePartnerIds()) { if (shown++ < partnerScroll) continue; int y = py + (shown - partnerScroll - 1) * 18; if (y >= py + partnerListH()) break; boolean selected = id.equals(selectedDialoguePartner); g.fill(layout.mainX + 2, y, layout.mainX + layout.mainW - 2, y + 17, selected ? 0xFF4C315F : 0xFF17151D); g.drawString(font, "B: " + font.plainSubstrByWidth(entityLabel(id), layout.mainW - 18), layout.mainX + 5, y + 4, selected ? 0xFFFFD77A : 0xFFE8E1EA); } g.disableScissor(); if (selectedDialoguePartner.isBlank()) { g.drawString(font, tr("screen.blabby_world.add_partner_hint"), layout.mainX + 6, py + 5, 0xFF8C8593); return; } renderLineList(g, mx, my, activeLinesY()); }
    /**
     * Rows are `(lineEditY - y0 - 10) / 18`, at least 1. Text is cut 58 pixels short so the speed
     * label fits at the right, and the speaker prefix appears only on dialogue tabs.
     */
    private void renderLineList(GuiGraphics g, int mx, int my, int y0) { if (draft == null) return; g.fill(layout.mainX, y0, layout.mainX + layout.mainW, layout.lineEditY - 8, 0xFF0B0A10); int rows = Math.max(1, (layout.lineEditY - y0 - 10) / 18); g.enableScissor(layout.mainX, y0, layout.mainX + layout.mainW, layout.lineEditY - 8); for (int i = 0; i < rows && lineScroll + i < draft.lines.size(); i++) { int idx = lineScroll + i, y = y0 + i * 18; DialogueRule.Line ln = draft.lines.get(idx); boolean hover = inside(mx, my, layout.mainX, y, layout.mainW, 18); if (idx == selectedLine || hover) g.fill(layout.mainX + 2, y, layout.mainX + layout.mainW - 2, y + 17, idx == selectedLine ? 0xFF4C315F : 0xFF292432); String speaker = isDialogueTab() ? ln.speaker + ": " : ""; String meta = speedName(ln.speed); g.drawString(font, speaker + font.plainSubstrByWidth(displayText(ln.text), layout.mainW - 58), layout.mainX + 6, y + 5, idx == selectedLine ? 0xFFFFD77A : 0xFFE8E1EA); g.drawString(font, meta, layout.mainX + layout.mainW - font.width(meta) - 7, y + 5, 0xFF9E94AA); } g.disableScissor(); }
    /**
     * Lists, for each speech trigger, whether the entity has an enabled rule. The help text wraps
     * in the width left of the preview and is clipped above the bottom buttons.
     */
    private void renderBasic(GuiGraphics g) { g.drawString(font, selectedEntity.name, layout.mainX, layout.contentY + 2, 0xFFFFFFFF); g.drawString(font, selectedEntity.id, layout.mainX, layout.contentY + 15, 0xFFAAA2B2); renderPreview(g, mouseXForPreview(), mouseYForPreview(), layout.previewX, layout.previewY, layout.previewW, layout.previewH); g.drawString(font, tr("screen.blabby_world.mob_config"), layout.mainX, layout.contentY + 44, 0xFFFFD77A); int y = layout.contentY + 64; for (DialogueRule.Trigger t : speechTriggers()) { boolean enabled = rules.stream().anyMatch(r -> r.enabled && r.trigger == t && selectedEntity.id.equals(r.speaker)); g.drawString(font, triggerName(t).getString() + ": " + tr(enabled ? "screen.blabby_world.enabled" : "screen.blabby_world.disabled"), layout.mainX, y, enabled ? 0xFF9BE38F : 0xFF8C8593); y += 18; } int space = Math.max(30, layout.bottomY - y - 12); g.enableScissor(layout.mainX, y, layout.mainX + layout.mainW, y + space); g.drawWordWrap(font, Component.translatable("screen.blabby_world.help"), layout.mainX, y + 6, Math.max(80, layout.mainW - layout.previewW - 12), 0xFFB9B1C1); g.disableScissor(); }
    /**
     * The preview's gaze point is fixed at the screen centre, so the model keeps one pose instead
     * of following the cursor.
     */
    private int mouseXForPreview() { return width / 2; }
    private int mouseYForPreview() { return height / 2; }
    /**
     * Yaw and pitch come from the offset to the gaze point through `atan` over 55; an offset of 55
     * gives 0.785, times 28 is about 22 degrees of turn. The base pose flips the model 180 degrees
     * about Z and Y to face the viewer.
     */
    private void renderPreview(GuiGraphics g, int mx, int my, int x, int y, int w, int h) { g.fill(x, y, x + w, y + h, 0xFF0B0A10); if (previewEntity == null) return; int cx = x + w / 2, cy = y + h - 10, scale = previewScale(previewEntity, w, h); float yaw = (float) Math.atan((cx - mx) / 55.0F), pitch = (float) Math.atan((y + h / 2.0F - my) / 55.0F); Quaternionf pose = Axis.ZP.rotationDegrees(180.0F); pose.mul(Axis.YP.rotationDegrees(180.0F)); Quaternionf camera = Axis.XP.rotationDegrees(pitch * 16.0F); pose.mul(Axis.YP.rotationDegrees(yaw * 28.0F)); pose.mul(camera); g.enableScissor(x, y, x + w, y + h); InventoryScreen.renderEntityInInventory(g, cx, cy, scale, new Vector3f(), pose, camera, previewEntity); g.disableScissor(); }
    /**
     * The model is fitted to 42% of the box width and 70% of its height, clamped to 10..50. For a
     * 150x120 box and a 0.6x1.95 entity, width gives 105 and height gives 43, so the scale is 43.
     */
    private static int previewScale(LivingEntity e, int w, int h) { int byWidth = (int) (w * 0.42 / Math.max(0.6, e.getBbWidth())), byHeight = (int) (h * 0.70 / Math.max(0.8, e.getBbHeight())); return Math.max(10, Math.min(50, Math.min(byWidth, byHeight))); }
    /**
     * An open speed menu takes every click: its 58x54 area maps to three 18-pixel options, and a
     * click at `contextY + 40` picks option 2, fast. A click outside just closes it. Otherwise
     * clicks go to the entity list, the partner list, then the line list, where a right-click
     * opens the menu, clamped to fit above the edit box, and other buttons select the line.
     */
    @Override public boolean mouseClicked(double mx, double my, int button) { if (contextLine >= 0) { if (inside(mx, my, contextX, contextY, 58, 54)) { int option = (int) ((my - contextY) / 18.0); setLineSpeed(option); return true; } contextLine = -1; return true; } if (inside(mx, my, layout.leftX, layout.listY, layout.leftW, layout.listH)) { int index = entityScroll + (int) ((my - layout.listY) / ROW_H); if (index >= 0 && index < visibleEntities.size()) { selectEntity(visibleEntities.get(index)); return true; } } if (isDialogueTab() && inside(mx, my, layout.mainX, partnerListY(), layout.mainW, partnerListH())) { int row = partnerScroll + (int) ((my - partnerListY()) / 18.0); List<String> partners = dialoguePartnerIds(); if (row >= 0 && row < partners.size()) { pull(); selectedDialoguePartner = partners.get(row); selectedLine = -1; lineScroll = 0; loadDraft(); return true; } } int y0 = activeLinesY(); if (isTextTab() && draft != null && inside(mx, my, layout.mainX, y0, layout.mainW, layout.lineEditY - y0 - 8)) { int index = lineScroll + (int) ((my - y0) / 18.0); if (index >= 0 && index < draft.lines.size()) { if (button == 1) { contextLine = index; contextX = Math.max(layout.mainX, Math.min((int) mx, layout.mainX + layout.mainW - 58)); contextY = Math.max(y0, Math.min((int) my, layout.lineEditY - 62)); } else { selectedLine = index; syncLine(); } return true; } } return super.mouseClicked(mx, my, button); }
    /**
     * Each wheel notch moves one row, down for a negative `scrollY`, and every list clamps its
     * offset to its size minus the visible rows.
     */
    @Override public boolean mouseScrolled(double mx, double my, double scrollX, double scrollY) { if (inside(mx, my, layout.leftX, layout.listY, layout.leftW, layout.listH)) { entityScroll = Math.max(0, Math.min(Math.max(0, visibleEntities.size() - visibleRows()), entityScroll + (scrollY < 0 ? 1 : -1))); return true; } if (isDialogueTab() && inside(mx, my, layout.mainX, partnerListY(), layout.mainW, partnerListH())) { int rows = Math.max(1, partnerListH() / 18); partnerScroll = Math.max(0, Math.min(Math.max(0, dialoguePartnerIds().size() - rows), partnerScroll + (scrollY < 0 ? 1 : -1))); return true; } int y0 = activeLinesY(); if (isTextTab() && draft != null && inside(mx, my, layout.mainX, y0, layout.mainW, layout.lineEditY - y0)) { int rows = Math.max(1, (layout.lineEditY - y0 - 10) / 18); lineScroll = Math.max(0, Math.min(Math.max(0, draft.lines.size() - rows), lineScroll + (scrollY < 0 ? 1 : -1))); return true; } return super.mouseScrolled(mx, my, scrollX, scrollY); }

    // Phase buttons are paged: the first page shows two phases, the second page the rest.
    private void updateVisibility() { boolean textTab = draft != null && (activeTab == EditorTab.SPEECH || activeTab == EditorTab.STAGE_SPEECH); boolean partnerTab = draft != null && isDialogueTab(); for (Button b : triggerButtons) { b.visible = activeTab == EditorTab.SPEECH || activeTab == EditorTab.STAGE_SPEECH; b.active = b.visible; } boolean stageTab = isStageTab(); int py = activeTab == EditorTab.STAGE_DIALOGUE ? layout.contentY + 54 : layout.contentY + 38, px = layout.mainX; phasePrevButton.visible = stageTab && phasePage == 1; phaseNextButton.visible = stageTab && phasePage == 0; if (phasePrevButton.visible) { phasePrevButton.setX(px); phasePrevButton.setY(py + 2); px += 22; } for (int i = 0; i < phaseButtons.size(); i++) { Button b = phaseButtons.get(i); boolean page = phasePage == 0 ? i < 2 : i >= 2; b.visible = stageTab && page; b.active = b.visible && phaseOptions()[i] != activePhase; if (b.visible) { b.setX(px); b.setY(py); b.setWidth(compactWidth(b.getMessage())); b.setHeight(COMPACT_H); px += b.getWidth() + COMPACT_GAP; } } if (phaseNextButton.visible) { phaseNextButton.setX(px); phaseNextButton.setY(py + 2); } addPartnerButton.visible = isDialogueTab(); removePartnerButton.visible = isDialogueTab() && !selectedDialoguePartner.isBlank(); if (addPartnerButton.visible) { addPartnerButton.setY(layout.contentY + 2); removePartnerButton.setY(layout.contentY + 2); } speakerButton.visible = partnerTab; lineEdit.visible = textTab || partnerTab; lineEdit.active = textTab || partnerTab; addLineButton.visible = textTab || partnerTab; removeLineButton.visible = (textTab || partnerTab) && draft != null && !draft.lines.isEmpty(); sync(); }
    /**
     * The line list starts below each tab's header controls: 42 for speech, 58 under the partner
     * box, 62 under the phase row, and 78 under both for stage dialogue.
     */
    private int activeLinesY() { return switch (activeTab) { case DIALOGUE -> layout.contentY + 58; case STAGE_SPEECH -> layout.contentY + 62; case STAGE_DIALOGUE -> layout.contentY + 78; default -> layout.contentY + 42; }; }
    private int partnerListY() { return layout.contentY + 14; }
    /**
     * A fixed height of 36 pixels gives two 18-pixel partner rows.
     */
    private int partnerListH() { return 36; }
    private boolean isDialogueTab() { return activeTab == EditorTab.DIALOGUE || activeTab == EditorTab.STAGE_DIALOGUE; }
    private boolean isStageTab() { return activeTab == EditorTab.STAGE_SPEECH || activeTab == EditorTab.STAGE_DIALOGUE; }
    /**
     * True for every tab except BASIC.
     */
    private boolean isTextTab() { return activeTab == EditorTab.SPEECH || activeTab == EditorTab.DIALOGUE || isStageTab(); }
    /**
     * Draws the three speed options as 18-pixel rows in a 58x54 box with a 1-pixel black border,
     * only while `contextLine` is a valid line.
     */
    private void renderSpeedMenu(GuiGraphics g, int mx, int my) { if (contextLine < 0 || draft == null || contextLine >= draft.lines.size()) return; g.fill(contextX - 1, contextY - 1, contextX + 59, contextY + 55, 0xFF000000); String[] labels = {tr("screen.blabby_world.speed.slow_full"), tr("screen.blabby_world.speed.medium_full"), tr("screen.blabby_world.speed.fast_full")}; for (int i = 0; i < labels.length; i++) { int y = contextY + i * 18; boolean hover = inside(mx, my, contextX, y, 58, 18); g.fill(contextX, y, contextX + 58, y + 18, hover ? 0xFF4C315F : 0xFF17151D); g.drawString(font, labels[i], contextX + 5, y + 5, 0xFFFFFFFF); } }
    /**
     * Option 0 is slow, 2 is fast, and any other value is medium; the menu closes after choosing.
     */
    private void setLineSpeed(int option) { if (draft == null || contextLine < 0 || contextLine >= draft.lines.size()) return; DialogueRule.Line ln = draft.lines.get(contextLine); ln.speed = switch (option) { case 0 -> DialogueRule.TextSpeed.SLOW; case 2 -> DialogueRule.TextSpeed.FAST; default -> DialogueRule.TextSpeed.MEDIUM; }; contextLine = -1; }
    /**
     * A line with no speed is shown as medium.
     */
    private static String speedName(DialogueRule.TextSpeed speed) { if (speed == null) speed = DialogueRule.TextSpeed.MEDIUM; return tr("screen.blabby_world.speed." + speed.name().toLowerCase(Locale.ROOT)); }
    /**
     * At least one row; a 366-pixel list gives 13 rows.
     */
    private int visibleRows() { return Math.max(1, layout.listH / ROW_H); }
    /**
     * The right and bottom edges are excluded, so neighbouring rows never both match one point.
     */
    private static boolean inside(double mx, double my, int x, int y, int w, int h) { return mx >= x && mx < x + w && my >= y && my < y + h; }
    private static Component triggerName(DialogueRule.Trigger t) { return Component.translatable("screen.blabby_world.trigger." + t.name().toLowerCase(Locale.ROOT)); }
    private static DialogueRule.Phase[] phaseOptions() { return new DialogueRule.Phase[]{DialogueRule.Phase.DAY, DialogueRule.Phase.NIGHT, DialogueRule.Phase.RAIN, DialogueRule.Phase.SNOW, DialogueRule.Phase.THUNDER}; }
    private static Component phaseName(DialogueRule.Phase p) { return Component.translatable("screen.blabby_world.phase." + p.name().toLowerCase(Locale.ROOT)); }
    // Texts starting with '@' are translation keys.
    static String displayText(String value) { return value != null && value.startsWith("@") ? Component.translatable(value.substring(1)).getString() : value == null ? "" : value; }
    private static String wallName(DialogueRule.WallMode mode) { return tr("screen.blabby_world.wall." + mode.name().toLowerCase(Locale.ROOT)); }
    private static String tr(String key) { return Component.translatable(key).getString(); }
    /**
     * Parses and clamps to the range, returning the fallback on any parse failure: "7.5" with max
     * 5 gives 5, and "abc" gives the fallback.
     */
    private static double number(String value, double fallback, double min, double max) { try { return Math.max(min, Math.min(max, Double.parseDouble(value))); } catch (Exception ignored) { return fallback; } }
    /**
     * Returns the element after `value`, wrapping from last to first; a value not in the array has
     * index -1 and so yields the first element.
     */
    private static <T> T next(T[] values, T value) { int i = Arrays.asList(values).indexOf(value); return values[(i + 1) % values.length]; }
    @Override public void onClose() { pull(); super.onClose(); }

    /**
     * The stored key is the full translation key, and the constant order must match the order of
     * `entityFilterButtons`.
     */
    private enum EntityFilter { ALL("all"), ENABLED("enabled"), DISABLED("disabled"); final String key; EntityFilter(String key) { this.key = "screen.blabby_world.filter." + key; } }
    /**
     * The constant order is the tab button order, and `sync` matches buttons to tabs by index.
     */
    private enum EditorTab { BASIC("basic"), SPEECH("speech"), DIALOGUE("dialogue"), STAGE_SPEECH("stage_speech"), STAGE_DIALOGUE("stage_dialogue"); private final String key; EditorTab(String key) { this.key = key; } Component label() { return Component.translatable("screen.blabby_world.tab." + key); } }
    /**
     * The display name is captured once at load and used both for sorting and for search.
     */
    private record EntityEntry(String id, String name, EntityType<?> type) { }
    private record Layout(int leftX, int leftW, int searchY, int listY, int listH, int mainX, int mainW, int tabY, int contentY, int previewX, int previewY, int previewW, int previewH, int linesY, int lineEditY, int bottomY) {
        /**
         * For an 854x480 screen: total 780, x 37, gap 12, `leftW` 220, `mainX` 269, `mainW` 548,
         * `bottomY` 448, `listH` 366, preview 150x120 at x 667, `lineEditY` 420. Screens narrower
         * than 520 use smaller left-column bounds, and the total width never drops below 320.
         */
        static Layout compute(int width, int height) { int total = Math.max(320, Math.min(780, width - 24)), x = (width - total) / 2, gap = width < 520 ? 8 : 12, leftW = Math.max(width < 520 ? 118 : 168, Math.min(width < 520 ? 158 : 220, (int) (total * 0.36))), mainX = x + leftW + gap, mainW = total - leftW - gap, tabY = 28, searchY = 50, contentY = 60, bottomY = Math.max(contentY + 124, height - 32), listY = searchY + 26, listH = Math.max(40, bottomY - listY - 6), previewW = Math.max(76, Math.min(150, mainW / 3)), previewH = Math.max(70, Math.min(120, height / 4)), previewX = mainX + mainW - previewW, previewY = contentY + 2, linesY = contentY + 58, lineEditY = bottomY - 28; return new Layout(x, leftW, searchY, listY, listH, mainX, mainW, tabY, contentY, previewX, previewY, previewW, previewH, linesY, lineEditY, bottomY); }
    }
}
