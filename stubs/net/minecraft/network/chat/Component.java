// Stand-in for Minecraft's Component (no game here): plain text only.
package net.minecraft.network.chat;

public final class Component {
    private static final Component EMPTY = new Component("");

    private final String text;

    private Component(String text) {
        this.text = text;
    }

    public static Component literal(String text) {
        return new Component(text);
    }

    public static Component empty() {
        return EMPTY;
    }

    public String getString() {
        return text;
    }

    @Override
    public boolean equals(Object other) {
        // Equal by text alone, while the game's components also compare style and siblings.
        return other instanceof Component c && c.text.equals(text);
    }

    @Override
    public int hashCode() {
        return text.hashCode();
    }

    @Override
    public String toString() {
        return text;
    }
}
