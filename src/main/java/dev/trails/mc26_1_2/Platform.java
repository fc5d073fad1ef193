/*
 * Gathers the calls that depend on this game and loader version behind small static helpers. The
 * rest of the trail code goes through this one place for the keyboard type, screen access, light
 * lookup, the glowing render type and render event registration.
 */
package dev.trails.mc26_1_2;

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

/** Version-specific Minecraft and NeoForge calls. */
final class Platform {
    private Platform() {}
    static InputConstants.Type keyboardType() { return InputConstants.Type.KEYSYM; }
    static Screen screen(Minecraft client) { return client.screen; }
    static void setScreen(Minecraft client, Screen screen) { client.setScreen(screen); }
    static int lightCoords(ClientLevel level, BlockPos position) {
        return LevelRenderer.getLightCoords(level, position);
    }

    static RenderType emissive(Identifier texture) {
        return RenderTypes.entityTranslucentEmissive(texture, false);
    }

    /** Registers listeners for render-state extraction and custom geometry submission. */
    static void registerRenderer(
        Consumer<ExtractLevelRenderStateEvent> extract,
        Consumer<LevelRenderContext> submit
    ) {
        // Extraction events go to the caller unchanged.
        NeoForge.EVENT_BUS.addListener(ExtractLevelRenderStateEvent.class, extract::accept);
        // Submit events are repacked into a LevelRenderContext holding the level state, pose stack
        // and node collector, so the renderer does not depend on the event class.
        NeoForge.EVENT_BUS.addListener(SubmitCustomGeometryEvent.class, event -> submit.accept(
            new LevelRenderContext(
                event.getLevelRenderState(),
                event.getPoseStack(),
                event.getSubmitNodeCollector()
            )
        ));
    }
}
