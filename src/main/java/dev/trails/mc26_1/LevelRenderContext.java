package dev.trails.mc26_1;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.LevelRenderState;

/** Client-only render context for the loader-specific render-event hook. */
record LevelRenderContext(
	LevelRenderState levelState,
	PoseStack poseStack,
	SubmitNodeCollector submitNodeCollector
) {}
