/*
 * Checks that describe with no open screen gives a map that serializes to a null screen entry.
 */
package io.github.braroren.hmcmcp.command;

import static org.junit.jupiter.api.Assertions.assertEquals;

import me.earth.headlessmc.mc.metrics.MetricsFormatter;

import org.junit.jupiter.api.Test;

class McpScreenCommandTest {

    @Test
    void noScreenGivesNullScreen() {
        assertEquals("{\"screen\":null}", MetricsFormatter.toJson(McpScreenCommand.describe(null)));
    }

}
