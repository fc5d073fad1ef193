/*
 * Builds the Trails settings screen: a header row that toggles trails and cycles the trail type, a
 * paged two-column grid of the settings for the current type, and a bottom row to clear the trail,
 * reset defaults or finish. Each widget callback changes a value on the module. Where a label
 * shows that value, the callback calls rebuildWidgets, which runs init again and rebuilds every
 * widget from current values. Only the page index and the colour labels carry layout state between
 * rebuilds. Settings are saved on close and again on removal, and a failed save on close keeps the
 * screen open with an error line.
 */
package dev.trails.mc26_1_2;

import dev.trails.mc26_1_2.setting.BooleanSetting;
import dev.trails.mc26_1_2.setting.ColorSetting;
import dev.trails.mc26_1_2.setting.EnumSetting;
import dev.trails.mc26_1_2.setting.NumberSetting;
import dev.trails.mc26_1_2.setting.Setting;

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
	 * Label text and positions for the colour fields, drawn by extractRenderState. addSetting
	 * fills it, and each init clears it first so rebuilds don't pile up duplicates.
	 */
	private final List<ColorLabel> colorLabels = new ArrayList<>();
	private int page;
	private String status = "";

	public TrailsScreen(TrailsModule trails, TrailConfig config) {
		super(Component.literal("Trails"));
		this.trails = trails;
		this.config = config;
	}

	@Override
	protected void init() {
		// Releases held key mappings so a key held down as the screen opened does not stay pressed
		// behind it.
		KeyMapping.releaseAll();
		colorLabels.clear();
		// The panel is at most 440 wide, with at least 10 pixels free on each side, and half is
		// one of two columns split by an 8-pixel gap. For example, width 480 gives panelWidth 440,
		// x 20 and half 216.
		int panelWidth = Math.min(440, width - 20);
		int x = (width - panelWidth) / 2;
		int half = (panelWidth - 8) / 2;
		button("Trails: " + (trails.enabled() ? "On" : "Off"), x, 30, half, () -> {
			trails.setEnabled(!trails.enabled());
			rebuildWidgets();
		});
		// Changing type clears the existing trail and returns to the first page, because each type
		// shows a different set of settings.
		button("Type: " + trails.mode.displayValue(), x + half + 8, 30, half, () -> {
			trails.mode.cycle(1);
			trails.clearTrail();
			page = 0;
			rebuildWidgets();
		});

		List<Setting<?>> options = visibleSettings();
		// Rows of 26 pixels fit between the grid top and the navigation area, with at least one
		// row. For example, height 300 gives 6 rows and 12 settings per page, so 14 settings take
		// 2 pages by the ceiling division below.
		int rows = Math.max(1, (height - 140) / 26);
		int pageSize = rows * 2;
		int pageCount = (options.size() + pageSize - 1) / pageSize;
		// Pulls back a page index left over from a longer list, for example after a reset or a
		// type change shortens the options.
		page = Math.min(page, pageCount - 1);
		for (int i = page * pageSize; i < Math.min(options.size(), (page + 1) * pageSize); i++) {
			int offset = i - page * pageSize;
			// Settings fill the left column, then the right, before moving down a row. Offset 5
			// lands in the right column of the third row, at y 114.
			addSetting(options.get(i), x + (offset % 2) * (half + 8), 62 + (offset / 2) * 26, half);
		}

		int navY = height - 70;
		if (pageCount > 1) {
			Button previous = button("<", x, navY, 35, () -> {
				page--;
				rebuildWidgets();
			});
			previous.active = page > 0;
			Button next = button(">", x + panelWidth - 35, navY, 35, () -> {
				page++;
				rebuildWidgets();
			});
			next.active = page + 1 < pageCount;
		}

		// Done takes the width left over after two thirds and both gaps, so integer division never
		// leaves the row short. For example, panelWidth 438 gives thirds of 143 and Done 144.
		int third = (panelWidth - 8) / 3;
		button("Clear trail", x, height - 28, third, trails::clearTrail);
		button("Reset defaults", x + third + 4, height - 28, third, () -> {
			trails.resetSettings();
			page = 0;
			rebuildWidgets();
		});
		button("Done", x + third * 2 + 8, height - 28, panelWidth - third * 2 - 8, this::onClose);
	}

	/**
	 * Starts with lifetime mode, then particle style for PARTICLE or render distance otherwise,
	 * then rainbow, followed by the type's own settings. Any other type gets only these three. For
	 * PARTICLE, render distance moves to the end.
	 */
	private List<Setting<?>> visibleSettings() {
		List<Setting<?>> result = new ArrayList<>(List.of(trails.lifetimeMode,
			trails.mode.get() == TrailsModule.TrailMode.PARTICLE ? trails.particleStyle : trails.renderDistance, trails.rainbow));
		switch (trails.mode.get()) {
			case LINE, RIBBON -> result.addAll(List.of(trails.color, trails.opacity, trails.glow, trails.fadeDuration,
				trails.lineWidth, trails.pointSpacing, trails.smoothing));
			case PARTICLE -> result.addAll(List.of(trails.color, trails.opacity, trails.glow, trails.particleSize,
				trails.density, trails.particleLifetime, trails.particleFade, trails.renderDistance));
			case CAT_PAWS -> result.addAll(List.of(trails.pawColor, trails.pawSize, trails.pawOpacity,
				trails.stepSpacing, trails.footSeparation, trails.pawFadeDuration));
			default -> {
			}
		}
		return result;
	}

	/**
	 * Chooses a widget by the setting's runtime type: a toggle button for booleans, a cycling
	 * button for enums, a slider for numbers, and a label plus hex field for colours. Any other
	 * setting adds nothing.
	 */
	private void addSetting(Setting<?> setting, int x, int y, int width) {
		if (setting instanceof BooleanSetting booleanSetting) {
			button(booleanSetting.name() + ": " + (booleanSetting.get() ? "On" : "Off"), x, y, width, () -> {
				booleanSetting.toggle();
				rebuildWidgets();
			});
			return;
		}
		if (setting instanceof EnumSetting<?> enumSetting) {
			button(enumSetting.name() + ": " + enumSetting.displayValue(), x, y, width, () -> {
				enumSetting.cycle(1);
				rebuildWidgets();
			});
			return;
		}
		if (setting instanceof NumberSetting numberSetting) {
			addRenderableWidget(new NumberSlider(x, y, width, numberSetting));
			return;
		}
		if (setting instanceof ColorSetting colorSetting) {
			// The label takes a third of the cell, capped at 65 pixels, and the field takes the
			// rest. The label sits 6 pixels lower to line up with the field's text.
			int labelWidth = Math.min(65, width / 3);
			colorLabels.add(new ColorLabel(colorSetting.name(), x, y + 6));
			EditBox field = new EditBox(font, x + labelWidth, y, width - labelWidth, 20, Component.literal(colorSetting.name()));
			// Nine characters fit a '#' plus eight hex digits.
			field.setMaxLength(9);
			field.setValue(String.format(Locale.ROOT, "#%08X", colorSetting.argb()));
			field.setTooltip(Tooltip.create(Component.literal("Hex colour: #RRGGBB or #AARRGGBB (alpha, red, green, blue)")));
			// The responder is attached after setValue, so filling in the initial text does not
			// fire it. Valid input applies at once, while invalid text turns red and leaves the
			// setting unchanged.
			field.setResponder(value -> {
				String hex = value.startsWith("#") ? value.substring(1) : value;
				if (hex.matches("[0-9a-fA-F]{6}|[0-9a-fA-F]{8}")) {
					// Parsed as an unsigned long because eight digits such as FF3366CC exceed int
					// range, and the cast keeps the low 32 bits. Six digits get full alpha added,
					// so #3366CC is stored as 0xFF3366CC.
					long parsed = Long.parseUnsignedLong(hex, 16);
					colorSetting.set((int) (hex.length() == 6 ? parsed | 0xff_00_00_00L : parsed));
					field.setTextColor(0xffffffff);
				} else {
					field.setTextColor(0xffff7777);
				}
			});
			addRenderableWidget(field);
		}
	}

	private Button button(String text, int x, int y, int width, Runnable action) {
		return addRenderableWidget(Button.builder(Component.literal(text), button -> action.run())
			.bounds(x, y, width, 20).build());
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
		graphics.fill(0, 0, width, height, 0xcc101018);
		graphics.centeredText(font, title, width / 2, 12, 0xffffffff);
		for (ColorLabel label : colorLabels) {
			graphics.text(font, label.text(), label.x(), label.y(), 0xffffffff, false);
		}
		// Uses the same page-size formula as init, and the two must stay in step for the page
		// counter to match the grid.
		int pageSize = Math.max(1, (height - 140) / 26) * 2;
		int pages = (visibleSettings().size() + pageSize - 1) / pageSize;
		graphics.centeredText(font, "Page " + (page + 1) + " / " + pages, width / 2, height - 64, 0xffcccccc);
		// An empty status shows a grey hint, and a save failure message replaces it.
		graphics.centeredText(font, status.isEmpty() ? "Changes apply immediately. Colours use hex values." : status,
			width / 2, height - 42, status.isEmpty() ? 0xffaaaaaa : 0xffff7777);
		super.extractRenderState(graphics, mouseX, mouseY, delta);
	}

	@Override
	public void onClose() {
		// Leaves the screen only when saving reports success; otherwise the screen stays open and
		// shows the error through status.
		if (config.save()) {
			Platform.setScreen(minecraft, null);
		} else {
			status = "Could not save settings. Check the game log and try again.";
		}
	}

	@Override
	public void removed() {
		// Saves on every removal, including when another screen replaces this one, and ignores the
		// result.
		config.save();
		super.removed();
	}

	@Override
	public boolean isPauseScreen() {
		// Returning false keeps the game running while the screen is open.
		return false;
	}

	private record ColorLabel(String text, int x, int y) {
	}

	private static final class NumberSlider extends AbstractSliderButton {
		private final NumberSetting setting;

		/**
		 * The super constructor receives the setting's 0..1 position. updateMessage runs again
		 * once setting is assigned, because building the label reads it.
		 */
		private NumberSlider(int x, int y, int width, NumberSetting setting) {
			super(x, y, width, 20, Component.empty(), setting.normalized());
			this.setting = setting;
			updateMessage();
		}

		@Override
		protected void updateMessage() {
			// Locale.ROOT keeps a dot as the decimal separator, giving labels such as "name:
			// 2.50".
			setMessage(Component.literal(setting.name() + ": " + String.format(Locale.ROOT, "%.2f", setting.get())));
		}

		@Override
		protected void applyValue() {
			// Writes the slider's 0..1 position back through setNormalized each time the slider
			// moves.
			setting.setNormalized(value);
		}
	}
}
