// Stand-in for NeoForge's FMLClientSetupEvent (no loader here): client setup with a work queue.
package net.neoforged.fml.event.lifecycle;

import java.util.ArrayList;
import java.util.List;

import net.neoforged.bus.api.Event;

/** Work queued here runs when whoever posted the event calls {@link #runQueuedWork()}. */
public class FMLClientSetupEvent extends Event {
    private final List<Runnable> queued = new ArrayList<>();

    /**
     * Returns void, unlike NeoForge's CompletableFuture.
     */
    public void enqueueWork(Runnable work) {
        queued.add(work);
    }

    /** Runs the queued work in order and empties the queue. */
    public void runQueuedWork() {
        List<Runnable> work = List.copyOf(queued);
        queued.clear();
        work.forEach(Runnable::run);
    }
}
