/*
 * Forge mod class whose constructor calls `HmcMcp.onModConstructed` with the loader label `Forge`.
 */
package io.github.braroren.hmcmcp.loader;

import io.github.braroren.hmcmcp.HmcMcp;

import net.minecraftforge.fml.common.Mod;

@Mod(
        value = HmcMcp.ID,
        modid = HmcMcp.ID,
        name = HmcMcp.NAME
)
public class ForgeMod {
    public ForgeMod() {
        HmcMcp.onModConstructed("Forge");
    }
}
