// Stand-in for HMC-Specifics' API, which no registry serves (see README).
package me.earth.headlessmc.mc.commands;

import me.earth.headlessmc.mc.Minecraft;

/**
 * A picocli command: {@link MinecraftContext#execute} parses the line into its
 * options, then runs {@link #execute()}.
 */
public abstract class AbstractMinecraftCommand {
    protected final MinecraftContext ctx;
    protected final Minecraft mc;

    protected AbstractMinecraftCommand(MinecraftContext ctx) {
        this.ctx = ctx;
        this.mc = ctx.mc;
    }

    protected abstract void execute();

}
