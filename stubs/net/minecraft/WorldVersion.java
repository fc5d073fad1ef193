// Stand-in for Minecraft's WorldVersion (no game here): the running game version's name.
package net.minecraft;

public record WorldVersion(String name) {}
