/*
 * Wraps game-version-specific calls behind static helpers: the keyboard key type, reading and
 * setting the current screen, packed light at a block, an emissive translucent entity render type,
 * and renderer registration on the NeoForge event bus.
 */
package dev.trails.mc26_2;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.util.LightCoordsUtil;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.common.NeoForge;

final class Platform {
	private Platform() {
	}

	static InputConstants.Type keyboardType() {
		return InputConstants.Type.KEYSYM;
	}

	static Screen screen(Minecraft client) {
		return client.gui.screen();
	}

	static void setScreen(Minecraft client, Screen screen) {
		client.gui.setScreen(screen);
	}

	static int lightCoords(ClientLevel level, BlockPos position) {
		return LightCoordsUtil.getLightCoords(level, position);
	}

	static RenderType emissive(Identifier texture) {
		return RenderTypes.entityTranslucentEmissive(texture, false);
	}

	/**
	 * The extract listener receives its event unchanged. For each submit event, the render state,
	 * pose stack and node collector are packed into a LevelRenderContext before submit runs.
	 */
	static void registerRenderer(Consumer<ExtractLevelRenderStateEvent> extract, Consumer<LevelRenderContext> submit) {
		NeoForge.EVENT_BUS.addListener(ExtractLevelRenderStateEvent.class, extract::accept);
		NeoForge.EVENT_BUS.addListener(SubmitCustomGeometryEvent.class, event -> submit.accept(new LevelRenderContext(
			event.getLevelRenderState(), event.getPoseStack(), event.getSubmitNodeCollector())));
	}
}
