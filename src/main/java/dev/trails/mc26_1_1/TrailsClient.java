/*
 * Client-side entry point that creates one trail module and its JSON config in the loader's config
 * directory, loads the config at once, then wires event listeners. Key mappings are registered on
 * the mod bus and the renderer is set up during client setup. Every post-tick event drains presses
 * of the settings key and then advances the trail module. Logging out clears the trail.
 */
package dev.trails.mc26_1_1;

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

// Bootstraps the client side: config loading, keybindings, event wiring, and the settings screen.
// All trail state and logic lives in TrailsModule; this class only routes events into it.
public final class TrailsClient {
    private final TrailsModule trails = new TrailsModule();
    /**
     * Field initializers run before the constructor body, so the config already holds the
     * constructed module when load() is called.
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
        // Registration and setup events arrive on the mod bus, while tick and logout events come
        // from the global NeoForge bus.
        modBus.addListener(this::registerKeys);
        modBus.addListener(this::setup);
        NeoForge.EVENT_BUS.addListener(this::tick);
        NeoForge.EVENT_BUS.addListener(this::logout);
    }

    private void registerKeys(RegisterKeyMappingsEvent event) {
        var category = new KeyMapping.Category(id("main"));
        event.registerCategory(category);
        openSettings = new KeyMapping("key.trails.open_settings", Platform.keyboardType(), GLFW.GLFW_KEY_K, category);
        event.register(openSettings);
    }

    private void setup(FMLClientSetupEvent event) {
        // enqueueWork defers renderer registration to the main thread instead of the parallel
        // setup phase.
        event.enqueueWork(() -> new TrailRenderer(trails).register());
    }

    private void tick(ClientTickEvent.Post event) {
        Minecraft client = Minecraft.getInstance();
        // The key mapping stays null until registerKeys has run, so early ticks skip key handling.
        if (openSettings != null) {
            // The loop drains every queued click; clicks made while a screen is open are consumed
            // and discarded.
            while (openSettings.consumeClick()) {
                if (client.player != null && Platform.screen(client) == null) {
                    Platform.setScreen(client, new TrailsScreen(trails, config));
                }
            }
        }
        if (trails.enabled() && !client.isPaused()) {
            trails.onTick(client);
        }
    }

    private void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        trails.clearTrail();
    }
}
