/*
 * Wires the client side together: building it loads the JSON config into one shared TrailsModule
 * and hooks four listeners onto the mod bus and the game event bus. Key registration has to run
 * before tick can react to the settings key. Each tick takes every queued press of that key, and
 * tick then advances trail state while trails are enabled and the game is not paused. Setup defers
 * renderer registration with enqueueWork, and logging out clears the trail.
 */
package dev.trails.mc26_2;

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

/**
 * Orchestration for the client-only settings UI, input, tick state and renderer.
 */
public final class TrailsClient {

    private final TrailsModule trails = new TrailsModule();
    private final TrailConfig config;

    private KeyMapping openSettings;

    public static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("trails", path);
    }

    public static void initialize(IEventBus modBus) {
        new TrailsClient(modBus);
    }

    private TrailsClient(IEventBus modBus) {
        this.config = new TrailConfig(FMLPaths.CONFIGDIR.get().resolve("trails.json"), trails);
        config.load();

        modBus.addListener(this::registerKeys);
        modBus.addListener(this::setup);
        NeoForge.EVENT_BUS.addListener(this::tick);
        NeoForge.EVENT_BUS.addListener(this::logout);
    }

    private void registerKeys(RegisterKeyMappingsEvent event) {
        KeyMapping.Category category = new KeyMapping.Category(id("main"));
        event.registerCategory(category);
        openSettings = new KeyMapping("key.trails.open_settings", Platform.keyboardType(), GLFW.GLFW_KEY_K, category);
        event.register(openSettings);
    }

    private void setup(FMLClientSetupEvent event) {
        event.enqueueWork(() -> new TrailRenderer(trails).register());
    }

    private void tick(ClientTickEvent.Post event) {
        Minecraft client = Minecraft.getInstance();
        // openSettings stays null until registerKeys has run, so earlier ticks skip input handling
        // but still advance the trail.
        if (openSettings != null) {
            // Every queued press is consumed. Presses made while a screen is already open, or
            // while there is no player, are thrown away rather than kept for later.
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
