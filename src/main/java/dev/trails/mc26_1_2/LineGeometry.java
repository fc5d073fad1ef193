/*
 * Turns a world-space segment into a four-corner quad with a constant width on screen. expand
 * moves both ends into camera space, clips any part nearer than NEAR and projects the ends. It
 * then builds a perpendicular offset in normalized screen units and unprojects the offset corners
 * to world space with the stored inverse matrix. The returned fractions tell the caller how much
 * of the segment was cut at each end.
 */
package dev.trails.mc26_1_2;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * Perspective projection for mesh-based line rendering.
 *
 * <p>Expanding a camera-space segment in screen space and projecting the resulting corners back gives
 * constant pixel width at any distance.
 */
final class LineGeometry {
    /** Camera-space depth at which segments are clipped. */
    private static final float NEAR = -0.05f;

    private final Matrix4f view;
    private final Matrix4f projection;
    private final Matrix4f inverse;
    private final int screenWidth;
    private final int screenHeight;

    LineGeometry(Matrix4fc view, Matrix4fc projection, int screenWidth, int screenHeight) {
        this.view = new Matrix4f(view);
        this.projection = new Matrix4f(projection);
        // Inverse of projection times view, taking clip coordinates straight back to world space.
        this.inverse = new Matrix4f(projection).mul(view).invert();
        // Clamped to at least 1 so the divisions in expand never divide by zero.
        this.screenWidth = Math.max(1, screenWidth);
        this.screenHeight = Math.max(1, screenHeight);
    }

    /** Returns quad corners in world coordinates plus the clipped start/end interpolation fractions. */
    Quad expand(Vec3 from, Vec3 to, float width) {
        Vector3f start = view.transformPosition((float) from.x, (float) from.y, (float) from.z, new Vector3f());
        Vector3f end = view.transformPosition((float) to.x, (float) to.y, (float) to.z, new Vector3f());
        // The camera looks down negative z, so both ends nearer than NEAR leaves nothing to draw.
        if (start.z > NEAR && end.z > NEAR) {
            return null;
        }

        float startFraction = 0f;
        float endFraction = 1f;
        if (start.z > NEAR) {
            // Fraction at which z crosses NEAR. Start z 0.05 and end z -0.95 give (-0.05 - 0.05) /
            // -1.0 = 0.1, which moves start a tenth of the way toward end.
            startFraction = (NEAR - start.z) / (end.z - start.z);
            start.lerp(end, startFraction);
        } else if (end.z > NEAR) {
            endFraction = (NEAR - start.z) / (end.z - start.z);
            // Moving end toward start by 1 - f lands at start + f(end - start), the same crossing
            // point.
            end.lerp(start, 1f - endFraction);
        }

        Vector4f startClip = projection.transform(new Vector4f(start, 1f));
        Vector4f endClip = projection.transform(new Vector4f(end, 1f));
        float screenDeltaX = (endClip.x / endClip.w - startClip.x / startClip.w) * screenWidth;
        float screenDeltaY = (endClip.y / endClip.w - startClip.y / startClip.w) * screenHeight;
        float screenLength = (float) Math.sqrt(screenDeltaX * screenDeltaX + screenDeltaY * screenDeltaY);
        // Rejects segments that project to a single point, such as one pointing straight at the
        // camera, and widths that are zero, negative or NaN.
        if (!Float.isFinite(screenLength) || screenLength < 1.0e-6f || !(width > 0f)) {
            return null;
        }

        // The screen direction is turned a quarter turn and then scaled per axis, so the offset
        // stays perpendicular on non-square screens.
        float normalX = -screenDeltaY / screenLength * width / screenWidth;
        float normalY = screenDeltaX / screenLength * width / screenHeight;
        return new Quad(
            unproject(startClip, normalX, normalY),
            unproject(startClip, -normalX, -normalY),
            unproject(endClip, -normalX, -normalY),
            unproject(endClip, normalX, normalY),
            startFraction,
            endFraction
        );
    }

    private Vec3 unproject(Vector4f point, float offsetX, float offsetY) {
        // Offsets are scaled by w, so after the perspective divide they shift the point by the
        // same screen amount at any depth.
        Vector4f result = inverse.transform(new Vector4f(
            point.x + offsetX * point.w,
            point.y + offsetY * point.w,
            point.z,
            point.w
        ));
        return new Vec3(result.x / result.w, result.y / result.w, result.z / result.w);
    }

    record Quad(Vec3 startLeft, Vec3 startRight, Vec3 endRight, Vec3 endLeft, float startFraction, float endFraction) {}
}
