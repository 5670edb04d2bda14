// Stand-in for HMC-Specifics' API, which no registry serves (see README).
package me.earth.headlessmc.mc.metrics;

/**
 * What the game reports about itself for the metrics.
 */
public interface MetricsSource {
    String getMinecraftVersion();

}
