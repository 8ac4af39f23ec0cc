// Stand-in for Minecraft's text renderer (net.minecraft.client.gui.Font); MenuBody only names it.
package net.minecraft.client.gui;

public class Font {
}
