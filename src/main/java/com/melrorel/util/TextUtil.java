/*
 * Builds styled chat text and item lore lines for the bank, auction and inbox screens. The
 * single-color helpers give a whole literal one ChatFormatting style through styled, while the
 * lore builders put section-sign codes inside their strings with col and wrap them with lit. The
 * coin and time formatters feed the lore builders, and success, error and info append a colored
 * message after a freshly built prefix. Lore that shows time left reads the system clock when it
 * is built, so its text only changes when it is built again.
 */
package com.melrorel.util;

import java.text.DecimalFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * Utility for building styled text Components.
 */
public class TextUtil {

    /**
     * Both formats group thousands with commas, and COIN_FMT always shows two decimals, so 1234.5
     * becomes "1,234.50". INT_FMT drops any fraction.
     */
    private static final DecimalFormat COIN_FMT = new DecimalFormat("#,##0.00");
    private static final DecimalFormat INT_FMT  = new DecimalFormat("#,##0");
    private static final String COIN = "$";

    // ── Color helpers ────────────────────────────────────────────────────────

    public static MutableComponent gold(String text)   { return styled(text, ChatFormatting.GOLD); }
    public static MutableComponent green(String text)  { return styled(text, ChatFormatting.GREEN); }
    public static MutableComponent red(String text)    { return styled(text, ChatFormatting.RED); }
    public static MutableComponent gray(String text)   { return styled(text, ChatFormatting.GRAY); }
    public static MutableComponent white(String text)  { return styled(text, ChatFormatting.WHITE); }
    public static MutableComponent yellow(String text) { return styled(text, ChatFormatting.YELLOW); }
    public static MutableComponent aqua(String text)   { return styled(text, ChatFormatting.AQUA); }
    public static MutableComponent bold(MutableComponent base) { return base.m_130940_(ChatFormatting.BOLD); }

    /**
     * Each call creates a new literal component, so callers can style or append to the result
     * without changing any other returned component.
     */
    private static MutableComponent styled(String text, ChatFormatting fmt) {
        return Component.m_237113_(text).m_130940_(fmt);
    }

    // ── Formatting helpers ───────────────────────────────────────────────────

    public static String formatCoins(double amount) {
        return COIN + COIN_FMT.format(amount);
    }

    public static String formatCoinsInt(long amount) {
        return COIN + INT_FMT.format(amount);
    }

    /**
     * Zero or negative input gives the "Expired" text with a formatting code in front, and only
     * this case adds one.
     */
    public static String formatTimeLeft(long millisLeft) {
        if (millisLeft <= 0) return col('c') + "Expired";
        // Each division carries the quotient to the next larger unit and the remainder stays in
        // the smaller one, all truncated. For example, 90,061,000 ms gives s=90061, m=1501, s=1,
        // h=25, m=1, d=1, h=1.
        long s = millisLeft / 1000;
        long m = s / 60; s %= 60;
        long h = m / 60; m %= 60;
        long d = h / 24; h %= 24;
        // Only the two largest nonzero units are shown, so the trace above prints "1d 1h".
        // Anything under one second prints "0s".
        if (d > 0) return d + "d " + h + "h";
        if (h > 0) return h + "h " + m + "m";
        if (m > 0) return m + "m " + s + "s";
        return s + "s";
    }

    // ── Lore builders ────────────────────────────────────────────────────────

    public static Component divider() {
        return gray("────────────────");
    }

    /**
     * Builds a fresh list on each call, so callers may change it.
     */
    public static List<Component> auctionLore(String seller, double price, double tax,
                                               long expiresAt, boolean canAfford) {
        List<Component> lore = new ArrayList<>();
        lore.add(divider());
        lore.add(lit(col('7') + "Seller:    " + col('e') + seller));
        lore.add(lit(col('7') + "Price:     " + col('6') + formatCoins(price)));
        // The percentage is cast to int, so it is truncated and not rounded: a tax of 2.5 on a
        // price of 50 prints 5.
        lore.add(lit(col('7') + "Tax:       " + col('c')  + formatCoins(tax) + " " + col('8') + "(" + (int)(tax / price * 100) + "%)"));
        // A remaining time of zero or less, as when expiresAt has passed, shows the "Expired"
        // text.
        lore.add(lit(col('7') + "Time Left: " + col('b')  + formatTimeLeft(expiresAt - System.currentTimeMillis())));
        lore.add(divider());
        if (canAfford) {
            lore.add(lit(col('a') + "▶ Click " + col('7') + "→ Select quantity & buy"));
        } else {
            lore.add(lit(col('c') + "✗ Insufficient funds"));
        }
        return lore;
    }

    public static List<Component> bankBalanceLore(double balance, double depositToday,
                                                    double withdrawToday) {
        List<Component> lore = new ArrayList<>();
        lore.add(divider());
        lore.add(lit(col('7') + "Your Balance:"));
        lore.add(lit(col('6') + "  " + formatCoins(balance)));
        lore.add(divider());
        lore.add(lit(col('7') + "Deposited today: " + col('a') + formatCoins(depositToday)));
        lore.add(lit(col('7') + "Withdrawn today: " + col('c') + formatCoins(withdrawToday)));
        lore.add(divider());
        lore.add(lit(col('a') + "▶ Left Click " + col('7') + "→ Deposit"));
        lore.add(lit(col('e') + "▶ Right Click " + col('7') + "→ Withdraw"));
        return lore;
    }

    public static List<Component> myListingLore(double price, long expiresAt) {
        List<Component> lore = new ArrayList<>();
        lore.add(divider());
        lore.add(lit(col('7') + "Your listing"));
        lore.add(lit(col('7') + "Price:     " + col('6') + formatCoins(price)));
        lore.add(lit(col('7') + "Expires:   " + col('b') + formatTimeLeft(expiresAt - System.currentTimeMillis())));
        lore.add(divider());
        lore.add(lit(col('c') + "▶ Right Click " + col('7') + "→ Cancel listing"));
        return lore;
    }

    /**
     * The 30-day warning is fixed text here and is not computed from createdAt.
     */
    public static List<Component> inboxLore(String reason, long createdAt) {
        List<Component> lore = new ArrayList<>();
        lore.add(divider());
        lore.add(lit(col('7') + "Reason: " + col('e') + reason));
        // Instant.toString gives ISO-8601 UTC text, so the T becomes a space and the trailing Z
        // becomes " UTC". Fractional seconds are printed only when they are nonzero.
        lore.add(lit(col('7') + "Arrived: " + col('b') + Instant.ofEpochMilli(createdAt).toString().replace("T", " ").replace("Z", " UTC")));
        lore.add(divider());
        lore.add(lit(col('a') + "▶ Click " + col('7') + "→ Claim to inventory"));
        lore.add(lit(col('c') + col('l') + "⚠ Items expire after 30 days!"));
        return lore;
    }

    // ── Prefix messages ──────────────────────────────────────────────────────

    public static Component prefix() {
        // A new component tree is built on every call, so success, error and info each extend
        // their own copy.
        return Component.m_237113_("[").m_130940_(ChatFormatting.DARK_GRAY)
                .m_7220_(Component.m_237113_("Bank").m_130940_(ChatFormatting.GOLD))
                .m_7220_(Component.m_237113_("/").m_130940_(ChatFormatting.GRAY))
                .m_7220_(Component.m_237113_("AH").m_130940_(ChatFormatting.AQUA))
                .m_7220_(Component.m_237113_("] ").m_130940_(ChatFormatting.DARK_GRAY));
    }

    public static Component success(String msg) {
        return prefix().m_6881_().m_7220_(Component.m_237113_(msg).m_130940_(ChatFormatting.GREEN));
    }

    public static Component error(String msg) {
        return prefix().m_6881_().m_7220_(Component.m_237113_(msg).m_130940_(ChatFormatting.RED));
    }

    public static Component info(String msg) {
        return prefix().m_6881_().m_7220_(Component.m_237113_(msg).m_130940_(ChatFormatting.GRAY));
    }

    // ── Private helpers ──────────────────────────────────────────────────────

    private static Component lit(String s) { return Component.m_237113_(s); }
    /**
     * Puts the section sign in front of the given character, which makes a legacy formatting code
     * inside the literal string. That code styles everything after it until the next code.
     */
    private static String col(char c) { return "§" + c; }
}
