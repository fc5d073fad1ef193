// Stand-in for Minecraft's Abilities (no game here): only the members the mod calls.
package net.minecraft.world.entity.player;

public class Abilities {
    public boolean flying;
}
