package io.github.braroren.hmcmcp;

import io.github.braroren.hmcmcp.bridge.Bridge;
import io.github.braroren.hmcmcp.bridge.Registration;
import io.github.braroren.hmcmcp.command.McpCommand;
import io.github.braroren.hmcmcp.command.McpScreenCommand;
import io.github.braroren.hmcmcp.command.McpStateCommand;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

import me.earth.headlessmc.mc.Minecraft;
import me.earth.headlessmc.mc.commands.MinecraftContext;
import me.earth.headlessmc.mc.metrics.MetricsService;

/**
 * Holds the {@link Minecraft} instance (handed to the metrics providers by
 * HMC-Specifics) and owns the lifecycle of the {@link Bridge}.
 */
public final class HmcMcp {
    /**
     * ID also names the version resource "/hmc_mcp_bridge.version" that getVersion reads first.
     */
    public static final String ID = "hmc_mcp_bridge";
    public static final String NAME = "HMC-MCP-Bridge";

    private static final Logger LOGGER = Logger.getLogger(HmcMcp.class.getName());
    private static final HmcMcp INSTANCE = new HmcMcp();

    /**
     * Stays "unknown" when init runs before any loader entrypoint has called onModConstructed.
     */
    private volatile String loader = "unknown";
    /**
     * Set by the first init call even when the bridge is disabled, so it also marks init as done.
     */
    private volatile Minecraft mc;
    private volatile Bridge bridge;

    public static HmcMcp getInstance() {
        return INSTANCE;
    }

    /**
     * Called by the loader entrypoints when the mod is constructed.
     * <p>
     * Remembers the loader and, if the bridge has not been initialized yet,
     * looks up the {@link Minecraft} instance through its static field and
     * loads the metrics providers with it.
     */
    public static void onModConstructed(String loader) {
        INSTANCE.loader = loader;
        // Skips the lookup once init has run; init itself still ignores repeated calls.
        if (INSTANCE.mc == null) {
            Minecraft mc = findMinecraft();
            // The static field may not be set yet this early; then nothing is loaded here.
            if (mc != null) {
                // Loads the metrics providers with this mod's class loader.
                MetricsService.getInstance().loadProviders(mc, HmcMcp.class.getClassLoader());
            }
        }
    }

    /**
     * Starts the bridge with the {@link Minecraft} instance HMC-Specifics hands
     * to its metrics providers. Only the first call has an effect.
     */
    synchronized void init(Minecraft mc) {
        // Only the first call goes on; synchronized keeps two providers from starting two bridges.
        if (this.mc != null) {
            return;
        }

        // Set before the enabled check, so later calls do not retry a disabled bridge.
        this.mc = mc;
        // Registered before the enabled check, since mcp also reports a bridge that is not running.
        MinecraftContext context = MinecraftContext.getInstance();
        if (context != null) {
            context.addCommands(new McpCommand(context), new McpScreenCommand(context),
                    new McpStateCommand(context));
        }

        McpConfig config = McpConfig.fromSystemProperties();
        if (!config.isEnabled()) {
            LOGGER.info(NAME + " is disabled by " + McpConfig.ENABLED + "=false.");
            return;
        }

        // Only a generated token leads to a registration; a token given through the property is
        // never registered.
        boolean attach = config.getToken() == null;
        if (attach) {
            // No token was given: generate one and register this instance, so
            // that agents can attach to it.
            config = config.withToken(newToken());
        }

        try {
            Bridge bridge = Bridge.start(config, loader, getVersion());
            this.bridge = bridge;

            Registration registration = attach
                    ? Registration.register(bridge.getPort(), config.getToken(),
                            bridge.getInfo(), getMcVersion(mc))
                    : null;

            // Runs from both the shutdown hook and the watcher, so it can run twice; Bridge.stop
            // ignores every call after the first.
            Runnable stop = () -> {
                if (registration != null) {
                    registration.delete();
                }

                bridge.stop();
            };
            // Stops the bridge when the JVM exits.
            Runtime.getRuntime().addShutdownHook(new Thread(stop, NAME.toLowerCase() + "-shutdown"));
            // Stops the bridge when the game thread ends.
            stopWhenGameStops(Thread.currentThread(), stop);

            LOGGER.info(NAME + " bridge listening on " + bridge.getUrl());
            if (registration != null) {
                LOGGER.info(NAME + ": agents can attach to this game with the HeadlessMc MCP server"
                        + " (list_instances), registered in "
                        + registration.getFile()
                        + ". Set " + McpConfig.ENABLED + "=false to turn this off.");
            }
        } catch (IOException e) {
            // A bridge that started but could not be registered is stopped, as its token is known
            // to no one.
            if (bridge != null) {
                bridge.stop();
                bridge = null;
            }
            // Failures only log; the game keeps running.
            LOGGER.log(Level.SEVERE, "Failed to start the " + NAME + " bridge", e);
        }
    }

    /**
     * Watches the game thread and stops the bridge as soon as it is gone.
     * <p>
     * Since this thread is a daemon thread, it can not keep a shut down game
     * alive.
     */
    private static void stopWhenGameStops(Thread game, Runnable stop) {
        Thread watch = new Thread(() -> {
            try {
                game.join();
            } catch (InterruptedException e) {
                // Interrupted: stopping is left to the shutdown hook.
                return;
            }

            LOGGER.info("Game thread " + game.getName() + " has ended, stopping the "
                    + NAME + " bridge.");
            stop.run();
        }, NAME.toLowerCase() + "-watcher");
        watch.setDaemon(true);
        watch.start();
    }

    private static String newToken() {
        // 32 random bytes encode to 43 URL-safe Base64 characters without padding, usable as is in
        // a Bearer header.
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static String getMcVersion(Minecraft mc) {
        try {
            // Catches Throwable so a missing or changed metrics source cannot stop the
            // registration.
            return mc.getMetricsSource().getMinecraftVersion();
        } catch (Throwable t) {
            return null; // Best effort, only used for the registration.
        }
    }

    public String getLoader() {
        return loader;
    }

    public Bridge getBridge() {
        return bridge;
    }

    public static String getVersion() {
        try (InputStream is = HmcMcp.class.getResourceAsStream("/" + ID + ".version")) {
            if (is != null) {
                // Only the first line counts; a blank one falls through to the manifest version.
                String version = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8)).readLine();
                if (version != null && !version.trim().isEmpty()) {
                    return version.trim();
                }
            }
        } catch (IOException ignored) {
            // Try the jar version next
        }

        // Implementation-Version from the jar manifest, or "unknown" when absent.
        String version = HmcMcp.class.getPackage().getImplementationVersion();
        return version == null ? "unknown" : version;
    }

    private static Minecraft findMinecraft() {
        try {
            // initialize=false keeps the game class's static initializer from running here.
            Class<?> clazz = Class.forName("net.minecraft.client.Minecraft", false,
                    HmcMcp.class.getClassLoader());
            for (Field field : clazz.getDeclaredFields()) {
                // Takes the first static field typed exactly as the game class whose value is
                // already a Minecraft; null values are skipped.
                if (Modifier.isStatic(field.getModifiers()) && field.getType() == clazz) {
                    field.setAccessible(true);
                    Object value = field.get(null);
                    if (value instanceof Minecraft) {
                        return (Minecraft) value;
                    }
                }
            }
        } catch (Throwable t) {
            // Logged at FINE because a failed lookup only means no providers are loaded here.
            LOGGER.log(Level.FINE, "Failed to find the Minecraft instance", t);
        }

        return null;
    }

}
