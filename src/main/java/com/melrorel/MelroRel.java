package com.melrorel;

import com.melrorel.auction.AuctionManager;
import com.melrorel.bank.BankManager;
import com.melrorel.database.DatabaseManager;
import com.melrorel.economy.EconomyCore;
import com.melrorel.gui.AnimationEngine;
import com.melrorel.gui.GuiManager;
import com.melrorel.gui.ModMenuTypes;
import com.melrorel.listeners.MenuClickListener;
import com.melrorel.listeners.PlayerConnectionListener;
import com.melrorel.network.ModNetwork;
import com.melrorel.shop.ShopManager;

import java.io.File;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Main mod entry point for MelroRel.
 *
 * <p>Boot sequence (server):
 * <ol>
 *   <li>{@link #onServerStarting} — init DB, EconomyCore, managers — DB init waits via {@code .join()}</li>
 *   <li>Server goes live. All subsequent DB calls use {@code CompletableFuture}.</li>
 *   <li>{@link #onServerStopping} — cancel the expiry task, stop the animation engine, shut down
 *   DB. A later start (another world in the same game) schedules and starts them again.</li>
 * </ol>
 */
@Mod("melrorel")
public class MelroRel {

    public static final String MOD_ID = "melrorel";
    public static final Logger LOGGER = LogManager.getLogger("MelroRel");

    /**
     * Null until onServerStarting reaches the DatabaseManager constructor, so shutdown checks it
     * before closing.
     */
    private static DatabaseManager database;
    /**
     * Gates the tick handler and isReady(). It is true only between a fully successful start and
     * the beginning of stopping.
     */
    private static boolean ready = false;

    // Daemon scheduler for auction expiry
    private final ScheduledExecutorService scheduler =
            Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "MelroRel-Scheduler");
                // Daemon, so a leftover expiry thread never keeps the JVM alive on exit.
                t.setDaemon(true);
                return t;
            });

    /** The expiry task of the running server; cancelled on stop, scheduled anew on start. */
    private ScheduledFuture<?> expiryTask;

    /**
     * Counts only END-phase ticks while ready, so both cadences below pause whenever the mod is
     * not ready.
     */
    private int tickCounter = 0;

    /**
     * A missing driver is only logged here; the constructor carries on registering everything
     * else.
     */
    public MelroRel() {
        // Force-load the SQLite driver so it is available to JDBC.
        try {
            Class.forName("org.sqlite.JDBC");
            LOGGER.info("SQLite JDBC driver loaded OK.");
        } catch (ClassNotFoundException e) {
            LOGGER.error("SQLite JDBC driver NOT FOUND — check jarJar bundling!", e);
        }

        // Register DeferredRegisters on the *mod* event bus
        ModMenuTypes.MENU_TYPES.register(FMLJavaModLoadingContext.get().getModEventBus());

        // Register ModNetwork message types
        ModNetwork.register();

        // Forge event subscribers on the game event bus
        MinecraftForge.EVENT_BUS.register(this);
        // Registering a Class subscribes its static handlers; registering this instance above
        // subscribes the instance methods.
        MinecraftForge.EVENT_BUS.register(PlayerConnectionListener.class);
        MinecraftForge.EVENT_BUS.register(MenuClickListener.class);

        LOGGER.info("MelroRel mod loaded. Press J in-game to open the Hub.");
    }

    // -----------------------------------------------------------------------
    //  Server lifecycle
    // -----------------------------------------------------------------------

    @SubscribeEvent
    public void onServerStarting(ServerStartingEvent event) {
        MinecraftServer server = event.getServer();
        // server.m_6237_() = getServerDirectory() — the root of the server folder
        File dataDir = new File(server.m_6237_(), "data/melrorel");
        try {
            database = new DatabaseManager();
            // .join() here is intentional: blocks until DB + schema are ready.
            database.init(dataDir).join();

            // Managers are created only after the schema is ready; each get() returns null until
            // its init runs.
            EconomyCore.init(database);
            AuctionManager.init(database);
            BankManager.init(database);
            ShopManager.init(database);

            // Set only after every manager exists, so the tick handler never reaches a null
            // manager.
            ready = true;

            // Start animation ticker
            AnimationEngine.get().start();

            // Run expiry every 60 seconds
            expiryTask = scheduler.scheduleAtFixedRate(() -> {
                AuctionManager.get().runExpiry()
                        .thenAccept(n -> {
                            if (n > 0) LOGGER.info("Expired {} listings.", n);
                        })
                        .exceptionally(ex -> {
                            LOGGER.error("Expiry error", ex);
                            return null;
                        });
            }, 60, 60, TimeUnit.SECONDS);

            LOGGER.info("MelroRel ready! DB at {}/melrorel.db", dataDir.getAbsolutePath());
        } catch (Exception e) {
            LOGGER.error("========================================");
            LOGGER.error("MelroRel FAILED to start! Cause:", e);
            LOGGER.error("========================================");
            ready = false;
            // Not re-thrown: the server keeps running with the mod marked as not ready.
        }
    }

    @SubscribeEvent
    public void onServerStopping(ServerStoppingEvent event) {
        // Cleared first so ticks arriving during teardown skip the managers.
        ready = false;
        if (expiryTask != null) expiryTask.cancel(false);
        AnimationEngine.get().shutdown();
        // Null when starting never got as far as creating the manager.
        if (database != null) {
            try { database.shutdown(); } catch (Exception e) { LOGGER.warn("DB close error", e); }
        }
        LOGGER.info("MelroRel shut down.");
    }

    // -----------------------------------------------------------------------
    //  Server tick loop — GUI ticking and periodic shop tick
    // -----------------------------------------------------------------------

    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent event) {
        // Server tick fires in both START and END phases; counting only END gives one increment
        // per tick.
        if (event.phase != TickEvent.Phase.END || !ready) return;
        tickCounter++;

        // Every 3rd tick, about 0.15 s at 20 ticks/s.
        if (tickCounter % 3 == 0) {
            GuiManager.tickAll();
        }

        // Every 200 ticks (10s): shop tick
        if (tickCounter % 200 == 0) {
            ShopManager.get().tick();
        }
    }

    // -----------------------------------------------------------------------
    //  Accessors
    // -----------------------------------------------------------------------

    public static DatabaseManager getDatabase()  { return database; }
    public static boolean isReady()              { return ready; }
}
