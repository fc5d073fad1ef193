/*
 * Builds a settings panel for the trail module: on/off and trail-type buttons, a two-column grid
 * of widgets for the settings that apply to the current type, page arrows when the grid overflows,
 * and clear, reset and done buttons. Every click changes the module directly and then calls
 * rebuildWidgets, so init runs again and every label shows current values. The page index and
 * status message survive rebuilds, while colour labels are recreated by init. Closing saves the
 * config first and only leaves the screen once the save succeeds.
 */
package dev.trails.mc26_1;

import dev.trails.mc26_1.setting.BooleanSetting;
import dev.trails.mc26_1.setting.ColorSetting;
import dev.trails.mc26_1.setting.EnumSetting;
import dev.trails.mc26_1.setting.NumberSetting;
import dev.trails.mc26_1.setting.Setting;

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
     * Labels for colour fields, drawn in extractRenderState rather than added as widgets.
     */
    private final List<ColorLabel> colorLabels = new ArrayList<>();
    /**
     * Zero-based index of the shown settings page; init clamps it when the visible list shrinks.
     */
    private int page;
    /**
     * Error text from a failed save; while empty, the render shows the default hint instead.
     */
    private String status = "";

    public TrailsScreen(TrailsModule trails, TrailConfig config) {
        super(Component.literal("Trails"));
        this.trails = trails;
        this.config = config;
    }

    @Override
    protected void init() {
        // Releases held keys so bindings pressed when the screen opened do not stay down while it
        // is shown.
        KeyMapping.releaseAll();
        // init runs again on every rebuildWidgets, so old labels must be dropped before addSetting
        // adds new ones.
        colorLabels.clear();
        // The panel is at most 440 wide with at least 10 spare on each side; e.g. a width of 480
        // gives panelWidth 440, left 20 and halfWidth (440 - 8) / 2 = 216 per column.
        int panelWidth = Math.min(440, this.width - 20);
        int left = (this.width - panelWidth) / 2;
        int gutter = 8;
        int halfWidth = (panelWidth - gutter) / 2;

        this.button("Trails: " + (trails.enabled() ? "On" : "Off"), left, 30, halfWidth, () -> {
            trails.setEnabled(!trails.enabled());
            rebuildWidgets();
        });
        // A new trail type changes which settings are visible, so the trail is cleared and the
        // view returns to the first page.
        this.button("Type: " + trails.mode.displayValue(), left + halfWidth + gutter, 30, halfWidth, () -> {
            trails.mode.cycle(1);
            trails.clearTrail();
            page = 0;
            rebuildWidgets();
        });

        List<Setting<?>> visible = visibleSettings();
        // Rows are 26 apart from y 62, with 140 reserved for header and footer; e.g. height 200
        // gives (200 - 140) / 26 = 2 rows, 4 settings per page, and ceil(11 / 4) = 3 pages for the
        // 11 particle settings. Math.max keeps one row on very short screens.
        int rowsPerPage = Math.max(1, (this.height - 140) / 26);
        int settingsPerPage = rowsPerPage * 2;
        int pageCount = (visible.size() + settingsPerPage - 1) / settingsPerPage;
        // visibleSettings returns at least three entries, so pageCount is at least 1 and this
        // clamp cannot give a negative page.
        page = Math.min(page, pageCount - 1);
        int startIndex = page * settingsPerPage;
        int endIndex = Math.min(visible.size(), startIndex + settingsPerPage);

        for (int index = startIndex; index < endIndex; index++) {
            int position = index - startIndex;
            int column = position % 2;
            int row = position / 2;
            int x = left + column * (halfWidth + gutter);
            int y = 62 + row * 26;
            addSetting(visible.get(index), x, y, halfWidth);
        }

        int navigationY = this.height - 70;
        if (pageCount > 1) {
            Button previous = this.button("<", left, navigationY, 35, () -> {
                page--;
                rebuildWidgets();
            });
            // The arrows only appear with more than one page and are disabled on the first and
            // last page, keeping page in range.
            previous.active = page > 0;
            Button next = this.button(">", left + panelWidth - 35, navigationY, 35, () -> {
                page++;
                rebuildWidgets();
            });
            next.active = page + 1 < pageCount;
        }

        // Three buttons share the row with 4 between them; Done takes the remaining width so the
        // row ends at the panel edge, e.g. panelWidth 440 gives 144, 144 and 144.
        int actionWidth = (panelWidth - gutter) / 3;
        this.button("Clear trail", left, this.height - 28, actionWidth, trails::clearTrail);
        this.button("Reset defaults", left + actionWidth + 4, this.height - 28, actionWidth, () -> {
            trails.resetSettings();
            page = 0;
            rebuildWidgets();
        });
        this.button("Done", left + 2 * (actionWidth + 4), this.height - 28,
                panelWidth - 2 * (actionWidth + 4), this::onClose);
    }

    /**
     * In particle mode the second slot holds the particle style and render distance moves to the
     * end of the list; the other types show render distance there.
     */
    private List<Setting<?>> visibleSettings() {
        List<Setting<?>> result = new ArrayList<>(List.of(trails.lifetimeMode,
                trails.mode.get() == TrailsModule.TrailMode.PARTICLE ? trails.particleStyle : trails.renderDistance,
                trails.rainbow));
        switch (trails.mode.get()) {
            case PARTICLE -> result.addAll(List.of(trails.color, trails.opacity, trails.glow, trails.particleSize,
                    trails.density, trails.particleLifetime, trails.particleFade, trails.renderDistance));
            case CAT_PAWS -> result.addAll(List.of(trails.pawColor, trails.pawSize, trails.pawOpacity,
                    trails.stepSpacing, trails.footSeparation, trails.pawFadeDuration));
            case LINE, RIBBON -> result.addAll(List.of(trails.color, trails.opacity, trails.glow, trails.fadeDuration,
                    trails.lineWidth, trails.pointSpacing, trails.smoothing));
            // Any other trail type shows only the three common settings.
            default -> {
            }
        }
        return result;
    }

    /**
     * Chooses a widget by runtime type: buttons for booleans and enums, a slider for numbers, a
     * label plus hex field for colours; any other setting type gets no widget.
     */
    private void addSetting(Setting<?> setting, int x, int y, int width) {
        if (setting instanceof BooleanSetting boolSetting) {
            this.button(boolSetting.name() + ": " + (boolSetting.get() ? "On" : "Off"), x, y, width, () -> {
                boolSetting.toggle();
                rebuildWidgets();
            });
        } else if (setting instanceof EnumSetting<?> enumSetting) {
            this.button(enumSetting.name() + ": " + enumSetting.displayValue(), x, y, width, () -> {
                enumSetting.cycle(1);
                rebuildWidgets();
            });
        } else if (setting instanceof NumberSetting numberSetting) {
            this.addRenderableWidget(new NumberSlider(x, y, width, numberSetting));
        } else if (setting instanceof ColorSetting colorSetting) {
            // The label takes a third of the column, at most 65, and the field fills the rest; the
            // label text sits 6 below the row top.
            int labelWidth = Math.min(65, width / 3);
            this.colorLabels.add(new ColorLabel(colorSetting.name(), x, y + 6));

            EditBox field = new EditBox(this.font, x + labelWidth, y, width - labelWidth, 20,
                    Component.literal(colorSetting.name()));
            // Nine characters fit a leading '#' plus eight hex digits.
            field.setMaxLength(9);
            field.setValue(String.format(Locale.ROOT, "#%08X", colorSetting.argb()));
            field.setTooltip(Tooltip.create(Component.literal(
                    "Hex colour: #RRGGBB or #AARRGGBB (alpha, red, green, blue)")));
            // Runs on each edit: text is applied only when it is exactly six or eight hex digits
            // after an optional '#'; otherwise the setting keeps its last value and the text turns
            // red.
            field.setResponder(value -> {
                String hex = value.startsWith("#") ? value.substring(1) : value;
                if (hex.matches("[0-9a-fA-F]{6}|[0-9a-fA-F]{8}")) {
                    // parseUnsignedLong accepts eight-digit values above Integer.MAX_VALUE such as
                    // FF000000, and the int cast keeps their 32 bits.
                    long parsed = Long.parseUnsignedLong(hex, 16);
                    // Six digits get full alpha: #FF8800 becomes 0xFFFF8800.
                    colorSetting.set((int) (hex.length() == 6 ? 0xFF000000L | parsed : parsed));
                    field.setTextColor(0xFFFFFFFF);
                } else {
                    field.setTextColor(0xFFFF7777);
                }
            });
            this.addRenderableWidget(field);
        }
    }

    private Button button(String text, int x, int y, int width, Runnable action) {
        return this.addRenderableWidget(Button.builder(Component.literal(text), ignored -> action.run())
                .bounds(x, y, width, 20).build());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(0, 0, this.width, this.height, 0xCC101018);
        graphics.centeredText(this.font, this.title, this.width / 2, 12, 0xFFFFFFFF);
        for (ColorLabel label : colorLabels) {
            graphics.text(this.font, label.text(), label.x(), label.y(), 0xFFFFFFFF, false);
        }
        // Same formula as init, so the page indicator matches the current layout.
        int rowsPerPage = Math.max(1, (this.height - 140) / 26);
        int settingsPerPage = rowsPerPage * 2;
        int pageCount = (visibleSettings().size() + settingsPerPage - 1) / settingsPerPage;
        graphics.centeredText(this.font, "Page " + (page + 1) + " / " + pageCount, this.width / 2,
                this.height - 64, 0xFFCCCCCC);
        // A non-empty status replaces the hint and is drawn in red.
        graphics.centeredText(this.font, status.isEmpty() ? "Changes apply immediately. Colours use hex values." : status,
                this.width / 2, this.height - 42, status.isEmpty() ? 0xFFAAAAAA : 0xFFFF7777);
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void onClose() {
        // On a failed save the screen stays open with an error, so changes are not lost without
        // notice.
        if (config.save()) {
            Platform.setScreen(this.minecraft, null);
        } else {
            status = "Could not save settings. Check the game log and try again.";
        }
    }

    @Override
    public void removed() {
        // Saves again when the screen is removed by any route; the result is not checked here.
        config.save();
        super.removed();
    }

    @Override
    public boolean isPauseScreen() {
        // Keeps the game running while the panel is open, so changes show on the live trail.
        return false;
    }

    private record ColorLabel(String text, int x, int y) {}

    /**
     * Slider bound to a number setting through its normalized 0 to 1 value, the range the slider's
     * value field uses.
     */
    private static final class NumberSlider extends AbstractSliderButton {
        private final NumberSetting setting;

        private NumberSlider(int x, int y, int width, NumberSetting setting) {
            super(x, y, width, 20, Component.empty(), setting.normalized());
            this.setting = setting;
            // The superclass was given an empty message, so the label is set once here.
            this.updateMessage();
        }

        @Override
        protected void updateMessage() {
            // Locale.ROOT keeps a '.' decimal separator whatever the system locale, so 0.25 never
            // shows as 0,25.
            this.setMessage(Component.literal(setting.name() + ": " + String.format(Locale.ROOT, "%.2f", setting.get())));
        }

        @Override
        protected void applyValue() {
            // Maps the slider position back through the setting's own range.
            setting.setNormalized(value);
        }
    }
}
