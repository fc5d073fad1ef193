/*
 * Chooses the client setup by matching the running game's version name exactly against a fixed
 * list, then passes the mod event bus to that package's TrailsClient.initialize; the mod is
 * declared for the client distribution only.
 */
package dev.trails;

import net.minecraft.SharedConstants;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;

/** The mod's start: hands the mod bus to the version package for the running game. */
@Mod(value = "trails", dist = Dist.CLIENT)
public final class TrailsMod {
	public TrailsMod(IEventBus modBus) {
		String version = SharedConstants.getCurrentVersion().name();
		switch (version) {
			case "26.1" -> dev.trails.mc26_1.TrailsClient.initialize(modBus);
			case "26.1.1" -> dev.trails.mc26_1_1.TrailsClient.initialize(modBus);
			case "26.1.2" -> dev.trails.mc26_1_2.TrailsClient.initialize(modBus);
			case "26.2" -> dev.trails.mc26_2.TrailsClient.initialize(modBus);
			case "26.3" -> dev.trails.mc26_3.TrailsClient.initialize(modBus);
			// Any other version name stops loading with an error instead of falling back to one of
			// the listed packages.
			default -> throw new IllegalStateException("Trails does not support Minecraft " + version);
		}
	}
}
