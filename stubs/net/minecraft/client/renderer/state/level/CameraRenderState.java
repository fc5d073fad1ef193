// Stand-in for Minecraft's CameraRenderState (no GL here): where the camera is and how it projects.
package net.minecraft.client.renderer.state.level;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public class CameraRenderState {
    /** The camera's world position. */
    public Vec3 pos = Vec3.ZERO;
    /** View space to clip space. */
    public Matrix4f projectionMatrix = new Matrix4f();
    /** Camera-relative world space to view space (rotation only; the camera looks down -Z). */
    public Matrix4f viewRotationMatrix = new Matrix4f();
}
