// Stand-in for Minecraft's SubmitNodeCollector (no GL here): runs each submission at once and records its vertices.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;

import org.joml.Vector3f;

/** Each {@link #submitCustomGeometry} call becomes one {@link Submission} in {@link #submissions()}. */
public class SubmitNodeCollector {
    /** Writes one submission's vertices. */
    @FunctionalInterface
    public interface CustomGeometryRenderer {
        void render(PoseStack.Pose pose, VertexConsumer consumer);
    }

    /**
     * One recorded vertex: position after the pose, ARGB colour, UV, overlay, packed light, normal,
     * and the attributes never set for it (e.g. "normal"; empty when complete).
     */
    public record Vertex(float x, float y, float z, int color, float u, float v, int overlay, int light,
            float normalX, float normalY, float normalZ, List<String> missing) {}

    /** One submitted batch: its render type and vertices (four per quad). */
    public record Submission(RenderType renderType, List<Vertex> vertices) {
        public Identifier texture() {
            return renderType.texture();
        }

        public int quadCount() {
            return vertices.size() / 4;
        }
    }

    private final List<Submission> submissions = new ArrayList<>();

    public void submitCustomGeometry(PoseStack poseStack, RenderType renderType, CustomGeometryRenderer renderer) {
        Recorder recorder = new Recorder();
        renderer.render(poseStack.last(), recorder);
        submissions.add(new Submission(renderType, recorder.finish()));
    }

    public List<Submission> submissions() {
        return Collections.unmodifiableList(submissions);
    }

    private static final class Recorder implements VertexConsumer {
        private static final String[] ATTRIBUTES = {"color", "uv", "overlay", "light", "normal"};

        private final List<Vertex> vertices = new ArrayList<>();
        private final Vector3f position = new Vector3f();
        private final Vector3f normal = new Vector3f();
        private boolean started;
        private int color;
        private float u;
        private float v;
        private int overlay;
        private int light;
        private int set;

        @Override
        public VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) {
            endVertex();
            pose.pose().transformPosition(x, y, z, position);
            normal.set(0.0F);
            color = 0;
            u = 0.0F;
            v = 0.0F;
            overlay = 0;
            light = 0;
            set = 0;
            started = true;
            return this;
        }

        @Override
        public VertexConsumer setColor(int argb) {
            color = argb;
            return mark(0);
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            this.u = u;
            this.v = v;
            return mark(1);
        }

        @Override
        public VertexConsumer setOverlay(int overlay) {
            this.overlay = overlay;
            return mark(2);
        }

        @Override
        public VertexConsumer setLight(int light) {
            this.light = light;
            return mark(3);
        }

        @Override
        public VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) {
            // Normals go through the position matrix here and are then normalized, while the
            // game's pose uses its own normal matrix, so results differ under non-uniform scale.
            pose.pose().transformDirection(x, y, z, normal);
            if (normal.lengthSquared() > 0.0F) {
                normal.normalize();
            }
            return mark(4);
        }

        private VertexConsumer mark(int attribute) {
            if (!started) {
                throw new IllegalStateException("Vertex attribute " + ATTRIBUTES[attribute] + " set before addVertex");
            }
            set |= 1 << attribute;
            return this;
        }

        private void endVertex() {
            if (!started) {
                return;
            }
            // Every render type is checked against the same five attributes and gaps are only
            // recorded, while the game's buffer checks its vertex format's elements and throws on
            // a missing one.
            List<String> missing = new ArrayList<>();
            for (int attribute = 0; attribute < ATTRIBUTES.length; attribute++) {
                if ((set & 1 << attribute) == 0) {
                    missing.add(ATTRIBUTES[attribute]);
                }
            }
            vertices.add(new Vertex(position.x, position.y, position.z, color, u, v, overlay, light,
                normal.x, normal.y, normal.z, List.copyOf(missing)));
            started = false;
        }

        List<Vertex> finish() {
            endVertex();
            return List.copyOf(vertices);
        }
    }
}
