// Stand-in for HMC-Specifics' API, which no registry serves (see README).
package me.earth.headlessmc.mc.metrics;

import me.earth.headlessmc.mc.Minecraft;

/**
 * Found by {@link MetricsService#loadProviders} through java.util.ServiceLoader.
 */
public interface MetricsProvider {
    void register(MetricsService service, Minecraft mc);

}
