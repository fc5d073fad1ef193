// Stand-in for Minecraft's AbstractSliderButton (no game here): a 0..1 slider.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public abstract class AbstractSliderButton extends AbstractWidget {
    protected double value;

    protected AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.value = value;
    }

    protected abstract void updateMessage();

    protected abstract void applyValue();

    public double getValue() {
        return value;
    }

    /** Moves the slider: clamps to 0..1, calls applyValue if the value changed, then updateMessage. */
    public void setValue(double value) {
        double clamped = Math.max(0.0, Math.min(1.0, value));
        if (clamped != this.value) {
            this.value = clamped;
            applyValue();
        }
        updateMessage();
    }
}
