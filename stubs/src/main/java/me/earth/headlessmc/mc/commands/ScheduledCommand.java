// Stand-in for HMC-Specifics' API, which no registry serves (see README).
package me.earth.headlessmc.mc.commands;

/**
 * Marks a command that {@link MinecraftContext#execute} runs on the game thread.
 */
public interface ScheduledCommand {
}
