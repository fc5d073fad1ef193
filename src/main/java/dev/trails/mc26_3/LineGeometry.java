/*
 * Turns a trail segment into a four-corner ribbon of constant on-screen width. expand moves both
 * ends into view space, clips the part behind the near plane and projects both ends. It then
 * builds a pixel-scaled perpendicular offset and maps the shifted corners back through the cached
 * inverse of projection times view. The clip fractions travel with the Quad, so callers know which
 * part of the original segment survived.
 */
package dev.trails.mc26_3;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector3f;
import org.joml.Vector4f;

/** Converts a world-space segment into a camera-facing screen-space ribbon quad. */
final class LineGeometry {
  /**
   * View space looks down negative z, so points whose z is above this are behind or too close to
   * the camera.
   */
  private static final float NEAR = -0.05f;

  private final Matrix4f view;
  private final Matrix4f projection;
  private final Matrix4f inverse;
  private final int screenWidth;
  private final int screenHeight;

  LineGeometry(Matrix4fc view, Matrix4fc projection, int screenWidth, int screenHeight) {
    this.view = new Matrix4f(view);
    this.projection = new Matrix4f(projection);
    // The inverse of projection times view maps clip-space corners straight back to input
    // coordinates.
    this.inverse = new Matrix4f(projection).mul(view).invert();
    // Clamped to 1 so the pixel offsets below never divide by zero.
    this.screenWidth = Math.max(1, screenWidth);
    this.screenHeight = Math.max(1, screenHeight);
  }

  Quad expand(Vec3 from, Vec3 to, float width) {
    Vector3f start = view.transformPosition((float) from.x, (float) from.y, (float) from.z,
        new Vector3f());
    Vector3f end = view.transformPosition((float) to.x, (float) to.y, (float) to.z, new Vector3f());
    // Both ends behind the near plane: nothing to draw.
    if (start.z > NEAR && end.z > NEAR) {
      return null;
    }
    float startFraction = 0.0f;
    float endFraction = 1.0f;
    if (start.z > NEAR) {
      // E.g. start z 0.05 and end z -0.95 give (-0.05 - 0.05) / -1.0 = 0.1, so start moves a tenth
      // of the way toward end.
      startFraction = (NEAR - start.z) / (end.z - start.z);
      start.lerp(end, startFraction);
    } else if (end.z > NEAR) {
      // E.g. start z -0.95 and end z 0.05 give endFraction 0.9; end moves 0.1 toward start and
      // lands at z -0.05.
      endFraction = (NEAR - start.z) / (end.z - start.z);
      end.lerp(start, 1.0f - endFraction);
    }

    Vector4f projectedStart = projection.transform(new Vector4f(start, 1.0f));
    Vector4f projectedEnd = projection.transform(new Vector4f(end, 1.0f));
    // NDC differences are scaled by screen size, so the direction accounts for the aspect ratio.
    float dx = (projectedEnd.x / projectedEnd.w - projectedStart.x / projectedStart.w)
        * screenWidth;
    float dy = (projectedEnd.y / projectedEnd.w - projectedStart.y / projectedStart.w)
        * screenHeight;
    float length = (float) Math.sqrt(dx * dx + dy * dy);
    // The negated comparison also rejects NaN widths.
    if (!Float.isFinite(length) || length < 1.0e-6f || !(width > 0.0f)) {
      return null;
    }
    // The unit perpendicular (-dy, dx) is converted back to NDC; since NDC spans 2 units, each
    // side sits width/2 pixels out and the ribbon is width pixels wide.
    float offsetX = -dy / length * width / screenWidth;
    float offsetY = dx / length * width / screenHeight;
    return new Quad(
        unproject(projectedStart, offsetX, offsetY),
        unproject(projectedStart, -offsetX, -offsetY),
        unproject(projectedEnd, -offsetX, -offsetY),
        unproject(projectedEnd, offsetX, offsetY),
        startFraction,
        endFraction);
  }

  private Vec3 unproject(Vector4f point, float offsetX, float offsetY) {
    // The offset is multiplied by w so the shift after the perspective divide equals the NDC
    // offset; z and w are kept, so depth is unchanged.
    Vector4f result = inverse.transform(new Vector4f(
        point.x + offsetX * point.w,
        point.y + offsetY * point.w,
        point.z,
        point.w));
    return new Vec3(result.x / result.w, result.y / result.w, result.z / result.w);
  }

  /**
   * Corners run around the perimeter; the fractions say where along the original segment the
   * clipped ends lie.
   */
  record Quad(Vec3 startLeft, Vec3 startRight, Vec3 endRight, Vec3 endLeft,
      float startFraction, float endFraction) {}
}
