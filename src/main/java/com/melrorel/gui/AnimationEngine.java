package com.melrorel.gui;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Drives the rotating border animation for the bank GUIs.
 *
 * A background thread increments a frame counter at a fixed rate. For each
 * border slot position {@code i} around the perimeter the colour is
 *
 *   colourIndex = (frame + i) % WHEEL.length
 *
 * so every slot cycles through WHEEL independently, offset by its position,
 * which makes a wave appear to travel around the border.
 */
public class AnimationEngine {

    /** The block states the border cycles through. */
    private static final BlockState[] WHEEL = {
        Blocks.f_50370_.m_49966_(),
        Blocks.f_50304_.m_49966_(),
        Blocks.f_50307_.m_49966_(),
        Blocks.f_50361_.m_49966_(),
        Blocks.f_50369_.m_49966_(),
        Blocks.f_50365_.m_49966_(),
        Blocks.f_50306_.m_49966_(),
        Blocks.f_50367_.m_49966_(),
        Blocks.f_50366_.m_49966_(),
        Blocks.f_50305_.m_49966_(),
        Blocks.f_50362_.m_49966_(),
        Blocks.f_50303_.m_49966_(),
        Blocks.f_50364_.m_49966_(),
    };

    private static final long TICK_MS = 150; // milliseconds per frame

    private static AnimationEngine INSTANCE;

    private final ScheduledExecutorService scheduler;

    /** Current animation frame counter — increments every tick. */
    private volatile int frame = 0;

    /** Pending scheduler task — cancelled on stop. */
    private ScheduledFuture<?> task;

    private AnimationEngine() {
        this.scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "MelroRel-AnimEngine");
            // Daemon thread, so the animation never keeps the JVM alive on its own.
            t.setDaemon(true);
            return t;
        });
    }

    public static AnimationEngine get() {
        if (INSTANCE == null) INSTANCE = new AnimationEngine();
        return INSTANCE;
    }


    public void start() {
        // No-op while a live task exists; stop nulls the task so a later start can schedule again.
        if (task != null && !task.isCancelled()) return;
        // Zero initial delay makes the first frame immediate. The single scheduler thread is the
        // only writer of frame, so volatile is enough for readers on other threads.
        task = scheduler.scheduleAtFixedRate(() -> frame++, 0, TICK_MS, TimeUnit.MILLISECONDS);
    }

    /** Stop the animation. */
    public void stop() {
        if (task != null) {
            task.cancel(false);
            task = null;
        }
    }

    /** Stop the animation and shut down the executor thread. */
    public void shutdown() {
        stop();
        // The executor is final and never recreated, so this instance is finished; get() makes a
        // new engine for the next server start.
        scheduler.shutdownNow();
        INSTANCE = null;
    }


    /**
     * Returns the BlockState to show in slot {@code slotIndex} of the border.
     *
     * The colour index rotates with the frame and is offset by the slot's
     * position around the perimeter, creating the spinning wave.
     *
     * @param slotIndex      0-based index of this slot around the perimeter
     * @param perimeterSize  total number of slots in the border (unused)
     */
    public BlockState getBorderBlock(int slotIndex, int perimeterSize) {
        int colourIdx = (frame + slotIndex) % WHEEL.length;
        // frame eventually overflows to negative, and % then yields a negative remainder; abs maps
        // it back into range, e.g. -27 % 13 = -1, abs gives 1.
        return WHEEL[Math.abs(colourIdx) % WHEEL.length];
    }

    /**
     * Returns the BlockState for the current frame without any slot offset.
     */
    public BlockState getCurrentBlock() {
        return WHEEL[Math.abs(frame) % WHEEL.length];
    }

    public int getFrame() { return frame; }
}
