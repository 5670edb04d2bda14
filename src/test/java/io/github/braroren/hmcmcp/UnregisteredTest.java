package io.github.braroren.hmcmcp;

import static org.junit.jupiter.api.Assertions.assertNull;

import io.github.braroren.hmcmcp.loader.ForgeMod;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UnregisteredTest {

    @Test
    void bridgeThatCannotRegisterIsStopped(@TempDir Path home) throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }

        // A file where the registration folder belongs.
        Files.createFile(home.resolve(".headlessmc"));
        System.setProperty("user.home", home.toString());
        System.setProperty(McpConfig.PORT, String.valueOf(port));
        new Minecraft();
        new ForgeMod();

        assertNull(HmcMcp.getInstance().getBridge());
        // Binds only if the bridge left no listener on the port.
        new ServerSocket(port, 0, InetAddress.getByName("127.0.0.1")).close();
    }

}
