/*
 * Builds a JSON description of the currently open screen and logs it. `describe` turns the screen
 * into an insertion-ordered map holding its class names and one entry per widget. `execute` passes
 * that map to `MetricsFormatter.toJson` and logs the result.
 */
package io.github.braroren.hmcmcp.command;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import me.earth.headlessmc.mc.commands.AbstractMinecraftCommand;
import me.earth.headlessmc.mc.commands.MinecraftContext;
import me.earth.headlessmc.mc.commands.ScheduledCommand;
import me.earth.headlessmc.mc.gui.GuiButton;
import me.earth.headlessmc.mc.gui.GuiElement;
import me.earth.headlessmc.mc.gui.GuiScreen;
import me.earth.headlessmc.mc.gui.TextField;
import me.earth.headlessmc.mc.metrics.MetricsFormatter;
import me.earth.headlessmc.mc.util.HasId;

import picocli.CommandLine;

/**
 * Dumps the currently displayed screen, including all its widgets.
 */
@CommandLine.Command(
        name = "screen",
        description = "Dumps the currently displayed screen as JSON.")
public class McpScreenCommand extends AbstractMinecraftCommand
        implements ScheduledCommand {

    public McpScreenCommand(MinecraftContext ctx) {
        super(ctx);
    }

    @Override
    protected void execute() {
        ctx.log(MetricsFormatter.toJson(describe(mc.getScreen())));
    }

    /**
     * Uses `LinkedHashMap` so the JSON keys keep this insertion order; a null screen yields only
     * `{"screen": null}`, with no `elements` key.
     */
    static Map<String, Object> describe(GuiScreen screen) {
        Map<String, Object> result = new LinkedHashMap<>();
        if (screen == null) {
            result.put("screen", null);
            return result;
        }

        result.put("screen", screen.getHandle().getClass().getSimpleName());
        result.put("class", screen.getHandle().getClass().getName());
        // The elements are copied into a new list before sorting, so the collection returned by
        // `getAllElements` is not reordered. Sorting by ascending id makes the output order
        // stable: ids 3, 1, 2 are listed as 1, 2, 3.
        List<GuiElement> elements = new ArrayList<>(screen.getAllElements());
        elements.sort(Comparator.comparingInt(HasId::getId));

        List<Map<String, Object>> list = new ArrayList<>();
        for (GuiElement element : elements) {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("id", element.getId());
            // `TextField` is tested before `GuiButton`, so an element that is both is reported as
            // `textField`.
            map.put(
                    "kind",
                    element instanceof TextField
                            ? "textField"
                            : element instanceof GuiButton
                                    ? "button"
                                    : "other");
            map.put("text", element.getText());
            // The `enabled` key is present only for buttons.
            if (element instanceof GuiButton) {
                map.put("enabled", ((GuiButton) element).isEnabled());
            }

            map.put("x", element.getX());
            map.put("y", element.getY());
            map.put("w", element.getWidth());
            map.put("h", element.getHeight());
            // `type` gives the exact handle class, while `kind` is only the coarse category.
            map.put("type", element.getHandle().getClass().getSimpleName());
            list.add(map);
        }

        result.put("elements", list);
        return result;
    }

}
