package com.obvero.lattedoom.menu;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/** A menu's own content area, drawn and driven by the surrounding menu. */
public interface MenuBody {
    /**
     * Called by the surrounding menu each frame; mx and my are the mouse position.
     */
    void draw(GuiGraphicsExtractor r, Font font, int mx, int my);

    /** True when a key belongs to the body. */
    boolean key(int key);

    /** Mouse hover over the body. */
    void hover(double mx, double my);

    /** True when a click belongs to the body. */
    boolean click(double mx, double my);

    /** True when a wheel notch belongs to the body. */
    boolean scroll(double mx, double my, double amount);
}
