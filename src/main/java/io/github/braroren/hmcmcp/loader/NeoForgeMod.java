/*
 * NeoForge mod class whose constructor reports the label `NeoForge` to `HmcMcp`.
 */
package io.github.braroren.hmcmcp.loader;

import io.github.braroren.hmcmcp.HmcMcp;

import net.neoforged.fml.common.Mod;

@Mod(HmcMcp.ID)
public class NeoForgeMod {
    public NeoForgeMod() {
        HmcMcp.onModConstructed("NeoForge");
    }
}
