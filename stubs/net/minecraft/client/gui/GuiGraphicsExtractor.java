// Stand-in for Minecraft's GUI draw target (net.minecraft.client.gui.GuiGraphicsExtractor);
// MenuBody only names it.
package net.minecraft.client.gui;

public class GuiGraphicsExtractor {
}
