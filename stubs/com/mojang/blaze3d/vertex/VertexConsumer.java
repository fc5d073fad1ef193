// Stand-in for Blaze3D's VertexConsumer (no GL here): receives vertices; a vertex is addVertex followed by its attributes.
package com.mojang.blaze3d.vertex;

public interface VertexConsumer {
    /** Starts a vertex at (x, y, z) transformed by the pose. */
    VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z);

    /** ARGB colour. */
    VertexConsumer setColor(int argb);

    VertexConsumer setUv(float u, float v);

    VertexConsumer setOverlay(int overlay);

    /** Packed light: {@code sky << 20 | block << 4}. */
    VertexConsumer setLight(int light);

    /** Normal (x, y, z) rotated by the pose. */
    VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z);
}
