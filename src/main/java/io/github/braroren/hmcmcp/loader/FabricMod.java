/*
 * Fabric client entry point that calls `HmcMcp.onModConstructed` with the label `Fabric`.
 */
package io.github.braroren.hmcmcp.loader;

import io.github.braroren.hmcmcp.HmcMcp;

import net.fabricmc.api.ClientModInitializer;

public class FabricMod implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        HmcMcp.onModConstructed("Fabric");
    }
}
