package com.melrorel.bank;

import com.melrorel.database.DatabaseManager;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * Bank business logic — wraps the database layer with bank-specific operations:
 * deposit, withdrawal, balance lookup, and p2p send.
 */
public class BankManager {

    /**
     * Inclusive bounds, checked by validate() for every deposit, withdrawal and send.
     */
    public static final double MIN_TRANSACTION = 0.01;
    public static final double MAX_TRANSACTION = 1_000_000.0;

    private static BankManager INSTANCE;
    private final DatabaseManager db;

    private BankManager(DatabaseManager db) { this.db = db; }

    public static void init(DatabaseManager db) { INSTANCE = new BankManager(db); }
    public static BankManager get()              { return INSTANCE; }

    public CompletableFuture<Double> getBalance(UUID uuid) {
        return db.getBalance(uuid);
    }

    public CompletableFuture<Double> deposit(UUID uuid, double amount) {
        // Throws IllegalArgumentException synchronously, before any database future exists, so
        // callers must catch it rather than expect a failed future.
        validate(amount);
        return db.addBalance(uuid, amount, "credit");
    }

    public CompletableFuture<Double> withdraw(UUID uuid, double amount) {
        validate(amount);
        return db.deductBalance(uuid, amount, "debit");
    }

    public CompletableFuture<Double> sendTo(UUID from, UUID to, double amount, String toName, String fromName) {
        validate(amount);
        // The debit runs first, and the credit starts only if the debit future completes normally.
        // A failed credit refunds the sender and still fails the send. The result is the sender's
        // balance after the debit, not the recipient's.
        return db.deductBalance(from, amount, "send-to:" + toName)
            .thenCompose(newBal -> db.addBalance(to, amount, "recv-from:" + fromName)
                .thenApply(ignored -> newBal)
                .exceptionallyCompose(ex -> db.addBalance(from, amount, "send-refund:" + toName)
                    .thenCompose(refunded -> CompletableFuture.<Double>failedFuture(ex))));
    }

    private void validate(double amount) {
        // Written as a range test so that NaN, which fails every comparison, is refused too.
        if (!(amount >= MIN_TRANSACTION && amount <= MAX_TRANSACTION))
            throw new IllegalArgumentException("Amount must be between " + MIN_TRANSACTION + " and " + MAX_TRANSACTION);
    }
}
