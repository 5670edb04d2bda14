/*
 * Exercises the hmc.mcp.* settings: a full set given as system properties before any context
 * exists, a port file that cannot be written, and values that do not parse. freePort and
 * assertNoListener are shared with UnregisteredTest, to pick a port and to prove afterwards that
 * nothing still holds it.
 */
package io.github.braroren.hmcmcp;

import static io.github.braroren.hmcmcp.HmcMcpTest.http;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.github.braroren.hmcmcp.bridge.Bridge;
import io.github.braroren.hmcmcp.loader.NeoForgeMod;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts through NeoForge's entry point with every hmc.mcp.* setting given,
 * before HMC-Specifics has created its context.
 */
class SettingsTest {

    @Test
    void bridgeUsesGivenSettings(@TempDir Path dir) throws Exception {
        int port = freePort();
        Path portFile = dir.resolve("run").resolve("port");
        // user.home points at the temp dir, where the test expects no .headlessmc folder to appear
        // with these settings.
        System.setProperty("user.home", dir.toString());
        System.setProperty(McpConfig.ENABLED, "true");
        System.setProperty(McpConfig.TOKEN, "s3cret");
        System.setProperty(McpConfig.HOST, "127.0.0.2");
        System.setProperty(McpConfig.PORT, String.valueOf(port));
        System.setProperty(McpConfig.PORT_FILE, portFile.toString());
        new Minecraft();
        new NeoForgeMod();

        String url = "http://127.0.0.2:" + port;
        assertEquals(url, HmcMcp.getInstance().getBridge().getUrl());
        assertEquals(String.valueOf(port), new String(Files.readAllBytes(portFile), StandardCharsets.UTF_8));
        assertFalse(Files.exists(dir.resolve(".headlessmc")));
        assertEquals("ok\n", http("GET", url + "/health", null, null, 200));
        assertEquals("NeoForge", HmcMcp.getInstance().getBridge().getInfo().get("loader"));
        http("GET", url + "/info", "s3cret", null, 200);
        // No MinecraftContext has been created, so /command answers 503 with this message while
        // /health and /info already work.
        assertEquals("{\"error\":\"HMC-Specifics has not been initialized yet.\"}",
                http("POST", url + "/command", "s3cret", "mcp", 503));
    }

    @Test
    void unwritablePortFileStopsTheBridge(@TempDir Path dir) throws Exception {
        int port = freePort();
        // The port file's parent is a regular file, so writing it must fail; start then throws,
        // and the port must be free again.
        String portFile = Files.createFile(dir.resolve("file")).resolve("port").toString();
        assertThrows(IOException.class, () -> Bridge.start(
                new McpConfig(true, "t", "127.0.0.1", port, portFile), "test", "1"));
        assertNoListener(port);
    }

    @Test
    void unsetAndInvalidPropertiesFallBack() {
        // "yes" is not read as true, an empty token counts as unset, and a port that is not a
        // number falls back to 0.
        System.setProperty(McpConfig.ENABLED, "yes");
        System.setProperty(McpConfig.TOKEN, "");
        System.setProperty(McpConfig.PORT, "http");
        McpConfig config = McpConfig.fromSystemProperties();
        assertFalse(config.isEnabled());
        assertNull(config.getToken());
        assertEquals(0, config.getPort());
    }

    static int freePort() throws IOException {
        // Port 0 lets the system pick a free port; the socket is closed before the number is
        // returned so that the bridge can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Binds to the port on 127.0.0.1, which fails while anything still listens there.
     */
    static void assertNoListener(int port) throws IOException {
        new ServerSocket(port, 0, InetAddress.getByName("127.0.0.1")).close();
    }

}
