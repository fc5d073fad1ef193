/*
 * Connects the trail module to the client's event buses. At construction it loads the settings
 * from trails.json in the config directory. It registers the key binding and the renderer setup on
 * the mod bus, and the tick and logout handlers on the game bus. Each client tick, presses of the
 * bound key open the settings screen, and while trails are enabled and the game is not paused the
 * module advances the trail. Logging out clears it.
 */
package dev.trails.mc26_3;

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

public final class TrailsClient {
	private final TrailsModule trails = new TrailsModule();
	/**
	 * The config is built around the same module instance that the renderer and settings screen
	 * receive.
	 */
	private final TrailConfig config = new TrailConfig(FMLPaths.CONFIGDIR.get().resolve("trails.json"), trails);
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
		// Default key K (SDL scancode 14, as the KEYBOARD input type reads it); the binding stays
		// unset until the mod bus fires the key registration event, hence the null check in tick.
		openSettings = new KeyMapping("key.trails.open_settings", Platform.keyboardType(), 14, category);
		event.register(openSettings);
	}

	private void setup(FMLClientSetupEvent event) {
		// enqueueWork runs the registration on the main thread after the parallel setup phase, not
		// on the setup worker.
		event.enqueueWork(() -> new TrailRenderer(trails).register());
	}

	private void tick(ClientTickEvent.Post event) {
		Minecraft client = Minecraft.getInstance();
		if (openSettings != null) {
			// Looping drains every press queued since the last tick, so none carry over. Presses
			// made with no player present, or while a screen is open, are dropped.
			while (openSettings.consumeClick()) {
				if (client.player != null && Platform.screen(client) == null) {
					Platform.setScreen(client, new TrailsScreen(trails, config));
				}
			}
		}
		// While disabled or paused the stored points are left as they are, and nothing is added or
		// expired.
		if (trails.enabled() && !client.isPaused()) {
			trails.onTick(client);
		}
	}

	private void logout(ClientPlayerNetworkEvent.LoggingOut event) {
		trails.clearTrail();
	}
}
