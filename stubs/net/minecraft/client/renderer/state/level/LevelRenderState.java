// Stand-in for Minecraft's LevelRenderState (no GL here): one frame's extracted state.
package net.minecraft.client.renderer.state.level;

public class LevelRenderState {
    public final CameraRenderState cameraRenderState = new CameraRenderState();
}
