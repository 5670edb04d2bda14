// Stand-in for HMC-Specifics' API, which no registry serves (see README).
package me.earth.headlessmc.mc.console;

/**
 * Collects what the commands log to it.
 */
public class CapturingConsole {
    private final StringBuilder output = new StringBuilder();

    public synchronized void log(String message) {
        output.append(message).append('\n');
    }

    public synchronized String getOutput() {
        return output.toString();
    }

}
