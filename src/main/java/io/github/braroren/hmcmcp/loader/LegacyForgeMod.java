/*
 * Forge 1.7.10 mod class that reports the label `Forge 1.7.10` to `HmcMcp.onModConstructed`.
 */
package io.github.braroren.hmcmcp.loader;

import cpw.mods.fml.common.Mod;

import io.github.braroren.hmcmcp.HmcMcp;

@Mod(
        modid = HmcMcp.ID,
        name = HmcMcp.NAME
)
public class LegacyForgeMod {
    public LegacyForgeMod() {
        HmcMcp.onModConstructed("Forge 1.7.10");
    }
}
