/*
 * Starts the mod once with a config file already on disk. The test then checks that K is bound,
 * that the first tick opens the screen, and that the screen shows the loaded values. A second test
 * shows that an unknown version makes the TrailsMod constructor throw, naming that version.
 */
package dev.trails.mc26_1;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.blaze3d.platform.InputConstants;
import dev.trails.TrailsMod;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.SharedConstants;
import net.minecraft.client.*;
import net.neoforged.bus.api.*;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.*;
import net.neoforged.neoforge.common.NeoForge;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The start, as the launcher does it. Its own JVM: the mod is started once here. */
class TrailsStartTest {
	@TempDir Path gameDir;

	@Test
	void loadsFor26_1AndReadsTrailsJsonBeforeTheFirstTick() throws Exception {
		Files.createDirectories(gameDir.resolve("config"));
		// The file sets a mode, an opacity and enabled off. All three must show on the screen, so
		// they were read before the first tick.
		Files.writeString(gameDir.resolve("config/trails.json"),
			"{\"enabled\": false, \"mode\": \"RIBBON\", \"opacity\": 0.5}");
		SharedConstants.setCurrentVersion("26.1");
		FMLPaths.setGameDir(gameDir);
		Minecraft game = Minecraft.reset();
		IEventBus modBus = BusBuilder.builder().build();
		new TrailsMod(modBus);
		modBus.post(new RegisterKeyMappingsEvent());
		modBus.post(new FMLClientSetupEvent()).runQueuedWork();

		// click returns how many mappings are bound to K; exactly one means the mod's key was
		// registered.
		assertEquals(1, KeyMapping.click(InputConstants.Type.KEYSYM, 75), "K is registered");
		NeoForge.EVENT_BUS.post(new ClientTickEvent.Post()); // the first tick opens the screen
		assertInstanceOf(TrailsScreen.class, game.screen);
		List<String> labels = game.screen.children().stream().map(w -> w.getMessage().getString()).toList();
		assertTrue(labels.containsAll(List.of("Trails: Off", "Type: Ribbon", "Opacity: 0.50")), labels.toString());
	}

	@Test
	void anUnknownGameVersionIsRefusedByName() {
		// The refusal happens in the constructor, before any event is posted.
		SharedConstants.setCurrentVersion("27.4");
		IllegalStateException refused = assertThrows(IllegalStateException.class,
			() -> new TrailsMod(BusBuilder.builder().build()));
		assertTrue(refused.getMessage().contains("27.4"), refused.getMessage());
	}
}
