// Stand-in for Minecraft's ResourceKey (no game here): a typed (registry, location) pair with value equality.
package net.minecraft.resources;

public record ResourceKey<T>(Identifier registry, Identifier location) {
    @Override
    public String toString() {
        return "ResourceKey[" + registry + " / " + location + "]";
    }
}
