/*
 * Checks that with the enabled property set to false, constructing the Forge 1.7.10 entry point
 * leaves no bridge, while the mcp command, run through the context created first, still reports
 * that the bridge is not running.
 */
package io.github.braroren.hmcmcp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import io.github.braroren.hmcmcp.loader.LegacyForgeMod;

import me.earth.headlessmc.mc.commands.MinecraftContext;
import me.earth.headlessmc.mc.console.CapturingConsole;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;

class DisabledTest {

    @Test
    void disabledBridgeDoesNotStartButMcpReportsIt() throws Exception {
        System.setProperty(McpConfig.ENABLED, "false");
        Minecraft game = new Minecraft();
        MinecraftContext context = new MinecraftContext(game, game);
        new LegacyForgeMod();

        assertNull(HmcMcp.getInstance().getBridge());
        CapturingConsole console = new CapturingConsole();
        // get waits until the command has run and rethrows anything it threw, so the output is
        // complete when it is compared.
        context.execute("mcp", console).get();
        assertEquals("HMC-MCP-Bridge " + System.getProperty("project.version") + " (Forge 1.7.10): bridge not running\n",
                console.getOutput());
    }

}
