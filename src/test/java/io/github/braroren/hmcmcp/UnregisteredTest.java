/*
 * Checks that when the registration folder cannot be created, because a regular file takes the
 * place of .headlessmc under user.home, the Forge entry point leaves no bridge and the chosen port
 * is free again.
 */
package io.github.braroren.hmcmcp;

import static io.github.braroren.hmcmcp.SettingsTest.assertNoListener;
import static io.github.braroren.hmcmcp.SettingsTest.freePort;
import static org.junit.jupiter.api.Assertions.assertNull;

import io.github.braroren.hmcmcp.loader.ForgeMod;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UnregisteredTest {

    @Test
    void bridgeThatCannotRegisterIsStopped(@TempDir Path home) throws Exception {
        int port = freePort();
        // A file where the registration folder belongs.
        Files.createFile(home.resolve(".headlessmc"));
        System.setProperty("user.home", home.toString());
        System.setProperty(McpConfig.PORT, String.valueOf(port));
        new Minecraft();
        new ForgeMod();

        assertNull(HmcMcp.getInstance().getBridge());
        assertNoListener(port);
    }

}
