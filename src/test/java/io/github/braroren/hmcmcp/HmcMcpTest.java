/*
 * Runs one bridge through the Fabric entry point for the whole class and talks to it over HTTP, as
 * an agent would. start finds the registration file whose port matches the bridge and reads the
 * URL and generated token from it; every test then sends requests with them through http. command
 * posts a console line to /command, and output unwraps the JSON reply. The game loop runs on its
 * own thread, which scheduled commands need, and stopsWhenGameThreadEnds is ordered last because
 * it ends that loop and with it the bridge.
 */
package io.github.braroren.hmcmcp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import io.github.braroren.hmcmcp.loader.FabricMod;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.stream.Stream;

import me.earth.headlessmc.mc.commands.MinecraftContext;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Starts the mod as the host does: the game and HMC-Specifics' context first,
 * then Fabric's entry point on the game thread, with no token set.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class HmcMcpTest {
    /**
     * Shared by every test; it is both the game and the executor that the context uses as its game
     * thread.
     */
    private static final Minecraft GAME = new Minecraft();
    private static final Thread GAME_THREAD = new Thread(GAME::run, "game");
    private static Path registration;
    private static String url;
    private static String token;

    @BeforeAll
    static void start() throws Exception {
        new MinecraftContext(GAME, GAME);
        // The entry point runs as a task on the game thread. It is queued before the thread
        // starts, so it is the first task the loop runs, and get blocks until the mod is
        // initialized or rethrows its failure.
        FutureTask<?> construct = new FutureTask<>(() -> new FabricMod().onInitializeClient(), null);
        GAME.execute(construct);
        GAME_THREAD.start();
        construct.get();

        int port = HmcMcp.getInstance().getBridge().getPort();
        // Several registration files can sit in this folder, so the one for this bridge is picked
        // by its port; the final get fails the setup if none matches.
        try (Stream<Path> files = Files.list(Paths.get(System.getProperty("user.home"), ".headlessmc", "mcp", "instances"))) {
            registration = files.filter(file -> read(file).get("port").getAsInt() == port).findFirst().get();
        }

        JsonObject json = read(registration);
        url = json.get("url").getAsString();
        token = json.get("token").getAsString();
        assertEquals("http://127.0.0.1:" + port, url);
        assertEquals("1.21.1", json.get("minecraftVersion").getAsString());
        // Compares parsed JSON trees rather than strings, so the key order in the file does not
        // matter.
        assertEquals(json.get("info"), new Gson().toJsonTree(HmcMcp.getInstance().getBridge().getInfo()));
    }

    @Test
    void startsThroughLoaderWithGeneratedTokenAndRegisters() throws IOException {
        // /health answers without a token, while /info needs the exact bearer token: a missing
        // token or one with an extra character gets 401.
        assertEquals("ok\n", http("GET", url + "/health", null, null, 200));
        assertEquals("{\"name\":\"hmc-mcp-bridge\",\"version\":\"" + System.getProperty("project.version")
                + "\",\"loader\":\"Fabric\",\"protocol\":1}", http("GET", url + "/info", token, null, 200));
        http("GET", url + "/info", null, null, 401);
        http("GET", url + "/info", token + "x", null, 401);
        assertEquals("HMC-MCP-Bridge " + System.getProperty("project.version") + " (Fabric): bridge listening on "
                + url + "\n", output(command("mcp")));
    }

    @Test
    void screenListsElementsSortedById() throws IOException {
        // The stub's title screen lists its elements with ids 1, 2, 3, 0, so this order shows that
        // the command sorts them by id.
        assertEquals("{\"screen\":\"TitleScreen\",\"class\":\"net.minecraft.client.Minecraft$TitleScreen\",\"elements\":["
                + "{\"id\":0,\"kind\":\"button\",\"text\":\"Quit Game\",\"enabled\":true,\"x\":100,\"y\":120,\"w\":200,\"h\":20,\"type\":\"Button\"},"
                + "{\"id\":1,\"kind\":\"button\",\"text\":\"Singleplayer\",\"enabled\":true,\"x\":100,\"y\":48,\"w\":200,\"h\":20,\"type\":\"Button\"},"
                + "{\"id\":2,\"kind\":\"button\",\"text\":\"Multiplayer\",\"enabled\":false,\"x\":100,\"y\":72,\"w\":200,\"h\":20,\"type\":\"Button\"},"
                + "{\"id\":3,\"kind\":\"textField\",\"text\":\"\",\"x\":100,\"y\":96,\"w\":200,\"h\":20,\"type\":\"EditBox\"}]}\n",
                output(command("screen")));
    }

    @Test
    void stateHasJvmMetricsOnlyWithJvmOption() throws IOException {
        JsonObject withJvm = new Gson().fromJson(output(command("state --jvm")), JsonObject.class);
        // heapUsed is read when the command runs, so a live JVM reports more than zero.
        assertTrue(withJvm.getAsJsonObject("metrics").getAsJsonObject("jvm").get("heapUsed").getAsLong() > 0);

        // The option must not stick from the run before.
        assertEquals("{\"inWorld\":false,\"dead\":false,\"screen\":\"TitleScreen\",\"metrics\":{\"minecraft\":{\"version\":\"1.21.1\"}}}\n",
                output(command("state")));
    }

    @Test
    void commandReportsErrorsAndTimeouts() throws Exception {
        assertEquals("Use POST\n", http("GET", url + "/command", token, null, 405));
        // A blank line expects empty output and a null error, while an unknown name such as nope
        // comes back as the text of the exception in error.
        assertEquals("{\"output\":\"\",\"timedOut\":false,\"error\":null}", command(" "));
        assertEquals("{\"output\":\"\",\"timedOut\":false,\"error\":\"java.lang.IllegalArgumentException: Unknown command: nope\"}",
                command("nope"));
        assertEquals("{\"output\":\"\",\"timedOut\":false,\"error\":\"picocli.CommandLine$UnmatchedArgumentException: Unknown option: '--nope'\"}",
                command("state --nope"));

        // Blocks the game thread until it is released, so the screen command cannot finish and the
        // request with timeout=0 reports timedOut. The finally block releases the latch so that
        // later tests and the final stop still get the game thread.
        CountDownLatch release = new CountDownLatch(1);
        GAME.execute(() -> {
            try {
                release.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        try {
            assertEquals("{\"output\":\"\",\"timedOut\":true,\"error\":null}",
                    http("POST", url + "/command?timeout=0", token, "screen", 200));
        } finally {
            release.countDown();
        }
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void stopsWhenGameThreadEnds() throws Exception {
        // stop queues a task that clears running, so the loop ends after the tasks queued before
        // it; join then waits for the thread to end.
        GAME.stop();
        GAME_THREAD.join();
        IOException refused = null;
        // The bridge may close a little after the thread ends, so /health is retried up to 100
        // times, 50 ms apart (about five seconds), until a connection fails. The registration file
        // must be gone by then too.
        for (int i = 0; refused == null && i < 100; i++) {
            try {
                http("GET", url + "/health", null, null, 200);
                Thread.sleep(50);
            } catch (IOException e) {
                refused = e;
            }
        }

        assertNotNull(refused);
        assertFalse(Files.exists(registration));
    }

    private static String command(String line) throws IOException {
        return http("POST", url + "/command", token, line, 200);
    }

    /**
     * Fails the calling test, showing the whole reply, when error is not null; otherwise it
     * returns the output text.
     */
    private static String output(String result) {
        JsonObject json = new Gson().fromJson(result, JsonObject.class);
        assertTrue(json.get("error").isJsonNull(), result);
        return json.get("output").getAsString();
    }

    /**
     * Wraps the IOException so that it can be called inside the stream filter in start.
     */
    private static JsonObject read(Path file) {
        try {
            return new Gson().fromJson(new String(Files.readAllBytes(file), StandardCharsets.UTF_8), JsonObject.class);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Sends a request, checks its status code and returns its body.
     */
    static String http(String method, String url, String token, String body, int code) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        if (token != null) {
            connection.setRequestProperty("Authorization", "Bearer " + token);
        }

        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream os = connection.getOutputStream()) {
                os.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }

        // The status is asserted first. Below 400 the body comes from the input stream, otherwise
        // from the error stream, since HttpURLConnection's getInputStream throws for error codes.
        assertEquals(code, connection.getResponseCode());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream is = code < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            byte[] buffer = new byte[4096];
            for (int read; (read = is.read(buffer)) != -1; ) {
                out.write(buffer, 0, read);
            }
        }

        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

}
