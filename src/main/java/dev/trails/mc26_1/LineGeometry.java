package dev.trails.mc26_1;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * Projects a segment between camera-relative world points onto the screen, offsets it by a
 * constant number of pixels in both directions, and unprojects the resulting quad.
 *
 * <p>Segments crossing the camera plane are clipped against it, and the interpolation parameters
 * of the clipped endpoints are reported with the quad.
 */
final class LineGeometry {
	// Small negative epsilon avoids a rendering vertex touching the projection singularity.
	private static final float NEAR = -0.05F;

	private final Matrix4f view;
	private final Matrix4f projection;
	private final Matrix4f inverse;
	private final int screenWidth;
	private final int screenHeight;

	LineGeometry(Matrix4fc view, Matrix4fc projection, int screenWidth, int screenHeight) {
		this.view = new Matrix4f(view);
		this.projection = new Matrix4f(projection);
		// The inverse maps clip space straight back to camera-relative world space, so unproject
		// needs no separate view step.
		this.inverse = new Matrix4f(projection).mul(view).invert();
		// Clamped to at least one pixel so the per-axis divisions below never divide by zero.
		this.screenWidth = Math.max(1, screenWidth);
		this.screenHeight = Math.max(1, screenHeight);
	}

	/** Returns null for clipped, degenerate or otherwise unrenderable geometry. */
	Quad expand(Vec3 start, Vec3 end, float pixels) {
		Vector3f viewStart = view.transformPosition(
			(float) start.x,
			(float) start.y,
			(float) start.z,
			new Vector3f()
		);
		Vector3f viewEnd = view.transformPosition(
			(float) end.x,
			(float) end.y,
			(float) end.z,
			new Vector3f()
		);

		// Trails behind the render camera are ignored rather than mirrored by perspective division.
		if (viewStart.z > NEAR && viewEnd.z > NEAR) {
			return null;
		}

		float startFraction = 0.0F;
		float endFraction = 1.0F;
		// Only one endpoint can be in front of the plane here; its z is moved onto NEAR and the
		// fraction records where along start-to-end the cut fell, e.g. start z 1, end z -3 gives
		// (-0.05-1)/(-4) = 0.2625.
		if (viewStart.z > NEAR) {
			startFraction = (NEAR - viewStart.z) / (viewEnd.z - viewStart.z);
			viewStart.lerp(viewEnd, startFraction);
		} else if (viewEnd.z > NEAR) {
			// Same fraction along start-to-end, applied from the end side, so endFraction stays
			// measured from the start.
			endFraction = (NEAR - viewStart.z) / (viewEnd.z - viewStart.z);
			viewEnd.lerp(viewStart, 1.0F - endFraction);
		}

		Vector4f clipStart = projection.transform(new Vector4f(viewStart, 1.0F));
		Vector4f clipEnd = projection.transform(new Vector4f(viewEnd, 1.0F));
		// Screen-space deltas scaled by viewport size so the normal is isotropic in pixels rather
		// than in normalized coordinates.
		float dx = (clipEnd.x / clipEnd.w - clipStart.x / clipStart.w) * screenWidth;
		float dy = (clipEnd.y / clipEnd.w - clipStart.y / clipStart.w) * screenHeight;
		float length = (float) Math.sqrt(dx * dx + dy * dy);
		// Zero-length projections have no reliable normal and cannot form a valid quad.
		if (!Float.isFinite(length) || length < 1.0E-6F || !(pixels > 0.0F)) {
			return null;
		}

		// Perpendicular to the screen direction, converted back to normalized units per axis; a
		// 2-pixel width on a 1920 wide screen gives an x offset of about 0.001.
		float normalX = -dy / length * pixels / screenWidth;
		float normalY = dx / length * pixels / screenHeight;
		return new Quad(
			unproject(clipStart, normalX, normalY),
			unproject(clipStart, -normalX, -normalY),
			unproject(clipEnd, -normalX, -normalY),
			unproject(clipEnd, normalX, normalY),
			startFraction,
			endFraction
		);
	}

	private Vec3 unproject(Vector4f clip, float normalX, float normalY) {
		// Offsets are multiplied by w so that after perspective division they remain exactly the
		// requested pixel width at any depth.
		Vector4f world = inverse.transform(new Vector4f(
			clip.x + normalX * clip.w,
			clip.y + normalY * clip.w,
			clip.z,
			clip.w
		));
		return new Vec3(world.x / world.w, world.y / world.w, world.z / world.w);
	}

	/**
	 * Four coplanar camera-relative world corners plus the interpolation parameters of the
	 * transformed endpoints.  {@code startRight} corresponds to the starting endpoint, and
	 * {@code endRight} to the final endpoint.
	 */
	record Quad(Vec3 startLeft, Vec3 startRight, Vec3 endRight, Vec3 endLeft,
				float startFraction, float endFraction) {}
}
