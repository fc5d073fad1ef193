/*
 * Turns a world-space segment into a screen-facing quad of fixed pixel width. The constructor
 * copies view and projection and inverts their product once. expand clips the segment at a near
 * limit in view space, projects both ends, and offsets them perpendicular to their on-screen
 * direction. It then maps the four corners back to world space through the inverse.
 */
package dev.trails.mc26_2;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector3f;
import org.joml.Vector4f;

final class LineGeometry {
	/**
	 * View-space z limit: the camera looks down negative z, so points above this value are behind
	 * or too near the camera.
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
		inverse = new Matrix4f(projection).mul(view).invert();
		this.screenWidth = Math.max(1, screenWidth);
		this.screenHeight = Math.max(1, screenHeight);
	}

	Quad expand(Vec3 from, Vec3 to, float width) {
		Vector3f start = view.transformPosition((float) from.x, (float) from.y, (float) from.z, new Vector3f());
		Vector3f end = view.transformPosition((float) to.x, (float) to.y, (float) to.z, new Vector3f());
		if (start.z > NEAR && end.z > NEAR) {
			return null;
		}

		float startFraction = 0;
		float endFraction = 1;
		if (start.z > NEAR) {
			// This is the fraction along the original segment where it crosses the limit. start.z
			// 0.95 and end.z -1.05 give 0.5, and the quad's fractions report the visible part.
			startFraction = (NEAR - start.z) / (end.z - start.z);
			start.lerp(end, startFraction);
		} else if (end.z > NEAR) {
			endFraction = (NEAR - start.z) / (end.z - start.z);
			end.lerp(start, 1 - endFraction);
		}

		Vector4f a = projection.transform(new Vector4f(start, 1));
		Vector4f b = projection.transform(new Vector4f(end, 1));
		float dx = (b.x / b.w - a.x / a.w) * screenWidth;
		float dy = (b.y / b.w - a.y / a.w) * screenHeight;
		float length = (float) Math.sqrt(dx * dx + dy * dy);
		if (!Float.isFinite(length) || length < 1.0E-6f || !(width > 0)) {
			return null;
		}

		// A perpendicular unit vector in NDC scaled so each side lies width/2 pixels out, making
		// the quad width pixels across.
		float offsetX = -dy / length * width / screenWidth;
		float offsetY = dx / length * width / screenHeight;
		return new Quad(
			unproject(a, offsetX, offsetY),
			unproject(a, -offsetX, -offsetY),
			unproject(b, -offsetX, -offsetY),
			unproject(b, offsetX, offsetY),
			startFraction,
			endFraction);
	}

	private Vec3 unproject(Vector4f point, float offsetX, float offsetY) {
		// The offset is multiplied by w so it shifts NDC after the divide, while depth stays
		// unchanged.
		Vector4f result = inverse.transform(new Vector4f(point.x + offsetX * point.w, point.y + offsetY * point.w, point.z, point.w));
		return new Vec3(result.x / result.w, result.y / result.w, result.z / result.w);
	}

	record Quad(Vec3 startLeft, Vec3 startRight, Vec3 endRight, Vec3 endLeft,
				float startFraction, float endFraction) {
	}
}
