/*
 * Client entry point that owns the trails module and its config, loads the config at construction
 * and wires listeners on the mod and game event buses. Key registration creates the open-settings
 * mapping, and client setup registers the renderer. Each post-tick handles that key and advances
 * the trails, and logging out clears the current trail.
 */
package dev.trails.mc26_1;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.lwjgl.glfw.GLFW;

public final class TrailsClient {
	private final TrailsModule trails = new TrailsModule();
	private final TrailConfig config = new TrailConfig(
		FMLPaths.CONFIGDIR.get().resolve("trails.json"),
		trails
	);
	/**
	 * Stays null until the key-mapping event has run, which is why tick checks it.
	 */
	private KeyMapping openSettings;

	public static Identifier id(String path) {
		return Identifier.fromNamespaceAndPath("trails", path);
	}

	public static void initialize(IEventBus modBus) {
		new TrailsClient(modBus);
	}

	private TrailsClient(IEventBus modBus) {
		config.load();
		modBus.addListener(this::registerKeys);
		modBus.addListener(this::setup);
		NeoForge.EVENT_BUS.addListener(this::tick);
		NeoForge.EVENT_BUS.addListener(this::logout);
	}

	private void registerKeys(RegisterKeyMappingsEvent event) {
		KeyMapping.Category category = new KeyMapping.Category(id("main"));
		event.registerCategory(category);
		openSettings = new KeyMapping(
			"key.trails.open_settings",
			Platform.keyboardType(),
			GLFW.GLFW_KEY_K,
			category
		);
		event.register(openSettings);
	}

	private void setup(FMLClientSetupEvent event) {
		// Registration of the renderer is deferred through enqueueWork rather than run directly in
		// the event handler.
		event.enqueueWork(() -> new TrailRenderer(trails).register());
	}

	private void tick(ClientTickEvent.Post event) {
		Minecraft minecraft = Minecraft.getInstance();
		if (openSettings != null) {
			// The loop drains every queued press. Presses made while a screen is open, or while
			// there is no player, are therefore discarded instead of opening the screen later.
			while (openSettings.consumeClick()) {
				if (minecraft.player != null && Platform.screen(minecraft) == null) {
					Platform.setScreen(minecraft, new TrailsScreen(trails, config));
				}
			}
		}
		// Trails advance only while they are enabled and the game is not paused.
		if (trails.enabled() && !minecraft.isPaused()) trails.onTick(minecraft);
	}

	private void logout(ClientPlayerNetworkEvent.LoggingOut event) {
		trails.clearTrail();
	}
}
