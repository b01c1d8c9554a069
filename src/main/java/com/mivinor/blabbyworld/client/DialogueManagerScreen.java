/*
 * Shows the dialogue rules received as JSON as a scrolling list, where the player can filter,
 * search, select, create, edit, duplicate, toggle and delete them, and sends each change to the
 * server as a packet. All rules live in one list, and both the focused index `selected` and the
 * set `selectedRules` are indices into that list rather than row positions. The rows shown are
 * recomputed on each use from the filter, the search text and the hidden built-in ids. Each rule
 * change ends in save() or deleteSelected(), which queue a JSON snapshot or ids and keep at most
 * one packet outstanding, and every server reply must be passed to receiveServerRules to release
 * that slot. Short clicks select one rule or open the editor on a double click, while holds or
 * drags of at least 350 ms add rules to the selection.
 */
package com.mivinor.blabbyworld.client;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mivinor.blabbyworld.DialogueRule;
import com.mivinor.blabbyworld.DialogueRuleConsolidator;
import com.mivinor.blabbyworld.network.DeleteRulesPacket;
import com.mivinor.blabbyworld.network.SaveRulesPacket;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.neoforged.neoforge.network.PacketDistributor;

public final class DialogueManagerScreen extends Screen {
    private static final Gson GSON = new Gson();
    /**
     * Height in pixels of one list row; only the top 34 pixels are filled, so a 4-pixel gap
     * separates rows, and all row hit-testing divides by this value.
     */
    private static final int ROW_HEIGHT = 38;
    private final List<DialogueRule> rules = new ArrayList<>();
    private final ClickFeedback clickFeedback = new ClickFeedback();
    private EditBox search;
    private Button filterButton;
    private Button createButton;
    /**
     * Index into rules of the focused rule, or -1; selectedRule() returns it only while it is also
     * in selectedRules.
     */
    private int selected = -1;
    /**
     * Indices into rules, not positions among visible rows, so any insertion or removal in rules
     * must rebuild this set.
     */
    private final Set<Integer> selectedRules = new HashSet<>();
    /**
     * Ids of built-in rules deleted in this screen; visibleIndices skips them, and replaceRules
     * does not clear them, so they stay hidden after a server reply.
     */
    private final Set<String> hiddenBuiltinIds = new HashSet<>();
    /**
     * Number of visible rows skipped at the top, not pixels; visibleIndices clamps it on every
     * call.
     */
    private int scroll;
    private String query = "";
    private Filter filter = Filter.ALL;
    private boolean filterOpen;
    private boolean createOpen;
    private boolean draggingScrollbar;
    private int scrollbarGrab;
    /**
     * Time and rule index of the last short click, used to detect a double click; -1 means no
     * click can complete one.
     */
    private long lastClickAt;
    private int lastClicked = -1;
    /**
     * Rule pressed with the left button and not yet released, or -1; with rulePressStartedAt it
     * decides between a click and a hold.
     */
    private int pressedRule = -1;
    private long rulePressStartedAt;
    /**
     * Copy of the selection taken at press time, so beginMultiSelection can add the pressed rule
     * to what was selected before.
     */
    private final Set<Integer> selectionBeforePress = new HashSet<>();
    private boolean multiSelecting;
    private String status = "";
    /**
     * Callers send a packet only when both flags are false, which keeps at most one request
     * outstanding.
     */
    private boolean saveInFlight;
    private boolean deleteInFlight;
    /**
     * Newest full-list JSON waiting to be sent; each save overwrites it, so only the latest
     * snapshot goes out, while queuedDeleteIds accumulates ids across deletes.
     */
    private String queuedSaveJson;
    private final Set<String> queuedDeleteIds = new HashSet<>();

    /**
     * Widgets are not built here; init runs later when the screen is shown.
     */
    public DialogueManagerScreen(String json) {
        super(Component.translatable("screen.blabby_world.manager_title"));
        replaceRules(json);
    }

    // Only one request is in flight at a time; queued deletes go out before queued saves.
    public void receiveServerRules(String json, boolean saveSucceeded) {
        // The reply answers whichever request is in flight. Trace: deleteSelected sends a delete
        // and queues the list, the delete reply succeeds and sends the queued save, and only the
        // save reply, with nothing queued, reaches applyServerRules. On failure anything queued
        // stays in place.
        if (deleteInFlight) {
            deleteInFlight = false;
            if (!saveSucceeded) {
                status = Component.translatable("screen.blabby_world.save_failed").getString();
                return;
            }
            if (!queuedDeleteIds.isEmpty()) {
                sendQueuedDelete();
                return;
            }
            if (queuedSaveJson != null) {
                sendQueuedSave();
                return;
            }
            // The server copy is applied only when no follow-up request was sent, so a reply that
            // predates queued local edits never replaces them.
            applyServerRules(json);
            return;
        }
        if (!saveSucceeded) {
            saveInFlight = false;
            status = Component.translatable("screen.blabby_world.save_failed").getString();
            return;
        }
        if (!queuedDeleteIds.isEmpty()) {
            saveInFlight = false;
            sendQueuedDelete();
            return;
        }
        if (queuedSaveJson != null) {
            saveInFlight = false;
            sendQueuedSave();
            return;
        }
        // Clearing the flag before the sends above matters: sendQueuedDelete refuses to send while
        // saveInFlight is set.
        saveInFlight = false;
        applyServerRules(json);
    }

    /**
     * Indices can shift after the new list is parsed and consolidated, so the focused rule is
     * found again by id. Only that one rule is reselected and any multi-selection is lost.
     */
    private void applyServerRules(String json) {
        // selectedRule() is read before replaceRules, which resets the selection.
        String selectedId = selectedRule() == null ? "" : selectedRule().id;
        replaceRules(json);
        if (!selectedId.isBlank()) {
            for (int i = 0; i < rules.size(); i++) {
                if (selectedId.equals(rules.get(i).id)) {
                    selected = i;
                    selectedRules.add(selected);
                    break;
                }
            }
        }
        status = Component.translatable("screen.blabby_world.saved").getString();
        // Rebuilding reruns init, so the action buttons pick up the restored selection.
        rebuildWidgets();
    }

    private void replaceRules(String json) {
        try {
            // A JSON text that parses to null gives an empty list. Any parse or consolidation
            // error clears the list and shows the invalid-rules status instead. Selection and
            // scroll are reset in both cases; deleted built-ins stay hidden.
            List<DialogueRule> parsed = GSON.fromJson(json, new TypeToken<List<DialogueRule>>() {}.getType());
            rules.clear();
            if (parsed != null) {
                rules.addAll(parsed);
            }
            consolidateSpeechRules();
        } catch (Exception ignored) {
            rules.clear();
            status = Component.translatable("screen.blabby_world.invalid_rules").getString();
        }
        selected = -1;
        selectedRules.clear();
        scroll = 0;
    }

    /**
     * Replaces the contents of the final rules list with the result of
     * DialogueRuleConsolidator.consolidateSpeech, so the list object itself stays the same.
     */
    private void consolidateSpeechRules() {
        List<DialogueRule> consolidated = DialogueRuleConsolidator.consolidateSpeech(rules);
        rules.clear();
        rules.addAll(consolidated);
    }

    @Override
    protected void init() {
        // Runs when the screen opens and again on each rebuildWidgets, so every widget is created
        // afresh from the stored filter, query and selection.
        int top = controlsTop();
        int left = listLeft();
        // Opening the filter menu closes the create menu, so at most one popup is open at a time.
        filterButton = addRenderableWidget(Button.builder(filterLabel(), pressed -> {
            filterOpen = !filterOpen;
            createOpen = false;
        }).bounds(left, top, 92, 18).build());

        // The box starts 98 pixels right of the list edge, past the 92-pixel filter button and a
        // 6-pixel gap, and fills the rest of the row with a minimum width of 90.
        search = new EditBox(font, left + 98, top, Math.max(90, listRight() - left - 98), 18,
                Component.translatable("screen.blabby_world.search_rules"));
        search.setHint(Component.translatable("screen.blabby_world.search_rules"));
        // The value is restored before the responder is attached, so refilling the old query on a
        // rebuild does not clear the selection or scroll.
        search.setValue(query);
        search.setResponder(value -> {
            // A new query changes which rows are visible, so the selection and scroll are reset
            // rather than left pointing at hidden rules.
            query = value == null ? "" : value;
            selected = -1;
            selectedRules.clear();
            scroll = 0;
            updateActionButtons();
        });
        addRenderableWidget(search);

        addFooterButtons();
    }

    private void addFooterButtons() {
        int gap = 7;
        int count = 6;
        // Six buttons with five 7-pixel gaps share the list width, clamped to 46..76 pixels; for
        // example an 820-wide list gives (820 - 35) / 6 = 130, which is clamped to 76.
        int width = Math.max(46, Math.min(76, (listRight() - listLeft() - gap * (count - 1)) / count));
        int x = listLeft();
        // Buttons are 20 pixels high and sit 5 pixels above the bottom, below the list, which ends
        // at height - 34.
        int y = height - 25;
        Button duplicate = button("screen.blabby_world.duplicate", x, y, width, pressed -> duplicateSelected());
        // These active flags are correct only when the buttons are built; updateActionButtons
        // refreshes them without a rebuild.
        duplicate.active = selectedRule() != null;
        x += width + gap;
        createButton = button("screen.blabby_world.create", x, y, width, pressed -> {
            createOpen = !createOpen;
            filterOpen = false;
        });
        x += width + gap;
        Button edit = button("screen.blabby_world.edit", x, y, width, pressed -> editSelected());
        edit.active = selectedRule() != null;
        x += width + gap;
        Button toggle = button("screen.blabby_world.toggle_short", x, y, width, pressed -> toggleSelected());
        toggle.active = selectedRule() != null;
        x += width + gap;
        Button delete = button("screen.blabby_world.delete", x, y, width, pressed -> deleteSelected());
        delete.active = selectedRule() != null;
        x += width + gap;
        // Done is never disabled and closes the screen to the game.
        button("gui.done", x, y, width, pressed -> onClose());
    }

    private Button button(String key, int x, int y, int width, Button.OnPress press) {
        Button button = Button.builder(Component.translatable(key), press)
                .bounds(x, y, width, 20)
                .build();
        addRenderableWidget(button);
        return button;
    }

    // Buttons that act on the selection are recognised by their label.
    private void updateActionButtons() {
        // The four selection buttons are found by comparing each label with a freshly built
        // component of the same key, so a key changed in addFooterButtons must be changed here
        // too.
        for (GuiEventListener child : children()) {
            if (child instanceof Button button) {
                Component message = button.getMessage();
                if (message.equals(Component.translatable("screen.blabby_world.duplicate"))
                        || message.equals(Component.translatable("screen.blabby_world.edit"))
                        || message.equals(Component.translatable("screen.blabby_world.toggle_short"))
                        || message.equals(Component.translatable("screen.blabby_world.delete"))) {
                    button.active = selectedRule() != null;
                }
            }
        }
    }

    /**
     * A conversation becomes a MEET rule with a 600-tick cooldown, anything else an IDLE speech
     * rule. Either one starts with one line spoken by "A" whose trigger is the rule's own.
     */
    private void createRule(boolean conversation) {
        DialogueRule rule = new DialogueRule();
        // The "custom_" prefix keeps isBuiltin false, so deleting the rule later removes it
        // instead of hiding it.
        rule.id = "custom_" + UUID.randomUUID();
        rule.trigger = conversation ? DialogueRule.Trigger.MEET : DialogueRule.Trigger.IDLE;
        if (conversation) {
            rule.cooldownTicks = 600;
        }
        rule.lines = new ArrayList<>();
        DialogueRule.Line line = new DialogueRule.Line("A", "");
        line.trigger = rule.trigger;
        rule.lines.add(line);
        // The menu is closed before leaving, so it is not still open when the editor returns here.
        createOpen = false;
        minecraft.setScreen(new DialogueRuleEditorScreen(this, rule, false, saved -> {
            // The rule joins the list only when the editor reports a save; it is appended at the
            // end and becomes the sole selection.
            rules.add(saved);
            selected = rules.size() - 1;
            selectedRules.clear();
            selectedRules.add(selected);
            save();
            rebuildWidgets();
        }, this::importAiRules));
    }

    private void editSelected() {
        DialogueRule original = selectedRule();
        if (original == null) {
            return;
        }
        // The index is captured now because selected can change while the editor is open; the
        // callback replaces that slot only if it is still in range.
        int index = selected;
        minecraft.setScreen(new DialogueRuleEditorScreen(this, original, true, saved -> {
            if (index >= 0 && index < rules.size()) {
                rules.set(index, saved);
            }
            selected = index;
            selectedRules.clear();
            selectedRules.add(selected);
            save();
            rebuildWidgets();
        }, this::importAiRules));
    }

    /**
     * Handed to the editor for rules it imports; these are appended and the last one becomes the
     * sole selection. Null or empty input changes nothing.
     */
    private void importAiRules(List<DialogueRule> imported) {
        if (imported == null || imported.isEmpty()) {
            return;
        }
        rules.addAll(imported);
        selected = rules.size() - 1;
        selectedRules.clear();
        selectedRules.add(selected);
        save();
        rebuildWidgets();
    }

    private void duplicateSelected() {
        DialogueRule original = selectedRule();
        if (original == null) {
            return;
        }
        // A JSON round trip makes a deep copy, so the copy shares no line list with the original;
        // it gets a new custom id.
        DialogueRule copy = GSON.fromJson(GSON.toJson(original), DialogueRule.class);
        copy.id = "custom_" + UUID.randomUUID();
        // The copy goes right after the original: if the original is at index 4, the copy takes
        // index 5 and later rules shift by one.
        int insert = selected + 1;
        rules.add(insert, copy);
        selected = insert;
        selectedRules.clear();
        selectedRules.add(selected);
        ensureSelectedVisible();
        save();
        rebuildWidgets();
    }

    private void toggleSelected() {
        if (selectedRules.isEmpty()) {
            return;
        }
        // If any selected rule is off, all selected rules are switched on; they are switched off
        // only when every one is already on. With one rule on and one off, both end on.
        boolean enable = selectedRules.stream().anyMatch(index -> index >= 0 && index < rules.size() && !rules.get(index).enabled);
        for (int index : selectedRules) {
            if (index >= 0 && index < rules.size()) {
                DialogueRule rule = rules.get(index);
                rule.enabled = enable;
                // A rule is on while any of its lines is on, so switching on a rule whose lines are all off switches them on.
                if (enable && rule.lines.stream().noneMatch(rule::enabledFor)) rule.lines.forEach(line -> line.enabled = true);
            }
        }
        // Only the focused rule is checked: under the ENABLED filter, switching it off hides it,
        // so the selection is dropped.
        if (selected >= 0 && selected < rules.size() && !filter.matches(rules.get(selected))) {
            selected = -1;
            selectedRules.clear();
        }
        save();
        rebuildWidgets();
    }

    private void deleteSelected() {
        if (selectedRules.isEmpty()) {
            return;
        }
        // After removal, focus moves to the first visible rule at or after the lowest deleted
        // index, or to the last visible rule if none follows.
        int next = selectedRules.stream().mapToInt(Integer::intValue).min().orElse(selected);
        List<String> ids = new ArrayList<>();
        List<Integer> toRemove = new ArrayList<>();
        for (int index : selectedRules) {
            if (index < 0 || index >= rules.size()) {
                continue;
            }
            DialogueRule rule = rules.get(index);
            ids.add(rule.id);
            // Built-in rules cannot be removed, only disabled and hidden.
            if (isBuiltin(rule)) {
                rule.enabled = false;
                hiddenBuiltinIds.add(rule.id);
            } else {
                toRemove.add(index);
            }
        }
        // Indices are removed from highest to lowest so each removal leaves the lower indices
        // valid; intValue selects remove(int) rather than remove(Object). Deleting indices 2 and 5
        // removes 5 first, then 2.
        toRemove.stream().sorted(Comparator.reverseOrder()).forEach(index -> rules.remove(index.intValue()));
        selectedRules.clear();
        selected = -1;
        for (int index : visibleIndices()) {
            if (index >= next) {
                selected = index;
                break;
            }
        }
        if (selected < 0) {
            List<Integer> visible = visibleIndices();
            if (!visible.isEmpty()) {
                selected = visible.get(visible.size() - 1);
            }
        }
        if (selected >= 0) {
            selectedRules.add(selected);
        }
        // The list may have shrunk, so scroll is pulled back inside the new range.
        scroll = Math.min(scroll, maxScroll());
        // The ids of built-in rules are sent too, even though they stay in the local list,
        // disabled and hidden. The list as it now stands is queued to follow, so rules merged
        // into a deleted row go too.
        queuedDeleteIds.addAll(ids);
        queuedSaveJson = GSON.toJson(rules);
        // If a request is outstanding, receiveServerRules sends the queued delete once that
        // request's reply arrives.
        if (!saveInFlight && !deleteInFlight) {
            sendQueuedDelete();
        }
        status = Component.translatable("screen.blabby_world.saving").getString();
        rebuildWidgets();
    }

    private void save() {
        // Overwrites any earlier unsent snapshot, since the newest full list includes every change
        // before it.
        queuedSaveJson = GSON.toJson(rules);
        if (!saveInFlight && !deleteInFlight) {
            sendQueuedSave();
        }
        status = Component.translatable("screen.blabby_world.saving").getString();
    }

    private void sendQueuedSave() {
        if (queuedSaveJson == null) {
            return;
        }
        // The queue is emptied before sending, so a save made while this one is outstanding queues
        // a fresh snapshot. This method does not check the in-flight flags; its callers do.
        String json = queuedSaveJson;
        queuedSaveJson = null;
        saveInFlight = true;
        PacketDistributor.sendToServer(new SaveRulesPacket(json));
    }

    private void sendQueuedDelete() {
        // Unlike sendQueuedSave, this checks the flags itself; the ids are copied into a list for
        // the packet before the set is cleared.
        if (queuedDeleteIds.isEmpty() || saveInFlight || deleteInFlight) {
            return;
        }
        List<String> ids = new ArrayList<>(queuedDeleteIds);
        queuedDeleteIds.clear();
        deleteInFlight = true;
        PacketDistributor.sendToServer(new DeleteRulesPacket(ids));
    }

    private DialogueRule selectedRule() {
        // Non-null only when selected is in range and also in selectedRules; the four action
        // buttons are enabled exactly when this returns a rule.
        return selected >= 0 && selected < rules.size() && selectedRules.contains(selected) ? rules.get(selected) : null;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Left clicks go first to an open popup, then to the scrollbar, then to widgets, and only
        // then to the rows. A row press only records the press; the selection changes on release
        // or once the hold reaches 350 ms.
        if (button == 0 && filterOpen) {
            return handleFilterClick(mouseX, mouseY);
        }
        if (button == 0 && createOpen) {
            return handleCreateClick(mouseX, mouseY);
        }
        if (button == 0 && scrollbarHit(mouseX, mouseY)) {
            int thumbTop = scrollbarThumbTop();
            int thumbHeight = scrollbarThumbHeight();
            // Grabbing the thumb keeps the pointer's offset within it; clicking the track centres
            // the thumb on the pointer and jumps there.
            if (mouseY >= thumbTop && mouseY <= thumbTop + thumbHeight) {
                scrollbarGrab = (int) mouseY - thumbTop;
            } else {
                scrollbarGrab = thumbHeight / 2;
                dragScrollTo((int) mouseY - scrollbarGrab);
            }
            draggingScrollbar = true;
            return true;
        }
        if (button == 0) {
            // The flash is started from the button under the pointer before super runs the
            // button's action, which may rebuild widgets or change screens.
            captureButtonFeedback(mouseX, mouseY);
        }
        if (super.mouseClicked(mouseX, mouseY, button)) {
            return true;
        }
        if (button != 0) {
            return false;
        }
        int index = ruleAt(mouseX, mouseY);
        if (index >= 0) {
            pressedRule = index;
            rulePressStartedAt = Util.getMillis();
            selectionBeforePress.clear();
            selectionBeforePress.addAll(selectedRules);
            multiSelecting = false;
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (button == 0 && draggingScrollbar) {
            dragScrollTo((int) mouseY - scrollbarGrab);
            return true;
        }
        // While a row is held, dragging selects nothing until 350 ms have passed; after that each
        // row under the pointer is added, and the buttons refresh only when the set actually
        // grows.
        if (button == 0 && pressedRule >= 0) {
            beginMultiSelection();
            if (!multiSelecting) {
                return true;
            }
            int index = ruleAt(mouseX, mouseY);
            if (index >= 0 && selectedRules.add(index)) {
                updateActionButtons();
            }
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (button == 0 && draggingScrollbar) {
            draggingScrollbar = false;
            return true;
        }
        if (button == 0 && pressedRule >= 0) {
            // The press is cleared first, so later drags and ticks ignore it whatever branch
            // follows.
            int index = pressedRule;
            long held = Util.getMillis() - rulePressStartedAt;
            pressedRule = -1;
            // The same 350 ms threshold as tick and beginMultiSelection, so a hold released just
            // before a tick still counts as a hold.
            if (multiSelecting || held >= 350L) {
                beginMultiSelection();
                int released = ruleAt(mouseX, mouseY);
                if (released >= 0) {
                    selectedRules.add(released);
                }
                selected = released >= 0 ? released : index;
                multiSelecting = false;
                // Resetting lastClicked stops the release of a hold from counting as the first
                // half of a double click.
                lastClicked = -1;
            } else {
                selectedRules.clear();
                selectedRules.add(index);
                selected = index;
                long now = Util.getMillis();
                // A second short click on the same rule opens the editor.
                if (lastClicked == index && now - lastClickAt < 350L) {
                    editSelected();
                }
                lastClicked = index;
                lastClickAt = now;
            }
            updateActionButtons();
            return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public void tick() {
        super.tick();
        // Starts multi-selection during a hold even if the mouse never moves, so the highlight
        // shows before release.
        if (pressedRule >= 0 && Util.getMillis() - rulePressStartedAt >= 350L) {
            beginMultiSelection();
        }
    }

    // Holding a rule for 350 ms switches to adding rules to the existing selection.
    private void beginMultiSelection() {
        if (multiSelecting || pressedRule < 0 || Util.getMillis() - rulePressStartedAt < 350L) {
            return;
        }
        selectedRules.clear();
        selectedRules.addAll(selectionBeforePress);
        selectedRules.add(pressedRule);
        selected = pressedRule;
        multiSelecting = true;
        lastClicked = -1;
        updateActionButtons();
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double delta) {
        // An open popup swallows scrolling so the list does not move beneath it.
        if (filterOpen || createOpen) {
            return true;
        }
        if (mouseX >= listLeft() && mouseX <= listRight() && mouseY >= listTop() && mouseY <= listBottom()) {
            // Each event moves exactly one row whatever its size, because signum keeps only the
            // direction; a positive delta scrolls up.
            scroll = clamp(scroll - (int) Math.signum(delta), 0, maxScroll());
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, delta);
    }

    // Drawn first by render itself; left empty so super.render does not draw over the panels.
    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The vanilla background is drawn through super because the override above is empty.
        // Popups are drawn last, after the widgets and the click flash, so they cover everything.
        super.renderBackground(graphics, mouseX, mouseY, partialTick);
        graphics.drawCenteredString(font, title, width / 2, 14, 0xFFFFFFFF);
        if (!status.isBlank()) {
            // The status text is clipped to 170 pixels and right-aligned to the list edge, between
            // the title and the controls.
            graphics.drawString(font, clip(status, 170), listRight() - 170, 27, 0xFFE9B0);
        }
        drawRows(graphics, mouseX, mouseY);
        drawScrollbar(graphics);
        super.render(graphics, mouseX, mouseY, partialTick);
        clickFeedback.render(graphics);
        drawFilterMenu(graphics, mouseX, mouseY);
        drawCreateMenu(graphics, mouseX, mouseY);
    }

    private void drawRows(GuiGraphics graphics, int mouseX, int mouseY) {
        // With no visible rows, the message depends on whether the list is empty or everything was
        // filtered out or hidden.
        List<Integer> visible = visibleIndices();
        if (visible.isEmpty()) {
            graphics.drawCenteredString(font, Component.translatable(rules.isEmpty()
                            ? "screen.blabby_world.manager_empty"
                            : "screen.blabby_world.no_results"),
                    width / 2, listTop() + 20, 0xFF8B929A);
            return;
        }
        int y = listTop();
        int end = Math.min(visible.size(), scroll + visibleRows());
        // Draws at most visibleRows rows, starting at the scroll position and stopping at the end
        // of the visible list.
        for (int position = scroll; position < end; position++, y += ROW_HEIGHT) {
            int index = visible.get(position);
            DialogueRule rule = rules.get(index);
            boolean active = selectedRules.contains(index);
            boolean hover = mouseX >= listLeft() && mouseX <= listRight() && mouseY >= y && mouseY < y + ROW_HEIGHT - 4;
            // The fill colour gives selection priority over hover; the 3-pixel strip drawn next on
            // the left is green for enabled rules and grey for disabled ones.
            graphics.fill(listLeft(), y, listRight(), y + ROW_HEIGHT - 4,
                    active ? 0xB8426178 : hover ? 0x99343D47 : 0x8830363D);
            graphics.fill(listLeft(), y, listLeft() + 3, y + ROW_HEIGHT - 4,
                    rule.enabled ? 0xFF8FC98B : 0xFF666A70);
            graphics.drawString(font, clip(ruleTitle(rule), listWidth() - 54), listLeft() + 12, y + 6,
                    rule.enabled ? 0xFFF2F2F2 : 0xFF8C9095);
            String meta = triggerName(rule) + "  |  " + lineCount(rule) + " "
                    + Component.translatable("screen.blabby_world.line_unit").getString();
            graphics.drawString(font, clip(meta, 150),
                    listRight() - Math.min(150, font.width(meta)) - 9, y + 6, 0xFFAEB5BC);
            graphics.drawString(font, clip(linePreview(rule), listWidth() - 24), listLeft() + 12, y + 20, 0xFFADB4BC);
        }
    }

    /**
     * A click on the filter button closes the menu here, so the button's own action does not run
     * and reopen it. A click elsewhere outside the menu also closes it and is consumed.
     */
    private boolean handleFilterClick(double mouseX, double mouseY) {
        if (inside(filterButton.getX(), filterButton.getY(), filterButton.getWidth(), filterButton.getHeight(), mouseX, mouseY)) {
            filterOpen = false;
            return true;
        }
        int x = filterMenuX();
        int y = filterMenuY();
        if (inside(x, y, filterMenuWidth(), filterMenuHeight(), mouseX, mouseY)) {
            // Items are 18 pixels high below 2 pixels of padding. With the menu at y 57, a click
            // at y 80 gives (80 - 57 - 2) / 18 = 1, which is ENABLED. floorDiv turns a click in
            // the padding into -1, which is ignored.
            int index = Math.floorDiv((int) mouseY - y - 2, 18);
            Filter[] values = Filter.values();
            if (index >= 0 && index < values.length) {
                clickFeedback.start(filterButton.getX(), filterButton.getY(), filterButton.getWidth(), filterButton.getHeight());
                filter = values[index];
                selected = -1;
                selectedRules.clear();
                scroll = 0;
                filterOpen = false;
                // Rebuilding relabels the filter button with the new filter name.
                rebuildWidgets();
            }
            return true;
        }
        filterOpen = false;
        return true;
    }

    private boolean handleCreateClick(double mouseX, double mouseY) {
        int x = createMenuX();
        int y = createMenuY();
        if (inside(x, y, createMenuWidth(), 40, mouseX, mouseY)) {
            // The 40-pixel menu has two 20-pixel rows: row 0 creates a speech rule and row 1 a
            // conversation.
            int choice = ((int) mouseY - y) / 20;
            if (createButton != null) {
                clickFeedback.start(createButton.getX(), createButton.getY(), createButton.getWidth(), createButton.getHeight());
            }
            createRule(choice == 1);
            return true;
        }
        createOpen = false;
        return true;
    }

    private void drawFilterMenu(GuiGraphics graphics, int mouseX, int mouseY) {
        if (!filterOpen) {
            return;
        }
        int x = filterMenuX();
        int y = filterMenuY();
        int width = filterMenuWidth();
        graphics.pose().pushPose();
        // Moving the menu to depth 300 draws it in front of the widgets already rendered.
        graphics.pose().translate(0, 0, 300);
        graphics.fill(x, y, x + width, y + filterMenuHeight(), 0xF0202328);
        graphics.fill(x, y, x + width, y + 1, 0xFFFFE9B0);
        Filter[] values = Filter.values();
        for (int i = 0; i < values.length; i++) {
            int rowY = y + 2 + i * 18;
            boolean hover = inside(x, rowY, width, 18, mouseX, mouseY);
            if (values[i] == filter) {
                graphics.fill(x + 1, rowY, x + width - 1, rowY + 18, 0xAA6D6045);
            } else if (hover) {
                graphics.fill(x + 1, rowY, x + width - 1, rowY + 18, 0x663B4650);
            }
            graphics.drawString(font, Component.translatable(values[i].key), x + 6, rowY + 5,
                    values[i] == filter ? 0xFFE9B0 : 0xFFE0E0E0);
        }
        graphics.pose().popPose();
    }

    private void drawCreateMenu(GuiGraphics graphics, int mouseX, int mouseY) {
        if (!createOpen) {
            return;
        }
        int x = createMenuX();
        int y = createMenuY();
        int width = createMenuWidth();
        graphics.pose().pushPose();
        graphics.pose().translate(0, 0, 300);
        graphics.fill(x, y, x + width, y + 40, 0xF0202328);
        graphics.fill(x, y, x + width, y + 1, 0xFFFFE9B0);
        Component[] labels = {
                Component.translatable("screen.blabby_world.add_speech"),
                Component.translatable("screen.blabby_world.add_dialogue")
        };
        for (int i = 0; i < labels.length; i++) {
            int rowY = y + i * 20;
            if (inside(x, rowY, width, 20, mouseX, mouseY)) {
                graphics.fill(x + 1, rowY, x + width - 1, rowY + 20, 0x663B4650);
            }
            graphics.drawString(font, labels[i], x + 6, rowY + 6, 0xFFE0E0E0);
        }
        graphics.pose().popPose();
    }

    /**
     * Recomputed on every call, including from render, ruleAt and each scrollbar helper. Built-in
     * rules in hiddenBuiltinIds and rules the filter rejects are skipped; the rest match a
     * case-insensitive substring search.
     */
    private List<Integer> visibleIndices() {
        String needle = query.trim().toLowerCase(Locale.ROOT);
        List<Integer> result = new ArrayList<>();
        for (int i = 0; i < rules.size(); i++) {
            DialogueRule rule = rules.get(i);
            if (hiddenBuiltinIds.contains(rule.id) || !filter.matches(rule)) {
                continue;
            }
            // The searchable text joins the title, trigger name, preview line, raw speaker and
            // listener ids and the rule id, so searching by registry id works too.
            String haystack = (ruleTitle(rule) + " " + triggerName(rule) + " " + linePreview(rule) + " "
                    + nullToEmpty(rule.speaker) + " " + nullToEmpty(rule.listener) + " " + nullToEmpty(rule.id))
                    .toLowerCase(Locale.ROOT);
            if (needle.isBlank() || haystack.contains(needle)) {
                result.add(i);
            }
        }
        // Side effect: scroll is clamped to the new count; with 12 matches and 5 visible rows, it
        // can be at most 7.
        scroll = clamp(scroll, 0, Math.max(0, result.size() - visibleRows()));
        return result;
    }

    private int ruleAt(double mouseX, double mouseY) {
        if (!inside(listLeft(), listTop(), listWidth(), listBottom() - listTop(), mouseX, mouseY)) {
            return -1;
        }
        // Returns a rules index, not a row position; the 4-pixel gap under a row counts as that
        // row. With top 63, y 120 gives row 1, which is visible position scroll + 1.
        int row = ((int) mouseY - listTop()) / ROW_HEIGHT;
        List<Integer> visible = visibleIndices();
        int position = scroll + row;
        return row >= 0 && row < visibleRows() && position >= 0 && position < visible.size() ? visible.get(position) : -1;
    }

    /**
     * Conversations show both parties, speech rules only the speaker.
     */
    private String ruleTitle(DialogueRule rule) {
        String speaker = entityName(rule.speaker);
        if (rule.trigger == DialogueRule.Trigger.MEET) {
            return speaker + "  <->  " + entityName(rule.listener);
        }
        return speaker;
    }

    /**
     * Uses rule.triggerFor on each non-null line; if any two lines disagree the result is the
     * mixed label.
     */
    private String triggerName(DialogueRule rule) {
        DialogueRule.Trigger trigger = null;
        if (rule.lines != null) {
            for (DialogueRule.Line line : rule.lines) {
                if (line == null) {
                    continue;
                }
                DialogueRule.Trigger current = rule.triggerFor(line);
                if (trigger != null && trigger != current) {
                    return Component.translatable("screen.blabby_world.trigger.mixed").getString();
                }
                trigger = current;
            }
        }
        // With no non-null lines, the rule's own trigger is used, or IDLE if it has none.
        if (trigger == null) {
            trigger = rule.trigger == null ? DialogueRule.Trigger.IDLE : rule.trigger;
        }
        return Component.translatable("screen.blabby_world.trigger." + trigger.name().toLowerCase(Locale.ROOT)).getString();
    }

    private String linePreview(DialogueRule rule) {
        if (rule.lines != null) {
            for (DialogueRule.Line line : rule.lines) {
                if (line != null && line.text != null && !line.text.isBlank()) {
                    // A leading "@" marks a translation key, shown translated as the bubbles show it.
                    return DialogueEditorScreen.displayText(line.text);
                }
            }
        }
        return Component.translatable("screen.blabby_world.no_line_preview").getString();
    }

    private int lineCount(DialogueRule rule) {
        // Counts null entries as lines too.
        return rule.lines == null ? 0 : rule.lines.size();
    }

    /**
     * Scrolls as little as possible: with 5 visible rows, scroll 0 and the rule at position 7,
     * scroll becomes 7 - 5 + 1 = 3. Nothing happens if the rule is not visible.
     */
    private void ensureSelectedVisible() {
        List<Integer> visible = visibleIndices();
        int position = visible.indexOf(selected);
        if (position < 0) {
            return;
        }
        if (position < scroll) {
            scroll = position;
        } else if (position >= scroll + visibleRows()) {
            scroll = position - visibleRows() + 1;
        }
    }

    /**
     * Shows the entity type's translated name when the id names a registered entity type,
     * otherwise the raw id; a null id shows as empty text.
     */
    private String entityName(String id) {
        ResourceLocation location = ResourceLocation.tryParse(id == null ? "" : id);
        EntityType<?> type = location == null || !BuiltInRegistries.ENTITY_TYPE.containsKey(location)
                ? null : BuiltInRegistries.ENTITY_TYPE.get(location);
        return type == null ? nullToEmpty(id) : type.getDescription().getString();
    }

    private String clip(String value, int width) {
        if (value == null || font.width(value) <= width) {
            return value == null ? "" : value;
        }
        // The text is cut to the width minus that of "...", at least 1 pixel, then "..." is
        // appended.
        return font.plainSubstrByWidth(value, Math.max(1, width - font.width("..."))) + "...";
    }

    private Component filterLabel() {
        return Component.translatable("screen.blabby_world.filter_label", Component.translatable(filter.key));
    }

    private int controlsTop() {
        return 37;
    }

    /**
     * The list starts below the controls row at y 37, which is 18 pixels high.
     */
    private int listTop() {
        return 63;
    }

    private int listBottom() {
        return height - 34;
    }

    /**
     * The list is centred and at most 820 pixels wide, with a 14-pixel left margin and 18 on the
     * right to make room for the scrollbar at listRight() + 5.
     */
    private int listLeft() {
        return Math.max(14, width / 2 - 410);
    }

    private int listRight() {
        return Math.min(width - 18, width / 2 + 410);
    }

    private int listWidth() {
        return listRight() - listLeft();
    }

    private int visibleRows() {
        // Counts only whole rows, at least one; a screen 300 high gives (266 - 63) / 38 = 5.
        return Math.max(1, (listBottom() - listTop()) / ROW_HEIGHT);
    }

    private int maxScroll() {
        return Math.max(0, visibleIndices().size() - visibleRows());
    }

    private int scrollbarX() {
        return listRight() + 5;
    }

    private boolean scrollbarHit(double x, double y) {
        // The scrollbar takes clicks only when there is something to scroll, in a band 3 pixels
        // left to 5 pixels right of its line.
        return maxScroll() > 0 && x >= scrollbarX() - 3 && x <= scrollbarX() + 5 && y >= listTop() && y <= listBottom();
    }

    private int scrollbarThumbHeight() {
        int track = listBottom() - listTop();
        int total = visibleIndices().size();
        // Thumb height is the track times visible rows over total rows, at least 18: a 203-pixel
        // track with 5 of 20 rows shown gives 50.
        return Math.max(18, total == 0 ? track : track * visibleRows() / Math.max(visibleRows(), total));
    }

    private int scrollbarThumbTop() {
        int track = listBottom() - listTop();
        int thumb = scrollbarThumbHeight();
        // Maps scroll linearly onto the free track: with track 203, thumb 50 and scroll 15 of 15,
        // the thumb sits 153 pixels below the top.
        return listTop() + (track - thumb) * scroll / Math.max(1, maxScroll());
    }

    private void dragScrollTo(int y) {
        int track = listBottom() - listTop();
        int thumb = scrollbarThumbHeight();
        // Inverse of scrollbarThumbTop; the Math.max(1, ...) guards keep both divisors above zero.
        scroll = clamp((y - listTop()) * Math.max(1, maxScroll()) / Math.max(1, track - thumb), 0, maxScroll());
    }

    private void drawScrollbar(GuiGraphics graphics) {
        if (maxScroll() <= 0) {
            return;
        }
        int x = scrollbarX();
        int top = scrollbarThumbTop();
        graphics.fill(x, listTop(), x + 1, listBottom(), 0x55FFFFFF);
        graphics.fill(x - 1, top, x + 3, top + scrollbarThumbHeight(), 0xAAFFFFFF);
    }

    /**
     * Falls back to the list edge if called before init has created the button.
     */
    private int filterMenuX() {
        return filterButton == null ? listLeft() : filterButton.getX();
    }

    private int filterMenuY() {
        return controlsTop() + 20;
    }

    private int filterMenuWidth() {
        return 110;
    }

    private int filterMenuHeight() {
        return Filter.values().length * 18 + 4;
    }

    private int createMenuWidth() {
        return 112;
    }

    private int createMenuX() {
        return createButton == null ? listLeft() : createButton.getX();
    }

    private int createMenuY() {
        // The menu opens 42 pixels above the create button, so its 40-pixel height ends 2 pixels
        // above the button.
        return createButton == null ? height - 67 : createButton.getY() - 42;
    }

    private int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private boolean inside(int x, int y, int width, int height, double mouseX, double mouseY) {
        return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    private static boolean isBuiltin(DialogueRule rule) {
        // Built-in rules are recognised only by the "builtin_" id prefix.
        return rule != null && rule.id != null && rule.id.startsWith("builtin_");
    }

    private void captureButtonFeedback(double mouseX, double mouseY) {
        // Only the first active, visible button under the pointer gets the flash.
        for (GuiEventListener child : children()) {
            if (child instanceof Button button && button.active && button.visible && button.isMouseOver(mouseX, mouseY)) {
                clickFeedback.start(button.getX(), button.getY(), button.getWidth(), button.getHeight());
                return;
            }
        }
    }

    @Override
    public void onClose() {
        // Closes straight to the game instead of returning to an earlier screen.
        minecraft.setScreen(null);
    }

    /**
     * The constant order is both the menu order and the index that handleFilterClick maps clicks
     * to. SPEECH and DIALOGUE test only the rule's own trigger, so a rule with no trigger counts
     * as speech.
     */
    private enum Filter {
        ALL("screen.blabby_world.filter.all") {
            boolean matches(DialogueRule rule) { return true; }
        },
        ENABLED("screen.blabby_world.filter.enabled") {
            boolean matches(DialogueRule rule) { return rule.enabled; }
        },
        DISABLED("screen.blabby_world.filter.disabled") {
            boolean matches(DialogueRule rule) { return !rule.enabled; }
        },
        SPEECH("screen.blabby_world.filter.speech") {
            boolean matches(DialogueRule rule) { return rule.trigger != DialogueRule.Trigger.MEET; }
        },
        DIALOGUE("screen.blabby_world.filter.dialogue") {
            boolean matches(DialogueRule rule) { return rule.trigger == DialogueRule.Trigger.MEET; }
        };

        private final String key;

        Filter(String key) {
            this.key = key;
        }

        abstract boolean matches(DialogueRule rule);
    }
}
