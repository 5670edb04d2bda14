// Stand-in for the game, which is not rebuilt here (see README).
package net.minecraft.client;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;

import me.earth.headlessmc.mc.gui.GuiButton;
import me.earth.headlessmc.mc.gui.GuiElement;
import me.earth.headlessmc.mc.gui.GuiScreen;
import me.earth.headlessmc.mc.gui.TextField;
import me.earth.headlessmc.mc.metrics.MetricsSource;
import me.earth.headlessmc.mc.player.Player;

/**
 * The game: it shows a title screen, has no player, and runs the tasks handed
 * to {@link #execute} on the game thread until it is stopped.
 */
public class Minecraft implements me.earth.headlessmc.mc.Minecraft, Executor {
    // Where the mod finds the game, through reflection.
    private static Minecraft instance;

    private final BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    /**
     * This stub always reports this same title screen, while the game's current screen changes as
     * menus open and close.
     */
    private final GuiScreen screen = new TitleScreen();
    private boolean running = true;

    public Minecraft() {
        instance = this;
    }

    @Override
    public GuiScreen getScreen() {
        return screen;
    }

    @Override
    public Player getPlayer() {
        return null;
    }

    @Override
    public MetricsSource getMetricsSource() {
        return () -> "1.21.1";
    }

    @Override
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /**
     * The game loop, on the game thread.
     */
    public void run() {
        try {
            while (running) {
                tasks.take().run();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public void stop() {
        execute(() -> running = false);
    }

    static class TitleScreen implements GuiScreen {
        private final List<GuiElement> elements = Arrays.asList(
                new Button(1, "Singleplayer", true, 48),
                new Button(2, "Multiplayer", false, 72),
                new EditBox(3, "", 96),
                new Button(0, "Quit Game", true, 120));

        @Override
        public Object getHandle() {
            return this;
        }

        @Override
        public List<GuiElement> getAllElements() {
            return elements;
        }
    }

    abstract static class Widget implements GuiElement {
        private final int id;
        private final String text;
        private final int y;

        Widget(int id, String text, int y) {
            this.id = id;
            this.text = text;
            this.y = y;
        }

        @Override
        public int getId() {
            return id;
        }

        @Override
        public String getText() {
            return text;
        }

        /**
         * Every widget here reports x 100, width 200 and height 20, whereas the game's widgets
         * carry their own positions and sizes.
         */
        @Override
        public int getX() {
            return 100;
        }

        @Override
        public int getY() {
            return y;
        }

        @Override
        public int getWidth() {
            return 200;
        }

        @Override
        public int getHeight() {
            return 20;
        }

        @Override
        public Object getHandle() {
            return this;
        }
    }

    static class Button extends Widget implements GuiButton {
        private final boolean enabled;

        Button(int id, String text, boolean enabled, int y) {
            super(id, text, y);
            this.enabled = enabled;
        }

        @Override
        public boolean isEnabled() {
            return enabled;
        }
    }

    static class EditBox extends Widget implements TextField {
        EditBox(int id, String text, int y) {
            super(id, text, y);
        }
    }

}
