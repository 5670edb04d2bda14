/*
 * Runs a small HTTP server whose pool threads are daemons, so they cannot keep the JVM alive.
 * start builds the server, registers three routes, starts it and optionally writes the bound port
 * to a file. Every request goes through handle, which checks the bearer token where a route needs
 * it, runs the route, turns any Throwable into a 500 and always closes the exchange. Command
 * requests read a capped body, run it through the Minecraft context with a bounded wait, and reply
 * with JSON. stop may be called repeatedly and from several threads.
 */
package io.github.braroren.hmcmcp.bridge;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.github.braroren.hmcmcp.McpConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

import me.earth.headlessmc.mc.commands.MinecraftContext;
import me.earth.headlessmc.mc.console.CapturingConsole;
import me.earth.headlessmc.mc.metrics.MetricsFormatter;

/**
 * A small HTTP endpoint running inside the game. Binds to the configured host
 * (<code>127.0.0.1</code> by default) and is guarded by a bearer token.
 *
 * <p>The bridge uses the {@code com.sun.net.httpserver} package which belongs
 * to the {@code jdk.httpserver} module.
 *
 * <p>Exposed endpoints:
 * <ul>
 *     <li>/health: No auth. Answers "ok".</li>
 *     <li>/info: Auth. Name, version, loader, protocol version.</li>
 *     <li>POST /command: Auth. Single command line as the body, executed
 *     &nbsp;&nbsp;through HMC-Specifics' MinecraftContext. Returns everything
 *     &nbsp;&nbsp;the command printed. Optional ?timeout=seconds.</li>
 * </ul>
 */
public final class Bridge {
    public static final int PROTOCOL_VERSION = 1;

    private static final Logger LOGGER = Logger.getLogger(Bridge.class.getName());

    /**
     * Limit on the request body in bytes, 65536. readBody may keep up to one 4096-byte buffer more
     * than this.
     */
    private static final int MAX_COMMAND_LENGTH = 64 * 1024;
    private static final long DEFAULT_TIMEOUT_SECONDS = 30;
    /**
     * Ten minutes, the upper bound for the ?timeout query value.
     */
    private static final long MAX_TIMEOUT_SECONDS = 10 * 60;

    private final HttpServer server;
    private final ExecutorService executor;
    /**
     * Held as UTF-8 bytes so isAuthorized can compare it directly with the header bytes.
     */
    private final byte[] token;
    private final Map<String, Object> info;
    /**
     * Guards stop so the server and executor are shut down only once, even when several callers
     * race to stop.
     */
    private final AtomicBoolean stopped = new AtomicBoolean();

    private Bridge(HttpServer server, ExecutorService executor, String token,
                   Map<String, Object> info) {
        this.server = server;
        this.executor = executor;
        // The token must be non-null here, or getBytes throws.
        this.token = token.getBytes(StandardCharsets.UTF_8);
        this.info = info;
    }

    public static Bridge start(McpConfig config, String loader, String version) throws IOException {
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("name", "hmc-mcp-bridge");
        info.put("version", version);
        info.put("loader", loader);
        info.put("protocol", PROTOCOL_VERSION);

        // With port 0 the system picks a free port; getPort and getUrl read the bound port back
        // from the server address.
        HttpServer server = HttpServer.create(new InetSocketAddress(config.getHost(), config.getPort()), 0);
        ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "hmc-mcp-bridge");
            thread.setDaemon(true);
            return thread;
        });
        Bridge bridge = new Bridge(server, executor, config.getToken(), info);
        server.setExecutor(executor);
        server.createContext("/health", exchange -> bridge.handle(exchange, false, bridge::health));
        server.createContext("/info", exchange -> bridge.handle(exchange, true, bridge::info));
        server.createContext("/command", exchange -> bridge.handle(exchange, true, bridge::command));
        // Starts the server from a separate daemon thread and waits for it.
        startDaemon(server);
        // The port file is written only after the server has started, so it holds the port
        // actually bound, for example "54321" with no newline.
        if (config.getPortFile() != null) {
            try {
                writePortFile(Paths.get(config.getPortFile()), server.getAddress().getPort());
            } catch (IOException e) {
                // No caller holds the bridge yet, so it is stopped here.
                bridge.stop();
                throw e;
            }
        }

        return bridge;
    }

    public void stop() {
        // Only the first caller flips the flag from false to true; every later call returns at
        // once.
        if (!stopped.compareAndSet(false, true)) {
            return;
        }

        // A delay of 0 closes the server without waiting for running exchanges to finish.
        server.stop(0);
        executor.shutdownNow();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public Map<String, Object> getInfo() {
        return info;
    }

    public String getUrl() {
        InetSocketAddress address = server.getAddress();
        return "http://" + address.getHostString() + ":" + address.getPort();
    }

    private void health(HttpExchange exchange) throws IOException {
        send(exchange, 200, "text/plain; charset=utf-8", "ok\n");
    }

    private void info(HttpExchange exchange) throws IOException {
        sendJson(exchange, 200, info);
    }

    private void command(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            exchange.getResponseHeaders().set("Allow", "POST");
            send(exchange, 405, "text/plain; charset=utf-8", "Use POST\n");
            return;
        }

        // Leading and trailing whitespace is dropped, so a body of only spaces or newlines runs no
        // command.
        String line = readBody(exchange).trim();
        Map<String, Object> result = new LinkedHashMap<>();
        MinecraftContext context = getContext();
        // 503 tells the caller to retry later, while the game context is not available yet.
        if (context == null) {
            result.put("error", "HMC-Specifics has not been initialized yet.");
            sendJson(exchange, 503, result);
            return;
        }

        CapturingConsole output = new CapturingConsole();
        boolean timedOut = false;
        String error = null;
        // An empty line skips execution and still answers 200 with empty output, timedOut false
        // and error null.
        if (!line.isEmpty()) {
            try {
                // The wait is bounded by getTimeout. On timeout the reply holds whatever the
                // command had printed into the console so far.
                context.execute(line, output).get(getTimeout(exchange), TimeUnit.SECONDS);
            } catch (TimeoutException e) {
                timedOut = true;
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the pool thread still sees the interruption after
                // the reply is sent.
                Thread.currentThread().interrupt();
                error = "Interrupted";
            } catch (ExecutionException e) {
                // The cause's toString text, including its class name, becomes the error field.
                error = String.valueOf(e.getCause());
            }
        }

        result.put("output", output.getOutput());
        result.put("timedOut", timedOut);
        result.put("error", error);
        sendJson(exchange, 200, result);
    }

    private void handle(HttpExchange exchange, boolean authenticate, Handler handler) throws IOException {
        try {
            // The scheme check is case-sensitive, so a header starting with "bearer " is rejected
            // with 401.
            if (authenticate && !isAuthorized(exchange.getRequestHeaders().getFirst("Authorization"))) {
                send(exchange, 401, "text/plain; charset=utf-8", "Unauthorized\n");
                return;
            }

            handler.handle(exchange);
        } catch (Throwable t) {
            // Any failure of a route, including errors and runtime exceptions, becomes a 500 whose
            // body is the exception's toString.
            LOGGER.log(Level.WARNING, "Failed to handle " + exchange.getRequestURI(), t);
            try {
                send(exchange, 500, "text/plain; charset=utf-8", t + "\n");
            } catch (IOException ignored) {
                // Client is no longer listening
            }
        } finally {
            // Closing in finally ends every exchange, whether it was answered, rejected or failed.
            exchange.close();
        }
    }

    private boolean isAuthorized(String header) {
        if (header == null || !header.startsWith("Bearer ")) {
            return false;
        }

        // The token part is trimmed, so extra spaces after "Bearer " are tolerated.
        byte[] given = header.substring("Bearer ".length()).trim().getBytes(StandardCharsets.UTF_8);
        // MessageDigest.isEqual compares the arrays in time that does not depend on the first
        // differing byte, and arrays of different lengths never match.
        return MessageDigest.isEqual(given, token);
    }

    private static long getTimeout(HttpExchange exchange) {
        String query = exchange.getRequestURI().getQuery();
        if (query != null) {
            for (String parameter : query.split("&")) {
                if (parameter.startsWith("timeout=")) {
                    try {
                        long timeout = Long.parseLong(parameter.substring("timeout=".length()));
                        // The value is clamped to 1 to 600 seconds: timeout=0 or a negative value
                        // gives 1, and timeout=9999 gives 600.
                        return Math.max(1, Math.min(timeout, MAX_TIMEOUT_SECONDS));
                    } catch (NumberFormatException ignored) {
                        // Use the default timeout instead
                    }
                }
            }
        }

        // Used when no query is present, no timeout parameter is found, or none of them parses as
        // a number.
        return DEFAULT_TIMEOUT_SECONDS;
    }

    private static MinecraftContext getContext() {
        try {
            // If the HMC-Specifics classes cannot be linked, the command route answers 503 instead
            // of failing with 500.
            return MinecraftContext.getInstance();
        } catch (LinkageError e) {
            // HMC-Specifics is not available.
            return null;
        }
    }

    private static void startDaemon(HttpServer server) throws IOException {
        // Carries a runtime failure from the starter thread back to the calling thread.
        AtomicReference<RuntimeException> failure = new AtomicReference<>();
        Thread starter = new Thread(() -> {
            try {
                server.start();
            } catch (RuntimeException e) {
                failure.set(e);
            }
        }, "hmc-mcp-bridge-start");
        // A Java thread inherits its daemon flag from the thread that creates it, so threads the
        // server creates during start are daemons too.
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            // An interrupted start still stops the server, since the caller receives no bridge to
            // stop.
            server.stop(0);
            throw new IOException("Interrupted while starting the bridge", e);
        }

        if (failure.get() != null) {
            throw new IOException("Failed to start the bridge", failure.get());
        }
    }

    /**
     * Writes the bridge port to the given file, atomically through a
     * temporary file next to it.
     */
    private static void writePortFile(Path file, int port) throws IOException {
        Path parent = file.toAbsolutePath().getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }

        // The temporary file sits beside the target, for example port.txt.tmp, so the move stays
        // within one directory.
        Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
        Files.write(tmp, String.valueOf(port).getBytes(StandardCharsets.UTF_8));
        // The atomic move means readers never see a half-written port file. An existing file is
        // replaced.
        Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream is = exchange.getRequestBody()) {
            byte[] buffer = new byte[4096];
            int read;
            // The size is checked before each write, so reading stops once more than 65536 bytes
            // are held. The remaining body is left unread.
            while ((read = is.read(buffer)) != -1 && body.size() <= MAX_COMMAND_LENGTH) {
                body.write(buffer, 0, read);
            }
        }

        return new String(body.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void sendJson(HttpExchange exchange, int code, Map<String, Object> body) throws IOException {
        send(exchange, code, "application/json; charset=utf-8", MetricsFormatter.toJson(body));
    }

    private static void send(HttpExchange exchange, int code, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        // The length is the UTF-8 byte count, not the character count; "ok\n" sends 3 bytes.
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    /**
     * Lets routes be passed as method references that throw IOException, which handle wraps with
     * auth and error handling.
     */
    private interface Handler {
        void handle(HttpExchange exchange) throws IOException;
    }

}
