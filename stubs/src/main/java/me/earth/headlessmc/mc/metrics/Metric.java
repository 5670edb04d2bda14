// Stand-in for HMC-Specifics' API, which no registry serves (see README).
package me.earth.headlessmc.mc.metrics;

import java.util.function.Supplier;

/**
 * A named reading in a group, read anew on every {@link MetricsService#collect}.
 */
public final class Metric<T> {
    private final String group;
    private final String name;
    private final Supplier<T> reader;

    public Metric(String group, String name, Supplier<T> reader) {
        this.group = group;
        this.name = name;
        this.reader = reader;
    }

    public String getGroup() {
        return group;
    }

    public String getName() {
        return name;
    }

    public T read() {
        return reader.get();
    }

}
