// Stand-in for HMC-Specifics' API, which no registry serves (see README).
package me.earth.headlessmc.mc;

import me.earth.headlessmc.mc.gui.GuiScreen;
import me.earth.headlessmc.mc.metrics.MetricsSource;
import me.earth.headlessmc.mc.player.Player;

/**
 * The game as HMC-Specifics sees it.
 */
public interface Minecraft {
    /**
     * @return the open screen, or null when none is open.
     */
    GuiScreen getScreen();

    /**
     * @return the player, or null when no world is loaded.
     */
    Player getPlayer();

    MetricsSource getMetricsSource();

}
