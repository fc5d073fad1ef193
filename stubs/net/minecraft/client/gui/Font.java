// Stand-in for Minecraft's Font (no game here): a token passed to drawing calls; nothing is measured.
package net.minecraft.client.gui;

public final class Font {
}
