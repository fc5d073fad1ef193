// Stand-in for Minecraft's CollisionContext (no game here): only the members the mod calls.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.entity.Entity;

/** Who is colliding; the stand-in's shapes do not depend on it. */
public final class CollisionContext {
    private final Entity entity;

    private CollisionContext(Entity entity) {
        this.entity = entity;
    }

    public static CollisionContext of(Entity entity) {
        return new CollisionContext(entity);
    }
}
