// Stand-in for HMC-Specifics' API, which no registry serves (see README).
package me.earth.headlessmc.mc.gui;

import java.util.List;

public interface GuiScreen {
    /**
     * @return the game's own screen object.
     */
    Object getHandle();

    List<GuiElement> getAllElements();

}
