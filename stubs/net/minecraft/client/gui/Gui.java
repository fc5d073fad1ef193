// Stand-in for Minecraft's Gui (no game here): the screen accessors newer versions use.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

/** Shares its screen with {@link Minecraft#screen} / {@link Minecraft#setScreen}. */
public class Gui {
    private final Minecraft minecraft;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Screen screen() {
        return minecraft.screen;
    }

    public void setScreen(Screen screen) {
        minecraft.setScreen(screen);
    }
}
