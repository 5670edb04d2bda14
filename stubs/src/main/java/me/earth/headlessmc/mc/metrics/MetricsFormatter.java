// Stand-in for HMC-Specifics' API, which no registry serves (see README).
package me.earth.headlessmc.mc.metrics;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public final class MetricsFormatter {
    // Null values are kept, so {"screen":null} comes out as such.
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    private MetricsFormatter() {
    }

    /**
     * JSON of maps, lists, strings, numbers and booleans.
     */
    public static String toJson(Object value) {
        return GSON.toJson(value);
    }

}
