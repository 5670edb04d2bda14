// Stand-in for HMC-Specifics' API, which no registry serves (see README).
package me.earth.headlessmc.mc.gui;

public interface GuiButton extends GuiElement {
    boolean isEnabled();

}
