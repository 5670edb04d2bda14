package io.github.braroren.hmcmcp.command;

import io.github.braroren.hmcmcp.HmcMcp;
import io.github.braroren.hmcmcp.bridge.Bridge;

import me.earth.headlessmc.mc.commands.AbstractMinecraftCommand;
import me.earth.headlessmc.mc.commands.MinecraftContext;

import picocli.CommandLine;

/**
 * Shows the status of the MCP bridge: the mod version, the loader it
 * was constructed on, and the URL the bridge is listening on.
 */
@CommandLine.Command(
        name = "mcp",
        description = "Shows the status of the HeadlessMc MCP bridge.")
public class McpCommand extends AbstractMinecraftCommand {

    public McpCommand(MinecraftContext ctx) {
        super(ctx);
    }

    @Override
    protected void execute() {
        // The bridge can be null when it is not running; the status line reports that instead of
        // failing, so this command works either way.
        Bridge bridge = HmcMcp.getInstance().getBridge();
        ctx.log(HmcMcp.NAME + " "
                + HmcMcp.getVersion()
                + " ("
                + HmcMcp.getInstance().getLoader()
                + "): "
                + (bridge == null
                        ? "bridge not running"
                        : "bridge listening on " + bridge.getUrl()));
    }

}
