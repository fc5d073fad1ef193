// Stand-in for Blaze3D's PoseStack (no GL here): a stack of model transforms.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix4f;

/** Holds one identity pose. */
public class PoseStack {
    /** One entry of the stack: its position matrix. */
    public static final class Pose {
        private final Matrix4f pose;

        Pose(Matrix4f pose) {
            this.pose = pose;
        }

        public Matrix4f pose() {
            return pose;
        }
    }

    private final Pose last = new Pose(new Matrix4f());

    public Pose last() {
        return last;
    }
}
