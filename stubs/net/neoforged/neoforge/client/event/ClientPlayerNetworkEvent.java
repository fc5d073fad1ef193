// Stand-in for NeoForge's ClientPlayerNetworkEvent (no loader here): the player's connection events.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

/**
 * LoggingOut carries no player or connection here, unlike NeoForge's.
 */
public abstract class ClientPlayerNetworkEvent extends Event {
    /** Posted when the player leaves a world or server. */
    public static class LoggingOut extends ClientPlayerNetworkEvent {
    }
}
