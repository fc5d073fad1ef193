// Stand-in for NeoForge's RegisterKeyMappingsEvent (no loader here): keeps what is registered.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.neoforged.bus.api.Event;

/**
 * Only keeps registered categories and mappings in lists, unlike NeoForge, which adds each mapping
 * to the game options.
 */
public class RegisterKeyMappingsEvent extends Event {
    private final List<KeyMapping.Category> categories = new ArrayList<>();
    private final List<KeyMapping> mappings = new ArrayList<>();

    public void registerCategory(KeyMapping.Category category) {
        categories.add(category);
    }

    public void register(KeyMapping mapping) {
        mappings.add(mapping);
    }

    public List<KeyMapping.Category> getCategories() {
        return Collections.unmodifiableList(categories);
    }

    public List<KeyMapping> getMappings() {
        return Collections.unmodifiableList(mappings);
    }
}
