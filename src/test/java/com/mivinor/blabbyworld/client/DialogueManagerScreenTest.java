/*
 * Drives the rules manager through the client as a player would, with key presses, clicks, holds,
 * drags, typing and the wheel, and checks both what the frame draws and what the server writes to
 * the rules file. rows() and selectedRows() rebuild the list from drawn text and boxes at fixed
 * positions, while rowY, clickRow and filter aim clicks at the same positions, so they must change
 * together. Where holds and double clicks matter a test drives Util.timeSource from now, and
 * restore() puts the clock and the built-in setting back after each test.
 */
package com.mivinor.blabbyworld.client;

import static com.mivinor.blabbyworld.GameHarness.OWNER;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mivinor.blabbyworld.BlabbyConfig;
import com.mivinor.blabbyworld.GameHarness;
import com.mivinor.blabbyworld.network.SaveRulesPacket;
import com.mojang.authlib.GameProfile;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.LongSupplier;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** The rules manager driven as a player drives it: B, clicks, typing, the wheel; rows read off the drawn frame. */
class DialogueManagerScreenTest {
    private static final Minecraft MC = Minecraft.getInstance();
    /**
     * Rules a and b share the zombie speaker and show as one row of three lines; c is a meet rule
     * with a listener; d is switched off.
     */
    private static final String RULES = """
            [{"id":"a","trigger":"IDLE","speaker":"minecraft:zombie","lines":[{"text":"Braains"},{"text":"Ouch","trigger":"HURT"}]},
             {"id":"b","trigger":"IDLE","speaker":"minecraft:zombie","lines":[{"text":"Uuurgh"}]},
             {"id":"c","trigger":"MEET","speaker":"minecraft:villager","listener":"minecraft:iron_golem","lines":[{"text":"Hi golem"},{"speaker":"B","text":"..."}]},
             {"id":"d","enabled":false,"trigger":"HURT","speaker":"minecraft:cat","lines":[{"text":"Meow"}]}]""";
    /**
     * The rows RULES draws, in order; Mixed is the zombie row whose lines carry IDLE and HURT.
     */
    private static final List<String> ALL_ROWS = List.of(
            "Zombie / Mixed  |  3 lines / Braains",
            "Villager  <->  Iron Golem / Meet  |  2 lines / Hi golem",
            "Cat / Hurt  |  1 lines / Meow");
    /**
     * The real clock and built-in setting, kept for restore().
     */
    private final LongSupplier clock = Util.timeSource;
    private final boolean defaults = BlabbyConfig.DEFAULT_DIALOGUES.get();
    /**
     * Nanoseconds for the driven clock; clickRow moves it one second on, so separate row clicks
     * are never taken as a double click.
     */
    private long now = 1_000_000_000_000L;

    @AfterEach
    void restore() {
        Util.timeSource = clock;
        BlabbyConfig.DEFAULT_DIALOGUES.set(defaults);
    }

    /** Stores the rules and opens the manager with the editor key. */
    private static void open(String rules) throws Exception {
        GameHarness.reset(rules);
        MC.pressKey(GLFW.GLFW_KEY_B);
        // One tick is needed before the manager is the open screen.
        GameHarness.tick(1);
        assertInstanceOf(DialogueManagerScreen.class, MC.screen);
    }

    private static List<String> rows() {
        List<Font.Drawn> texts = MC.renderFrame().texts();
        List<String> rows = new ArrayList<>();
        for (Font.Drawn title : texts) {
            // A row title is drawn at x 26 and y 69 + 38 per row, row 2 at 145. Its meta text sits
            // on the same y right of x 300 and its preview 14 below at x 26; a missing part reads
            // as empty.
            if (title.x() != 26 || (title.y() - 69) % 38 != 0) continue;
            String meta = texts.stream().filter(t -> t.y() == title.y() && t.x() > 300).map(Font.Drawn::text).findFirst().orElse("");
            String preview = texts.stream().filter(t -> t.y() == title.y() + 14 && t.x() == 26).map(Font.Drawn::text).findFirst().orElse("");
            rows.add(title.text() + " / " + meta + " / " + preview);
        }
        return rows;
    }

    private static TreeSet<Integer> selectedRows() {
        TreeSet<Integer> rows = new TreeSet<>();
        // Any box in this one colour counts as a selected row; its top at 63 + 38 per row maps
        // back to the row, 139 giving row 2.
        for (GuiGraphics.Box box : MC.renderFrame().boxes()) if (box.color() == 0xB8426178) rows.add((int) (box.y0() - 63) / 38);
        return rows;
    }

    private static boolean drawn(String text) {
        return MC.renderFrame().texts().stream().anyMatch(t -> t.text().equals(text));
    }

    private static void press(String label) {
        for (GuiEventListener child : MC.screen.children()) {
            if (child instanceof Button b && b.getMessage().getString().equals(label)) {
                MC.click(b.getX() + b.getWidth() / 2.0, b.getY() + b.getHeight() / 2.0);
                return;
            }
        }
        throw new AssertionError("no button " + label);
    }

    /**
     * Middle of a row: row 1 gives 63 + 38 + 15 = 116.
     */
    private static double rowY(int row) {
        return 63 + 38 * row + 15;
    }

    private void clickRow(int row) {
        now += 1_000_000_000L;
        MC.click(100, rowY(row));
    }

    private static void filter(int option) {
        // Opens the filter menu, then clicks the middle of an entry, each 18 high from y 59:
        // option 2 lands at 59 + 36 + 9 = 104.
        MC.click(20, 45);
        MC.click(20, 59 + 18 * option + 9);
    }

    private static JsonArray stored() throws Exception {
        return JsonParser.parseString(Files.readString(GameHarness.RULES)).getAsJsonArray();
    }

    private static JsonObject storedRule(String id) throws Exception {
        for (JsonElement rule : stored()) if (rule.getAsJsonObject().get("id").getAsString().equals(id)) return rule.getAsJsonObject();
        // null when no stored rule has the id, as after a delete.
        return null;
    }

    /** n dialogue rules r0..r(n-1), each with the one line "line i". */
    private static String meetRules(int n) {
        StringBuilder rules = new StringBuilder("[");
        for (int i = 0; i < n; i++) rules.append(i == 0 ? "" : ",").append("{\"id\":\"r").append(i).append("\",\"trigger\":\"MEET\",\"lines\":[{\"text\":\"line ").append(i).append("\"}]}");
        return rules.append(']').toString();
    }

    /** The first line shown on each row. */
    private static List<String> previews() {
        // The text after the last separator, which is the row's first line.
        return rows().stream().map(r -> r.substring(r.lastIndexOf(" / ") + 3)).toList();
    }

    private static List<String> ids() throws Exception {
        return stored().asList().stream().map(r -> r.getAsJsonObject().get("id").getAsString()).toList();
    }

    /**
     * The owner's key press opens the list. With the guest connected, the same key opens nothing
     * and the guest's save is refused with one message, the file keeping its four rules; at
     * permission level 2 the key opens the manager. finally removes the guest and connects the
     * owner again so later tests act as the owner.
     */
    @Test
    void editorKeyOpensTheManagerWithTheServerRulesForEditorsOnly() throws Exception {
        open(RULES);
        assertEquals(ALL_ROWS, rows());

        MC.setScreen(null);
        ServerPlayer guest = new ServerPlayer(OWNER.getServer(), GameHarness.level(), new GameProfile(UUID.randomUUID(), "Guest"));
        GameHarness.level().addNewPlayer(guest);
        NetworkRegistry.connect(guest);
        try {
            MC.pressKey(GLFW.GLFW_KEY_B);
            GameHarness.tick(2);
            assertNull(MC.screen);
            // A save from someone who may not edit is refused, and they are told so.
            PacketDistributor.sendToServer(new SaveRulesPacket("[]"));
            GameHarness.tick(1);
            assertEquals(4, stored().size());
            assertEquals(List.of(Component.translatable("screen.blabby_world.permission_denied").getString()),
                    guest.getSystemMessages().stream().map(Component::getString).toList());
            guest.setPermissionLevel(2);
            MC.pressKey(GLFW.GLFW_KEY_B);
            GameHarness.tick(1);
            assertInstanceOf(DialogueManagerScreen.class, MC.screen);
        } finally {
            guest.remove(Entity.RemovalReason.DISCARDED);
            NetworkRegistry.connect(OWNER);
        }
    }

    /**
     * Filter entries 1 to 4 keep the enabled rows, the disabled row, the two non-meet rows and the
     * meet row; entry 0 shows all again. Search finds line text whatever its case, MEOW finding
     * the cat's Meow.
     */
    @Test
    void filterMenuAndSearchAgreeWithTheRowsDrawn() throws Exception {
        open(RULES);
        filter(1);
        assertEquals(List.of(ALL_ROWS.get(0), ALL_ROWS.get(1)), rows());
        filter(2);
        assertEquals(List.of(ALL_ROWS.get(2)), rows());
        filter(3);
        assertEquals(List.of(ALL_ROWS.get(0), ALL_ROWS.get(2)), rows());
        filter(4);
        assertEquals(List.of(ALL_ROWS.get(1)), rows());
        filter(0);
        MC.click(200, 45);
        MC.type("MEOW");
        assertEquals(List.of(ALL_ROWS.get(2)), rows());
        // The row drawn is the row a click picks: switching it on reaches the server.
        clickRow(0);
        press("On/Off");
        assertTrue(storedRule("d").get("enabled").getAsBoolean());
        MC.click(200, 45);
        MC.type("zz");
        assertTrue(drawn("No rules match."));
        // An empty rule set draws its own message, unlike a search that matches nothing.
        open("[]");
        assertTrue(drawn("No rules yet. Press Create to add one."));
    }

    @Test
    void wheelScrollsTheListOneRowPerNotchWithinItsEnds() throws Exception {
        open(meetRules(9));
        assertEquals(List.of("line 0", "line 1", "line 2", "line 3", "line 4", "line 5"), previews());
        MC.scroll(100, rowY(2), -1);
        MC.scroll(100, rowY(2), -1);
        assertEquals(List.of("line 2", "line 3", "line 4", "line 5", "line 6", "line 7"), previews());
        for (int i = 0; i < 3; i++) MC.scroll(100, rowY(2), -1);
        assertEquals("line 8", previews().get(5));
        MC.scroll(100, rowY(2), 1);
        assertEquals("line 2", previews().get(0));
    }

    /**
     * A click replaces the selection; a press held 400 ms adds its row, and dragging to another
     * row adds that too. A second click 100 ms after a click on the same row opens that rule, here
     * c with Hi golem.
     */
    @Test
    void clickSelectsOneHoldAndDragAddRowsDoubleClickOpensTheEditor() throws Exception {
        Util.timeSource = () -> now;
        open(RULES);
        clickRow(1);
        clickRow(0);
        assertEquals(Set.of(0), selectedRows());
        MC.mousePressed(100, rowY(1), 0);
        now += 400_000_000L;
        // The hold is only seen on a tick after the clock has moved.
        MC.tick();
        assertEquals(Set.of(0, 1), selectedRows());
        MC.mouseMoved(100, rowY(2));
        MC.mouseReleased(100, rowY(2), 0);
        assertEquals(Set.of(0, 1, 2), selectedRows());
        clickRow(1);
        assertEquals(Set.of(1), selectedRows());
        now += 100_000_000L;
        MC.click(100, rowY(1));
        assertInstanceOf(DialogueRuleEditorScreen.class, MC.screen);
        assertTrue(drawn("Hi golem"));
    }

    /**
     * After Create, the click at that point picks the entry that gives a villager idle rule. Save
     * returns to the list, where the new row follows the other three, and the file gains a fourth
     * rule with a custom_ id.
     */
    @Test
    void createdSpeechRuleIsSavedFromItsEditorAndReachesTheServer() throws Exception {
        open(RULES);
        press("Create");
        MC.click(110, 335 - 42 + 10);
        assertInstanceOf(DialogueRuleEditorScreen.class, MC.screen);
        press("Save");
        assertInstanceOf(DialogueManagerScreen.class, MC.screen);
        assertEquals("Villager / Idle  |  1 lines / (no lines)", rows().get(3));
        assertTrue(drawn("Saved"));
        JsonObject created = stored().get(3).getAsJsonObject();
        assertTrue(created.get("id").getAsString().startsWith("custom_"));
        assertEquals("IDLE", created.get("trigger").getAsString());
    }

    /**
     * Each change is checked both in the stored file and in the drawn rows after a few ticks.
     */
    @Test
    void deleteDuplicateAndToggleReachTheServerAndComeBack() throws Exception {
        Util.timeSource = () -> now;
        open(RULES);
        // The zombie row holds the rules a and b merged: deleting it removes both.
        clickRow(0);
        press("Delete");
        GameHarness.tick(2);
        assertTrue(drawn("Saved"));
        assertEquals(List.of("c", "d"), ids());
        assertEquals(List.of(ALL_ROWS.get(1), ALL_ROWS.get(2)), rows());

        clickRow(0);
        press("Duplicate");
        GameHarness.tick(1);
        assertEquals(List.of(ALL_ROWS.get(1), ALL_ROWS.get(1), ALL_ROWS.get(2)), rows());
        // The copy is stored right after its original, with a new custom_ id and the same lines.
        String copy = ids().get(1);
        assertTrue(copy.startsWith("custom_"));
        assertEquals(storedRule("c").get("lines"), storedRule(copy).get("lines"));

        // The copy stays selected; a hold on the original adds it, and one toggle switches both off.
        MC.mousePressed(100, rowY(0), 0);
        now += 400_000_000L;
        MC.mouseReleased(100, rowY(0), 0);
        press("On/Off");
        GameHarness.tick(1);
        assertTrue(drawn("Saved"));
        // d was off already, so all three entries read false.
        assertEquals(List.of(false, false, false), stored().asList().stream().map(r -> r.getAsJsonObject().get("enabled").getAsBoolean()).toList());

        // A toggle made while another change is on its way, then a delete: both reach the server.
        clickRow(0);
        press("On/Off");
        clickRow(1);
        press("On/Off");
        clickRow(2);
        press("Delete");
        // Rows are c, the copy and d: c and the copy are switched on and d deleted, leaving two
        // rules, both on.
        GameHarness.tick(3);
        assertTrue(drawn("Saved"));
        assertEquals(List.of(true, true), stored().asList().stream().map(r -> r.getAsJsonObject().get("enabled").getAsBoolean()).toList());
    }

    /**
     * Built-ins are turned on after reset, which turns them off, and before the key opens the
     * manager. The built-in villager row reads its translated line; with the search keeping it the
     * only row it is switched off and then deleted, and the file keeps it as a disabled entry.
     */
    @Test
    void builtinRowReadsTranslatedAndDeletingItOnceOffStillSucceeds() throws Exception {
        GameHarness.reset(RULES);
        BlabbyConfig.DEFAULT_DIALOGUES.set(true);
        MC.pressKey(GLFW.GLFW_KEY_B);
        GameHarness.tick(1);
        String builtin = "Villager / Idle  |  3 lines / Hrmm... fine day for trading.";
        assertEquals(builtin, rows().get(3));
        MC.click(200, 45);
        MC.type("fine day");
        assertEquals(List.of(builtin), rows());
        clickRow(0);
        press("On/Off");
        GameHarness.tick(2);
        press("Delete");
        GameHarness.tick(2);
        assertTrue(drawn("Saved"));
        assertEquals(List.of(), rows());
        assertFalse(storedRule("builtin_villager_idle").get("enabled").getAsBoolean());
    }

    /**
     * The rule is switched on with its lines left as they are; after the screen closes, 40 ticks
     * and 400 ms of real time pass before the frame whose bubbles include the cat's line.
     */
    @Test
    void switchingOnARuleWhoseLinesAreOffMakesItsMobSpeak() throws Exception {
        open("[{\"id\":\"cat_off\",\"trigger\":\"IDLE\",\"speaker\":\"minecraft:cat\",\"enabled\":false,\"lines\":[{\"text\":\"Mrrp\"}]}]");
        GameHarness.spawn(EntityType.CAT, 2, 0);
        clickRow(0);
        press("On/Off");
        MC.setScreen(null);
        GameHarness.tick(40);
        Thread.sleep(400);
        MC.renderFrame();
        assertTrue(MC.font.drawn().stream().anyMatch(bubble -> bubble.text().equals("Mrrp")));
    }

    @Test
    void refusedSaveShowsItsStatusAndTheQueuedRequestThenGoesOut() throws Exception {
        open(meetRules(3));
        // While conversations.json is a folder the server cannot write, so it refuses the save.
        Files.delete(GameHarness.RULES);
        Files.createDirectory(GameHarness.RULES);
        clickRow(0);
        press("Duplicate");
        // After the duplicate, its copy sits at row 1, so row 2 is r1.
        clickRow(2);
        press("Delete");
        GameHarness.tick(1);
        assertTrue(drawn("Save failed"));
        // The delete of r1 stayed queued; the next change starts a request and it goes out with it.
        Files.delete(GameHarness.RULES);
        clickRow(0);
        press("Delete");
        GameHarness.tick(2);
        assertTrue(drawn("Saved"));
        // r0 and r1 are both gone, leaving r2 and the copy.
        assertEquals(2, stored().size());
        assertNull(storedRule("r0"));
        assertNull(storedRule("r1"));
    }
}
