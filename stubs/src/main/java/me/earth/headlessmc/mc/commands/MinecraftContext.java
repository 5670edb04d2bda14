// Stand-in for HMC-Specifics' API, which no registry serves (see README).
package me.earth.headlessmc.mc.commands;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;

import me.earth.headlessmc.mc.Minecraft;
import me.earth.headlessmc.mc.console.CapturingConsole;
import me.earth.headlessmc.mc.metrics.MetricsService;

import picocli.CommandLine;

/**
 * Holds the commands and runs command lines with them.
 */
public class MinecraftContext {
    private static volatile MinecraftContext instance;

    /**
     * The console that the command running on this thread logs to.
     */
    private static final ThreadLocal<CapturingConsole> CONSOLE = new ThreadLocal<>();

    final Minecraft mc;
    private final Executor gameThread;
    /**
     * One CommandLine per command, kept so that each parse resets the options to their defaults.
     */
    private final Map<String, CommandLine> commands = new ConcurrentHashMap<>();

    /**
     * Created by the host, which becomes {@link #getInstance()}.
     *
     * @param gameThread runs the {@link ScheduledCommand}s on the game thread.
     */
    public MinecraftContext(Minecraft mc, Executor gameThread) {
        this.mc = mc;
        this.gameThread = gameThread;
        instance = this;
    }

    /**
     * @return the context, or null until the host has created it.
     */
    public static MinecraftContext getInstance() {
        return instance;
    }

    public void addCommands(AbstractMinecraftCommand... commands) {
        for (AbstractMinecraftCommand command : commands) {
            CommandLine commandLine = new CommandLine(command);
            this.commands.put(commandLine.getCommandName(), commandLine);
        }
    }

    /**
     * Runs the command that the line names with the rest of the line as its
     * arguments, logging to the given console.
     *
     * @return completes when the command has run, or fails with its exception.
     */
    public Future<?> execute(String line, CapturingConsole console) {
        String[] args = line.trim().split("\\s+");
        CommandLine commandLine = commands.get(args[0]);
        CompletableFuture<Void> future = new CompletableFuture<>();
        if (commandLine == null) {
            future.completeExceptionally(new IllegalArgumentException("Unknown command: " + args[0]));
            return future;
        }

        Runnable run = () -> {
            CONSOLE.set(console);
            try {
                commandLine.parseArgs(Arrays.copyOfRange(args, 1, args.length));
                ((AbstractMinecraftCommand) commandLine.getCommand()).execute();
                future.complete(null);
            } catch (Throwable t) {
                future.completeExceptionally(t);
            } finally {
                CONSOLE.remove();
            }
        };

        if (commandLine.getCommand() instanceof ScheduledCommand) {
            gameThread.execute(run);
        } else {
            run.run();
        }

        return future;
    }

    /**
     * Logs to the console of the command that is running.
     */
    public void log(String message) {
        CONSOLE.get().log(message);
    }

    public MetricsService getMetricsService() {
        return MetricsService.getInstance();
    }

}
