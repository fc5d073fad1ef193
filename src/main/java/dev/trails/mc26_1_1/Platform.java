/*
 * Each method forwards to one client or NeoForge call, so callers depend only on these signatures;
 * registerRenderer attaches the mod's two render callbacks to the NeoForge event bus.
 */
package dev.trails.mc26_1_1;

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

/** Version-specific client and NeoForge calls. */
final class Platform {
    private Platform() {}

    static InputConstants.Type keyboardType() {
        return InputConstants.Type.KEYSYM;
    }

    static Screen screen(Minecraft client) {
        return client.screen;
    }

    static void setScreen(Minecraft client, Screen screen) {
        client.setScreen(screen);
    }

    static int lightCoords(ClientLevel level, BlockPos position) {
        // Returns packed block and sky light, the format TrailLighting.interpolate splits into
        // 16-bit halves.
        return LevelRenderer.getLightCoords(level, position);
    }

    static RenderType emissive(Identifier texture) {
        return RenderTypes.entityTranslucentEmissive(texture, false);
    }

    static void registerRenderer(Consumer<ExtractLevelRenderStateEvent> extract,
            Consumer<LevelRenderContext> submit) {
        // The extract callback receives the event itself.
        NeoForge.EVENT_BUS.addListener(ExtractLevelRenderStateEvent.class, extract::accept);
        // The geometry event is repacked into LevelRenderContext, so the submit callback sees only
        // level state, pose stack and node collector.
        NeoForge.EVENT_BUS.addListener(SubmitCustomGeometryEvent.class, event ->
                submit.accept(new LevelRenderContext(
                        event.getLevelRenderState(),
                        event.getPoseStack(),
                        event.getSubmitNodeCollector())));
    }
}
