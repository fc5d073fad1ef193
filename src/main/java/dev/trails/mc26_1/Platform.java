/*
 * Thin wrappers around the game client and the mod loader for the calls the trails code makes: key
 * type, current screen, light lookup, emissive render type and render-event registration. Most
 * methods forward to a single library call, so callers depend on these names rather than on the
 * loader-specific APIs.
 */
package dev.trails.mc26_1;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.common.NeoForge;

/** Seams for the Minecraft and loader APIs used by the trails client. */
final class Platform {
	private Platform() {}

	/** Input type used for keyboard-key mappings. */
	static InputConstants.Type keyboardType() {
		return InputConstants.Type.KEYSYM;
	}

	static Screen screen(Minecraft minecraft) {
		return minecraft.screen;
	}

	static void setScreen(Minecraft minecraft, Screen screen) {
		minecraft.setScreen(screen);
	}

	static int lightCoords(ClientLevel level, BlockPos position) {
		return LevelRenderer.getLightCoords(level, position);
	}

	static RenderType emissive(Identifier texture) {
		return RenderTypes.entityTranslucentEmissive(texture, false);
	}

	/**
	 * Both listeners are added to the game event bus. The extract callback receives the loader
	 * event unchanged, while the submit callback gets the level state, pose stack and node
	 * collector repackaged as a LevelRenderContext, so it needs no reference to the submit event
	 * type.
	 */
	static void registerRenderer(
		Consumer<ExtractLevelRenderStateEvent> extract,
		Consumer<LevelRenderContext> submit
	) {
		NeoForge.EVENT_BUS.addListener(ExtractLevelRenderStateEvent.class, extract::accept);
		NeoForge.EVENT_BUS.addListener(SubmitCustomGeometryEvent.class, event ->
			submit.accept(new LevelRenderContext(
				event.getLevelRenderState(),
				event.getPoseStack(),
				event.getSubmitNodeCollector()
			))
		);
	}
}
