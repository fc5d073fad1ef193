// Stand-in for Minecraft's KeyMapping (no game here): a named key that counts presses.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.Identifier;

/** Every mapping constructed is known to {@link #click}, as the game's key handler knows them all. */
public class KeyMapping {
    public record Category(Identifier id) {}

    private static final List<KeyMapping> ALL = new ArrayList<>();

    private final String name;
    private final InputConstants.Type type;
    private final int code;
    private final Category category;
    private int clickCount;
    private boolean down;

    public KeyMapping(String name, InputConstants.Type type, int code, Category category) {
        this.name = name;
        this.type = type;
        this.code = code;
        this.category = category;
        ALL.add(this);
    }

    /** One press of key {@code code} of input type {@code type}: each matching mapping counts a click. Returns how many matched. */
    public static int click(InputConstants.Type type, int code) {
        int matched = 0;
        for (KeyMapping mapping : ALL) {
            if (mapping.type == type && mapping.code == code) {
                mapping.clickCount++;
                matched++;
            }
        }
        return matched;
    }

    /** Marks every mapping as not held. */
    public static void releaseAll() {
        for (KeyMapping mapping : ALL) {
            mapping.down = false;
        }
    }

    /** Takes one counted press, if there is one. */
    public boolean consumeClick() {
        if (clickCount == 0) {
            return false;
        }
        clickCount--;
        return true;
    }

    public boolean isDown() {
        return down;
    }

    public void setDown(boolean down) {
        this.down = down;
    }

    public String getName() {
        return name;
    }

    public InputConstants.Type getType() {
        return type;
    }

    public int getCode() {
        return code;
    }

    public Category getCategory() {
        return category;
    }
}
