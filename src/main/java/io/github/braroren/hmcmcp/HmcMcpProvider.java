package io.github.braroren.hmcmcp;

import me.earth.headlessmc.mc.Minecraft;
import me.earth.headlessmc.mc.metrics.MetricsProvider;
import me.earth.headlessmc.mc.metrics.MetricsService;

/**
 * Loaded by HMC-Specifics' {@code MetricsService}; initializes the bridge
 * with the {@link me.earth.headlessmc.mc.Minecraft} instance it receives.
 */
public class HmcMcpProvider implements MetricsProvider {

    @Override
    public void register(MetricsService service, Minecraft mc) {
        // May be called more than once; only the first init call starts the bridge.
        HmcMcp.getInstance().init(mc);
    }

}
