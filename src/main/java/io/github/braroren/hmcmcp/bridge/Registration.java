package io.github.braroren.hmcmcp.bridge;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import me.earth.headlessmc.mc.metrics.MetricsFormatter;

/**
 * A file that announces a running bridge to agents, in
 * ~/.headlessmc/mcp/instances, where they look for running games.
 */
public final class Registration {
    private static final Logger LOGGER = Logger.getLogger(Registration.class.getName());

    private final Path file;

    private Registration(Path file) {
        this.file = file;
    }

    /**
     * Writes the port, URL, token, /info map and Minecraft version of this
     * bridge as JSON, into a file of its own so that two games don't clash.
     */
    public static Registration register(int port, String token, Map<String, Object> info,
                                        String mcVersion) throws IOException {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("port", port);
        json.put("url", "http://127.0.0.1:" + port);
        json.put("token", token);
        json.put("info", info);
        json.put("minecraftVersion", mcVersion);

        Path directory = Files.createDirectories(
                Paths.get(System.getProperty("user.home"), ".headlessmc", "mcp", "instances"));
        // A unique name, readable by this user only since it holds the token; moved into place
        // once written, so agents never read half a file.
        Path tmp = Files.createTempFile(directory, "bridge-", ".tmp");
        Files.write(tmp, MetricsFormatter.toJson(json).getBytes(StandardCharsets.UTF_8));
        Path file = tmp.resolveSibling(tmp.getFileName().toString().replace(".tmp", ".json"));
        Files.move(tmp, file, StandardCopyOption.ATOMIC_MOVE);
        return new Registration(file);
    }

    public Path getFile() {
        return file;
    }

    public void delete() {
        try {
            Files.deleteIfExists(file);
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "Failed to delete " + file, e);
        }
    }

}
