// Stand-in for the game, which is not rebuilt here (see README).
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutionException;

import me.earth.headlessmc.mc.commands.MinecraftContext;
import me.earth.headlessmc.mc.console.CapturingConsole;

import net.fabricmc.api.ClientModInitializer;
import net.minecraft.client.Minecraft;

/**
 * Starts the game with HMC-Specifics' context, constructs the mod through the
 * loader entry point class named by the first argument, then runs the game
 * loop. Console command lines are read from standard input; its end ends the game.
 */
public final class Main {
    public static void main(String[] args) throws Exception {
        Minecraft game = new Minecraft();
        MinecraftContext context = new MinecraftContext(game, game);
        Object mod = Class.forName(args[0]).getConstructor().newInstance();
        if (mod instanceof ClientModInitializer) {
            ((ClientModInitializer) mod).onInitializeClient();
        }

        Thread console = new Thread(() -> {
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
                for (String line; (line = in.readLine()) != null; ) {
                    if (line.trim().isEmpty()) {
                        continue;
                    }

                    CapturingConsole output = new CapturingConsole();
                    try {
                        context.execute(line, output).get();
                    } catch (ExecutionException e) {
                        output.log(String.valueOf(e.getCause()));
                    }

                    System.out.print(output.getOutput());
                }
            } catch (IOException | InterruptedException e) {
                e.printStackTrace();
            }

            game.stop();
        }, "console");
        console.setDaemon(true);
        console.start();
        game.run();
    }

}
