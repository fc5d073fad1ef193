/*
 * Builds a paged settings screen for the trails module in which every button, slider and hex field
 * writes straight into the module's settings as it is used. Which settings appear depends on the
 * current trail type. Any change that alters labels or the set of controls calls rebuildWidgets,
 * which runs init again and lays out the current page. The draw pass repeats init's page
 * arithmetic for its page counter. Settings are saved through the config on Done and again
 * whenever the screen is removed.
 */
package dev.trails.mc26_3;

import dev.trails.mc26_3.setting.BooleanSetting;
import dev.trails.mc26_3.setting.ColorSetting;
import dev.trails.mc26_3.setting.EnumSetting;
import dev.trails.mc26_3.setting.NumberSetting;
import dev.trails.mc26_3.setting.Setting;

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

/** Immediate-apply GUI; every widget mutates the module directly. */
public final class TrailsScreen extends Screen {
   /**
    * Module whose settings the widgets read and change in place.
    */
   private final TrailsModule trails;
   private final TrailConfig config;
   /**
    * Text drawn beside each colour field, filled during layout and drawn on every frame.
    */
   private final List<ColorLabel> colorLabels = new ArrayList<>();

   /**
    * Zero-based page index. It survives rebuilds, and init clamps it to the last page.
    */
   private int page;
   /**
    * Message shown in the footer. While empty, a default hint is shown instead.
    */
   private String status = "";

   public TrailsScreen(TrailsModule trails, TrailConfig config) {
      super(Component.literal("Trails"));
      this.trails = trails;
      this.config = config;
   }

   @Override
   protected void init() {
      // Releases held keys so that no key stays pressed while the screen is open.
      KeyMapping.releaseAll();
      // Cleared so that rebuilds do not pile up labels from earlier layouts.
      colorLabels.clear();
      int panelWidth = Math.min(440, this.width - 20);
      int left = (this.width - panelWidth) / 2;
      // Two columns with an 8-pixel gap. For a 440-pixel panel each column is 216 pixels wide.
      int half = (panelWidth - 8) / 2;
      button("Trails: " + (trails.enabled() ? "On" : "Off"), left, 30, half,
              () -> { trails.setEnabled(!trails.enabled()); rebuildWidgets(); });
      button("Type: " + trails.mode.displayValue(), left + half + 8, 30, half, () -> {
         trails.mode.cycle(1);
         // A new type draws a different trail, so the old one is cleared and paging starts again
         // at the first page.
         trails.clearTrail();
         page = 0;
         rebuildWidgets();
      });

      List<Setting<?>> settings = visibleSettings();
      // One 26-pixel row per step after the fixed header and footer space. For a height of 300
      // this gives 6 rows, so 12 settings fit on a page.
      int rows = Math.max(1, (height - 140) / 26);
      int perPage = rows * 2;
      // Ceiling division. The visible list always holds at least three settings, so there is
      // always at least one page.
      int pages = (settings.size() + perPage - 1) / perPage;
      // Keeps the page in range after a type change or resize leaves fewer pages.
      page = Math.min(page, pages - 1);
      for (int i = page * perPage; i < Math.min(settings.size(), (page + 1) * perPage); i++) {
         int offset = i - page * perPage;
         // An even offset goes in the left column and an odd one in the right. Offset 5 lands in
         // the right column on row 2, at y = 62 + 52.
         addSetting(settings.get(i), left + (offset % 2) * (half + 8), 62 + (offset / 2) * 26, half);
      }

      int navY = height - 70;
      if (pages > 1) {
         Button previous = button("<", left, navY, 35, () -> { page--; rebuildWidgets(); });
         // Disabled buttons stop page from leaving the range 0 to pages - 1.
         previous.active = page > 0;
         Button next = button(">", left + panelWidth - 35, navY, 35, () -> { page++; rebuildWidgets(); });
         next.active = page + 1 < pages;
      }

      int footer = (panelWidth - 8) / 3;
      button("Clear trail", left, height - 28, footer, trails::clearTrail);
      button("Reset defaults", left + footer + 4, height - 28, footer, () -> {
         trails.resetSettings();
         page = 0;
         rebuildWidgets();
      });
      // Takes the remaining width so the three footer buttons fill the panel exactly.
      button("Done", left + 2 * (footer + 4), height - 28, panelWidth - 2 * (footer + 4), this::onClose);
   }

   /** Every currently applicable setting, including active renderer, color, and common controls. */
   private List<Setting<?>> visibleSettings() {
      // Puts the common settings first. Particle mode shows its style in the second slot and moves
      // render distance into its own group.
      List<Setting<?>> result = new ArrayList<>(List.of(
              trails.lifetimeMode,
              trails.mode.get() == TrailsModule.TrailMode.PARTICLE ? trails.particleStyle : trails.renderDistance,
              trails.rainbow));
      switch (trails.mode.get()) {
         case LINE, RIBBON -> result.addAll(List.of(trails.color, trails.opacity, trails.glow,
                 trails.fadeDuration, trails.lineWidth, trails.pointSpacing, trails.smoothing));
         case PARTICLE -> result.addAll(List.of(trails.color, trails.opacity, trails.glow,
                 trails.particleSize, trails.density, trails.particleLifetime, trails.particleFade,
                 trails.renderDistance));
         case CAT_PAWS -> result.addAll(List.of(trails.pawColor, trails.pawSize, trails.pawOpacity,
                 trails.stepSpacing, trails.footSeparation, trails.pawFadeDuration));
      }
      return result;
   }

   private record ColorLabel(String text, int x, int y) {}

   /**
    * Picks a widget by setting kind. Booleans and enums rebuild after a click so that their label
    * shows the new value.
    */
   private void addSetting(Setting<?> setting, int x, int y, int width) {
      if (setting instanceof BooleanSetting option) {
         button(option.name() + ": " + (option.get() ? "On" : "Off"), x, y, width, () -> {
            option.toggle();
            rebuildWidgets();
         });
      } else if (setting instanceof EnumSetting<?> option) {
         button(option.name() + ": " + option.displayValue(), x, y, width, () -> {
            option.cycle(1);
            rebuildWidgets();
         });
      } else if (setting instanceof NumberSetting option) {
         addRenderableWidget(new NumberSlider(x, y, width, option));
      } else if (setting instanceof ColorSetting option) {
         // The label takes at most a third of the cell and at most 65 pixels. The hex box fills
         // the rest.
         int labelWidth = Math.min(65, width / 3);
         colorLabels.add(new ColorLabel(option.name(), x, y + 6));
         EditBox hex = new EditBox(this.font, x + labelWidth, y, width - labelWidth, 20,
                 Component.literal(option.name()));
         // Nine characters is the longest accepted form, '#' followed by 8 hex digits.
         hex.setMaxLength(9);
         hex.setValue(String.format(Locale.ROOT, "#%08X", option.argb()));
         hex.setTooltip(Tooltip.create(Component.literal(
                 "Hex colour: #RRGGBB or #AARRGGBB (alpha, red, green, blue)")));
         hex.setResponder(text -> {
            String digits = text.startsWith("#") ? text.substring(1) : text;
            // Runs on each edit. Text that is neither 6 nor 8 hex digits turns red and leaves the
            // colour as it was.
            if (digits.matches("[0-9a-fA-F]{6}|[0-9a-fA-F]{8}")) {
               long value = Long.parseUnsignedLong(digits, 16);
               // Six digits count as fully opaque, so "#FF8800" becomes 0xFFFF8800. Eight digits
               // are parsed as unsigned so that alpha values from 0x80 up fit before the narrowing
               // cast.
               option.set((int) (digits.length() == 6 ? (value | 0xFF000000L) : value));
               hex.setTextColor(0xFFFFFFFF);
            } else {
               hex.setTextColor(0xFFFF7777);
            }
         });
         addRenderableWidget(hex);
      }
   }

   private Button button(String message, int x, int y, int width, Runnable action) {
      return addRenderableWidget(Button.builder(Component.literal(message), button -> action.run())
              .bounds(x, y, width, 20).build());
   }

   @Override
   public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
      // The backdrop is filled before super draws the widgets, so the widgets appear on top of it.
      graphics.fill(0, 0, this.width, this.height, 0xCC101018);
      graphics.centeredText(this.font, this.title, this.width / 2, 12, 0xFFFFFFFF);
      for (ColorLabel label : colorLabels) {
         graphics.text(this.font, label.text(), label.x(), label.y(), 0xFFFFFFFF, false);
      }
      int rows = Math.max(1, (height - 140) / 26);
      // Same page count as in init, recomputed on each frame from the current settings.
      int pages = (visibleSettings().size() + rows * 2 - 1) / (rows * 2);
      graphics.centeredText(this.font, "Page " + (page + 1) + " / " + pages, this.width / 2,
              this.height - 64, 0xFFCCCCCC);
      graphics.centeredText(this.font, status.isEmpty()
              ? "Changes apply immediately. Colours use hex values." : status,
              this.width / 2, this.height - 42, status.isEmpty() ? 0xFFAAAAAA : 0xFFFF7777);
      super.extractRenderState(graphics, mouseX, mouseY, delta);
   }

   @Override
   public void onClose() {
      // The screen closes only after a successful save. A failed save keeps it open and shows the
      // error in the footer.
      if (config.save()) {
         Platform.setScreen(this.minecraft, null);
      } else {
         status = "Could not save settings. Check the game log and try again.";
      }
   }

   @Override
   public void removed() {
      // Saves on every removal, including when another screen replaces this one.
      config.save();
      super.removed();
   }

   @Override
   public boolean isPauseScreen() {
      // The game keeps running, so changes show on the live trail.
      return false;
   }

   /**
    * Slider whose position is the setting's normalized value. Moving it writes that value back.
    */
   private static final class NumberSlider extends AbstractSliderButton {
      private final NumberSetting setting;

      private NumberSlider(int x, int y, int width, NumberSetting setting) {
         super(x, y, width, 20, Component.empty(), setting.normalized());
         this.setting = setting;
         // Sets the label once the setting field is assigned, so the text shows the current value.
         updateMessage();
      }

      @Override
      protected void updateMessage() {
         // Shows the setting's real value, not the slider fraction, with two decimals.
         setMessage(Component.literal(setting.name() + ": " + String.format(Locale.ROOT, "%.2f", setting.get())));
      }

      @Override
      protected void applyValue() {
         setting.setNormalized(value);
      }
   }

}
