// Stand-in for Minecraft's LocalPlayer (no game here): the client's own player.
package net.minecraft.client.player;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Abilities;

/** The player; flags default to standing on the ground, not flying, gliding, swimming or riding. */
public class LocalPlayer extends Entity {
    private final Abilities abilities = new Abilities();
    private boolean fallFlying;

    public Abilities getAbilities() {
        return abilities;
    }

    public boolean isFallFlying() {
        return fallFlying;
    }

    public void setFallFlying(boolean fallFlying) {
        this.fallFlying = fallFlying;
    }
}
