// Stand-in for NeoForge's ClientTickEvent (no loader here): posted around each client tick.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class ClientTickEvent extends Event {
    /** Posted at the end of each tick. */
    public static class Post extends ClientTickEvent {
    }
}
