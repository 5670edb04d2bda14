// Stand-in for HMC-Specifics' API, which no registry serves (see README).
package me.earth.headlessmc.mc.player;

public interface Player {
    boolean isDead();

}
