/*
 * Bundles the level render state, pose stack and submit collector passed to custom geometry
 * submission.
 */
package dev.trails.mc26_3;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.LevelRenderState;

record LevelRenderContext(
    LevelRenderState levelState,
    PoseStack poseStack,
    SubmitNodeCollector submitNodeCollector) {}
