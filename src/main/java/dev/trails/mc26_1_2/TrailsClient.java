/*
 * Wires a TrailsModule and its TrailConfig, loaded from trails.json in the config directory, into
 * the client event buses. The mod bus registers the settings key and, during client setup, queues
 * a TrailRenderer onto the main thread. The game bus drives a per-tick handler that opens the
 * settings screen and advances the trail, and a logout handler that empties it.
 */
package dev.trails.mc26_1_2;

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
    private final TrailConfig config = new TrailConfig(FMLPaths.CONFIGDIR.get().resolve("trails.json"), trails);
    private KeyMapping openSettings;

    private TrailsClient(final IEventBus modBus) {
        // Loading runs before any listener is attached, so the first tick already sees the stored
        // settings.
        this.config.load();
        modBus.addListener(this::registerKeys);
        modBus.addListener(this::setup);
        NeoForge.EVENT_BUS.addListener(this::tick);
        NeoForge.EVENT_BUS.addListener(this::logout);
    }

    private void registerKeys(final RegisterKeyMappingsEvent event) {
        final KeyMapping.Category category = new KeyMapping.Category(id("main"));
        event.registerCategory(category);
        this.openSettings = new KeyMapping("key.trails.open_settings", Platform.keyboardType(), GLFW.GLFW_KEY_K, category);
        event.register(this.openSettings);
    }

    private void setup(final FMLClientSetupEvent event) {
        event.enqueueWork(() -> new TrailRenderer(this.trails).register());
    }

    public static Identifier id(final String path) {
        return Identifier.fromNamespaceAndPath("trails", path);
    }

    public static void initialize(final IEventBus modBus) {
        new TrailsClient(modBus);
    }

    private void tick(final ClientTickEvent.Post event) {
        final Minecraft client = Minecraft.getInstance();
        // openSettings is assigned only in registerKeys, so a tick that arrives before key
        // registration skips the key check.
        if (this.openSettings != null) {
            // The loop drains every queued press; presses made outside a world or while another
            // screen is open are consumed and dropped.
            while (this.openSettings.consumeClick()) {
                if (client.player != null && Platform.screen(client) == null) {
                    Platform.setScreen(client, new TrailsScreen(this.trails, this.config));
                }
            }
        }
        // While paused or disabled, onTick is not called, so nothing is sampled or expired until
        // play resumes.
        if (this.trails.enabled() && !client.isPaused()) {
            this.trails.onTick(client);
        }
    }

    private void logout(final ClientPlayerNetworkEvent.LoggingOut event) {
        this.trails.clearTrail();
    }
}
