/*
 * Starts the mod for version 26.1.1 in a given game directory, then drives ticks and frames on the
 * global event bus. Every method reads Minecraft.getInstance(), so a game reset between tests is
 * picked up without passing the game around. start returns the posted key registration event for
 * callers to inspect. move changes position and clock without posting a tick, and walk pairs it
 * with one tick per step.
 */
package dev.trails.mc26_1_1;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.trails.TrailsMod;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.SharedConstants;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.util.Util;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.*;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4f;

/** Drives the stand-in game as its launcher does. */
final class Game {
    private Game() {}

    /** Builds the game for 26.1.1 and loads the mod as the loader does; returns the key registration. */
    static RegisterKeyMappingsEvent start(Path gameDir) {
        SharedConstants.setCurrentVersion("26.1.1");
        FMLPaths.setGameDir(gameDir);
        Minecraft.reset();
        var modBus = BusBuilder.builder().build();
        new TrailsMod(modBus);
        // The posted event is kept so its key mappings can be returned to the caller.
        var keys = modBus.post(new RegisterKeyMappingsEvent());
        modBus.post(new FMLClientSetupEvent()).runQueuedWork();
        return keys;
    }

    /** Moves the player along z and advances the clock by one tick. */
    static void move(double dz) {
        var player = Minecraft.getInstance().player;
        // With no player only the clock advances, so ticks can still run with the player gone.
        if (player != null) player.setPos(player.position().x, player.position().y, player.position().z + dz);
        Util.advanceMillis(50L);
    }

    static void walk(double dz, int ticks) {
        for (int i = 0; i < ticks; i++) {
            move(dz);
            NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        }
    }

    /** One frame, the camera at the player's eyes facing its yaw and pitch, fov 70. */
    static List<SubmitNodeCollector.Submission> render(SubmitNodeCollector collector) {
        var game = Minecraft.getInstance();
        var state = new LevelRenderState();
        var camera = state.cameraRenderState;
        camera.pos = game.player.position().add(0.0, 1.62, 0.0);
        // Pitch is applied first, then the yaw turned 180°.
        camera.viewRotationMatrix = new Matrix4f().rotationX((float) Math.toRadians(game.player.getXRot()))
                .rotateY((float) Math.toRadians(game.player.getYRot() + 180.0f));
        camera.projectionMatrix = new Matrix4f().perspective((float) Math.toRadians(70.0), 854f / 480f, 0.05f, 1000f);
        // The state has to be extracted before the submit event reads it.
        NeoForge.EVENT_BUS.post(new ExtractLevelRenderStateEvent(game.level, state));
        NeoForge.EVENT_BUS.post(new SubmitCustomGeometryEvent(state, new PoseStack(), collector));
        return collector.submissions();
    }

    static List<SubmitNodeCollector.Submission> render() {
        // A new collector each time, so a frame holds only its own submissions.
        return render(new SubmitNodeCollector());
    }
}
