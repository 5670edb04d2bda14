// Stand-in for a mod loader's API, which no registry serves (see README).
package net.fabricmc.api;

public interface ClientModInitializer {
    void onInitializeClient();

}
