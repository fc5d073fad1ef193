package dev.trails.mc26_1_1;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.LevelRenderState;

/** Subset of NeoForge's level-render event context. */
record LevelRenderContext(LevelRenderState levelState, PoseStack poseStack,
                                 SubmitNodeCollector submitNodeCollector) {}
