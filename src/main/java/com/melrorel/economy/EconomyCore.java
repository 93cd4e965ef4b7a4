package com.melrorel.economy;

import com.melrorel.database.DatabaseManager;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

public class EconomyCore {

    private static EconomyCore INSTANCE;
    private final DatabaseManager db;

    private EconomyCore(DatabaseManager db) {
        this.db = db;
    }

    public static void init(DatabaseManager db) {
        INSTANCE = new EconomyCore(db);
    }

    /**
     * Returns null until init has run; a second init replaces the instance.
     */
    public static EconomyCore get() {
        return INSTANCE;
    }

    public CompletableFuture<Double> getBalance(UUID uuid) {
        return db.getBalance(uuid);
    }

    public CompletableFuture<Void> ensureAccount(UUID uuid, String name) {
        return db.ensureAccount(uuid, name);
    }

    public CompletableFuture<Double> addBalance(UUID uuid, double amount, String reason) {
        return db.addBalance(uuid, amount, reason);
    }

    public CompletableFuture<Double> deductBalance(UUID uuid, double amount, String reason) {
        return db.deductBalance(uuid, amount, reason);
    }

    /**
     * The deduction runs first and the credit is chained after it, so a failed deduction skips the
     * credit, and a failed credit refunds the sender and still fails the transfer. The result is
     * whatever addBalance returns for the recipient.
     */
    public CompletableFuture<Double> transfer(UUID from, UUID to, double amount, String reason) {
        return db.deductBalance(from, amount, reason)
                 .thenCompose(v -> db.addBalance(to, amount, reason)
                     .exceptionallyCompose(ex -> db.addBalance(from, amount, reason)
                         .thenCompose(refunded -> CompletableFuture.<Double>failedFuture(ex))));
    }
}
