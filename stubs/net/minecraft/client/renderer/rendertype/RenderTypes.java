// Stand-in for Minecraft's RenderTypes (no GL here): the render type factories the mod calls.
package net.minecraft.client.renderer.rendertype;

import net.minecraft.resources.Identifier;

public final class RenderTypes {
    private RenderTypes() {}

    /** Translucent, unshaded entity geometry with that texture (the flag is kept in the name only). */
    public static RenderType entityTranslucentEmissive(Identifier texture, boolean outline) {
        return new RenderType("entity_translucent_emissive" + (outline ? "_outline" : ""), texture);
    }

    public static RenderType entityTranslucentEmissive(Identifier texture) {
        return new RenderType("entity_translucent_emissive", texture);
    }
}
