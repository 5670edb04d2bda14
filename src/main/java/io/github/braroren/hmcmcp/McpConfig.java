/*
 * Reads the bridge settings from JVM system properties into an immutable value, with a copy method
 * to fill in a token afterwards. A missing or empty token, host, port or port file falls back to a
 * default or null.
 */
package io.github.braroren.hmcmcp;

public final class McpConfig {
    public static final String TOKEN = "hmc.mcp.token";
    public static final String HOST = "hmc.mcp.host";
    public static final String PORT = "hmc.mcp.port";
    public static final String PORT_FILE = "hmc.mcp.portFile";
    public static final String ENABLED = "hmc.mcp.enabled";

    private final boolean enabled;
    private final String token;
    private final String host;
    private final int port;
    private final String portFile;

    public McpConfig(boolean enabled, String token, String host, int port, String portFile) {
        this.enabled = enabled;
        this.token = token;
        this.host = host;
        this.port = port;
        this.portFile = portFile;
    }

    public static McpConfig fromSystemProperties() {
        String token = System.getProperty(TOKEN);
        // Boolean.parseBoolean accepts only "true" in any case, so any other set value such as
        // "yes" or "1" disables the bridge. An unset property counts as enabled.
        boolean enabled = Boolean.parseBoolean(System.getProperty(ENABLED, "true"));
        // An empty token is treated like no token, so the caller generates one instead of
        // accepting an empty bearer value.
        if (token != null && token.isEmpty()) {
            token = null;
        }

        int port;
        try {
            // A non-numeric port falls back to 0, which lets the server bind any free port.
            port = Integer.parseInt(System.getProperty(PORT, "0"));
        } catch (NumberFormatException e) {
            port = 0;
        }

        return new McpConfig(enabled, token,
                System.getProperty(HOST, "127.0.0.1"),
                port,
                System.getProperty(PORT_FILE));
    }

    public McpConfig withToken(String token) {
        return new McpConfig(enabled, token, host, port, portFile);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getToken() {
        return token;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getPortFile() {
        return portFile;
    }

}
