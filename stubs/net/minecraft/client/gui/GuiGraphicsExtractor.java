// Stand-in for Minecraft's GuiGraphicsExtractor (no GL here): records what is drawn instead of drawing it.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.network.chat.Component;

/** Every call is kept, in order, in {@link #fills()} and {@link #texts()}. */
public class GuiGraphicsExtractor {
    /** A filled rectangle from (x1, y1) to (x2, y2), ARGB colour. */
    public record Fill(int x1, int y1, int x2, int y2, int color) {}

    /** A line of text at (x, y) (its centre when {@code centered}), ARGB colour. */
    public record Text(String text, int x, int y, int color, boolean centered, boolean shadow) {}

    private final List<Fill> fills = new ArrayList<>();
    private final List<Text> texts = new ArrayList<>();

    public void fill(int x1, int y1, int x2, int y2, int color) {
        fills.add(new Fill(x1, y1, x2, y2, color));
    }

    public void centeredText(Font font, Component text, int x, int y, int color) {
        centeredText(font, text.getString(), x, y, color);
    }

    public void centeredText(Font font, String text, int x, int y, int color) {
        texts.add(new Text(text, x, y, color, true, true));
    }

    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        texts.add(new Text(text, x, y, color, false, shadow));
    }

    public List<Fill> fills() {
        return Collections.unmodifiableList(fills);
    }

    public List<Text> texts() {
        return Collections.unmodifiableList(texts);
    }
}
