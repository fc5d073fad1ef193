/*
 * Takes a trail segment in world coordinates and returns the four world-space corners of a flat
 * quad facing the camera with the same on-screen width at any distance. expand clips in view
 * space, finds the on-screen direction and its perpendicular in normalized device coordinates, and
 * maps the offset corners back through the stored inverse of projection times view. The quad's
 * fractions tell how much of the segment survived clipping.
 */
package dev.trails.mc26_1_1;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * Converts a zero-width world segment into a screen-facing quad of constant width.
 * Segments are clipped against the near plane in view space before projection, so
 * a line that crosses the camera plane cannot collapse into one giant segment.
 */
final class LineGeometry {
    /**
     * View-space depth of the clip plane; points with z above it count as behind or too close to
     * the camera.
     */
    private static final float NEAR = -0.05f;

    private final Matrix4f view;
    private final Matrix4f projection;
    private final Matrix4f inverse;
    private final int screenWidth;
    private final int screenHeight;

    LineGeometry(Matrix4fc view, Matrix4fc projection, int screenWidth, int screenHeight) {
        // Copies keep later changes to the caller's matrices out of this instance; the inverse is
        // built once for all unproject calls.
        this.view = new Matrix4f(view);
        this.projection = new Matrix4f(projection);
        this.inverse = new Matrix4f(projection).mul(view).invert();
        // Clamped to 1 so a zero size cannot cause division by zero in the offset math.
        this.screenWidth = Math.max(1, screenWidth);
        this.screenHeight = Math.max(1, screenHeight);
    }

    Quad expand(Vec3 start, Vec3 end, float width) {
        Vector3f a = view.transformPosition((float) start.x, (float) start.y, (float) start.z, new Vector3f());
        Vector3f b = view.transformPosition((float) end.x, (float) end.y, (float) end.z, new Vector3f());
        // Both ends are behind the plane, so nothing is visible.
        if (a.z > NEAR && b.z > NEAR) return null;

        float u0 = 0f;
        float u1 = 1f;
        // Moves the behind end onto the plane; e.g. a.z = 1 and b.z = -3 give u0 = (-0.05 - 1) /
        // (-3 - 1) = 0.2625, so a moves just over a quarter of the way to b.
        if (a.z > NEAR) {
            u0 = (NEAR - a.z) / (b.z - a.z);
            a.lerp(b, u0);
        } else if (b.z > NEAR) {
            // The fraction is still measured from a; lerping b towards a by 1 - u1 puts it at a +
            // (b - a) * u1, on the plane.
            u1 = (NEAR - a.z) / (b.z - a.z);
            b.lerp(a, 1f - u1);
        }

        Vector4f startClip = projection.transform(new Vector4f(a, 1f));
        Vector4f endClip = projection.transform(new Vector4f(b, 1f));
        // Normalized device coordinates span 2 units across the screen, so these deltas are twice
        // the screen distance; only their direction is used.
        float dx = ((endClip.x / endClip.w) - (startClip.x / startClip.w)) * screenWidth;
        float dy = ((endClip.y / endClip.w) - (startClip.y / startClip.w)) * screenHeight;
        float length = (float) Math.sqrt(dx * dx + dy * dy);
        // Rejects segments that project to a point, non-finite results, and widths that are zero,
        // negative or NaN.
        if (!Float.isFinite(length) || length < 1.0e-6f || !(width > 0f)) return null;

        // (-dy, dx) is the on-screen perpendicular; dividing by the screen size makes each side's
        // offset half of width in screen units, so the quad is width across.
        float ndcOffsetX = -dy / length * width / screenWidth;
        float ndcOffsetY = dx / length * width / screenHeight;
        return new Quad(
                unproject(startClip, ndcOffsetX, ndcOffsetY),
                unproject(startClip, -ndcOffsetX, -ndcOffsetY),
                unproject(endClip, -ndcOffsetX, -ndcOffsetY),
                unproject(endClip, ndcOffsetX, ndcOffsetY),
                u0, u1);
    }

    /**
     * Scaling the offset by w makes the perspective divide shift x and y by exactly that offset
     * while depth stays the same; the inverse result is then divided by its own w.
     */
    private Vec3 unproject(Vector4f clip, float ndcOffsetX, float ndcOffsetY) {
        Vector4f world = inverse.transform(new Vector4f(
                clip.x + ndcOffsetX * clip.w,
                clip.y + ndcOffsetY * clip.w,
                clip.z,
                clip.w));
        return new Vec3(world.x / world.w, world.y / world.w, world.z / world.w);
    }

    record Quad(Vec3 startLeft, Vec3 startRight, Vec3 endRight, Vec3 endLeft,
                      float startFraction, float endFraction) {}
}
