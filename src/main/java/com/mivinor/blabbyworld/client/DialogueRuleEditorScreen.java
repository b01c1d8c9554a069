/*
 * Edits one dialogue rule on a private copy, across four tabbed sections (basic matching, lines,
 * advanced numbers, AI prompt and import), with a live preview column beside the form. Every edit
 * goes straight into the draft, through widget responders or popup option actions. Structural
 * changes call rebuildWidgets, which runs init again and rebuilds only the open section's widgets
 * from the draft and the screen fields. Choice buttons open one shared in-screen popup that takes
 * all mouse input while open and is drawn on top. Saving validates the UUID and NBT filters,
 * derives the rule-level trigger, phase and enabled flag from the lines, and hands a fresh copy to
 * the saver. The AI section instead copies a prompt to the clipboard, parses a clipboard reply
 * into pending rules and passes them to the batch importer.
 */
package com.mivinor.blabbyworld.client;

import com.google.gson.Gson;
import com.mivinor.blabbyworld.DialogueRule;
import com.mivinor.blabbyworld.compat.MineColoniesCompat;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;
import java.util.function.Function;
import java.util.function.IntConsumer;
import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.EntityType;

/**
 * Widgets are disposable and rebuilt from the draft and the fields below, so any state that must
 * survive a rebuild has to live in those fields rather than in a widget.
 */
final class DialogueRuleEditorScreen extends Screen {
    /**
     * Used both for deep copies (serialise a DialogueRule, then parse it back) and for quoting
     * translated example text as JSON string literals in the AI schema.
     */
    private static final Gson GSON = new Gson();
    /**
     * Vertical pitch of one line editor: a 20-pixel text row, then a 20-pixel control row 25
     * pixels below it (45 pixels in total), plus spacing. Scroll offsets in the Lines section
     * count whole rows of this size.
     */
    private static final int LINE_ROW = 56;
    /**
     * Choices for the villager profession popup, in display order; the empty string means no
     * profession filter and is shown with the shared any label.
     */
    private static final List<String> VILLAGER_PROFESSIONS = List.of(
            "",
            "minecraft:none",
            "minecraft:armorer",
            "minecraft:butcher",
            "minecraft:cartographer",
            "minecraft:cleric",
            "minecraft:farmer",
            "minecraft:fisherman",
            "minecraft:fletcher",
            "minecraft:leatherworker",
            "minecraft:librarian",
            "minecraft:mason",
            "minecraft:shepherd",
            "minecraft:toolsmith",
            "minecraft:weaponsmith",
            "minecraft:nitwit");
    /**
     * Declaration order is the tab order: tabs are drawn from values(), and a clicked tab index
     * maps back through values()[index]. The key labels both the tab and the form panel header.
     */
    private enum Section {
        BASIC("screen.blabby_world.section.basic"),
        LINES("screen.blabby_world.section.text"),
        ADVANCED("screen.blabby_world.advanced_title"),
        AI("screen.blabby_world.ai.title");

        private final String key;

        Section(String key) {
            this.key = key;
        }
    }

    /**
     * Screen returned to on save, cancel or AI import; the entity picker also comes back here
     * because it is opened with this screen as its parent.
     */
    private final Screen parent;
    /**
     * Working copy made in the constructor; every widget writes into it, and only a further copy
     * of it leaves the screen on save.
     */
    private final DialogueRule draft;
    /**
     * Fixed at construction by whether the source rule's trigger was MEET. It switches on
     * two-participant mode throughout (speaker toggles, listener fields, reply delays, dialogue AI
     * prompt) and pins every line's trigger to MEET.
     */
    private final boolean conversationRule;
    private final Consumer<DialogueRule> saver;
    private final Consumer<List<DialogueRule>> batchImporter;

    /**
     * Short highlight over the last clicked button, tab or popup, rendered after the widgets.
     */
    private final ClickFeedback clickFeedback = new ClickFeedback();
    private Section section = Section.BASIC;
    /**
     * Open choice list, or null; while it is set it takes every left click and all wheel input.
     */
    private Popup popup;
    /**
     * Index of the first visible popup option.
     */
    private int popupScroll;
    private boolean draggingPopupScrollbar;
    /**
     * Distance from the thumb's top to the point where the popup scrollbar was grabbed, kept so
     * the thumb does not jump under the pointer while dragging.
     */
    private int popupScrollbarGrab;

    /**
     * Column geometry, recomputed by layout on every init from the current screen size.
     */
    private int rootX;
    private int rootWidth;
    private int navX;
    private int navWidth;
    private int formX;
    private int formWidth;
    private int previewX;
    private int previewWidth;
    private int top;
    private int bottom;
    /**
     * Index of the first visible line editor row; rows above it are not built as widgets.
     */
    private int lineScroll;
    private boolean draggingScrollbar;
    private boolean draggingPreviewScrollbar;
    private int scrollbarGrab;
    private int previewScrollbarGrab;
    /**
     * Index of the first visible preview bubble.
     */
    private int previewScroll;
    /**
     * Whether the Basic section shows the special match fields instead of the entity picker
     * buttons.
     */
    private boolean specialExpanded;
    /**
     * Which participant's special fields are shown: false for A (the speaker), true for B (the
     * listener). Speech rules always use false.
     */
    private boolean editingListenerSpecial;
    /**
     * Label keys with the y of their input row, filled while the special fields are built and
     * drawn in the label pass.
     */
    private final List<FieldLabel> fieldLabels = new ArrayList<>();
    /**
     * Translation key of the current validation message, or empty when there is none; any edit in
     * a text field clears it.
     */
    private String validationError = "";
    /**
     * Triggers the AI prompt asks speech lines for. It starts as IDLE and is reset to the draft's
     * own trigger for speech rules.
     */
    private final Set<DialogueRule.Trigger> aiTriggers = EnumSet.of(DialogueRule.Trigger.IDLE);
    /**
     * Requested counts for the AI prompt, kept within 1 to 20 speech lines, 1 to 10 dialogue
     * versions and 1 to 20 turns by the fields that edit them.
     */
    private int aiSpeechLines = 5;
    private int aiDialogueVersions = 1;
    private int aiDialogueTurns = 4;
    private DialogueRule.TimeCondition aiTime = DialogueRule.TimeCondition.ANY;
    private DialogueRule.WeatherCondition aiWeather = DialogueRule.WeatherCondition.ANY;
    /**
     * Free-text request placed in the prompt; when blank, the translated default request is used
     * instead.
     */
    private String aiRequest = "";
    private Component aiStatus = Component.empty();
    /**
     * Rules parsed from the clipboard and waiting for confirmation. The preview column shows them
     * while the AI section is open, and any change to the AI settings empties the list.
     */
    private final List<DialogueRule> pendingAiRules = new ArrayList<>();
    /**
     * Kept so clearAiPreview can reset the confirm button without a rebuild; it is replaced each
     * time the AI widgets are built.
     */
    private Button aiConfirmButton;

    /**
     * existing only picks the title. saver receives the edited rule, and batchImporter receives
     * the rules confirmed from an AI reply.
     */
    DialogueRuleEditorScreen(
            Screen parent,
            DialogueRule source,
            boolean existing,
            Consumer<DialogueRule> saver,
            Consumer<List<DialogueRule>> batchImporter) {
        super(Component.translatable(existing
                ? "screen.blabby_world.edit_rule"
                : "screen.blabby_world.create_rule"));
        this.parent = parent;
        // Read from the original rule before copying, so a source whose trigger is MEET always
        // opens as a conversation rule.
        this.conversationRule = source.trigger == DialogueRule.Trigger.MEET;
        // The Gson round trip makes an independent copy, so the caller's rule stays unchanged
        // until saveAndClose passes back a new one.
        this.draft = GSON.fromJson(GSON.toJson(source), DialogueRule.class);
        this.saver = saver;
        this.batchImporter = batchImporter;
        // Must run before the AI defaults below, so the trigger added to the EnumSet is never
        // null.
        normalizeDraft();
        // Speech rules start with only their own trigger selected for AI generation. Conversation
        // rules keep IDLE, which their prompt never reads.
        if (!conversationRule) {
            aiTriggers.clear();
            aiTriggers.add(draft.trigger);
        }
        // AI time and weather start from the first line's effective values; an empty draft keeps
        // ANY for both.
        if (!draft.lines.isEmpty()) {
            aiTime = draft.timeFor(draft.lines.get(0));
            aiWeather = draft.weatherFor(draft.lines.get(0));
        }
    }

    /**
     * Replaces null in each listed field with a default, so later code can call name() and compare
     * without null checks. Lines with no trigger, phase or enabled flag inherit the rule-level
     * value. This also runs after every popup choice, which keeps conversation lines pinned to
     * MEET.
     */
    private void normalizeDraft() {
        if (draft.lines == null) {
            draft.lines = new ArrayList<>();
        }
        if (draft.trigger == null) {
            draft.trigger = DialogueRule.Trigger.IDLE;
        }
        if (draft.conversationState == null) {
            draft.conversationState = DialogueRule.ConversationState.IDLE;
        }
        if (draft.phase == null) {
            draft.phase = DialogueRule.Phase.ANY;
        }
        if (draft.throughWalls == null) {
            draft.throughWalls = DialogueRule.WallMode.FADED;
        }
        if (draft.sound == null) {
            draft.sound = DialogueRule.SoundMode.AUTO;
        }
        if (draft.speakerState == null) {
            draft.speakerState = DialogueRule.EntityState.ANY;
        }
        if (draft.listenerState == null) {
            draft.listenerState = DialogueRule.EntityState.ANY;
        }
        if (draft.speakerName == null) {
            draft.speakerName = "";
        }
        if (draft.listenerName == null) {
            draft.listenerName = "";
        }
        if (draft.speakerUuid == null) {
            draft.speakerUuid = "";
        }
        if (draft.listenerUuid == null) {
            draft.listenerUuid = "";
        }
        if (draft.speakerNbt == null) {
            draft.speakerNbt = "";
        }
        if (draft.listenerNbt == null) {
            draft.listenerNbt = "";
        }
        if (draft.speakerProfession == null) {
            draft.speakerProfession = "";
        }
        if (draft.listenerProfession == null) {
            draft.listenerProfession = "";
        }
        if (draft.workJob == null) {
            draft.workJob = "";
        }
        // Inheritance example: in a speech rule with trigger HURT, a line whose trigger is null
        // gets HURT. In a conversation rule every line gets MEET, whatever it held before.
        for (DialogueRule.Line line : draft.lines) {
            if (line.trigger == null) {
                line.trigger = conversationRule ? DialogueRule.Trigger.MEET : draft.trigger;
            }
            if (conversationRule) {
                line.trigger = DialogueRule.Trigger.MEET;
            }
            if (line.phase == null) {
                line.phase = draft.phase;
            }
            if (line.enabled == null) {
                line.enabled = draft.enabled;
            }
        }
    }

    @Override
    protected void init() {
        // rebuildWidgets calls init after most state changes, so each call lays out the columns
        // for the current size, builds only the open section's widgets, and then adds the shared
        // Save and Cancel buttons.
        layout();
        if (section == Section.BASIC) {
            buildBasicWidgets();
        } else if (section == Section.LINES) {
            buildLineWidgets();
        } else if (section == Section.ADVANCED) {
            buildAdvancedWidgets();
        } else {
            buildAiWidgets();
        }
        // Save takes half the form width minus the 6-pixel gap, but at least 58; Cancel takes the
        // rest. For a 484-pixel form both are 239 wide.
        int saveWidth = Math.max(58, (formWidth - 6) / 2);
        addRenderableWidget(Button.builder(Component.translatable("screen.blabby_world.save"), button -> saveAndClose())
                .bounds(formX, height - 27, saveWidth, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), button -> onClose())
                .bounds(formX + saveWidth + 6, height - 27, formWidth - saveWidth - 6, 20).build());
    }

    /**
     * Three columns (navigation, form, preview) centred inside a root width clamped to 300..820.
     * For an 854 by 480 screen: top 39, bottom 442, root 820 at x 17, nav 82, gap 12, preview 230,
     * form 484. The form then starts at 111 and the preview at 607, ending at 837, which is 17 +
     * 820.
     */
    private void layout() {
        top = height < 300 ? 31 : 39;
        bottom = height - 38;
        rootWidth = Math.max(300, Math.min(width - 24, 820));
        rootX = (width - rootWidth) / 2;
        // Nav is a ninth of the root, kept within 66..82. The preview is a third of the root, at
        // least 112 and at most 128 or 230 depending on screen width. The form gets the rest, but
        // never less than 170.
        navWidth = Math.min(82, Math.max(66, rootWidth / 9));
        int gap = width < 560 ? 8 : 12;
        previewWidth = Math.min(width < 560 ? 128 : 230, Math.max(112, rootWidth / 3));
        formWidth = Math.max(170, rootWidth - navWidth - previewWidth - gap * 2);
        navX = rootX;
        formX = navX + navWidth + gap;
        previewX = formX + formWidth + gap;
    }

    /**
     * Two layouts. Collapsed shows the entity picker buttons and the toggle that opens special
     * matching. Expanded shows the closing toggle, a participant switch for conversation rules,
     * and that participant's filter fields. Clearing fieldLabels first stops labels from an
     * earlier build from being drawn.
     */
    private void buildBasicWidgets() {
        fieldLabels.clear();
        int y = top + 24;
        int h = 20;
        if (specialExpanded) {
            addRenderableWidget(Button.builder(Component.translatable("screen.blabby_world.special_match_open"), button -> {
                specialExpanded = false;
                // Closing the panel also drops the pending validation message.
                validationError = "";
                rebuildWidgets();
            }).bounds(formX, y, formWidth, h).build());
            y += 24;
            // The button for the participant being edited is inactive, so only the other one can
            // be clicked; while A is being edited, the A button has active set to false.
            if (conversationRule) {
                int half = (formWidth - 5) / 2;
                addRenderableWidget(Button.builder(Component.translatable("screen.blabby_world.special_participant_a"),
                        button -> {
                            editingListenerSpecial = false;
                            rebuildWidgets();
                        }).bounds(formX, y, half, h)
                        .build()).active = editingListenerSpecial;
                addRenderableWidget(Button.builder(Component.translatable("screen.blabby_world.special_participant_b"),
                        button -> {
                            editingListenerSpecial = true;
                            rebuildWidgets();
                        }).bounds(formX + half + 5, y, formWidth - half - 5, h)
                        .build()).active = !editingListenerSpecial;
                y += 24;
            } else {
                // Speech rules have no listener, so the fields always target the speaker.
                editingListenerSpecial = false;
            }
            buildSpecialFields(y, editingListenerSpecial);
            // The expanded panel replaces the entity buttons entirely.
            return;
        }
        // The label embeds the display name of the chosen entity, resolved through the entity
        // registry by entityName.
        addRenderableWidget(Button.builder(Component.translatable(
                        "screen.blabby_world.entity_a", entityName(draft.speaker)),
                button -> openEntityPicker(true)).bounds(formX, y, formWidth, h).build());
        y += 27;
        if (conversationRule) {
            addRenderableWidget(Button.builder(Component.translatable(
                            "screen.blabby_world.entity_b", entityName(draft.listener)),
                    button -> openEntityPicker(false)).bounds(formX, y, formWidth, h).build());
            y += 27;
        }
        addRenderableWidget(Button.builder(Component.translatable("screen.blabby_world.special_match_closed"), button -> {
            specialExpanded = true;
            rebuildWidgets();
        }).bounds(formX, y, formWidth, h).build());
    }

    /**
     * Each row pairs a label, drawn later from fieldLabels, with an input placed after a label
     * column of formWidth/3 clamped to 48..62 pixels (62 for a 484-pixel form). The listener flag
     * chooses which participant's draft fields every responder writes. y is the first row, and
     * each row advances 23 pixels.
     */
    private void buildSpecialFields(int y, boolean listener) {
        int rowHeight = 23;
        int labelWidth = Math.min(62, Math.max(48, formWidth / 3));
        int inputX = formX + labelWidth;
        int inputWidth = formWidth - labelWidth;
        String name = listener ? draft.listenerName : draft.speakerName;
        EditBox nameField = textField(name, inputX, y, inputWidth, 128,
                Component.translatable("screen.blabby_world.custom_name_hint"), value -> {
                    if (listener) {
                        draft.listenerName = value;
                    } else {
                        draft.speakerName = value;
                    }
                });
        addRenderableWidget(nameField);
        fieldLabels.add(new FieldLabel("screen.blabby_world.custom_name", y));
        y += rowHeight;
        String uuid = listener ? draft.listenerUuid : draft.speakerUuid;
        // 36 characters is exactly the length of the canonical hyphenated UUID form that validUuid
        // accepts.
        EditBox uuidField = textField(uuid, inputX, y, inputWidth, 36,
                Component.translatable("screen.blabby_world.entity_uuid_hint"), value -> {
                    if (listener) {
                        draft.listenerUuid = value;
                    } else {
                        draft.speakerUuid = value;
                    }
                });
        addRenderableWidget(uuidField);
        fieldLabels.add(new FieldLabel("screen.blabby_world.entity_uuid", y));
        y += rowHeight;
        DialogueRule.EntityState state = listener ? draft.listenerState : draft.speakerState;
        addChoiceButton(stateComponent(state), inputX, y, inputWidth,
                () -> enumOptions(DialogueRule.EntityState.values(), this::stateComponent, value -> {
                    if (listener) {
                        draft.listenerState = value;
                    } else {
                        draft.speakerState = value;
                    }
                }));
        fieldLabels.add(new FieldLabel("screen.blabby_world.entity_state", y));
        y += rowHeight;
        String entityId = listener ? draft.listener : draft.speaker;
        // A profession row appears only when this participant is a villager, and a work job row
        // only when the speaker is a minecolonies:citizen. Otherwise the NBT row moves up one row.
        if ("minecraft:villager".equals(entityId)) {
            String profession = listener ? draft.listenerProfession : draft.speakerProfession;
            addChoiceButton(villagerProfessionComponent(profession), inputX, y, inputWidth,
                    () -> villagerProfessionOptions(value -> {
                        if (listener) {
                            draft.listenerProfession = value;
                        } else {
                            draft.speakerProfession = value;
                        }
                    }));
            fieldLabels.add(new FieldLabel("screen.blabby_world.villager_profession", y));
            y += rowHeight;
        } else if (!listener && "minecolonies:citizen".equals(entityId)) {
            addChoiceButton(mineColoniesJobComponent(draft.workJob), inputX, y, inputWidth,
                    () -> mineColoniesJobOptions(value -> draft.workJob = value));
            fieldLabels.add(new FieldLabel("screen.blabby_world.work_job", y));
            y += rowHeight;
        }
        String nbt = listener ? draft.listenerNbt : draft.speakerNbt;
        EditBox nbtField = textField(nbt, inputX, y, inputWidth, 2048,
                Component.translatable("screen.blabby_world.partial_nbt_hint"), value -> {
                    if (listener) {
                        draft.listenerNbt = value;
                    } else {
                        draft.speakerNbt = value;
                    }
                });
        addRenderableWidget(nbtField);
        fieldLabels.add(new FieldLabel("screen.blabby_world.partial_nbt", y));
    }

    /**
     * Shared text input builder. A null value shows as empty, and every keystroke clears
     * validationError before forwarding the text, so a stale error disappears as soon as the user
     * edits.
     */
    private EditBox textField(
            String value,
            int x,
            int y,
            int width,
            int maxLength,
            Component hint,
            Consumer<String> responder) {
        EditBox input = new EditBox(font, x, y, width, 20, hint);
        input.setMaxLength(maxLength);
        input.setHint(hint);
        input.setValue(value == null ? "" : value);
        input.setResponder(text -> {
            validationError = "";
            responder.accept(text);
        });
        return input;
    }

    /**
     * Only rows that fit entirely inside the viewport become widgets, and scrolling rebuilds them.
     * With top 39 and bottom 442 the viewport is 62..230 and three rows fit. At lineScroll 1, row
     * 0 starts at 6 and row 4 at 230, so both are skipped and only rows 1 to 3 are built.
     */
    private void buildLineWidgets() {
        // Clamped first because the number of lines can drop between rebuilds.
        lineScroll = clamp(lineScroll, 0, maxLineScroll());
        int viewportTop = lineViewportTop();
        int viewportBottom = lineViewportBottom();
        int y = viewportTop - lineScroll * LINE_ROW;
        for (int i = 0; i < draft.lines.size(); i++, y += LINE_ROW) {
            if (y < viewportTop || y + 48 > viewportBottom) {
                continue;
            }
            DialogueRule.Line line = draft.lines.get(i);
            // Fixed copy of the index for the lambdas. It stays correct because every structural
            // change rebuilds all rows.
            int index = i;
            int speakerWidth = conversationRule ? 25 : 0;
            if (speakerWidth > 0) {
                // Any speaker value other than B, including null, shows and toggles as A. The
                // label changes in place without a rebuild.
                addRenderableWidget(Button.builder(Component.literal("B".equalsIgnoreCase(line.speaker) ? "B" : "A"), button -> {
                    line.speaker = "B".equalsIgnoreCase(line.speaker) ? "A" : "B";
                    button.setMessage(Component.literal(line.speaker));
                }).bounds(formX, y, speakerWidth, 20).build());
            }
            int deleteWidth = 20;
            int textX = formX + (speakerWidth == 0 ? 0 : speakerWidth + 4);
            int textWidth = formWidth - (textX - formX) - deleteWidth - 4;
            EditBox text = new EditBox(font, textX, y, textWidth, 20,
                    Component.translatable("screen.blabby_world.edit_line"));
            text.setMaxLength(512);
            text.setHint(Component.translatable("screen.blabby_world.edit_line"));
            text.setValue(line.text == null ? "" : line.text);
            text.setResponder(value -> line.text = value == null ? "" : value);
            addRenderableWidget(text);
            addRenderableWidget(Button.builder(Component.literal("x"), button -> removeLine(index))
                    .bounds(formX + formWidth - deleteWidth, y, deleteWidth, 20).build());
            // The second row holds speed, trigger or state, time and weather, each optionWidth
            // wide, then the enabled toggle, with the move buttons aligned right. For a 484-pixel
            // form, controlWidth is 434 and optionWidth is (434 - 20 - 9) / 4 = 101.
            int secondY = y + 25;
            int controlWidth = formWidth - 50;
            int gap = 3;
            int enabledWidth = 20;
            int optionWidth = (controlWidth - enabledWidth - gap * 3) / 4;
            int speedWidth = optionWidth;
            addChoiceButton(speedComponent(line.speed), formX, secondY, speedWidth,
                    () -> enumOptions(DialogueRule.TextSpeed.values(), this::speedComponent, value -> line.speed = value));
            int triggerX = formX + speedWidth + gap;
            int triggerWidth = optionWidth;
            // Conversation lines show a disabled IDLE state button in the trigger slot, because
            // their trigger is always MEET.
            if (conversationRule) {
                Button state = addRenderableWidget(Button.builder(
                        conversationStateComponent(DialogueRule.ConversationState.IDLE),
                        button -> { }).bounds(triggerX, secondY, triggerWidth, 20).build());
                state.active = false;
            } else {
                // The label shows the effective trigger from triggerFor, which can come from the
                // rule when the line has none of its own.
                addChoiceButton(triggerComponent(draft.triggerFor(line)), triggerX, secondY, triggerWidth,
                        () -> speechTriggerOptions(value -> line.trigger = value));
            }
            int timeX = triggerX + triggerWidth + gap;
            addChoiceButton(timeComponent(draft.timeFor(line)), timeX, secondY, optionWidth,
                    () -> enumOptions(DialogueRule.TimeCondition.values(), this::timeComponent, value -> line.time = value));
            int weatherX = timeX + optionWidth + gap;
            addChoiceButton(weatherComponent(draft.weatherFor(line)), weatherX, secondY, optionWidth,
                    () -> enumOptions(DialogueRule.WeatherCondition.values(), this::weatherComponent,
                            value -> line.weather = value));
            int enabledX = weatherX + optionWidth + gap;
            // Shows x when the line is effectively enabled. A click stores the opposite of the
            // effective value explicitly on the line.
            addRenderableWidget(Button.builder(Component.literal(draft.enabledFor(line) ? "x" : " "), button -> {
                line.enabled = !draft.enabledFor(line);
                button.setMessage(Component.literal(draft.enabledFor(line) ? "x" : " "));
            }).bounds(enabledX, secondY, enabledWidth, 20).build());
            int moveX = formX + formWidth - 45;
            Button up = addRenderableWidget(Button.builder(Component.literal("^"), button -> moveLine(index, -1))
                    .bounds(moveX, secondY, 20, 20).build());
            Button down = addRenderableWidget(Button.builder(Component.literal("v"), button -> moveLine(index, 1))
                    .bounds(moveX + 25, secondY, 20, 20).build());
            // The first row cannot move up and the last row cannot move down; moveLine also
            // rejects out-of-range targets.
            up.active = index > 0;
            down.active = index + 1 < draft.lines.size();
        }
        // Placed just under the viewport, so it stays in the same place whatever the scroll.
        addRenderableWidget(Button.builder(Component.translatable("screen.blabby_world.add_line"), button -> addLine())
                .bounds(formX, lineViewportBottom() + 3, formWidth, 20).build());
    }

    /**
     * Numeric fields apply each parsed value at once through clamping responders. Their labels are
     * drawn separately in drawFormLabels, 11 pixels above these rows, so field and label positions
     * must change together.
     */
    private void buildAdvancedWidgets() {
        int y = top + 30;
        int half = (formWidth - 8) / 2;
        // Chance is edited as a percentage: a stored 0.25 shows as 25, and typing 150 stores 1.5,
        // which is clamped to 1.0.
        numberField(Math.round(draft.chance * 100.0), formX, y, half,
                value -> draft.chance = clampDouble(value / 100.0, 0.0, 1.0));
        numberField(draft.distance, formX + half + 8, y, formWidth - half - 8,
                value -> draft.distance = Math.max(0.0, value));
        y += 40;
        // Integer settings truncate the typed value, so 12.9 becomes 12, and negative values
        // become 0.
        numberField(draft.cooldownTicks, formX, y, half,
                value -> draft.cooldownTicks = Math.max(0, (int) value));
        numberField(draft.priority, formX + half + 8, y, formWidth - half - 8,
                value -> draft.priority = Math.max(0, (int) value));
        y += 40;
        numberField(draft.displayRange, formX, y, half,
                value -> draft.displayRange = Math.max(0.0, value));
        addChoiceButton(wallComponent(draft.throughWalls), formX + half + 8, y, formWidth - half - 8,
                () -> enumOptions(DialogueRule.WallMode.values(), this::wallComponent, value -> draft.throughWalls = value));
        y += 28;
        addChoiceButton(soundComponent(draft.sound), formX, y, formWidth,
                () -> enumOptions(DialogueRule.SoundMode.values(), this::soundComponent, value -> draft.sound = value));
        // Reply delays exist only for conversation rules; on save, a maximum below the minimum is
        // raised to the minimum.
        if (conversationRule) {
            y += 40;
            numberField(draft.replyDelayMinTicks, formX, y, half,
                    value -> draft.replyDelayMinTicks = Math.max(0, (int) value));
            numberField(draft.replyDelayMaxTicks, formX + half + 8, y, formWidth - half - 8,
                    value -> draft.replyDelayMaxTicks = Math.max(0, (int) value));
        }
    }

    /**
     * Conversation rules get a disabled IDLE state, time and weather choices, and version and turn
     * counts. Speech rules get a grid of trigger toggles, time and weather choices, and a line
     * count. Both end with the request field and the export, read-clipboard and confirm buttons.
     * Every setting change calls clearAiPreview, so parsed results never outlive the settings they
     * were requested with.
     */
    private void buildAiWidgets() {
        int countY;
        if (conversationRule) {
            int half = (formWidth - 4) / 2;
            Button state = addRenderableWidget(Button.builder(conversationStateComponent(
                    DialogueRule.ConversationState.IDLE), button -> { }).bounds(formX, top + 30, formWidth, 20)
                    .build());
            state.active = false;
            addChoiceButton(timeComponent(aiTime), formX, top + 53, half,
                    () -> enumOptions(DialogueRule.TimeCondition.values(), this::timeComponent, value -> {
                        aiTime = value;
                        clearAiPreview();
                    }));
            addChoiceButton(weatherComponent(aiWeather), formX + half + 4, top + 53, formWidth - half - 4,
                    () -> enumOptions(DialogueRule.WeatherCondition.values(), this::weatherComponent, value -> {
                        aiWeather = value;
                        clearAiPreview();
                    }));
            countY = top + 100;
            addRenderableWidget(aiIntField(aiDialogueVersions, formX, countY, half, 1, 10,
                    value -> aiDialogueVersions = value));
            addRenderableWidget(aiIntField(aiDialogueTurns, formX + half + 4, countY, formWidth - half - 4, 1, 20,
                    value -> aiDialogueTurns = value));
        } else {
            List<DialogueRule.Trigger> triggers = new ArrayList<>(List.of(
                    DialogueRule.Trigger.IDLE,
                    DialogueRule.Trigger.HURT,
                    DialogueRule.Trigger.CHASE,
                    DialogueRule.Trigger.ATTACK,
                    DialogueRule.Trigger.BLOCKED,
                    DialogueRule.Trigger.DEATH));
            if (supportsWorkTrigger()) {
                triggers.add(DialogueRule.Trigger.WORK);
            }
            // Three-column grid filled row by row. With WORK there are seven toggles, so WORK sits
            // alone on a third row and the condition row moves from top + 71 to top + 93. The
            // third column stretches to the form edge to absorb rounding: for a 484-pixel form,
            // columns are 159 wide and the last is 160.
            int columnGap = 3;
            int columnWidth = (formWidth - columnGap * 2) / 3;
            for (int i = 0; i < triggers.size(); i++) {
                DialogueRule.Trigger trigger = triggers.get(i);
                int x = formX + i % 3 * (columnWidth + columnGap);
                int rowY = top + 24 + i / 3 * 22;
                int buttonWidth = i % 3 == 2 ? formX + formWidth - x : columnWidth;
                addRenderableWidget(Button.builder(
                        toggleComponent(triggerComponent(trigger), aiTriggers.contains(trigger)),
                        button -> {
                            // remove returns false when the trigger was not selected, and then it
                            // is added, so one click toggles it.
                            if (!aiTriggers.remove(trigger)) {
                                aiTriggers.add(trigger);
                            }
                            clearAiPreview();
                            // Rebuilt so the toggle label shows its new [x] or [ ] state.
                            rebuildWidgets();
                        }).bounds(x, rowY, buttonWidth, 20).build());
            }
            int conditionsY = top + (triggers.size() > 6 ? 93 : 71);
            int half = (formWidth - 4) / 2;
            addChoiceButton(timeComponent(aiTime), formX, conditionsY, half,
                    () -> enumOptions(DialogueRule.TimeCondition.values(), this::timeComponent, value -> {
                        aiTime = value;
                        clearAiPreview();
                    }));
            addChoiceButton(weatherComponent(aiWeather), formX + half + 4, conditionsY, formWidth - half - 4,
                    () -> enumOptions(DialogueRule.WeatherCondition.values(), this::weatherComponent, value -> {
                        aiWeather = value;
                        clearAiPreview();
                    }));
            countY = conditionsY + 47;
            addRenderableWidget(aiIntField(aiSpeechLines, formX, countY, formWidth, 1, 20,
                    value -> aiSpeechLines = value));
        }
        EditBox request = textField(aiRequest, formX, countY + 27, formWidth, 512,
                Component.translatable("screen.blabby_world.ai.request_hint"), value -> {
                    aiRequest = value;
                    clearAiPreview();
                });
        addRenderableWidget(request);
        // The three action buttons sit at the bottom of the form. The confirm button takes the
        // remaining width so the row ends exactly at the form edge.
        int actionY = bottom - 20;
        int actionGap = 3;
        int actionWidth = (formWidth - actionGap * 2) / 3;
        addRenderableWidget(Button.builder(Component.translatable("screen.blabby_world.ai.export"),
                        button -> exportAiPrompt())
                .bounds(formX, actionY, actionWidth, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("screen.blabby_world.ai.read_clipboard"),
                        button -> readAiClipboard())
                .bounds(formX + actionWidth + actionGap, actionY, actionWidth, 20).build());
        // The label count and the enabled flag are fixed at build time from pendingAiRules, so the
        // widgets are rebuilt once it fills; clearAiPreview resets this button in place.
        aiConfirmButton = addRenderableWidget(Button.builder(Component.translatable(
                        "screen.blabby_world.ai.confirm_import", pendingAiRules.size()),
                button -> confirmAiImport())
                .bounds(formX + (actionWidth + actionGap) * 2, actionY,
                        formX + formWidth - (formX + (actionWidth + actionGap) * 2), 20).build());
        aiConfirmButton.active = !pendingAiRules.isEmpty();
    }

    /**
     * Two-character integer field for the AI counts. Each edit clamps to min..max, so 0 becomes 1
     * and 25 becomes 20 when max is 20. Unparsable text falls back to the value the field was
     * built with, not the last valid entry.
     */
    private EditBox aiIntField(
            int value,
            int x,
            int y,
            int width,
            int min,
            int max,
            IntConsumer responder) {
        EditBox input = new EditBox(font, x, y, width, 20, Component.empty());
        input.setMaxLength(2);
        input.setValue(Integer.toString(value));
        input.setResponder(text -> {
            responder.accept(parseInt(text, value, min, max));
            clearAiPreview();
        });
        return input;
    }

    private Component toggleComponent(String key, boolean selected) {
        return Component.literal(selected ? "[x] " : "[ ] ").append(Component.translatable(key));
    }

    private Component toggleComponent(Component label, boolean selected) {
        return Component.literal(selected ? "[x] " : "[ ] ").append(label);
    }

    /**
     * Discards parsed AI results and status. It does not rebuild widgets by itself; the confirm
     * button is set back to an empty, inactive import in place.
     */
    private void clearAiPreview() {
        pendingAiRules.clear();
        aiStatus = Component.empty();
        // Reset because the preview switches back to the draft's lines once the pending rules are
        // gone.
        previewScroll = 0;
        if (aiConfirmButton != null) {
            aiConfirmButton.setMessage(Component.translatable("screen.blabby_world.ai.confirm_import", 0));
            aiConfirmButton.active = false;
        }
    }

    /**
     * Speech rules need at least one selected trigger; otherwise the error replaces the AI hint
     * and nothing is copied.
     */
    private void exportAiPrompt() {
        if (!conversationRule && aiTriggers.isEmpty()) {
            aiStatus = Component.translatable("screen.blabby_world.ai.select_trigger_error");
            return;
        }
        minecraft.keyboardHandler.setClipboard(buildAiPrompt());
        aiStatus = Component.translatable("screen.blabby_world.ai.prompt_copied");
    }

    /**
     * Parses the clipboard text with DialogueAiCodec, passing the draft. An
     * IllegalArgumentException empties the pending list and shows its message in the status line.
     * The rebuild at the end refreshes the confirm button's count and enabled state.
     */
    private void readAiClipboard() {
        try {
            List<DialogueRule> imported = DialogueAiCodec.parse(minecraft.keyboardHandler.getClipboard(), draft);
            pendingAiRules.clear();
            pendingAiRules.addAll(imported);
            previewScroll = 0;
            aiStatus = Component.translatable(
                    "screen.blabby_world.ai.import_ready", imported.size());
        } catch (IllegalArgumentException exception) {
            pendingAiRules.clear();
            previewScroll = 0;
            aiStatus = Component.translatable(
                    "screen.blabby_world.ai.import_invalid", exception.getMessage());
        }
        rebuildWidgets();
    }

    /**
     * Copies the pending list before leaving, returns to the parent, and then hands the copy to
     * the batch importer.
     */
    private void confirmAiImport() {
        if (pendingAiRules.isEmpty()) {
            return;
        }
        List<DialogueRule> imported = new ArrayList<>(pendingAiRules);
        minecraft.setScreen(parent);
        batchImporter.accept(imported);
    }

    /**
     * Assembles the prompt from translated template lines, one per appendPromptLine. The order is:
     * role and research, a blank line, participant A (and B for conversations), the client's
     * language.name, the request, the rule type, the time and weather enum names, the triggers and
     * speech count or the dialogue counts and cooldown, a blank line, the rules text, and finally
     * the JSON schema example.
     */
    private String buildAiPrompt() {
        StringBuilder prompt = new StringBuilder();
        appendPromptLine(prompt, "screen.blabby_world.ai.prompt.role");
        appendPromptLine(prompt, "screen.blabby_world.ai.prompt.research");
        prompt.append('\n');
        appendPromptLine(prompt, "screen.blabby_world.ai.prompt.participant", "A", participantPrompt(false));
        if (conversationRule) {
            appendPromptLine(prompt, "screen.blabby_world.ai.prompt.participant", "B", participantPrompt(true));
        }
        appendPromptLine(prompt, "screen.blabby_world.ai.prompt.language",
                Component.translatable("language.name").getString());
        appendPromptLine(prompt, "screen.blabby_world.ai.prompt.request",
                aiRequest.isBlank()
                        ? Component.translatable("screen.blabby_world.ai.request_default").getString()
                        : aiRequest.trim());
        appendPromptLine(prompt, "screen.blabby_world.ai.prompt.types", selectedAiTypes());
        appendPromptLine(prompt, "screen.blabby_world.ai.prompt.conditions",
                aiTime.name(), aiWeather.name());
        if (!conversationRule) {
            appendPromptLine(prompt, "screen.blabby_world.ai.prompt.triggers", selectedAiTriggers());
            appendPromptLine(prompt, "screen.blabby_world.ai.prompt.counts_speech", aiSpeechLines);
        } else {
            appendPromptLine(prompt, "screen.blabby_world.ai.prompt.counts_dialogue",
                    aiDialogueVersions, aiDialogueTurns);
            appendPromptLine(prompt, "screen.blabby_world.ai.prompt.dialogue_cooldown", 30);
        }
        prompt.append('\n');
        appendPromptLine(prompt, "screen.blabby_world.ai.prompt.rules");
        prompt.append('\n').append(aiSchemaExample());
        return prompt.toString();
    }

    /**
     * Describes one participant as its display name, the raw id in parentheses and the translated
     * state. When a custom name is set, a translated custom-name clause is added.
     */
    private String participantPrompt(boolean listener) {
        String id = listener ? draft.listener : draft.speaker;
        String customName = listener ? draft.listenerName : draft.speakerName;
        DialogueRule.EntityState state = listener ? draft.listenerState : draft.speakerState;
        String value = entityName(id) + " (" + id + "), " + stateComponent(state).getString();
        if (customName != null && !customName.isBlank()) {
            value += ", " + Component.translatable("screen.blabby_world.ai.prompt.custom_name",
                    customName).getString();
        }
        return value;
    }

    private String selectedAiTypes() {
        return Component.translatable(conversationRule
                ? "screen.blabby_world.ai.dialogue"
                : "screen.blabby_world.ai.speech").getString();
    }

    /**
     * Lists the selected triggers in enum declaration order, not the order they were clicked,
     * skipping MEET, joined with commas.
     */
    private String selectedAiTriggers() {
        if (conversationRule) {
            return Component.translatable("screen.blabby_world.ai.not_applicable").getString();
        }
        List<String> values = new ArrayList<>();
        for (DialogueRule.Trigger trigger : DialogueRule.Trigger.values()) {
            if (trigger != DialogueRule.Trigger.MEET && aiTriggers.contains(trigger)) {
                values.add(trigger.name());
            }
        }
        return String.join(", ", values);
    }

    /**
     * Passes the arguments into the translated key and ends each line with a newline.
     */
    private void appendPromptLine(StringBuilder prompt, String key, Object... arguments) {
        prompt.append(Component.translatable(key, arguments).getString()).append('\n');
    }

    /**
     * Builds a JSON skeleton of the expected reply. For speech rules it holds one speech entry
     * using the first selected non-MEET trigger in enum order, or IDLE if none is selected. For
     * conversation rules it holds one dialogue entry with an A line and a B line. Translated
     * example texts pass through Gson.toJson so any quotes or backslashes in them come out as
     * valid JSON strings, and the outer object carries the codec's FORMAT.
     */
    private String aiSchemaExample() {
        List<String> entries = new ArrayList<>();
        if (!conversationRule) {
            DialogueRule.Trigger trigger = DialogueRule.Trigger.IDLE;
            for (DialogueRule.Trigger value : DialogueRule.Trigger.values()) {
                if (value != DialogueRule.Trigger.MEET && aiTriggers.contains(value)) {
                    trigger = value;
                    break;
                }
            }
            entries.add("    {\"type\":\"speech\",\"trigger\":\"" + trigger.name()
                    + "\",\"time\":\"" + aiTime.name()
                    + "\",\"weather\":\"" + aiWeather.name()
                    + "\",\"lines\":[" + GSON.toJson(Component.translatable(
                            "screen.blabby_world.ai.example_speech").getString()) + "]}");
        }
        if (conversationRule) {
            entries.add("    {\"type\":\"dialogue\",\"trigger\":\"MEET\",\"state\":\"IDLE\",\"time\":\""
                    + aiTime.name() + "\",\"weather\":\"" + aiWeather.name()
                    + "\",\"lines\":["
                    + "{\"speaker\":\"A\",\"text\":" + GSON.toJson(Component.translatable(
                            "screen.blabby_world.ai.example_a").getString()) + "},"
                    + "{\"speaker\":\"B\",\"text\":" + GSON.toJson(Component.translatable(
                            "screen.blabby_world.ai.example_b").getString()) + "}]}");
        }
        return "{\n  \"format\": \"" + DialogueAiCodec.FORMAT + "\",\n  \"rules\": [\n"
                + String.join(",\n", entries) + "\n  ]\n}";
    }

    /**
     * Builds and adds a numeric input that shows the value through formatNumber. Each edit is
     * trimmed and parsed as a double, and only finite numbers reach the responder, so text such as
     * NaN or Infinity leaves the stored value unchanged.
     */
    private void numberField(
            double value,
            int x,
            int y,
            int width,
            DoubleConsumer responder) {
        EditBox input = new EditBox(font, x, y, width, 20, Component.empty());
        input.setValue(formatNumber(value));
        input.setResponder(text -> {
            try {
                double parsed = Double.parseDouble(text.trim());
                if (Double.isFinite(parsed)) {
                    responder.accept(parsed);
                }
            } catch (NumberFormatException exception) {
                // Keep the previous value until the number is valid.
            }
        });
        addRenderableWidget(input);
    }

    /**
     * The supplier produces the options only when the button is clicked, so they reflect the
     * current draft, such as whether WORK is offered. The popup is anchored to this button's
     * position and width and opens scrolled to its first option.
     */
    private void addChoiceButton(
            Component label,
            int x,
            int y,
            int width,
            Supplier<List<Option>> options) {
        addRenderableWidget(Button.builder(label, button -> {
            popup = new Popup(x, y, width, options.get());
            popupScroll = 0;
        }).bounds(x, y, width, 20).build());
    }

    /**
     * One option per constant, labelled by the given function; each action passes its own constant
     * to the setter.
     */
    private <T> List<Option> enumOptions(T[] values, Function<T, Component> label, Consumer<T> setter) {
        List<Option> options = new ArrayList<>();
        for (T value : values) {
            options.add(new Option(label.apply(value), () -> setter.accept(value)));
        }
        return options;
    }

    /**
     * Every trigger except MEET, and WORK only while supportsWorkTrigger holds.
     */
    private List<Option> speechTriggerOptions(Consumer<DialogueRule.Trigger> setter) {
        List<Option> options = new ArrayList<>();
        for (DialogueRule.Trigger trigger : DialogueRule.Trigger.values()) {
            if (trigger != DialogueRule.Trigger.MEET
                    && (trigger != DialogueRule.Trigger.WORK || supportsWorkTrigger())) {
                options.add(new Option(triggerComponent(trigger), () -> setter.accept(trigger)));
            }
        }
        return options;
    }

    private List<Option> villagerProfessionOptions(Consumer<String> setter) {
        List<Option> options = new ArrayList<>();
        for (String profession : VILLAGER_PROFESSIONS) {
            options.add(new Option(villagerProfessionComponent(profession), () -> setter.accept(profession)));
        }
        return options;
    }

    /**
     * The first option, any, stores the empty string. Job options use their translation key, or
     * the raw id when the key is blank.
     */
    private List<Option> mineColoniesJobOptions(Consumer<String> setter) {
        List<Option> options = new ArrayList<>();
        options.add(new Option(Component.translatable("screen.blabby_world.profession.any"),
                () -> setter.accept("")));
        for (MineColoniesCompat.JobOption option : MineColoniesCompat.jobOptions()) {
            Component label = option.translationKey().isBlank()
                    ? Component.literal(option.id())
                    : Component.translatable(option.translationKey());
            options.add(new Option(label, () -> setter.accept(option.id())));
        }
        return options;
    }

    /**
     * Opens the entity picker with this screen as its parent. The picker's callback writes the
     * chosen id into the speaker or listener, and the button labels show it once this screen is
     * initialised again.
     */
    private void openEntityPicker(boolean speaker) {
        Component pickerTitle = Component.translatable(speaker
                ? "screen.blabby_world.choose_speaker"
                : "screen.blabby_world.choose_listener");
        minecraft.setScreen(new EntityPickerScreen(this, pickerTitle,
                id -> {
                    if (speaker) {
                        draft.speaker = id;
                    } else {
                        draft.listener = id;
                    }
                }));
    }

    /**
     * In conversation rules new lines alternate speakers: after an A line the next is B, and
     * otherwise it is A, including after a B line or on an empty list. Trigger and phase copy the
     * last line's effective values, or the rule's values for the first line, so consecutive lines
     * keep the same conditions.
     */
    private void addLine() {
        String speaker = conversationRule
                && !draft.lines.isEmpty()
                && "A".equalsIgnoreCase(draft.lines.get(draft.lines.size() - 1).speaker)
                ? "B"
                : "A";
        DialogueRule.Line line = new DialogueRule.Line(speaker, "");
        line.trigger = conversationRule
                ? DialogueRule.Trigger.MEET
                : draft.lines.isEmpty()
                ? draft.trigger
                : draft.triggerFor(draft.lines.get(draft.lines.size() - 1));
        line.phase = draft.lines.isEmpty() ? draft.phase : draft.phaseFor(draft.lines.get(draft.lines.size() - 1));
        line.enabled = true;
        draft.lines.add(line);
        // Jumps to the end so the new row is inside the viewport after the rebuild.
        lineScroll = maxLineScroll();
        rebuildWidgets();
    }

    private void removeLine(int index) {
        if (index < 0 || index >= draft.lines.size()) {
            return;
        }
        draft.lines.remove(index);
        // Clamped because one fewer line can lower the maximum. With 4 lines, 3 visible rows and
        // scroll 1, removing a line makes the maximum 0.
        lineScroll = clamp(lineScroll, 0, maxLineScroll());
        rebuildWidgets();
    }

    private void moveLine(int index, int direction) {
        int target = index + direction;
        if (index < 0 || target < 0 || index >= draft.lines.size() || target >= draft.lines.size()) {
            return;
        }
        DialogueRule.Line line = draft.lines.remove(index);
        draft.lines.add(target, line);
        rebuildWidgets();
    }

    /**
     * On a validation error, the Basic section opens with the special fields expanded, and
     * validationError has already selected the participant whose field failed. Otherwise the
     * rule-level trigger, phase and enabled flag are derived from the lines, the reply delay range
     * is put in order, and a fresh copy of the draft goes to the saver after the parent screen is
     * shown again.
     */
    private void saveAndClose() {
        validationError = validationError();
        if (!validationError.isEmpty()) {
            section = Section.BASIC;
            specialExpanded = true;
            rebuildWidgets();
            return;
        }
        draft.trigger = conversationRule ? DialogueRule.Trigger.MEET : firstSpeechTrigger();
        draft.phase = draft.lines.isEmpty() ? DialogueRule.Phase.ANY : draft.phaseFor(draft.lines.get(0));
        // The rule counts as enabled when at least one line is effectively enabled, so a rule with
        // no lines is saved disabled.
        draft.enabled = draft.lines.stream().anyMatch(draft::enabledFor);
        if (conversationRule) {
            for (DialogueRule.Line line : draft.lines) {
                line.trigger = DialogueRule.Trigger.MEET;
            }
        }
        if (draft.replyDelayMaxTicks < draft.replyDelayMinTicks) {
            draft.replyDelayMaxTicks = draft.replyDelayMinTicks;
        }
        // A second copy, so the saved object shares no lists or line objects with the draft.
        DialogueRule saved = GSON.fromJson(GSON.toJson(draft), DialogueRule.class);
        minecraft.setScreen(parent);
        saver.accept(saved);
    }

    /**
     * Speech rule trigger: the first line whose effective trigger is not MEET. For lines HURT then
     * IDLE this returns HURT. When no line qualifies it keeps the draft's trigger, turning MEET
     * into IDLE.
     */
    private DialogueRule.Trigger firstSpeechTrigger() {
        for (DialogueRule.Line line : draft.lines) {
            DialogueRule.Trigger trigger = draft.triggerFor(line);
            if (trigger != DialogueRule.Trigger.MEET) {
                return trigger;
            }
        }
        return draft.trigger == DialogueRule.Trigger.MEET ? DialogueRule.Trigger.IDLE : draft.trigger;
    }

    /**
     * Checks the speaker fields before the listener fields, and the listener fields only for
     * conversation rules. Besides returning the error key, it switches editingListenerSpecial to
     * the failing participant; saveAndClose relies on that to show the right fields.
     */
    private String validationError() {
        if (!validUuid(draft.speakerUuid)) {
            editingListenerSpecial = false;
            return "screen.blabby_world.invalid_uuid";
        }
        if (!DialogueRule.validNbtFilter(draft.speakerNbt)) {
            editingListenerSpecial = false;
            return "screen.blabby_world.invalid_nbt";
        }
        if (conversationRule && !validUuid(draft.listenerUuid)) {
            editingListenerSpecial = true;
            return "screen.blabby_world.invalid_uuid";
        }
        if (conversationRule && !DialogueRule.validNbtFilter(draft.listenerNbt)) {
            editingListenerSpecial = true;
            return "screen.blabby_world.invalid_nbt";
        }
        return "";
    }

    /**
     * Blank means no UUID filter and passes. Anything else must be in the canonical hyphenated
     * form, compared ignoring case. UUID.fromString accepts a short form such as 1-2-3-4-5, but
     * its toString gives 00000001-0002-0003-0004-000000000005, which differs, so the short form is
     * rejected.
     */
    private boolean validUuid(String value) {
        if (value == null || value.isBlank()) {
            return true;
        }
        try {
            return UUID.fromString(value.trim()).toString().equalsIgnoreCase(value.trim());
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    /**
     * Left clicks are handled in priority order: an open popup takes them all, then the preview
     * scrollbar, then the line scrollbar in the Lines section, then the widgets, then the
     * navigation tabs.
     */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button == 0 && popup != null) {
            return handlePopupClick(mouseX, mouseY);
        }
        if (button == 0 && previewScrollbarHit(mouseX, mouseY)) {
            int thumbTop = previewThumbTop();
            int thumbHeight = previewThumbHeight();
            // Pressing on the thumb keeps the pointer's offset within it. Pressing elsewhere on
            // the track centres the thumb on the pointer, and the scroll jumps there at once.
            previewScrollbarGrab = mouseY >= thumbTop && mouseY <= thumbTop + thumbHeight
                    ? (int) mouseY - thumbTop
                    : thumbHeight / 2;
            draggingPreviewScrollbar = true;
            dragPreviewScroll((int) mouseY - previewScrollbarGrab);
            return true;
        }
        if (button == 0 && section == Section.LINES && scrollbarHit(mouseX, mouseY)) {
            int thumbTop = thumbTop();
            int thumbHeight = thumbHeight();
            scrollbarGrab = mouseY >= thumbTop && mouseY <= thumbTop + thumbHeight
                    ? (int) mouseY - thumbTop
                    : thumbHeight / 2;
            draggingScrollbar = true;
            dragLineScroll((int) mouseY - scrollbarGrab);
            return true;
        }
        if (button == 0) {
            // Recorded before the widgets handle the click, so the feedback uses the clicked
            // button even when its action rebuilds the widget list.
            captureButtonFeedback(mouseX, mouseY);
        }
        if (super.mouseClicked(mouseX, mouseY, button)) {
            return true;
        }
        if (button != 0) {
            return false;
        }
        // A tab click closes any popup, switches the section and rebuilds; the tab flashes through
        // clickFeedback.
        int tab = tabAt(mouseX, mouseY);
        if (tab >= 0) {
            int tabY = top + 12 + tab * 26;
            clickFeedback.start(navX, tabY, navWidth, 21);
            section = Section.values()[tab];
            popup = null;
            rebuildWidgets();
            return true;
        }
        return false;
    }

    /**
     * A click on the popup scrollbar starts a drag. A click inside the popup runs the option under
     * the pointer, then normalizeDraft and a rebuild refresh every label. Any other click only
     * closes the popup. All three cases consume the click, so nothing under the popup receives it.
     */
    private boolean handlePopupClick(double mouseX, double mouseY) {
        int x = popupX();
        int y = popupY();
        if (popupScrollbarHit(mouseX, mouseY)) {
            int thumbTop = popupThumbTop();
            int thumbHeight = popupThumbHeight();
            popupScrollbarGrab = mouseY >= thumbTop && mouseY <= thumbTop + thumbHeight
                    ? (int) mouseY - thumbTop
                    : thumbHeight / 2;
            draggingPopupScrollbar = true;
            dragPopupScroll((int) mouseY - popupScrollbarGrab);
            return true;
        }
        if (mouseX >= x && mouseX <= x + popup.width
                && mouseY >= y && mouseY <= y + popupHeight()) {
            // Row under the pointer plus the scroll offset: with scroll 3 and a click 45 pixels
            // below the popup top, option 3 + 45 / 20 = 5 runs.
            int index = popupScroll + ((int) mouseY - y) / 20;
            if (index >= 0 && index < popup.options.size()) {
                popup.options.get(index).action.run();
            }
            clickFeedback.start(popup.x, popup.y, popup.width, 20);
            popup = null;
            normalizeDraft();
            rebuildWidgets();
            return true;
        }
        popup = null;
        return true;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Whichever scrollbar drag is active keeps following the pointer's y, even after the
        // pointer leaves the track.
        if (button == 0 && draggingPopupScrollbar) {
            dragPopupScroll((int) mouseY - popupScrollbarGrab);
            return true;
        }
        if (button == 0 && draggingPreviewScrollbar) {
            dragPreviewScroll((int) mouseY - previewScrollbarGrab);
            return true;
        }
        if (button == 0 && draggingScrollbar) {
            dragLineScroll((int) mouseY - scrollbarGrab);
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Ends a scrollbar drag, checked in the same order as mouseDragged, so the release is
        // consumed and not passed to widgets.
        if (button == 0 && draggingPopupScrollbar) {
            draggingPopupScrollbar = false;
            return true;
        }
        if (button == 0 && draggingPreviewScrollbar) {
            draggingPreviewScrollbar = false;
            return true;
        }
        if (button == 0 && draggingScrollbar) {
            draggingScrollbar = false;
            return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double delta) {
        // Each wheel step moves one row whatever its size, because only the sign of delta is used,
        // and a positive delta moves toward the first row. With a popup open, all wheel input is
        // consumed, and the popup scrolls only when the pointer is over it.
        if (popup != null) {
            if (mouseX >= popupX() && mouseX <= popupX() + popup.width
                    && mouseY >= popupY() && mouseY <= popupY() + popupHeight()) {
                popupScroll = clamp(popupScroll - (int) Math.signum(delta), 0, maxPopupScroll());
            }
            return true;
        }
        if (mouseX >= previewX && mouseX <= previewX + previewWidth
                && mouseY >= previewListTop() && mouseY <= previewListBottom()) {
            previewScroll = clamp(previewScroll - (int) Math.signum(delta), 0, maxPreviewScroll());
            return true;
        }
        if (section == Section.LINES && mouseX >= formX && mouseX <= formX + formWidth
                && mouseY >= lineViewportTop() && mouseY <= lineViewportBottom()) {
            lineScroll = clamp(lineScroll - (int) Math.signum(delta), 0, maxLineScroll());
            // The line list needs a rebuild because its rows are widgets; the preview only needs a
            // redraw.
            rebuildWidgets();
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, delta);
    }

    /**
     * Draw order matters: panels and labels first, then the widgets from super, then click
     * feedback, then the popup on top.
     */
    // Drawn first by render itself; left empty so super.render does not draw over the panels.
    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.renderBackground(graphics, mouseX, mouseY, partialTick);
        graphics.drawCenteredString(font, title, width / 2, 13, 0xFFFFFFFF);
        drawShell(graphics);
        drawTabs(graphics, mouseX, mouseY);
        drawFormLabels(graphics);
        drawPreview(graphics);
        // Drawn only in the Lines section, matching the only section where scrollbarHit is tested.
        if (section == Section.LINES) {
            drawLineScrollbar(graphics);
        }
        super.render(graphics, mouseX, mouseY, partialTick);
        clickFeedback.render(graphics);
        drawPopup(graphics, mouseX, mouseY);
    }

    /**
     * The three panels share the same top and bottom and extend 6 to 8 pixels around their
     * columns. The header row above them names each column, and the middle header shows the
     * current section.
     */
    private void drawShell(GuiGraphics graphics) {
        drawPanel(graphics, navX - 6, top - 14, navX + navWidth + 6, bottom + 4);
        drawPanel(graphics, formX - 8, top - 14, formX + formWidth + 8, bottom + 4);
        drawPanel(graphics, previewX - 8, top - 14, previewX + previewWidth + 8, bottom + 4);
        graphics.drawString(font, Component.translatable("screen.blabby_world.editor_nav"),
                navX, top - 8, 0xFFE9B0);
        graphics.drawString(font, Component.translatable(section.key),
                formX, top - 8, 0xFFE9B0);
        graphics.drawString(font, Component.translatable("screen.blabby_world.content_preview"),
                previewX, top - 8, 0xFFE9B0);
    }

    /**
     * Tabs are 21 pixels tall at a 26-pixel pitch from top + 12, the same geometry tabAt uses for
     * hit testing. The active tab gets a brighter fill and a 2-pixel accent bar on its left.
     */
    private void drawTabs(GuiGraphics graphics, int mouseX, int mouseY) {
        Section[] values = Section.values();
        for (int i = 0; i < values.length; i++) {
            int y = top + 12 + i * 26;
            boolean active = values[i] == section;
            boolean hover = mouseX >= navX && mouseX <= navX + navWidth && mouseY >= y && mouseY <= y + 21;
            graphics.fill(navX, y, navX + navWidth, y + 21,
                    active ? 0xAA7D6846 : hover ? 0x66513A28 : 0x4433261A);
            if (active) {
                graphics.fill(navX, y, navX + 2, y + 21, 0xFFFFE9B0);
            }
            graphics.drawString(font,
                    clip(Component.translatable(values[i].key).getString(), navWidth - 9),
                    navX + 6, y + 7, active ? 0xFFE9B0 : 0xFFD8D8D8);
        }
    }

    /**
     * Labels are drawn here, not as widgets, at positions tied to the builders. Basic uses the y
     * values recorded in fieldLabels. Advanced draws each pair 11 pixels above its fields. The AI
     * section puts its count and request captions just above the fields that buildAiWidgets
     * creates.
     */
    private void drawFormLabels(GuiGraphics graphics) {
        if (section == Section.BASIC) {
            graphics.drawString(font, Component.translatable("screen.blabby_world.basic_hint"),
                    formX, top + 8, 0xFF9EA7B0);
            for (FieldLabel label : fieldLabels) {
                graphics.drawString(font,
                        clip(Component.translatable(label.key).getString(),
                                Math.min(58, formWidth / 3 - 4)),
                        formX,
                        label.y + 6,
                        0xFFB8C0C8);
            }
            // The validation message sits at the bottom of the form in the Basic section, which
            // saveAndClose switches to on an error.
            if (!validationError.isEmpty()) {
                graphics.drawString(font,
                        clip(Component.translatable(validationError).getString(), formWidth),
                        formX, bottom - 9, 0xFFFF7777);
            }
        } else if (section == Section.LINES) {
            graphics.drawString(font, Component.translatable("screen.blabby_world.lines_hint"),
                    formX, top + 8, 0xFF9EA7B0);
        } else if (section == Section.ADVANCED) {
            int y = top + 19;
            int half = (formWidth - 8) / 2;
            drawPairLabels(graphics, "screen.blabby_world.chance_short",
                    "screen.blabby_world.distance_short", y, half);
            drawPairLabels(graphics, "screen.blabby_world.cooldown_ticks",
                    "screen.blabby_world.priority", y + 40, half);
            drawPairLabels(graphics, "screen.blabby_world.range_short",
                    "screen.blabby_world.wall_mode_short", y + 80, half);
            if (conversationRule) {
                drawPairLabels(graphics, "screen.blabby_world.reply_min",
                        "screen.blabby_world.reply_max", y + 148, half);
            }
        } else {
            // A non-blank status replaces the default hint, is drawn in the accent colour and is
            // clipped to the form width.
            Component hint = aiStatus.getString().isBlank()
                    ? Component.translatable("screen.blabby_world.ai.hint")
                    : aiStatus;
            graphics.drawString(font, clip(hint.getString(), formWidth),
                    formX, top + 8,
                    aiStatus.getString().isBlank() ? 0xFF9EA7B0 : 0xFFE9B0);
            if (conversationRule) {
                int half = (formWidth - 4) / 2;
                graphics.drawString(font, clip(Component.translatable(
                                "screen.blabby_world.ai.version_count").getString(), half),
                        formX, top + 87, 0xFFB8C0C8);
                graphics.drawString(font, clip(Component.translatable(
                                "screen.blabby_world.ai.turn_count").getString(), formWidth - half - 4),
                        formX + half + 4, top + 87, 0xFFB8C0C8);
                graphics.drawString(font, Component.translatable("screen.blabby_world.ai.request"),
                        formX, top + 114, 0xFFB8C0C8);
            } else {
                // Must match the conditionsY chosen in buildAiWidgets: WORK adds a third trigger
                // row exactly when supportsWorkTrigger holds.
                int conditionY = top + (supportsWorkTrigger() ? 93 : 71);
                graphics.drawString(font, Component.translatable("screen.blabby_world.ai.speech_count"),
                        formX, conditionY + 37, 0xFFB8C0C8);
                graphics.drawString(font, Component.translatable("screen.blabby_world.ai.request"),
                        formX, conditionY + 64, 0xFFB8C0C8);
            }
        }
    }

    private void drawPairLabels(
            GuiGraphics graphics,
            String leftKey,
            String rightKey,
            int y,
            int half) {
        graphics.drawString(font, clip(Component.translatable(leftKey).getString(), half),
                formX, y, 0xFFB8C0C8);
        graphics.drawString(font, clip(Component.translatable(rightKey).getString(), formWidth - half - 8),
                formX + half + 8, y, 0xFFB8C0C8);
    }

    /**
     * Preview column: a title, then up to three 32-pixel bubbles starting at previewScroll inside
     * a clipped 96-pixel list, then the scrollbar. In the AI section with pending results it shows
     * their lines and their count; otherwise it shows the draft's lines under the participant
     * names.
     */
    private void drawPreview(GuiGraphics graphics) {
        int left = previewX;
        int right = previewX + previewWidth;
        int y = top + 16;
        graphics.fill(left, y, right, bottom - 4, 0x55000000);
        String title = section == Section.AI && !pendingAiRules.isEmpty()
                ? Component.translatable("screen.blabby_world.ai.preview_title",
                        pendingAiRules.size()).getString()
                : conversationRule
                ? entityName(draft.speaker) + " <-> " + entityName(draft.listener)
                : entityName(draft.speaker);
        graphics.drawCenteredString(font, clip(title, previewWidth - 12), left + previewWidth / 2, y + 8, 0xFFE9B0);
        List<DialogueRule.Line> lines = previewLines();
        // Clamped on every frame because the list can shrink between frames, for example when a
        // line's text is cleared.
        previewScroll = clamp(previewScroll, 0, maxPreviewScroll());
        int lineY = previewListTop();
        int end = Math.min(lines.size(), previewScroll + 3);
        graphics.enableScissor(left, previewListTop(), right, previewListBottom());
        for (int i = previewScroll; i < end; i++, lineY += 32) {
            DialogueRule.Line line = lines.get(i);
            // B bubbles are indented from the left and A bubbles from the right, so the speakers
            // read as alternating bubbles. Speech rules outside the AI section draw every line as
            // A.
            boolean b = (conversationRule || section == Section.AI) && "B".equalsIgnoreCase(line.speaker);
            int bubbleLeft = b ? left + 20 : left + 7;
            int bubbleRight = b ? right - 12 : right - 25;
            // Text of the form @key, longer than the bare @, is previewed as the translation of
            // key; any other text is shown literally.
            Component previewText = line.text.startsWith("@") && line.text.length() > 1
                    ? Component.translatable(line.text.substring(1))
                    : Component.literal(line.text);
            // Wrapped to the bubble width minus padding, but only the first two wrapped lines are
            // drawn, so longer text is cut off in the preview.
            List<FormattedCharSequence> wrapped = font.split(
                    previewText, bubbleRight - bubbleLeft - 12);
            int bubbleHeight = 28;
            graphics.fill(bubbleLeft, lineY, bubbleRight, lineY + bubbleHeight,
                    b ? 0x88514637 : 0x88374551);
            graphics.drawString(font, b ? "B" : "A", bubbleLeft + 5, lineY + 5, 0xFFE9B0);
            if (!wrapped.isEmpty()) {
                graphics.drawString(font, wrapped.get(0), bubbleLeft + 17, lineY + 5, 0xFFE4E7EA);
            }
            if (wrapped.size() > 1) {
                graphics.drawString(font, wrapped.get(1), bubbleLeft + 17, lineY + 15, 0xFFE4E7EA);
            }
        }
        graphics.disableScissor();
        // With no lines, lineY is still the list top, so the empty message sits just below the
        // title.
        if (lines.isEmpty()) {
            graphics.drawCenteredString(font,
                    Component.translatable(section == Section.AI
                            ? "screen.blabby_world.ai.preview_empty"
                            : "screen.blabby_world.preview_empty"),
                    left + previewWidth / 2, lineY + 10, 0xFF7F8790);
        }
        drawPreviewScrollbar(graphics);
    }

    /**
     * Raised 350 units in z so it covers the widgets drawn before it. Rows are clipped to the
     * popup, and when it can scroll, 5 pixels on the right are kept free for the scrollbar. The
     * row under the pointer is highlighted.
     */
    private void drawPopup(GuiGraphics graphics, int mouseX, int mouseY) {
        if (popup == null) {
            return;
        }
        int x = popupX();
        int y = popupY();
        int height = popupHeight();
        int contentRight = x + popup.width - (maxPopupScroll() > 0 ? 5 : 0);
        graphics.pose().pushPose();
        graphics.pose().translate(0.0F, 0.0F, 350.0F);
        graphics.fill(x, y, x + popup.width, y + height, 0xFA202328);
        graphics.fill(x, y, x + popup.width, y + 1, 0xFFFFE9B0);
        graphics.enableScissor(x, y, contentRight, y + height);
        int end = Math.min(popup.options.size(), popupScroll + popupVisibleRows());
        for (int i = popupScroll; i < end; i++) {
            int rowY = y + (i - popupScroll) * 20;
            if (mouseX >= x && mouseX <= contentRight
                    && mouseY >= rowY && mouseY <= rowY + 20) {
                graphics.fill(x + 1, rowY, contentRight - 1, rowY + 20, 0x663B4650);
            }
            graphics.drawString(font,
                    clip(popup.options.get(i).label.getString(), contentRight - x - 10),
                    x + 5, rowY + 6, 0xFFE0E0E0);
        }
        graphics.disableScissor();
        if (maxPopupScroll() > 0) {
            int scrollbarX = x + popup.width - 3;
            graphics.fill(scrollbarX, y, scrollbarX + 1, y + height, 0x447D6846);
            graphics.fill(scrollbarX - 1, popupThumbTop(), scrollbarX + 2,
                    popupThumbTop() + popupThumbHeight(), 0xAA7D6846);
        }
        graphics.pose().popPose();
    }

    /**
     * Keeps the popup at least 4 pixels inside both screen edges, shifting it left when the anchor
     * is near the right edge.
     */
    private int popupX() {
        return Math.max(4, Math.min(popup.x, width - popup.width - 4));
    }

    /**
     * Opens 22 pixels below the anchor's top, just under its 20-pixel button, when it fits above
     * bottom; otherwise it opens above the button, but never above top. Example: anchor y 400, 8
     * rows (160 pixels), bottom 442; 422 + 160 exceeds 442, so the popup opens at 240.
     */
    private int popupY() {
        int height = popupHeight();
        return popup.y + 22 + height <= bottom ? popup.y + 22 : Math.max(top, popup.y - height);
    }

    /**
     * At most 8 rows, fewer if the content area is short, and never more than there are options.
     * For top 39 and bottom 442, (442 - 39 - 8) / 20 = 19, so 8 rows show.
     */
    private int popupVisibleRows() {
        return Math.min(popup.options.size(), Math.max(1, Math.min(8, (bottom - top - 8) / 20)));
    }

    private int popupHeight() {
        return popupVisibleRows() * 20;
    }

    /**
     * For the 16 villager professions with 8 visible rows this is 8.
     */
    private int maxPopupScroll() {
        return Math.max(0, popup.options.size() - popupVisibleRows());
    }

    private int popupScrollbarX() {
        return popupX() + popup.width - 3;
    }

    private boolean popupScrollbarHit(double x, double y) {
        return maxPopupScroll() > 0
                && x >= popupScrollbarX() - 3
                && x <= popupScrollbarX() + 4
                && y >= popupY()
                && y <= popupY() + popupHeight();
    }

    /**
     * Thumb length follows the visible share, with a minimum of 16 pixels: 8 of 16 options in a
     * 160-pixel popup gives 80.
     */
    private int popupThumbHeight() {
        return Math.max(16, popupHeight() * popupVisibleRows() / Math.max(popupVisibleRows(), popup.options.size()));
    }

    /**
     * Maps scroll 0..max linearly onto the free part of the track; the Math.max guard avoids
     * dividing by zero when nothing scrolls.
     */
    private int popupThumbTop() {
        return popupY() + (popupHeight() - popupThumbHeight()) * popupScroll / Math.max(1, maxPopupScroll());
    }

    /**
     * Reverses popupThumbTop: the thumb-top y is turned back into a scroll index by integer
     * division and then clamped. With popup top 200, free track 80 and max scroll 8, a thumb top
     * of 240 gives 40 * 8 / 80 = 4.
     */
    private void dragPopupScroll(int y) {
        popupScroll = clamp((y - popupY()) * maxPopupScroll()
                / Math.max(1, popupHeight() - popupThumbHeight()), 0, maxPopupScroll());
    }

    /**
     * Mirrors the tab geometry in drawTabs: the row comes from dividing by the 26-pixel pitch, and
     * a point in the 5-pixel gap below a tab returns -1.
     */
    private int tabAt(double x, double y) {
        if (x < navX || x > navX + navWidth) {
            return -1;
        }
        int index = ((int) y - (top + 12)) / 26;
        return index >= 0 && index < Section.values().length
                && y <= top + 12 + index * 26 + 21
                ? index
                : -1;
    }

    /**
     * The line viewport starts 23 pixels below top and is at most 168 pixels tall, three 56-pixel
     * rows. It is shortened when needed to leave 30 pixels above bottom for the add button.
     */
    private int lineViewportTop() {
        return top + 23;
    }

    private int lineViewportBottom() {
        return Math.min(bottom - 30, lineViewportTop() + 168);
    }

    /**
     * At least one row, so scrolling still works on very short screens.
     */
    private int visibleLineRows() {
        return Math.max(1, (lineViewportBottom() - lineViewportTop()) / LINE_ROW);
    }

    private int maxLineScroll() {
        return Math.max(0, draft.lines.size() - visibleLineRows());
    }

    private int scrollbarX() {
        return formX + formWidth + 4;
    }

    private boolean scrollbarHit(double x, double y) {
        return maxLineScroll() > 0
                && x >= scrollbarX() - 3
                && x <= scrollbarX() + 5
                && y >= lineViewportTop()
                && y <= lineViewportBottom();
    }

    /**
     * Proportional thumb as in the popup: 3 visible rows out of 5 lines in a 168-pixel track gives
     * 168 * 3 / 5 = 100 pixels.
     */
    private int thumbHeight() {
        int track = lineViewportBottom() - lineViewportTop();
        return Math.max(16, track * visibleLineRows() / Math.max(visibleLineRows(), draft.lines.size()));
    }

    /**
     * With that 100-pixel thumb, max scroll 2 and lineScroll 1, the thumb starts 68 * 1 / 2 = 34
     * pixels below the viewport top.
     */
    private int thumbTop() {
        int track = lineViewportBottom() - lineViewportTop();
        int thumb = thumbHeight();
        return lineViewportTop() + (track - thumb) * lineScroll / Math.max(1, maxLineScroll());
    }

    /**
     * Turns a thumb top back into a row index and rebuilds, because the visible rows are widgets.
     */
    private void dragLineScroll(int y) {
        int track = lineViewportBottom() - lineViewportTop();
        int thumb = thumbHeight();
        lineScroll = clamp((y - lineViewportTop()) * maxLineScroll() / Math.max(1, track - thumb), 0, maxLineScroll());
        rebuildWidgets();
    }

    private void drawLineScrollbar(GuiGraphics graphics) {
        if (maxLineScroll() <= 0) {
            return;
        }
        int x = scrollbarX();
        int y = thumbTop();
        graphics.fill(x, lineViewportTop(), x + 1, lineViewportBottom(), 0x447D6846);
        graphics.fill(x - 1, y, x + 2, y + thumbHeight(), 0xAA7D6846);
    }

    /**
     * When the AI section has results, returns the lines of every pending rule in order; otherwise
     * the draft's lines. Recomputed on every call, so it always matches the current state.
     */
    private List<DialogueRule.Line> previewLines() {
        List<DialogueRule.Line> result = new ArrayList<>();
        if (section == Section.AI && !pendingAiRules.isEmpty()) {
            for (DialogueRule rule : pendingAiRules) {
                addPreviewLines(result, rule.lines);
            }
        } else {
            addPreviewLines(result, draft.lines);
        }
        return result;
    }

    /**
     * Skips null lists, null lines and lines whose text is null or blank, so the preview and its
     * scroll count only lines with visible text.
     */
    private void addPreviewLines(List<DialogueRule.Line> target, List<DialogueRule.Line> lines) {
        if (lines == null) {
            return;
        }
        for (DialogueRule.Line line : lines) {
            if (line != null && line.text != null && !line.text.isBlank()) {
                target.add(line);
            }
        }
    }

    /**
     * The list starts below the preview title and holds exactly three 32-pixel bubbles, shortened
     * if bottom is close.
     */
    private int previewListTop() {
        return top + 38;
    }

    private int previewListBottom() {
        return Math.min(bottom - 8, previewListTop() + 96);
    }

    /**
     * Three bubbles are visible at once, so six lines give a maximum scroll of 3.
     */
    private int maxPreviewScroll() {
        return Math.max(0, previewLines().size() - 3);
    }

    private int previewScrollbarX() {
        return previewX + previewWidth - 5;
    }

    private boolean previewScrollbarHit(double x, double y) {
        return maxPreviewScroll() > 0
                && x >= previewScrollbarX() - 3
                && x <= previewScrollbarX() + 5
                && y >= previewListTop()
                && y <= previewListBottom();
    }

    /**
     * Six lines in the 96-pixel track give 96 * 3 / 6 = 48 pixels.
     */
    private int previewThumbHeight() {
        int track = previewListBottom() - previewListTop();
        int total = previewLines().size();
        return Math.max(16, track * 3 / Math.max(3, total));
    }

    private int previewThumbTop() {
        int track = previewListBottom() - previewListTop();
        int thumb = previewThumbHeight();
        return previewListTop() + (track - thumb) * previewScroll / Math.max(1, maxPreviewScroll());
    }

    /**
     * Unlike the line list, no rebuild is needed, because the preview is drawn directly from
     * previewScroll.
     */
    private void dragPreviewScroll(int y) {
        int track = previewListBottom() - previewListTop();
        int thumb = previewThumbHeight();
        previewScroll = clamp((y - previewListTop()) * maxPreviewScroll() / Math.max(1, track - thumb),
                0, maxPreviewScroll());
    }

    private void drawPreviewScrollbar(GuiGraphics graphics) {
        if (maxPreviewScroll() <= 0) {
            return;
        }
        int x = previewScrollbarX();
        int y = previewThumbTop();
        graphics.fill(x, previewListTop(), x + 1, previewListBottom(), 0x447D6846);
        graphics.fill(x - 1, y, x + 2, y + previewThumbHeight(), 0xAA7D6846);
    }

    /**
     * Translucent fill with a light 1-pixel top edge and a dark 1-pixel bottom edge.
     */
    private void drawPanel(GuiGraphics graphics, int left, int top, int right, int bottom) {
        graphics.fill(left, top, right, bottom, 0x66000000);
        graphics.fill(left, top, right, top + 1, 0x44FFFFFF);
        graphics.fill(left, bottom - 1, right, bottom, 0x33000000);
    }

    /**
     * Keys are the lower-cased enum name under a prefix for each type, so trigger HURT becomes
     * screen.blabby_world.trigger.hurt. The label helpers below follow the same pattern.
     */
    private Component triggerComponent(DialogueRule.Trigger value) {
        return Component.translatable("screen.blabby_world.trigger."
                + value.name().toLowerCase(Locale.ROOT));
    }

    private Component phaseComponent(DialogueRule.Phase value) {
        return Component.translatable("screen.blabby_world.phase." + value.name().toLowerCase(Locale.ROOT));
    }

    private Component timeComponent(DialogueRule.TimeCondition value) {
        return Component.translatable("screen.blabby_world.time." + value.name().toLowerCase(Locale.ROOT));
    }

    private Component weatherComponent(DialogueRule.WeatherCondition value) {
        return Component.translatable("screen.blabby_world.weather."
                + value.name().toLowerCase(Locale.ROOT));
    }

    private Component conversationStateComponent(DialogueRule.ConversationState value) {
        return Component.translatable("screen.blabby_world.conversation_state."
                + value.name().toLowerCase(Locale.ROOT));
    }

    private Component speedComponent(DialogueRule.TextSpeed value) {
        return Component.translatable("screen.blabby_world.speed." + value.name().toLowerCase(Locale.ROOT));
    }

    private Component stateComponent(DialogueRule.EntityState value) {
        return Component.translatable("screen.blabby_world.state." + value.name().toLowerCase(Locale.ROOT));
    }

    /**
     * Only the path of the id is used, so minecraft:librarian maps to
     * screen.blabby_world.profession.librarian. Blank or unparsable values show the any label.
     */
    private Component villagerProfessionComponent(String value) {
        if (value == null || value.isBlank()) {
            return Component.translatable("screen.blabby_world.profession.any");
        }
        ResourceLocation id = ResourceLocation.tryParse(value);
        return Component.translatable("screen.blabby_world.profession."
                + (id == null ? "any" : id.getPath()));
    }

    /**
     * Looks up the saved id among the current job options to find its label; an id not among them
     * is shown as it is.
     */
    private Component mineColoniesJobComponent(String value) {
        if (value == null || value.isBlank()) {
            return Component.translatable("screen.blabby_world.profession.any");
        }
        for (MineColoniesCompat.JobOption option : MineColoniesCompat.jobOptions()) {
            if (value.equals(option.id())) {
                return option.translationKey().isBlank()
                        ? Component.literal(option.id())
                        : Component.translatable(option.translationKey());
            }
        }
        return Component.literal(value);
    }

    private Component wallComponent(DialogueRule.WallMode value) {
        return Component.translatable("screen.blabby_world.wall." + value.name().toLowerCase(Locale.ROOT));
    }

    private Component soundComponent(DialogueRule.SoundMode value) {
        return Component.translatable("screen.blabby_world.sound." + value.name().toLowerCase(Locale.ROOT));
    }

    /**
     * WORK is offered only when MineColoniesCompat reports the mod as installed and the speaker is
     * minecolonies:citizen. This decides both the AI trigger grid and the line trigger choices.
     */
    private boolean supportsWorkTrigger() {
        return MineColoniesCompat.isInstalled()
                && "minecolonies:citizen".equals(draft.speaker);
    }

    /**
     * Resolves an entity id to its registered display name. containsKey is checked first, so an
     * unknown or unparsable id is shown as the raw id, and null as an empty string.
     */
    private String entityName(String id) {
        ResourceLocation location = ResourceLocation.tryParse(id == null ? "" : id);
        EntityType<?> type = location == null || !BuiltInRegistries.ENTITY_TYPE.containsKey(location)
                ? null : BuiltInRegistries.ENTITY_TYPE.get(location);
        return type == null ? id == null ? "" : id : type.getDescription().getString();
    }

    /**
     * Fits text into width pixels. Short enough text is returned as it is; otherwise it is cut to
     * leave room for an ellipsis, keeping at least 1 pixel for the text.
     */
    private String clip(String value, int width) {
        if (font.width(value) <= width) {
            return value;
        }
        return font.plainSubstrByWidth(value, Math.max(1,
                width - font.width("..."))) + "...";
    }

    /**
     * Trims, parses and clamps; unparsable text returns the fallback unchanged.
     */
    private int parseInt(String value, int fallback, int min, int max) {
        try {
            return clamp(Integer.parseInt(value.trim()), min, max);
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * Whole numbers drop the decimal part, so 3.0 shows as 3 while 2.5 stays 2.5.
     */
    private String formatNumber(double value) {
        return value == Math.rint(value)
                ? Long.toString(Math.round(value))
                : Double.toString(value);
    }

    private int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private double clampDouble(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Flashes the first active, visible button under the pointer, in widget order; disabled
     * buttons, such as the state placeholders, flash nothing.
     */
    private void captureButtonFeedback(double mouseX, double mouseY) {
        for (GuiEventListener child : children()) {
            if (child instanceof Button button
                    && button.active
                    && button.visible
                    && button.isMouseOver(mouseX, mouseY)) {
                clickFeedback.start(button.getX(), button.getY(),
                        button.getWidth(), button.getHeight());
                return;
            }
        }
    }

    /**
     * Cancel and Escape return to the parent without calling the saver, so the draft is discarded.
     */
    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }

    /**
     * A popup entry: its label, and the action that writes the chosen value into the draft or the
     * AI settings.
     */
    private record Option(Component label, Runnable action) {}

    /**
     * Popup anchor: the choice button's x, y and width, plus the options built when it was
     * clicked.
     */
    private record Popup(int x, int y, int width, List<Option> options) {}

    /**
     * Label key and the y of its input row, used to line the label up with its field.
     */
    private record FieldLabel(String key, int y) {}
}
