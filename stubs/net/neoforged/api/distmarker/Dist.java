// Stand-in for NeoForge's Dist (no loader here): which side a mod runs on.
package net.neoforged.api.distmarker;

/**
 * Lacks NeoForge's isClient and isDedicatedServer helpers.
 */
public enum Dist {
    CLIENT, DEDICATED_SERVER
}
