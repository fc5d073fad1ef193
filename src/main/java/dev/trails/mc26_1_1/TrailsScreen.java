/*
 * Builds the trail settings screen. Two header buttons switch the trail on or off and pick its
 * type. The type decides which settings appear, and those settings are laid out two per row over
 * as many pages as the screen height allows. Each toggle, cycle, page change or reset edits the
 * module and then calls rebuildWidgets, which runs init again so labels and layout match the new
 * state. Sliders and hex fields write into their settings as they change, and closing saves
 * through the config.
 */
package dev.trails.mc26_1_1;

import dev.trails.mc26_1_1.setting.BooleanSetting;
import dev.trails.mc26_1_1.setting.ColorSetting;
import dev.trails.mc26_1_1.setting.EnumSetting;
import dev.trails.mc26_1_1.setting.NumberSetting;
import dev.trails.mc26_1_1.setting.Setting;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class TrailsScreen extends Screen {
    private final TrailsModule trails;
    private final TrailConfig config;
    /**
     * Text drawn beside each colour field by extractRenderState; init clears it first so a rebuild
     * never draws stale labels.
     */
    private final List<ColorLabel> colorLabels = new ArrayList<>();
    /**
     * Current page index, kept across rebuilds and pulled back into range by init when the list
     * gets shorter.
     */
    private int page;
    /**
     * Message shown in place of the hint line; only onClose sets it, after a failed save.
     */
    private String status = "";

    public TrailsScreen(TrailsModule trails, TrailConfig config) {
        super(Component.literal("Trails"));
        this.trails = trails;
        this.config = config;
    }

    @Override
    protected void init() {
        // Release held keys so movement does not stay pressed while the screen is open.
        KeyMapping.releaseAll();
        colorLabels.clear();
        // The panel is at most 440 wide and centred, with two columns split by an 8-pixel gap. A
        // 320-wide screen gives panelWidth 300 and x 10, with columns 146 wide at x 10 and 164.
        int panelWidth = Math.min(440, width - 20);
        int x = (width - panelWidth) / 2;
        int half = (panelWidth - 8) / 2;

        button("Trails: " + (trails.enabled() ? "On" : "Off"), x, 30, half, () -> {
            trails.setEnabled(!trails.enabled());
            rebuildWidgets();
        });
        button("Type: " + trails.mode.displayValue(), x + half + 8, 30, half, () -> {
            // Changing the type swaps the settings list, so the old trail is cleared and paging
            // restarts at the first page.
            trails.mode.cycle(1);
            trails.clearTrail();
            page = 0;
            rebuildWidgets();
        });

        List<Setting<?>> options = visibleSettings();
        // Rows of 26 pixels fit between the header and the navigation area, with at least one row.
        // Height 240 gives 3 rows and 6 settings a page, so the 11 particle settings make (11 + 5)
        // / 6 = 2 pages.
        int rows = Math.max(1, (height - 140) / 26);
        int pageSize = rows * 2;
        int pageCount = (options.size() + pageSize - 1) / pageSize;
        page = Math.min(page, pageCount - 1);
        int start = page * pageSize;
        int end = Math.min(options.size(), start + pageSize);

        // Settings fill the left column and then the right, row by row: offset 3 lands in column
        // 1, row 1.
        for (int i = start; i < end; i++) {
            int offset = i - start;
            int column = offset % 2;
            int row = offset / 2;
            addSetting(options.get(i), x + column * (half + 8), 62 + row * 26, half);
        }

        int navY = height - 70;
        if (pageCount > 1) {
            // Arrows appear only when there is more than one page, and each is disabled at its
            // end.
            Button previous = button("<", x, navY, 35, () -> { page--; rebuildWidgets(); });
            previous.active = page > 0;
            Button next = button(">", x + panelWidth - 35, navY, 35, () -> { page++; rebuildWidgets(); });
            next.active = page + 1 < pageCount;
        }

        // The bottom row holds three buttons with 4-pixel gaps; Done takes whatever width remains,
        // so rounding leaves no gap at the right edge.
        int third = (panelWidth - 8) / 3;
        button("Clear trail", x, height - 28, third, trails::clearTrail);
        button("Reset defaults", x + third + 4, height - 28, third, () -> {
            trails.resetSettings();
            page = 0;
            rebuildWidgets();
        });
        button("Done", x + 2 * (third + 4), height - 28, panelWidth - 2 * (third + 4), this::onClose);
    }

    /**
     * Three common settings come first, the second being particleStyle for particle trails and
     * renderDistance otherwise; the rest depend on the trail type. This list order is the
     * on-screen order, so paging follows it.
     */
    private List<Setting<?>> visibleSettings() {
        List<Setting<?>> result = new ArrayList<>(List.of(
            trails.lifetimeMode,
            trails.mode.get() == TrailsModule.TrailMode.PARTICLE ? trails.particleStyle : trails.renderDistance,
            trails.rainbow
        ));
        switch (trails.mode.get()) {
            case CAT_PAWS -> result.addAll(List.of(
                trails.pawColor,
                trails.pawSize,
                trails.pawOpacity,
                trails.stepSpacing,
                trails.footSeparation,
                trails.pawFadeDuration
            ));
            case LINE, RIBBON -> result.addAll(List.of(
                trails.color,
                trails.opacity,
                trails.glow,
                trails.fadeDuration,
                trails.lineWidth,
                trails.pointSpacing,
                trails.smoothing
            ));
            case PARTICLE -> result.addAll(List.of(
                trails.color,
                trails.opacity,
                trails.glow,
                trails.particleSize,
                trails.density,
                trails.particleLifetime,
                trails.particleFade,
                trails.renderDistance
            ));
        }
        return result;
    }

    /**
     * Picks a widget by setting kind; a setting of none of these four kinds gets no widget.
     */
    private void addSetting(Setting<?> setting, int x, int y, int width) {
        if (setting instanceof BooleanSetting booleanOption) {
            button(booleanOption.name() + ": " + (booleanOption.get() ? "On" : "Off"), x, y, width, () -> {
                booleanOption.toggle();
                rebuildWidgets();
            });
        } else if (setting instanceof EnumSetting<?> enumOption) {
            button(enumOption.name() + ": " + enumOption.displayValue(), x, y, width, () -> {
                enumOption.cycle(1);
                rebuildWidgets();
            });
        } else if (setting instanceof NumberSetting numberOption) {
            addRenderableWidget(new NumberSlider(x, y, width, numberOption));
        } else if (setting instanceof ColorSetting colorOption) {
            // The label takes at most 65 pixels or a third of the column, and the field fills the
            // rest.
            int labelWidth = Math.min(65, width / 3);
            colorLabels.add(new ColorLabel(colorOption.name(), x, y + 6));
            EditBox field = new EditBox(
                this.font,
                x + labelWidth,
                y,
                width - labelWidth,
                20,
                Component.literal(colorOption.name())
            );
            // Nine characters fit a leading # and eight hex digits.
            field.setMaxLength(9);
            // Shows the stored colour, alpha included, as eight upper-case hex digits after the #.
            field.setValue(String.format(Locale.ROOT, "#%08X", colorOption.argb()));
            field.setTooltip(Tooltip.create(
                Component.literal("Hex colour: #RRGGBB or #AARRGGBB (alpha, red, green, blue)")
            ));
            // Each edit that parses is applied at once; invalid text only turns red and leaves the
            // setting unchanged.
            field.setResponder(value -> {
                String hex = value.startsWith("#") ? value.substring(1) : value;
                if (hex.matches("[0-9a-fA-F]{6}|[0-9a-fA-F]{8}")) {
                    long parsed = Long.parseUnsignedLong(hex, 16);
                    // Six digits get full alpha, so #FF8800 becomes 0xFFFF8800, while eight digits
                    // keep their own alpha. The int cast keeps the low 32 bits.
                    colorOption.set((int) (hex.length() == 6 ? (parsed | 0xFF000000L) : parsed));
                    field.setTextColor(0xFFFFFFFF);
                } else {
                    field.setTextColor(0xFFFF7777);
                }
            });
            addRenderableWidget(field);
        }
    }

    /**
     * Adds a 20-pixel-high button and returns it so callers can change its active state.
     */
    private Button button(String text, int x, int y, int width, Runnable action) {
        return addRenderableWidget(
            Button.builder(Component.literal(text), b -> action.run()).bounds(x, y, width, 20).build()
        );
    }

    @Override
    public void extractRenderState(
        GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta
    ) {
        graphics.fill(0, 0, width, height, 0xCC101018);
        graphics.centeredText(this.font, title, width / 2, 12, 0xFFFFFFFF);
        for (ColorLabel label : colorLabels) {
            graphics.text(this.font, label.text(), label.x(), label.y(), 0xFFFFFFFF, false);
        }
        // Uses the same page arithmetic as init; the two must stay in step or the counter
        // disagrees with the page shown.
        int rows = Math.max(1, (height - 140) / 26);
        int pageCount = (visibleSettings().size() + rows * 2 - 1) / (rows * 2);
        graphics.centeredText(
            this.font,
            "Page " + (page + 1) + " / " + pageCount,
            width / 2, height - 64,
            0xFFCCCCCC
        );
        graphics.centeredText(
            this.font,
            status.isEmpty() ? "Changes apply immediately. Colours use hex values." : status,
            width / 2, height - 42,
            status.isEmpty() ? 0xFFAAAAAA : 0xFFFF7777
        );
        super.extractRenderState(graphics, mouseX, mouseY, delta);
    }

    @Override
    public void onClose() {
        // The screen closes only after a successful save; otherwise it stays open and the status
        // line reports the failure.
        if (config.save()) {
            Platform.setScreen(minecraft, null);
        } else {
            status = "Could not save settings. Check the game log and try again.";
        }
    }

    @Override
    public void removed() {
        // Saves again whenever the screen is removed, however it was left, and ignores the result.
        config.save();
        super.removed();
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running while the screen is open.
        return false;
    }

    private record ColorLabel(String text, int x, int y) {}

    /**
     * Slider that maps its 0-to-1 position onto a number setting through normalized and
     * setNormalized.
     */
    private static final class NumberSlider extends AbstractSliderButton {
        private final NumberSetting setting;

        private NumberSlider(int x, int y, int width, NumberSetting setting) {
            super(x, y, width, 20, Component.empty(), setting.normalized());
            this.setting = setting;
            // The label can only be built after the field is assigned, because the super
            // constructor runs first.
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            setMessage(Component.literal(setting.name() + ": " + String.format(Locale.ROOT, "%.2f", setting.get())));
        }

        @Override
        protected void applyValue() {
            // Writes the slider position back into the setting on every move.
            setting.setNormalized(this.value);
        }
    }
}
