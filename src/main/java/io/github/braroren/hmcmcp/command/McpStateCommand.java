/*
 * Collects client state into an ordered map and logs it as JSON. The map holds whether a player
 * exists, whether it is dead, and the simple class name of the open screen. Metrics come from the
 * context's `MetricsService`: providers are loaded first, then the metrics are filtered by the
 * `--jvm` flag and collected.
 */
package io.github.braroren.hmcmcp.command;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import me.earth.headlessmc.mc.commands.AbstractMinecraftCommand;
import me.earth.headlessmc.mc.commands.MinecraftContext;
import me.earth.headlessmc.mc.commands.ScheduledCommand;
import me.earth.headlessmc.mc.gui.GuiScreen;
import me.earth.headlessmc.mc.metrics.Metric;
import me.earth.headlessmc.mc.metrics.MetricsFormatter;
import me.earth.headlessmc.mc.metrics.MetricsService;
import me.earth.headlessmc.mc.player.Player;

import picocli.CommandLine;

/**
 * Dumps the state of the client as JSON: whether a world is loaded,
 * whether the player is dead, the open screen and the collected
 * metrics, where the jvm metrics are only included with --jvm.
 */
@CommandLine.Command(
        name = "state",
        description = "Dumps the state of the client as JSON.")
public class McpStateCommand extends AbstractMinecraftCommand
        implements ScheduledCommand {

    /**
     * picocli sets this only when `--jvm` is given; otherwise it stays false and metrics in the
     * `jvm` group are skipped.
     */
    @CommandLine.Option(
            names = "--jvm",
            description = "Also include the jvm metrics."
    )
    private boolean jvm;

    public McpStateCommand(MinecraftContext ctx) {
        super(ctx);
    }

    @Override
    protected void execute() {
        Map<String, Object> result = new LinkedHashMap<>();
        Player player = mc.getPlayer();
        GuiScreen screen = mc.getScreen();
        result.put("inWorld", player != null);
        // Short-circuiting keeps `isDead` from being called on a null player, so `dead` is false
        // outside a world.
        result.put("dead", player != null && player.isDead());
        result.put(
                "screen",
                screen == null
                        ? null
                        : screen.getHandle().getClass().getSimpleName());

        MetricsService service = ctx.getMetricsService();
        // Providers are loaded on every execution before `getMetrics` is read, using this class's
        // loader.
        service.loadProviders(
                mc,
                McpStateCommand.class.getClassLoader());
        List<Metric<?>> metrics = new ArrayList<>();
        for (Metric<?> metric : service.getMetrics()) {
            // Only an exact `jvm` group is dropped; putting the constant first also copes with a
            // null group.
            if (!jvm && "jvm".equals(metric.getGroup())) {
                continue;
            }

            metrics.add(metric);
        }

        // `collect` receives only the filtered list.
        result.put("metrics", service.collect(metrics));
        ctx.log(MetricsFormatter.toJson(result));
    }

}
