// Stand-in for HMC-Specifics' API, which no registry serves (see README).
package me.earth.headlessmc.mc.metrics;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import me.earth.headlessmc.mc.Minecraft;

/**
 * Holds the metrics: the "jvm" group and the game's own "minecraft" group.
 */
public final class MetricsService {
    private static final MetricsService INSTANCE = new MetricsService();

    /**
     * Keyed by group and name, so registering a metric again replaces it.
     */
    private final Map<String, Metric<?>> metrics = new LinkedHashMap<>();

    private MetricsService() {
        add(new Metric<>("jvm", "heapUsed",
                () -> ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getUsed()));
        add(new Metric<>("jvm", "threads", () -> ManagementFactory.getThreadMXBean().getThreadCount()));
    }

    public static MetricsService getInstance() {
        return INSTANCE;
    }

    /**
     * Adds the game's metrics, then hands this service and the game to each
     * {@link MetricsProvider} that the class loader's service files name.
     */
    public void loadProviders(Minecraft mc, ClassLoader classLoader) {
        add(new Metric<>("minecraft", "version", () -> mc.getMetricsSource().getMinecraftVersion()));
        for (MetricsProvider provider : ServiceLoader.load(MetricsProvider.class, classLoader)) {
            provider.register(this, mc);
        }
    }

    public synchronized List<Metric<?>> getMetrics() {
        return new ArrayList<>(metrics.values());
    }

    /**
     * Reads the given metrics now, grouped: {group: {name: value}}.
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> collect(Collection<Metric<?>> metrics) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (Metric<?> metric : metrics) {
            ((Map<String, Object>) result.computeIfAbsent(metric.getGroup(), group -> new LinkedHashMap<>()))
                    .put(metric.getName(), metric.read());
        }

        return result;
    }

    private synchronized void add(Metric<?> metric) {
        metrics.put(metric.getGroup() + "." + metric.getName(), metric);
    }

}
