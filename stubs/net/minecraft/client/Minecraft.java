// Stand-in for Minecraft's Minecraft client singleton (no game here): only the members the mod calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.level.Level;

/**
 * The game: level, player, open screen, pause flag and an 854 x 480 window. {@link #reset()} makes a
 * fresh game in the state the launcher starts in.
 */
public class Minecraft {
    public static final int GUI_WIDTH = 427;
    public static final int GUI_HEIGHT = 240;

    private static Minecraft instance = new Minecraft();

    public ClientLevel level;
    public LocalPlayer player;
    public Screen screen;
    public final Gui gui = new Gui(this);
    public final Font font = new Font();
    private final Window window = new Window(854, 480);
    private boolean paused;

    public static Minecraft getInstance() {
        return instance;
    }

    /**
     * Replaces the instance with a fresh game: an overworld level (flat ground, surface y = 64), the
     * player standing at 0.5, 64, 0.5 with yaw and pitch 0, no screen, not paused. Set {@code level}
     * or {@code player} to null for "not in a world".
     */
    public static Minecraft reset() {
        Minecraft game = new Minecraft();
        game.level = new ClientLevel(Level.OVERWORLD);
        game.player = new LocalPlayer();
        game.player.setPos(0.5, 64.0, 0.5);
        instance = game;
        return game;
    }

    /** Calls {@code removed()} on the open screen, then opens {@code screen} (if any) at GUI size 427 x 240. */
    public void setScreen(Screen screen) {
        if (this.screen != null) {
            this.screen.removed();
        }
        this.screen = screen;
        // Null only closes the screen here; the game opens its title or death screen instead in
        // some states.
        if (screen != null) {
            screen.init(this, GUI_WIDTH, GUI_HEIGHT);
        }
    }

    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public Window getWindow() {
        return window;
    }
}
