/*
 * Checks that the mod refuses an unsupported game version, then starts it with a trails.json
 * already in place and confirms the file is applied before the first tick. The settings key
 * binding, one ribbon drawn from two blocks of walking and the class that submits its geometry are
 * all checked on the started game.
 */
package dev.trails.mc26_1_1;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.trails.TrailsMod;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.SharedConstants;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.neoforged.bus.api.BusBuilder;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The start, in a JVM of its own: the mod starts for 26.1.1 with the saved settings. */
class TrailsStartTest {
    @Test
    void startsThe2611PackageWithTrailsJsonReadBeforeTheFirstTick(@TempDir Path gameDir) throws Exception {
        SharedConstants.setCurrentVersion("26.0");
        // Under version 26.0 the mod's constructor throws IllegalStateException.
        assertThrows(IllegalStateException.class, () -> new TrailsMod(BusBuilder.builder().build()));
        Files.createDirectories(gameDir.resolve("config"));
        Files.writeString(gameDir.resolve("config/trails.json"), "{\"mode\": \"RIBBON\", \"pointSpacing\": 1.0}");
        // The first registered mapping is the settings key on KEYSYM code 75.
        var key = Game.start(gameDir).getMappings().get(0);
        assertEquals("key.trails.open_settings KEYSYM 75", key.getName() + " " + key.getType() + " " + key.getCode());

        // The first tick starts a ribbon; two blocks at a spacing of 1 add two more points.
        Game.walk(0.0, 1);
        Game.walk(0.5, 4);
        List<String> callers = new ArrayList<>();
        var frame = Game.render(new SubmitNodeCollector() {
            @Override
            public void submitCustomGeometry(PoseStack poseStack, RenderType type, CustomGeometryRenderer renderer) {
                // skip(1) passes over this override's own frame, so the recorded name is the class
                // that called submitCustomGeometry.
                callers.add(StackWalker.getInstance().walk(s -> s.skip(1).findFirst().orElseThrow().getClassName()));
                super.submitCustomGeometry(poseStack, type, renderer);
            }
        });
        // Only TrailRenderer submits, and only once in the frame.
        assertEquals(List.of(TrailRenderer.class.getName()), callers);
        assertEquals("trails:textures/trail.png", frame.get(0).texture().toString());
        assertEquals(2, frame.get(0).quadCount());
    }
}
