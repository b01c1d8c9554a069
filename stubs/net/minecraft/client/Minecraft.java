// Stand-in for Minecraft 1.21.1's net.minecraft.client.Minecraft (not the game): the client holding screen, level, player, font, clipboard and key mappings; setScreen runs a screen's init as the game does.
// Work handed to the client thread (tell) runs at the end of tick() and at the start of renderFrame(), as the game runs it each frame.
// The host plays the player and the game loop through the stand-in-only members: tick(), renderFrame(), keyDown/keyUp/pressKey, type, mousePressed/mouseMoved/mouseReleased/click/scroll, registerKeyMappings.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderBuffers;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    public Screen screen;
    public ClientLevel level;
    public LocalPlayer player;
    public final Font font = new Font();
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    public final Options options = new Options();
    private final Window window = new Window(1280, 720);
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final Camera camera = new Camera();
    private double mouseX;
    private double mouseY;
    private int activeButton = -1;
    private int frames;
    private final java.util.Queue<Runnable> pendingRunnables = new java.util.concurrent.ConcurrentLinkedQueue<>();

    private Minecraft() { }

    public static Minecraft getInstance() { return INSTANCE; }

    public Window getWindow() { return window; }
    public RenderBuffers renderBuffers() { return renderBuffers; }

    /** Closes the old screen (removed()), then opens the new one: added(), key mappings released, init at the GUI size. */
    public void setScreen(Screen screen) {
        if (this.screen != null) this.screen.removed();
        this.screen = screen;
        if (screen != null) {
            screen.added();
            KeyMapping.releaseAll();
            screen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    /** After the window size or GUI scale changed: the open screen is laid out again at the new GUI size. */
    public void resizeDisplay() {
        if (screen != null) screen.resize(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }

    /** Stand-in only: the GUI width in scaled units (640 by default). */
    public int guiWidth() { return window.getGuiScaledWidth(); }

    /** Stand-in only: the GUI height in scaled units (360 by default). */
    public int guiHeight() { return window.getGuiScaledHeight(); }

    /** One client tick: ClientTickEvent.Pre on NeoForge.EVENT_BUS, the open screen's tick(), ClientTickEvent.Post, then the work told to the client. */
    public void tick() {
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        if (screen != null) screen.tick();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        runAllTasks();
    }

    /** Queues work for the client thread (received payloads); it runs at the end of the next tick() or the start of the next frame. */
    public void tell(Runnable task) { pendingRunnables.add(task); }

    private void runAllTasks() {
        // Only what arrived before this point: an answer to what these tasks send comes later, as a round trip takes time.
        for (int n = pendingRunnables.size(); n > 0; n--) pendingRunnables.poll().run();
    }

    /** Stand-in only: renderFrame(1.0F). */
    public GuiGraphics renderFrame() { return renderFrame(1.0F); }

    /**
     * Stand-in only: one frame. Runs the work told to the client, clears font.drawn(); with a level and player, posts RenderLevelStageEvent for every stage
     * (AFTER_TRANSLUCENT_BLOCKS among them) with a fresh PoseStack, a camera at the player's eyes and the partial tick;
     * then renders the open screen at the mouse position. Returns the frame's GuiGraphics (its texts() and boxes()).
     */
    public GuiGraphics renderFrame(float partialTick) {
        runAllTasks();
        font.clearDrawn();
        DeltaTracker delta = new DeltaTracker.DefaultValue(partialTick);
        if (level != null && player != null) {
            camera.setup(player, partialTick);
            Matrix4f modelView = new Matrix4f().rotation(new Quaternionf(camera.rotation()).conjugate());
            Matrix4f projection = new Matrix4f().setPerspective((float) Math.toRadians(70.0), window.getWidth() / (float) window.getHeight(), 0.05F, 1024.0F);
            for (RenderLevelStageEvent.Stage stage : RenderLevelStageEvent.Stage.IN_ORDER) {
                NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, new PoseStack(), modelView, projection, frames, delta, camera));
            }
        }
        GuiGraphics graphics = new GuiGraphics(this, renderBuffers.bufferSource());
        if (screen != null) screen.renderWithTooltip(graphics, (int) mouseX, (int) mouseY, partialTick);
        graphics.flush();
        frames++;
        return graphics;
    }

    /** Stand-in only: posts RegisterKeyMappingsEvent on the given mod bus, so the mod's mappings land in options.keyMappings. */
    public void registerKeyMappings(IEventBus modBus) { modBus.post(new RegisterKeyMappingsEvent(options)); }

    /** Stand-in only: presses and releases a key (GLFW key code). */
    public void pressKey(int keyCode) { pressKey(keyCode, 0); }

    /** Stand-in only: presses and releases a key with modifiers (InputConstants.MOD_SHIFT / MOD_CONTROL). */
    public void pressKey(int keyCode, int modifiers) {
        keyDown(keyCode, modifiers);
        keyUp(keyCode, modifiers);
    }

    /** Stand-in only: a key goes down. An open screen gets keyPressed; with no screen, the key's mappings are held and clicked. */
    public void keyDown(int keyCode, int modifiers) {
        InputConstants.Key key = InputConstants.getKey(keyCode, 0);
        if (screen != null) {
            screen.keyPressed(keyCode, 0, modifiers);
        } else {
            KeyMapping.set(key, true);
            KeyMapping.click(key);
        }
    }

    /** Stand-in only: a key comes up: its mappings are released and an open screen gets keyReleased. */
    public void keyUp(int keyCode, int modifiers) {
        KeyMapping.set(InputConstants.getKey(keyCode, 0), false);
        if (screen != null) screen.keyReleased(keyCode, 0, modifiers);
    }

    /** Stand-in only: types the text into the open screen, one charTyped per character. */
    public void type(String text) {
        for (char c : text.toCharArray()) {
            if (screen != null) screen.charTyped(c, 0);
        }
    }

    /** Stand-in only: moves the mouse (GUI units); while a button is held the open screen also gets mouseDragged. */
    public void mouseMoved(double x, double y) {
        double dx = x - mouseX;
        double dy = y - mouseY;
        mouseX = x;
        mouseY = y;
        if (screen == null) return;
        screen.mouseMoved(x, y);
        if (activeButton != -1) screen.mouseDragged(x, y, activeButton, dx, dy);
    }

    /** Stand-in only: moves the mouse there and presses a button (0 left, 1 right, 2 middle). */
    public void mousePressed(double x, double y, int button) {
        moveTo(x, y);
        activeButton = button;
        if (screen != null) screen.mouseClicked(x, y, button);
    }

    /** Stand-in only: moves the mouse there and releases a button. */
    public void mouseReleased(double x, double y, int button) {
        moveTo(x, y);
        if (activeButton == button) activeButton = -1;
        if (screen != null) screen.mouseReleased(x, y, button);
    }

    /** Stand-in only: a left click (press and release) at the position. */
    public void click(double x, double y) {
        mousePressed(x, y, 0);
        mouseReleased(x, y, 0);
    }

    /** Stand-in only: turns the wheel over the position; positive scrollY is away from the user (up). */
    public void scroll(double x, double y, double scrollY) {
        moveTo(x, y);
        if (screen != null) screen.mouseScrolled(x, y, 0.0, scrollY);
    }

    /** Stand-in only: where the mouse is, in GUI units. */
    public double mouseX() { return mouseX; }
    public double mouseY() { return mouseY; }

    private void moveTo(double x, double y) {
        if (x != mouseX || y != mouseY) mouseMoved(x, y);
    }
}
