// Stand-in for HMC-Specifics' API, which no registry serves (see README).
package me.earth.headlessmc.mc.gui;

public interface TextField extends GuiElement {
}
