// Stand-in for Minecraft's net.minecraft.server.MinecraftServer: a server directory and a server
// thread that ticks 20 times a second (posting ServerTickEvent START and END) and runs what
// execute is given. Client and server are one here, so each tick the players' clients also draw
// a frame of their open screens.
package net.minecraft.server;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;

public class MinecraftServer implements Executor {
    private static final long TICK_MS = 50;
    private static final BufferedImage FRAME = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);

    private final File directory;
    private final PlayerList playerList = new PlayerList();
    private final Level overworld = new Level(false, this);
    private final LinkedBlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    private final CountDownLatch started = new CountDownLatch(1);
    private volatile boolean running;
    private volatile long tickCount;
    private Thread thread;

    public MinecraftServer(File directory) { this.directory = directory; }

    /** getServerDirectory */
    public File m_6237_() { return directory; }

    /** getPlayerList */
    public PlayerList m_6846_() { return playerList; }

    public Level overworld() { return overworld; }

    public long getTickCount() { return tickCount; }

    /** Runs the task on the server thread, after what it was given before. */
    @Override public void execute(Runnable task) { tasks.add(task); }

    /** Runs the task on the server thread and waits for it. */
    public void runAndWait(Runnable task) {
        CompletableFuture<Void> done = new CompletableFuture<>();
        execute(() -> {
            try { task.run(); done.complete(null); } catch (Throwable t) { done.completeExceptionally(t); }
        });
        done.join();
    }

    /** Starts the server thread; returns once ServerStartingEvent has been handled. */
    public void start() throws InterruptedException {
        running = true;
        thread = new Thread(this::runServer, "Server thread");
        thread.start();
        started.await();
    }

    /** Posts ServerStoppingEvent on the server thread and waits for the thread to end. */
    public void stop() throws InterruptedException {
        running = false;
        execute(() -> {});
        thread.join();
    }

    private void runServer() {
        MinecraftForge.EVENT_BUS.post(new ServerStartingEvent(this));
        started.countDown();
        long nextTick = System.currentTimeMillis();
        while (running) {
            try {
                long wait = nextTick - System.currentTimeMillis();
                Runnable task = wait > 0 ? tasks.poll(wait, TimeUnit.MILLISECONDS) : null;
                if (task != null) { runTask(task); continue; }
            } catch (InterruptedException e) {
                break;
            }
            if (System.currentTimeMillis() < nextTick) continue;
            runTask(() -> MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START)));
            tickCount++;
            runTask(() -> MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END)));
            // each client draws a frame of its open screen
            for (ServerPlayer p : playerList.m_11314_()) runTask(() -> p.client.renderFrame(FRAME));
            nextTick += TICK_MS;
        }
        MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(this));
        for (Runnable task; (task = tasks.poll()) != null; ) runTask(task);
    }

    private static void runTask(Runnable task) {
        try {
            task.run();
        } catch (RuntimeException e) {
            System.err.println("Exception on the server thread: " + e);
            e.printStackTrace();
        }
    }
}
