// Stand-in for HMC-Specifics' API, which no registry serves (see README).
package me.earth.headlessmc.mc.gui;

import me.earth.headlessmc.mc.util.HasId;

public interface GuiElement extends HasId {
    String getText();

    int getX();

    int getY();

    int getWidth();

    int getHeight();

    /**
     * @return the game's own widget object.
     */
    Object getHandle();

}
