package com.melrorel.auction;

import java.util.UUID;

import net.minecraft.world.item.ItemStack;

/**
 * One auction listing as stored in auction_listings. Prices are per unit; status is ACTIVE, SOLD,
 * CANCELLED or EXPIRED.
 */
public record AuctionListing(
    String id,
    UUID sellerUuid,
    String sellerName,
    ItemStack item,
    double buyNowPrice,
    double taxAmount,
    String status,
    long listedAt,
    long expiresAt
) {}
