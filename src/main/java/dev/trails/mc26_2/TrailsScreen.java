/*
 * Builds a paged settings menu for the trail module. init lays out a header row for the on/off
 * switch and trail type, then a two-column page of widgets chosen by visibleSettings for the
 * current type, then page arrows and a bottom row for clearing, resetting and closing. Each button
 * action changes a setting and calls rebuildWidgets, which reruns init, so labels show current
 * values while page is kept across rebuilds. Sliders and hex fields write straight into their
 * settings. Saving happens on close and again when the screen is removed; a failed close-save
 * keeps the menu open with a red status line.
 */
package dev.trails.mc26_2;

import dev.trails.mc26_2.setting.BooleanSetting;
import dev.trails.mc26_2.setting.ColorSetting;
import dev.trails.mc26_2.setting.EnumSetting;
import dev.trails.mc26_2.setting.NumberSetting;
import dev.trails.mc26_2.setting.Setting;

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

/** Paged controls for the trail settings menu. */
public final class TrailsScreen extends Screen {
  /**
   * Text and position of a colour field's label, drawn by extractRenderState because the label is
   * not a widget.
   */
  private record ColorLabel(String text, int x, int y) {}

  /**
   * Slider over a NumberSetting's normalized 0..1 range; dragging writes straight into the setting
   * through setNormalized, and the caption shows the real value.
   */
  private static final class NumberSlider extends AbstractSliderButton {
    private final NumberSetting setting;

    private NumberSlider(int x, int y, int width, NumberSetting setting) {
      super(x, y, width, 20, Component.empty(), setting.normalized());
      this.setting = setting;
      // The caption needs the setting, which is only assigned after the superclass constructor has
      // run, so it is set here.
      updateMessage();
    }

    @Override protected void updateMessage() {
      // Locale.ROOT keeps a dot as the decimal separator; e.g. a value of 1.5 shows as "Name:
      // 1.50".
      setMessage(Component.literal(setting.name() + ": "
          + String.format(Locale.ROOT, "%.2f", setting.get())));
    }

    @Override protected void applyValue() { setting.setNormalized(value); }
  }

  private final TrailsModule trails;
  private final TrailConfig config;
  private final List<ColorLabel> colorLabels = new ArrayList<>();
  /**
   * Zero-based page index; it survives rebuilds and is clamped in init when fewer pages remain.
   */
  private int page;
  /**
   * Empty means the default hint is shown; it is set only when saving fails.
   */
  private String status = "";

  public TrailsScreen(TrailsModule trails, TrailConfig config) {
    super(Component.literal("Trails"));
    this.trails = trails;
    this.config = config;
  }

  @Override protected void init() {
    // Clears the pressed state of every key mapping, so keys held when the menu opened do not stay
    // down.
    KeyMapping.releaseAll();
    // init reruns on every rebuild, so old labels must go before new ones are added.
    colorLabels.clear();
    // The panel is at most 440 wide with a 10-pixel margin, and half is one column with an 8-pixel
    // gap; e.g. width 300 gives panelWidth 280, x 10 and half 136.
    int panelWidth = Math.min(440, width - 20);
    int x = (width - panelWidth) / 2;
    int half = (panelWidth - 8) / 2;
    button("Trails: " + (trails.enabled() ? "On" : "Off"), x, 30, half,
        () -> { trails.setEnabled(!trails.enabled()); rebuildWidgets(); });
    // Changing type clears the drawn trail and returns to page 0, because the list of visible
    // settings differs per type.
    button("Type: " + trails.mode.displayValue(), x + half + 8, 30, half,
        () -> { trails.mode.cycle(1); trails.clearTrail(); page = 0; rebuildWidgets(); });

    List<Setting<?>> options = visibleSettings();
    // Rows fit between the first row at y 62 and the navigation area, 26 pixels each and never
    // fewer than one; e.g. height 400 gives 10 rows and 20 settings per page.
    int rows = Math.max(1, (height - 140) / 26);
    int pageSize = rows * 2;
    // Ceiling division; visibleSettings always returns at least three entries, so pageCount is at
    // least 1 and the clamp below never yields a negative page.
    int pageCount = (options.size() + pageSize - 1) / pageSize;
    page = Math.min(page, pageCount - 1);
    for (int i = page * pageSize; i < Math.min(options.size(), (page + 1) * pageSize); i++) {
      int offset = i - page * pageSize;
      // Even offsets go to the left column and odd ones to the right, two per row.
      addSetting(options.get(i), x + (offset % 2) * (half + 8), 62 + (offset / 2) * 26, half);
    }

    int navY = height - 70;
    if (pageCount > 1) {
      Button previous = button("<", x, navY, 35, () -> { --page; rebuildWidgets(); });
      previous.active = page > 0;
      Button next = button(">", x + panelWidth - 35, navY, 35,
          () -> { ++page; rebuildWidgets(); });
      next.active = page + 1 < pageCount;
    }
    // The bottom row splits into thirds with 4-pixel gaps, and Done takes the remaining width to
    // absorb rounding; e.g. panelWidth 441 gives third 144 and Done 145.
    int third = (panelWidth - 8) / 3;
    // Clearing the trail changes no label, so no rebuild is needed.
    button("Clear trail", x, height - 28, third, trails::clearTrail);
    button("Reset defaults", x + third + 4, height - 28, third,
        () -> { trails.resetSettings(); page = 0; rebuildWidgets(); });
    button("Done", x + 2 * (third + 4), height - 28, panelWidth - 2 * (third + 4), this::onClose);
  }

  private List<Setting<?>> visibleSettings() {
    // The second slot depends on type: particle style for PARTICLE, otherwise render distance,
    // which PARTICLE instead lists last.
    List<Setting<?>> result = new ArrayList<>(List.of(
        trails.lifetimeMode,
        trails.mode.get() == TrailsModule.TrailMode.PARTICLE
            ? trails.particleStyle : trails.renderDistance,
        trails.rainbow));
    switch (trails.mode.get()) {
      case LINE, RIBBON -> result.addAll(List.of(trails.color, trails.opacity, trails.glow,
          trails.fadeDuration, trails.lineWidth, trails.pointSpacing, trails.smoothing));
      case PARTICLE -> result.addAll(List.of(trails.color, trails.opacity, trails.glow,
          trails.particleSize, trails.density, trails.particleLifetime,
          trails.particleFade, trails.renderDistance));
      case CAT_PAWS -> result.addAll(List.of(trails.pawColor, trails.pawSize,
          trails.pawOpacity, trails.stepSpacing, trails.footSeparation, trails.pawFadeDuration));
    }
    return result;
  }

  private void addSetting(Setting<?> setting, int x, int y, int width) {
    // The order of checks picks the widget kind; a setting of any other type gets no widget.
    if (setting instanceof BooleanSetting option) {
      button(option.name() + ": " + (option.get() ? "On" : "Off"), x, y, width,
          () -> { option.toggle(); rebuildWidgets(); });
    } else if (setting instanceof EnumSetting<?> enumOption) {
      button(enumOption.name() + ": " + enumOption.displayValue(), x, y, width,
          () -> { enumOption.cycle(1); rebuildWidgets(); });
    } else if (setting instanceof NumberSetting numberOption) {
      addRenderableWidget(new NumberSlider(x, y, width, numberOption));
    } else if (setting instanceof ColorSetting colorOption) {
      // The label column is a third of the width, capped at 65 pixels; the label sits 6 pixels
      // down to line up with the 20-pixel box.
      int labelWidth = Math.min(65, width / 3);
      colorLabels.add(new ColorLabel(colorOption.name(), x, y + 6));
      EditBox field = new EditBox(font, x + labelWidth, y, width - labelWidth, 20,
          Component.literal(colorOption.name()));
      // Nine characters fit a hash and eight hex digits.
      field.setMaxLength(9);
      // Filled before the responder is attached, so setting the initial text does not write back
      // into the setting.
      field.setValue(String.format(Locale.ROOT, "#%08X", colorOption.argb()));
      field.setTooltip(Tooltip.create(Component.literal(
          "Hex colour: #RRGGBB or #AARRGGBB (alpha, red, green, blue)")));
      field.setResponder(value -> {
        String hex = value.startsWith("#") ? value.substring(1) : value;
        // Accepts six or eight hex digits with an optional leading hash; six digits get opaque
        // alpha, so #FF8800 stores 0xFFFF8800.
        if (hex.matches("[0-9a-fA-F]{6}|[0-9a-fA-F]{8}")) {
          // Parsed as an unsigned long because eight digits can exceed int range; the cast keeps
          // the low 32 bits.
          long parsed = Long.parseUnsignedLong(hex, 16);
          colorOption.set((int) (hex.length() == 6 ? parsed | 0xFF000000L : parsed));
          field.setTextColor(0xFFFFFFFF);
        } else {
          // Invalid text turns red and leaves the setting unchanged.
          field.setTextColor(0xFFFF7777);
        }
      });
      addRenderableWidget(field);
    }
  }

  /**
   * Every button is 20 pixels tall; the widget is returned so callers can set active.
   */
  private Button button(String text, int x, int y, int width, Runnable action) {
    return addRenderableWidget(Button.builder(Component.literal(text),
        button -> action.run()).bounds(x, y, width, 20).build());
  }

  @Override public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY,
      float delta) {
    graphics.fill(0, 0, width, height, 0xCC101018);
    graphics.centeredText(font, title, width / 2, 12, 0xFFFFFFFF);
    for (ColorLabel label : colorLabels) {
      graphics.text(font, label.text(), label.x(), label.y(), 0xFFFFFFFF, false);
    }
    // Same page-size formula as init, recomputed here because only page is stored.
    int pageSize = Math.max(1, (height - 140) / 26) * 2;
    int pages = (visibleSettings().size() + pageSize - 1) / pageSize;
    graphics.centeredText(font, "Page " + (page + 1) + " / " + pages, width / 2, height - 64,
        0xFFCCCCCC);
    graphics.centeredText(font, status.isEmpty()
            ? "Changes apply immediately. Colours use hex values." : status,
        width / 2, height - 42, status.isEmpty() ? 0xFFAAAAAA : 0xFFFF7777);
    // The superclass draws the widgets after the background, labels and text.
    super.extractRenderState(graphics, mouseX, mouseY, delta);
  }

  @Override public void onClose() {
    // The menu closes only after a successful save; on failure the status line turns red and the
    // screen stays open.
    if (config.save()) {
      Platform.setScreen(minecraft, null);
    } else {
      status = "Could not save settings. Check the game log and try again.";
    }
  }

  /**
   * Saves on any removal, including replacement by another screen; the result is not checked here.
   */
  @Override public void removed() { config.save(); super.removed(); }
  @Override public boolean isPauseScreen() { return false; }
}
